/*
 * Runs a radio playlist screen: it shows the station list, binds to AudioService for playback and
 * to AudioCacheService for cached downloads, and listens to local broadcasts from both and from
 * Radio195536_PlaylistManager. The playlist is either built at once from resource arrays or loaded
 * and expanded by the playlist manager service, which hands it back through a static
 * current-playlist slot announced by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart
 * binds the services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service callbacks and broadcasts reach this screen only between those two calls. Taps on the
 * list, the control bar and the menus become intents to the services, while track info, ringtone
 * setting and sharing run through dialogs, permission requests and helper tasks.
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
 * Row taps and long-press menus arrive through the PlaylistAdapter listener interfaces, and the
 * play, pause and stop buttons through View.OnClickListener; the playback paths among them end in
 * playTrack or in intents to AudioService.
 */
public class Radio195536 extends AndromoActivity
                                      implements View.OnClickListener,
                                                 PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuListener {
    /**
     * Written to audioService.playerType and put in the PLAYER_TYPE extra of the control-bar play
     * intent, the START bind intent and the download-and-play intent, so each path reports the
     * same player type to the service.
     */
    static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the runtime permission request codes 1 to 3, which carry the ringtone kind, so the two
     * result paths cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed showDialog mechanism: 3 is the progress dialog whose preparation starts
     * the info fetch, and 2 is the result dialog filled from the trackInfo fields.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group and reads the track
     * index from the item id. The first three equal the ringtone kind codes 1, 2 and 3 that
     * startRingtoneRequest and onRequestPermissionsResult use.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_QUEUED_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text written to the title bar by setTrackTitle; it is saved under StatusText and
     * compared with the no_track string to decide whether a stop or a stopped now-playing update
     * should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask cacheTask;
    /**
     * Content view of the track info result dialog, created once in onCreateDialog and searched
     * again in onPrepareDialog and onSaveInstanceState for its text views and scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset and texts of the track info dialog. showTrackInfo fills them, onPrepareDialog
     * copies them into trackInfoView, and the instance-state bundle carries them across recreation
     * so a reopened dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle,
               trackInfoAlbum,
               trackInfoArtist,
               trackInfoYear,
               trackInfoShoutcast,
               trackInfoDescription;
    /**
     * Item whose info is being fetched; set while the progress dialog is up and saved as a
     * Parcelable, so a recreated activity prepares the progress dialog again and restarts the
     * fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it, and the
     * task listener checks isCancelled before showing any result.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info came back null or empty; onPrepareDialog skips the
     * network fetch when the same uri is asked for again, and the value survives recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built in place from resource arrays; onRestart and onStop do their playlist work only
     * in that case.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and onServiceConnected and refreshAdapter both consume it when it is set.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True while the refresh spinner should be running but the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner when it finds this set, and the value is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it follows playlist expandability, so only
     * manager-backed playlists get a refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info result dialog is open; its OK button and its cancel both clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader statusUpdater;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Station used to name the broadcast in share text when no track text is available; -1 until
     * onCreate fills in the default from StationNames.
     */
    int stationIndex = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission
     * answer; each path that finishes or abandons the request puts both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    private Toast toast = null;

    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; serviceBinding marks a
     * bindService call already made, so onStart does not bind a second time before the connection
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the long-press share entry and its handler; showShareAction decides whether
     * the toolbar share action is promoted or removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility applied to the time label on the next blink tick; the timer flips it after each
     * tick.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track asked for through the AutoPlayTrack intent extra on a fresh start, or -1. Whichever of
     * onServiceConnected and refreshAdapter runs first with both playlist and service present
     * plays it and resets this to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service reference is taken from the binder and the control bar is refreshed;
     * then the service's playlist is reconciled with this screen's before any pending auto-play
     * runs, so playTrack sends its index against the right list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder and serviceRef.get() yields the service; the
            // null checks that follow allow for that call returning nothing.
            audioService = (AudioService) (((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            Playlist playlist;

            // Three outcomes: an empty service playlist receives this screen's list; an equal list
            // replaces this screen's copy with the service's object, so both share the current
            // index and playback state, and the adapter is pointed at it; a different list playing
            // in the service is left as it is.
            if (Radio195536.this.playlist != null && audioService != null) {
                playlist = Radio195536.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio195536.this.audioService.setPlaylist(Radio195536.this.playlist);
                    Radio195536.this.audioService.playerType = PLAYER_TYPE_STREAM;
                    Radio195536.this.audioService.setAutoStart(false);
                } else if (Radio195536.this.playlist.isSamePlaylist(playlist)) {
                    Radio195536.this.playlist = playlist;
                    Radio195536.this.audioService.playerType = PLAYER_TYPE_STREAM;
                    Radio195536.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter;
                    adapter = ((PlaylistAdapter) Radio195536.this.recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0; each flag is cleared after one use, so a later reconnect does not start
                // playback again.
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at audio_cache.dat and then asked to merge and
     * delete Radio195536_cache.dat, in that order; the downloaded and queued states used by the
     * cache pass and the context menu come from this service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioCacheService audioCacheService;

            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio195536.this.audioCacheService = audioCacheService;
            audioCacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195536_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheServiceBound = false;
            statusUpdater = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; startBlinking runs it
     * while playback is paused, and stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and posts itself again; when
     * playback is no longer playing the chain ends by itself. A position of -1 means none and
     * shows 0:00, while any other value is formatted by TimeFormatter.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int seekPos;
            AudioService audioService;

            audioService = Radio195536.this.audioService;
            if (audioService != null) {
                if (seekBar != null) {
                    // With a seek bar present the bar and the label move together and the next
                    // tick is posted on the bar; otherwise only the label changes and the tick is
                    // posted on the label.
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one item. With a title, the non-empty artist, album and year
     * follow in parentheses separated by commas, and a shareable uri is appended after a space:
     * title Song, artist Ann, year 1999 gives Song (Ann, 1999). Without a title only the uri is
     * used. The text is then formatted into the listening_to string, so a null item still yields
     * that string with an empty argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String fullTitle = "";
        if (audioItem != null) {
            String item = audioItem.title;
            if (item != null && item.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;
                String artist = audioItem.artist;
                String album  = audioItem.album;
                String year   = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // With album only, title Song and album Live give Song (Live); with artist, album
                // and year all empty the title stands alone with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    fullTitle = item + " (";
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }
                    fullTitle += ")";
                } else {
                    fullTitle = item;
                }
                // hasShareableUri decides whether the link joins the text; for a title-only item
                // it gives the title, one space and the uri.
                if (audioItem.hasShareableUri()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += audioItem.uri;
                }
            } else {
                // A titleless item is described by its uri alone, and an item with neither title
                // nor uri leaves the argument empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    fullTitle += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullTitle);
    }

    /**
     * Second stage of setting a sound: the first stage secured write-settings access, and this one
     * secures storage write permission. When already granted, the kind code is mapped to a
     * RingtoneManager type and setRingtone runs at once. Otherwise the permission is requested
     * with the kind code as request code, and onRequestPermissionsResult finishes with the stored
     * pendingTrackIndex.
     */
    private void startRingtoneRequest(int ringtoneType, int trackIndex) {
        int permissionCheck;
        String permission;
        final int requestCode;

        // Stored before any dialog or request, so the asynchronous answers below and
        // onRequestPermissionsResult know which track and which kind to finish.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        permissionCheck = ContextCompat.checkSelfPermission(Radio195536.this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first; only
            // its OK button makes the real request, while Cancel, back or an outside touch drop
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio195536.this,
                                                                    permission)){

                showPermissionDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // pendingRingtoneType still holds the kind at this
                                            // point, so it serves as the request code just as
                                            // requestCode does on the direct path below.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Radio195536.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRingtoneType);
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                    pendingRingtoneType = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                            }
                                        }
                                    },
                        new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            pendingRingtoneType = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    });
            } else {
                requestCode = ringtoneType;

                ActivityCompat.requestPermissions(Radio195536.this, new String[]{permission},
                        requestCode);
            }
        } else { // Permission is already granted
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
            // code sets nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback follows when the permission was already
            // granted.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio195536_PlaylistManager to read the saved JSON playlist, passing maxAgeMillis
     * through as an age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver, and the latter starts a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.LOAD", null,
                Radio195536.this, Radio195536_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195536_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A negative position is ignored; any other position is played through playTrack, which also
     * moves this list's cursor.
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
     * Builds the long-press menu. Each entry carries the row position as its item id, which
     * onContextItemSelected reads back as the track index. Nothing is added for an invalid
     * position, the info entry needs an item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && hasTelephony()) {
            contextMenu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            contextMenu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            contextMenu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Last step of an info fetch, called from the task listeners and the asset error path. It
     * clears the fetch bookkeeping, then on the handler's thread turns the stream info into text
     * fields, removes the progress dialog and opens the result dialog, which onPrepareDialog fills
     * from those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        final Radio195536 target;

        infoTask = null;
        pendingInfoItem = null;
        target = Radio195536.this;
        // The Handler was created with the activity on the UI thread, so the posted work runs
        // where dialogs may be touched, even when the caller was a background callback.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String show;
                    String newline;

                    target.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The platform line separator joins the title and the song with a blank line
                    // between them: title Radio One with song Hello gives Radio One, an empty
                    // line, then Hello.
                    newline = System.getProperty("line.separator");
                    // Emptiness is tested by reference against StreamInfo.empty(). A null or empty
                    // result shows the title alone, with no stream section.
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        // With no stream info the dialog gets the title, the description and no
                        // stream section.
                        show = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        show = trackInfo.getSongTitle();
                        if (show.length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + show;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status other than 0 reads as online. The following lines list current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        show = Radio195536.this.getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        show += newline;
                        show += Radio195536.this.getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        show += newline;
                        show += Radio195536.this.getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        show += newline;
                        show += Radio195536.this.getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        show += newline;
                        show += Radio195536.this.getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for dialogs opened from this path; only the title, the stream
                    // section and the description can show.
                    trackInfoShoutcast = show;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because showDialog runs
                    // onPrepareDialog, which fills the view only while the flag is set.
                    target.showDialog(DIALOG_SHOWING_TRACK_INFO);
                    Radio195536.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index in the activity's private preferences; refreshAdapter scrolls back to
     * listIndex. commit writes synchronously before returning.
     */
    private void savePlaylistPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int index;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and 0 is stored instead so
            // the restored scroll position is never negative.
            if (index == -1) {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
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
     * Looks the label up lazily because the control bar comes from a ViewStub inflated in onCreate
     * and onStop does not keep views; if the label is missing the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the visible message instead of queuing
     * several; a null or empty message shows nothing.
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
     * Applies the mode to this screen's playlist and to the service's, which may be different
     * objects, and stores it under PLAYLIST_MODE so getShuffleMode and later playlist builds pick
     * it up. A null or empty message, as the options menu passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor sharedPrefsEditor;
        Playlist playlist;
        AudioService audioService;

        if (Radio195536.this.playlist != null) {
            Radio195536.this.playlist.shuffleMode = shuffleMode;
        }
        audioService = Radio195536.this.audioService;
        playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        prefs = getAudioPreferences();
        if (prefs != null) {
            sharedPrefsEditor = prefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is changed through its setRepeatMode call and only this
     * screen's playlist field is set directly. The value is stored under REPEAT_MODE and read back
     * when a saved playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor sharedPrefsEditor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        prefs = getAudioPreferences();
        if (prefs != null) {
            sharedPrefsEditor = prefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument;
     * cancelListener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(Radio195536.this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // A cached file is only usable when the first network check passes and the file is still on disk
    private boolean cachedFileExists(String path) {
        // False without the cache service or with a null or empty name; otherwise getFilePath
        // turns the stored file name into a path and the file must exist on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Adopts the service's current track position into a freshly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign this.playlist to newPlaylist first, so the isIdentical test compares
        // the service list with the new one. When isIdentical holds the index is left alone; when
        // the lists differ but isSamePlaylist matches, the current track is carried over; an
        // unrelated service list returns early and keeps playing.
        Playlist servicePlaylist;
        AudioItem currentItem;
        int index;

        if (audioService != null && newPlaylist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: the service index is 4 but its current item
                    // sits at 2 in the new list, so 2 is used.
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for an identical or matching list; copying the service state lets the
                // rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Stopping leaves the label visible, since a tick may have hidden it; nothing happens until
     * the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the bar and the label back to the start; the seek bar is looked up lazily like the
     * label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Background pass that reconciles each row's cache record with the disk and with the service:
     * it corrects the downloaded flag, queues queued downloads again and sets the playing,
     * streaming, paused or stopped status of rows. The result is a Boolean change flag, and
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute; every field is read through this reference rather than
         * through the enclosing instance.
         */
        Radio195536 activity;

        @Override
        protected final Object doInBackground(Object[] nothing) {
            int count;
            int currentIndex;
            boolean downloadAllowed;
            boolean playingCurrent, playingThis;
            AudioItem currentItem,
                      audioItem;
            CacheItem cacheItem;
            CacheItem.CacheState playState;
            boolean changed;
            String url;

            Playlist playlist = activity.playlist;
            changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // playingCurrent is true when the service plays this list, and only then is
                    // its current item compared; otherwise AudioItem.empty() is compared, and
                    // playingThis is used only together with playingCurrent.
                    playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so the cancel in onStop ends the pass
                    // between rows.
                    for (currentIndex = 0; currentIndex < count && !isCancelled();
                         currentIndex++) {
                        audioItem = activity.playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            playingThis = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A record keeps its downloaded flag only while
                                    // cachedFileExists finds the file. In every other case the
                                    // flag is cleared.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                playState = cacheItem.state;
                                // While downloads are allowed, QUEUED items are handed to enqueueDownload
                                // again. Live streams and non-downloadable items are left queued.
                                if (downloadAllowed && playState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((playState == CacheItem.CacheState.PLAYING ||
                                        playState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrent || !playingThis)) {
                                    // A row marked playing or streaming is set to STOPPED when the
                                    // service plays another list or another row of this one.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is playing gets STREAMING or PLAYING depending
                            // on isStreaming, or PAUSED; when the service is neither playing nor
                            // paused the row is skipped without counting a change.
                            if (playingCurrent && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no playback service bound only the downloaded-flag and disk checks run;
                    // playback states are left as they are.
                    count = activity.playlist.size();
                    changed = false;
                    for (currentIndex = 0; currentIndex < count && !isCancelled();
                         currentIndex++) {
                        audioItem = activity.playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for the untyped AsyncTask; changed stays false on each path that made no edit.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread, where the adapter may be notified; a cancelled pass or one with
         * no change leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFlag;
            RecyclerView.Adapter adapter;

            changedFlag = (Boolean) result;
            if (!isCancelled() && changedFlag && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195536_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettings. With access
     * granted and a request pending, the ringtone flow resumes at the storage-permission stage;
     * with access refused the pending values are dropped. Every result also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    startRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop become
     * intents to the bound service and do nothing while it is not connected; prev and next go to
     * the service only when it plays this list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    Intent intent;
                    // Play hands this list to the service first and then starts at its current
                    // index, or 0 without a list, so the button plays the row this list currently
                    // points at.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                            PLAYER_TYPE_STREAM);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays another list, prev and next only move this list's cursor and
            // redraw the rows, without starting playback; with no list a toast says so.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles: SEQUENTIAL goes to SHUFFLE and any other mode back to SEQUENTIAL, each with
            // its toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    break;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat:
                switch (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                return;
        }
    }

    /**
     * The item id is the track index put there by onCreateItemContextMenu; -1 and unknown groups
     * go to super. Each handled group returns true, including those that did nothing because a
     * flag was off or an item was missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs two grants: write-settings first, through requestWriteSettings
            // and the system screen, then storage, checked by startRingtoneRequest. Kind codes 1,
            // 2 and 3 travel through both stages.
            case MENU_GROUP_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(1, trackIndex);
                        return true;
                    } else {
                        requestWriteSettings(1, trackIndex);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(2, trackIndex);
                        return true;
                    } else {
                        requestWriteSettings(2, trackIndex);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(3, trackIndex);
                        return true;
                    } else {
                        requestWriteSettings(3, trackIndex);
                        return true;
                    }
                }
                break;

            // Only stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog, which also runs when the dialog is shown again after recreation.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Builds the intent that plays the track once it is downloaded, wraps it in a
            // PendingIntent and hands it to the cache service, directly when bound or through a
            // DOWNLOAD start intent otherwise. The play intent also carries the playlist id, the
            // manager prefix, the title and a PendingIntent that loads the playlist JSON.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestID = IdGenerator.next();
                        Playlist playlist = Radio195536.this.playlist;
                        String from = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                Radio195536.this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                                PLAYER_TYPE_STREAM);
                        if (playlist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195536_PlaylistManager.getPrefix());
                        if (!(from == null || from.isEmpty()))
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", from);
                        Intent loadIntent = Radio195536_PlaylistManager.createLoadIntent(this,
                                                                   "Radio195536_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0 the platform returns an existing PendingIntent whose intent
                        // matches apart from extras and keeps its old extras, so shared codes
                        // could let one track's request reuse another's intent.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Radio195536.this,
                                                     IdGenerator.next(), loadIntent,
                                    0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(Radio195536.this, requestID,
                                                                      playIntent,
                                                                      0);
                        // A null PendingIntent means no download is started; a toast reports it
                        // and the selection still counts as handled.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Queues a download without autoplay; the unbound path asks for the same through the
            // DOWNLOAD action with AUTOPLAY false. Live streams and items that are not
            // downloadable are skipped.
            case MENU_GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; otherwise the selection is consumed
            // without effect.
            case MENU_GROUP_CANCEL_QUEUED_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the service plays this list and the chosen row is its
            // current track; for any other row nothing is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) ?
                            playlist.isCurrentIndex(trackIndex) : false) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio195536.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) ?
                            playlist.isCurrentIndex(trackIndex) : false) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio195536.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Reset stops playback when the row is the current one and zeroes the stored progress
            // for its uri; for other rows only the progress is zeroed, which needs the cache
            // service. The rows are redrawn after either change.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) ?
                            playlist.isCurrentIndex(trackIndex) : false) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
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
                            return true;
                        }
                    }
                }
                return true;

            case MENU_GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Shares the describeTrack text through a plain-text ACTION_SEND; with no playlist or
            // no item a toast explains and nothing is sent.
            case MENU_GROUP_SHARE:
                if (canShare) {
                    String toSend;
                    Intent sender;

                    sender = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            toSend = describeTrack(audioItem);
                            if (toSend.length() == 0) {
                                toSend = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            sender = new Intent(Intent.ACTION_SEND);
                            sender.setType("text/plain");
                            sender.putExtra(Intent.EXTRA_TEXT, toSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if (sender != null) {
                        startActivity(sender);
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
     * Builds the screen in order: inflate the radio control bar into its ViewStub, wire the
     * buttons, set up the list, restore saved state, read auto-play from a fresh intent, then
     * obtain the playlist. The playlist comes from the manager service when expandable, is built
     * at once from resource arrays otherwise, and is left to the manager when a load or expansion
     * is already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        ViewStub stub;
        boolean restoringTrackInfo;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195536_activity_title);
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden so an empty bar takes no space.
            if (stub.inflate() == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio195536.this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the -1 placeholder index is replaced by the default station.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here match those written by onSaveInstanceState; a saved pending item means the
            // progress dialog was open, which also counts as restoring track info.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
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
            // Restoring this flag lets onCreateOptionsMenu restart the spinner once the menu is
            // built.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // isLoadingOrExpanding keeps a second load from starting while the manager is still busy
        // with an earlier request.
        if (!Radio195536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                        com.renbelix.narodnamuzika.R.array.Radio195536_track_types,
                                        com.renbelix.narodnamuzika.R.array.Radio195536_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day: 24 x 60 x 60 x 1000 = 86,400,000 ms, passed as the age limit for the
                // saved JSON; while a track info dialog is open or being restored, 0 is passed
                // instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(Radio195536.this);
                expander.path = "Radio195536/radio_playlist_586937_236164_195536";
                expander = expander.withResources(Radio195536.this,
                                com.renbelix.narodnamuzika.R.array.Radio195536_track_files,
                                com.renbelix.narodnamuzika.R.array.Radio195536_track_titles,
                                com.renbelix.narodnamuzika.R.array.Radio195536_track_descriptions,
                                com.renbelix.narodnamuzika.R.array.Radio195536_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start, and a
            // recreated instance keeps its restored flags. The spinner shows only during an
            // expansion; PLAYLIST_LOADED or PLAYLIST_EXPANDED later delivers the list.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                                com.renbelix.narodnamuzika.R.array.Radio195536_track_types,
                                com.renbelix.narodnamuzika.R.array.Radio195536_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio195536_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * showDialog calls this once per id and reuses the dialog until removeDialog; onPrepareDialog
     * refreshes it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio195536.this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its text views and scroll view later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio195536.this)
                               .setTitle(R.string.track_info_dialog_title)
                               .setView(trackInfoView)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          showingTrackInfo = false;
                                                      }
                                                  }
                                )
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                     public void onCancel(DialogInterface dialog) {
                                                         showingTrackInfo = false;
                                                     }
                                })
                                .create();

            case DIALOG_GETTING_TRACK_INFO:
                result = new ProgressDialog(Radio195536.this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds and prepares a fresh one.
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return result;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is promoted to an always-visible action; the refresh item is kept only for
     * manager-backed playlists, and a spinner requested before the menu existed is started now
     * through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the fetch makes its listener drop the result instead of opening dialogs on a
     * finished activity; the service reference that onServiceDisconnected leaves in place is
     * cleared here.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items count as handled only with a playlist; ids left unhandled go to super. Share
     * builds its text from what the service plays, else from this list's current row, else from
     * the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio195536.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                String listenTo,
                       trackTitle;
                Intent sender;
                AudioItem audioItem;

                listenTo = "";
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string; a shareable uri of the current item follows after one space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listenTo = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listenTo.length() > 0) {
                            listenTo += " ";
                        }
                        listenTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listenTo = describeTrack(playlist.getCurrentItem());
                }
                if (listenTo.length() == 0) {
                    listenTo = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                sender = new Intent(Intent.ACTION_SEND);
                sender.setType("text/plain");
                sender.putExtra(Intent.EXTRA_TEXT, listenTo);
                startActivity(sender);
                handled = true;
                break;

            // The list position is saved before the expansion replaces the playlist, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh:
                savePlaylistPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saving on every pause means returning to the screen or recreating it scrolls back to the
     * same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the result dialog it copies the stored texts into
     * trackInfoView, hiding a section's heading, divider and text when its value is empty. For the
     * progress dialog it starts the fetch that fits the item: a StreamInfoTask for live streams,
     * an AssetInfoTask for assets, a RemoteInfoTask for other uris.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText,
                 artistText,
                 albumText,
                 yearText,
                 shoutcastText,
                 descriptionText;
        View heading;
        View line;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;

                        title = trackInfoTitle;
                        // An empty title falls back to the track_has_no_title string rather than
                        // an empty heading.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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

                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it happens after layout, when the content
                            // has a height to scroll within. The offset comes from
                            // onSaveInstanceState after recreation, or is 0 for a dialog opened by
                            // showTrackInfo.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Held in a final local so the listener reports the item that started this fetch,
                // whatever pendingInfoItem holds by then.
                final AudioItem audioItem = pendingInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose last fetch failed is not fetched again; the result
                        // dialog opens at once without a stream section.
                        if (differsFromLastBad(audioItem.uri)) {
                            StreamInfoTask now;

                            pendingInfoItem = audioItem;
                            TrackInfoTask.Listener after = new TrackInfoTask.Listener() {
                                public void onTrackInfo(
                                                     final StreamInfo info) {
                                    // infoTask is read when the result arrives; a cancel from the
                                    // dialog or onDestroy makes the listener drop the result and
                                    // clear the bookkeeping.
                                    final TrackInfoTask task = infoTask; final AudioItem finishedItem = audioItem;
                                    if (task.isCancelled()) {
                                        infoTask = null;
                                        pendingInfoItem = null;
                                        return;
                                    }
                                    // A null or empty result records this uri as bad so the next
                                    // request for it skips the network; a good result clears the
                                    // record.
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadHtml = finishedItem.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(finishedItem, info);
                                }
                            };
                            now = new StreamInfoTask(after);
                            infoTask = now;
                            now.execute(new String[]{
                                            audioItem.uri
                                        }
                            );
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingInfoItem = audioItem;
                        TrackInfoTask.Listener after = new TrackInfoTask.Listener() {
                            public void onTrackInfo(
                                                 final StreamInfo trackInfo) {
                                final TrackInfoTask task = infoTask; final AudioItem finishedItem = audioItem;
                                if (task.isCancelled()) {
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    return;
                                }
                                showTrackInfo(finishedItem, trackInfo);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask now;

                            now = new AssetInfoTask(after);
                            infoTask = now;
                            try {
                                String fullPath,
                                       url;
                                String folder;
                                AssetFileDescriptor afd;

                                url = audioItem.uri;
                                // Asset paths are relative to the playlist folder: folder radio
                                // with uri a.mp3 opens radio/a.mp3, and with no folder the uri is
                                // used as it is.
                                folder = playlist != null ? playlist.folder : null;
                                fullPath = url;
                                if (!(folder == null || "".equals(folder))) {
                                    fullPath = folder + "/" + url;
                                }
                                afd = getAssets().openFd(fullPath);
                                now.execute(new AssetFileDescriptor[]{
                                        afd
                                });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the result dialog still opens,
                                // with the title and description but no stream section.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     public void run() {
                                                         showTrackInfo(audioItem, null);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask;

                            remoteTask = new RemoteInfoTask(after);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{
                                           audioItem.uri
                                       }
                            );
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch; the removal is posted so it
                    // runs after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         public void run() {
                                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                                         }
                                     }
                        );
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone kinds used as request codes; a grant finishes with
     * setRingtone for the stored track, a refusal sets nothing. The pending values are cleared for
     * every code, so a later request starts clean.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only manager-backed playlists act here. A status of EXPANDED starts a new expansion, and
     * SAVED reloads the JSON with a one-day age limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        long maxAge = 24 * 60 * 60 * 1000;
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195536_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
     * result dialog shows; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View scrollView;

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each behind a guard against a
     * second bind or registration, then refreshes the control bar from whatever service state is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent;

        playbackMode = PodcastPreferences.getPlayerType(Radio195536.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                                Radio195536.this, AudioService.class);

            // The START intent names this screen's player type; BIND_AUTO_CREATE creates the
            // service if it is not running.
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheServiceBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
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
            IntentFilter filter;

            filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshNowPlaying();
    }

    /**
     * Brings the control bar in line with the service, but only when the service plays this list.
     * The title is written only when trackTitleView is null, which playTrack and onStop arrange to
     * force an update. The old progress tick is removed before a new one is posted, so repeated
     * calls keep a single one-second loop.
     */
    private void refreshNowPlaying() {
        int seekPos;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is put into the manager's static slot before the SAVE action starts, because
     * that slot is how the service receives the list it writes to Radio195536_playlist.json.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.SAVE", null, Radio195536.this,
                Radio195536_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195536_playlist.json");
        Radio195536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a playlist built from an expander that has path, modes and
     * owner but no resource arrays, and passes the four array ids for the service to expand,
     * saving afterwards. The result comes back as PLAYLIST_EXPANDED, and the spinner runs until
     * then or until an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Playlist.ShuffleMode shuffleMode;
        Intent intent;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(), Radio195536_PlaylistManager.class);
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(Radio195536.this);
        expander.path = "Radio195536/radio_playlist_586937_236164_195536";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195536_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195536_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195536_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195536_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195536_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195536_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, stops
     * the progress loop and blinking, and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio195536_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioCacheServiceBound) {
            unbindService(cacheServiceConnection);
            audioCacheServiceBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Nulling trackTitleView makes the next refreshNowPlaying write the title again.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no toolbar color was found; the bar then keeps its background and applyToolbarTheme
     * resolves the text color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        LinearLayout layout;

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(statusBarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the stop
     * handling see the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Moves this list's cursor, then starts the service on that index; the adapter lookup confirms
     * the row exists, and with no item or no service nothing is sent. When not yet bound, the same
     * intent is used to bind so onServiceConnected refreshes the bar; when bound, the bar
     * refreshes right away.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (adapter.getItem(trackIndex));
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null,
                    Radio195536.this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Priority: the PLAYLIST_MODE preference, then this list's mode, then the service's, then
     * SEQUENTIAL. A stored name must match a ShuffleMode constant, since valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * True only when both exist and isSamePlaylist matches; the broadcast receiver, the play and
     * pause buttons and prev and next act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Final step for every sound kind. It needs mounted external storage, a playlist, a valid
     * index and a non-live item, and a ringtone is refused on a device without a phone radio. The
     * work goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type; each refusal is a toast.
     */
    private void setRingtone(int trackIndex, int type) {
        AudioItem item;
        Intent intent;

        // The literal is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            intent = new Intent(Radio195536.this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio195536.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio195536.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(Radio195536.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio195536.this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio195536.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(type)),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Types other than the three RingtoneManager kinds throw; the paths here reach it only with
     * one of those three.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Shows pause instead of play only while playing and while the service plays this list; the
     * stop button is left alone.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean show;

        show =  isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this list, so playback started
     * elsewhere does not change this bar. STATE_CHANGED sets buttons, blinking and progress for
     * each state and redraws the rows; position, now-playing text and error update the labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState;

                // The state name must match a PlaybackState constant; valueOf throws
                // IllegalArgumentException for any other string and NullPointerException for null.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // A stop clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        stopBlinking();
                        if (Radio195536.this.statusText != null) {
                            if (!Radio195536.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshNowPlaying();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play again and blinks the time label until a Preparing, Playing
                    // or Stopped state stops the blinking.
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text while the service is
                // stopped becomes blank unless the bar already shows no_track.
                String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED take the list from getCurrentPlaylist,
     * apply the modes, sync with the service and rebuild the adapter, and LOADED also saves and
     * refreshes the bar. NOT_LOADED falls back to expanding from resources, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingMyself;

            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced: the service counts as
                // playing this screen when it has no list or the same one.
                isPlayingMyself = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list gets the stored repeat mode, OFF when none is stored; an expanded
                // list below always starts with OFF. Shuffle comes from getShuffleMode in both
                // cases.
                String savedRepeat =
                        getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ?
                        Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        Radio195536.this.getShuffleMode();
                Playlist loadedPlaylist = Radio195536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio195536.this.syncWithServicePlaylist(Radio195536.this.playlist);
                    Radio195536.this.refreshAdapter();
                    // The loaded list is saved straight back, which also places it in the
                    // manager's static slot.
                    Radio195536.this.savePlaylist();
                    if (isPlayingMyself) {
                        audioService.setPlaylist(Radio195536.this.playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    refreshNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else

            if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else

            if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingMyself = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        Radio195536.this.getShuffleMode();
                Playlist loadedPlaylist = Radio195536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio195536.this.syncWithServicePlaylist(Radio195536.this.playlist);
                    Radio195536.this.refreshAdapter();
                    if (isPlayingMyself) {
                        audioService.setPlaylist(Radio195536.this.playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else

            if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else

            if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the saved row, then runs a pending auto-play once the service is connected. Without a
     * connected service the request stays pending for onServiceConnected.
     */
    private void refreshAdapter() {
        SharedPreferences prefs;
        int listIndex;
        PlaylistAdapter adapter;
        boolean isPlayingMyself;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Radio195536.this, Radio195536.this,
                    Radio195536.this, playlist,
                                               com.renbelix.narodnamuzika.R.layout.audio_list_row_radio195536);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Java gives && higher precedence than ||, so this reads isStopped() || (isPaused() &&
        // !isPlayingMyself). A stopped service always triggers the auto-play. A paused one
        // triggers it only when it is paused on some other playlist.
        if (playlist != null && audioService != null) {
            // Both pending requests are cleared after one attempt, even when the service state
            // skipped the play.
            if (autoPlayTrack >= 0) {
                isPlayingMyself = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !(isPlayingMyself)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isPlayingMyself = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !(isPlayingMyself)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * One fixed preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return (getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity",
                MODE_PRIVATE));
    }

    /**
     * Below API 23 (Marshmallow) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as telephony.
     */
    private boolean hasTelephony() {
        boolean result;

        result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * False for a null uri, so an item without a uri never starts a stream fetch.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First stage for setting a sound on API 23 and later: explains, then opens the system
     * write-settings screen for this package with request code 50. onActivityResult continues the
     * flow, and decline or cancel clears the pending values.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(
                                                     Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:" +
                                                                      "com.renbelix.narodnamuzika"));
                                             startActivityForResult(intent,
                                                     REQUEST_WRITE_SETTINGS_PERMISSION);
                                             break;

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRingtoneType = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             }, new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
        );
    }

    /**
     * Picks the control bar's text color: -1 resolves it from the toolbar theme's text color, any
     * other value is used as given. If the theme cannot be resolved, the previous textColor,
     * initially 0xDFFFFFFF, stays. secondaryColor becomes the theme accent with the text color as
     * fallback, and the icons are tinted with SRC_IN while both labels are recolored.
     */
    private void applyToolbarTheme(int statusBarColor) {
        int theme;
        ImageView control;
        TextView label;

        if (statusBarColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                statusBarColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = statusBarColor;
            }
        } else {
            textColor = statusBarColor;
        }
        secondaryColor = textColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }
        control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(textColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(textColor);
        }
        control = (ImageView) findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Starts the refresh animation now, or remembers to start it once the menu item exists
    private void showRefreshAction() {
        // refreshInProgress ends up true only when the animation could not start yet;
        // onCreateOptionsMenu and onSaveInstanceState use it to start the animation later.
        boolean startLater;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        refreshInProgress = startLater;
    }

    /**
     * Collapses the refresh item when present and clears the deferred flag, so a later menu build
     * does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
}
