/*
 * Runs a radio playlist screen. onStart binds the playback and cache services and registers local
 * receivers for playback and playlist-manager broadcasts, and onStop undoes all of it. The
 * playlist either arrives from the playlist manager service by broadcast, loaded from a file or
 * expanded from resource arrays, or is built straight from those arrays. It is then reconciled
 * with the playback service's playlist so both can share one object. Receivers, the progress
 * poller and the controls keep title, time, seek bar and buttons in step only while the service
 * plays this playlist.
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
 * The activity is its own click listener for the playback buttons and is passed to PlaylistAdapter
 * as both item-click and context-menu listener. Row taps therefore come back to onItemClick and
 * long presses to onCreateItemContextMenu.
 */
public class Radio195550 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * The first three values are both runtime permission request codes and the ringtone kind kept
     * in pendingPermissionType. setRingtoneWithPermission and onRequestPermissionsResult map each
     * one back to a RingtoneManager type. REQUEST_WRITE_SETTINGS instead returns through
     * onActivityResult from the system settings screen.
     */
    private final static int
        SET_RINGTONE_PERMISSION_REQUEST = 1,
        SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2,
        SET_ALARM_PERMISSION_REQUEST = 3,
        REQUEST_WRITE_SETTINGS = 50;

    /**
     * These keys go to two different stores. Shuffle and repeat live in the named file reached
     * through getAppPreferences, while list index, player state and current track live in the
     * activity's own getPreferences store. A key written to one store is not found when read from
     * the other.
     */
    private final static String
        PREFERENCE_KEY_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE",
        PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE",
        PREFERENCE_KEY_LIST_INDEX = "listIndex",
        PREFERENCE_KEY_PLAYER_STATE = "playerState",
        PREFERENCE_KEY_CURRENT_TRACK = "currentTrack",
        PREFERENCES_FILENAME = "com.renbelix.narodnamuzika.AudioActivity";

    /**
     * The load, save and expand requests all send this name to the playlist manager service, so
     * all three act on the same stored playlist.
     */
    private final static String
        PLAYLIST_FILENAME = "Radio195550_playlist.json";

    /**
     * Shown in the elapsed-time view when the service reports no position (-1), when playback
     * stops, and while a track is preparing.
     */
    private final static String
        TIME_ELAPSED_DEFAULT = "0:00";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000). loadPlaylist sends it as the
     * maximum age of the stored playlist, and onCreate passes 0 instead while track info was
     * showing or pending.
     */
    private final static long
        PLAYLIST_EXPIRATION_TIME_MILLISECS = 86400000L;

    /**
     * Ids of the two managed dialogs that onCreateDialog builds and onPrepareDialog fills: the
     * track info view and the progress dialog shown while info is fetched.
     */
    private final static int
        DIALOG_TRACK_INFO = 2,
        DIALOG_GET_TRACK_INFO = 3;

    // Context menu group ids.
    private final static int
        SET_RINGTONE_ITEM_GROUP_ID = 1,
        SET_NOTIFICATION_SOUND_ITEM_GROUP_ID = 2,
        SET_ALARM_ITEM_GROUP_ID = 3,
        SHARE_ITEM_GROUP_ID = 4,
        TRACK_INFO_ITEM_GROUP_ID = 6,
        PLAY_AFTER_DOWNLOAD_ITEM_GROUP_ID = 11,
        QUEUE_ITEM_GROUP_ID = 12,
        CANCEL_DOWNLOAD_ITEM_GROUP_ID = 13,
        PLAY_ITEM_GROUP_ID = 14,
        PLAY_ITEM2_GROUP_ID = 15,
        PAUSE_ITEM_GROUP_ID = 16,
        STOP_ITEM_GROUP_ID = 17,
        RESTART_ITEM_GROUP_ID = 18,
        DELETE_ITEM_GROUP_ID = 19;

    private static boolean
        initialFlag = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker
        parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1. onCreate fills it from StationNames.getDefaultIndex while it is still -1, and
     * both share paths pass it to StationNames.getName to build fallback text that names the
     * station.
     */
    int
        defaultThemeColor = -1;

    /**
     * Last primary dark color received in onToolbarSwatchReady; it becomes the controls panel
     * background.
     */
    private int
        toolbarColor;

    /**
     * pendingPermissionType and pendingPermissionIndex hold the ringtone kind and the track row
     * that wait on a permission or settings round-trip. A value of -1 in either means nothing is
     * pending, and every path that ends a round-trip resets both. displayRotation is read from the
     * default display in onCreate.
     */
    private int
        displayRotation = -1,
        pendingPermissionType = -1,
        pendingPermissionIndex = -1;

    /**
     * Refreshed on every onStart from PodcastPreferences.getPlayerType; it stays STREAM until the
     * first start.
     */
    private PlayerType
        preferenceMode = PlayerType.STREAM;

    /**
     * Set in onCreate and used to register and unregister all three receivers, so onStart relies
     * on onCreate having run first.
     */
    private LocalBroadcastManager
        broadcastManager;

    /**
     * A single toast is created on first use by showToast and reused. Quick mode changes replace
     * its text instead of stacking several toasts.
     */
    private android.widget.Toast
        toast = null;

    /**
     * Looked up lazily and cleared in onStop. The progress code checks it for null and then
     * updates only the time text.
     */
    private SeekBar
        seekBar;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader
        mediaBinder;

    /**
     * Tints for the control icons and text. applyThemeColors overwrites both, from the toolbar
     * theme or from the swatch's text color.
     */
    private int
        iconColor = -536870913,
        iconColorTinted = -536870913;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean
        retainingConfig;

    /**
     * serviceBound is true only while playerConnection is connected. serviceBinding marks that a
     * bind was requested, so onStart does not bind a second time while waiting. onStop resets both
     * after unbinding.
     */
    private boolean
        serviceBound = false,
        serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers. With these initial values
     * only sharing is offered, and onContextItemSelected returns early for a disallowed ringtone,
     * notification or alarm choice.
     */
    private boolean
        alarmAllowed = false,
        ringtoneAllowed = false,
        notificationAllowed = false,
        shareAllowed = true,
        shareMenuVisible = true;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every method
     * checks it for null, because there is no service to drive until the binding completes.
     */
    private AudioService
        audioService;

    private boolean
        cacheServiceBound;

    /**
     * Reached through cacheConnection. When it is null, the queue and delete actions start the
     * cache service with an intent instead of calling it.
     */
    private AudioCacheService
        audioCacheService;

    /**
     * refreshable decides whether the options menu keeps the refresh item. refreshPending
     * remembers a spinner requested before the menu existed, and onCreateOptionsMenu starts it
     * once refreshMenuItem is found. Both survive rotation through the saved state.
     */
    private boolean
        refreshable,
        refreshPending;

    /**
     * Null until the options menu is created, and null when the playlist is not refreshable;
     * startRefreshAnimation falls back to refreshPending while it is null.
     */
    private MenuItem
        refreshMenuItem;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask
        syncTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * of the service connection and refreshPlaylistView runs first with both service and playlist
     * ready consumes it and resets it to -1.
     */
    private int
        autoPlayTrack = -1;

    /**
     * When set, track 0 plays once both the service and the playlist are ready. onCreate clears
     * it, and each path that acts on it clears it again.
     */
    private boolean
        autoPlayPending;

    protected RecyclerView
        recyclerView;

    /**
     * Used to restore the saved scroll row and to find the first fully visible row when saving.
     */
    protected LinearLayoutManager
        layoutManager;

    /**
     * True when the resource arrays need the playlist manager to expand them. It selects the
     * loading path in onCreate, the saving in onStop and the reload in onRestart.
     */
    private boolean
        playlistExpandable;

    /**
     * The list shown by the RecyclerView. When the service holds the same playlist, this field may
     * be replaced by the service's own object, so a change made through one is seen by the other.
     */
    private Playlist
        playlist;

    /**
     * Looked up lazily by setTimeText and setTrackTitle. playTrack and onStop clear
     * trackTitleView, so the next refreshPlaybackUi writes the now-playing title again.
     */
    private TextView
        timeCurrentView,
        trackTitleView;

    /**
     * True while the track info dialog should be visible. It is saved across rotation and cleared
     * by the dialog's OK and cancel listeners.
     */
    boolean
        trackInfoShowing;

    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and it is
     * reapplied after the description text is set.
     */
    int
        trackInfoScrollY;

    /**
     * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog writes them
     * into the views; an empty or null value hides the matching heading, line and text.
     */
    String
        trackTitle,
        trackAlbum,
        trackArtist,
        trackYear,
        trackShoutcast,
        trackDescription;

    /**
     * Track whose info is being fetched; a non-null value means the progress dialog is in use. It
     * is saved as a parcelable, so a rotation during a fetch restarts the fetch when the dialog is
     * prepared again.
     */
    AudioItem
        pendingInfoItem;

    /**
     * Set by the stream info task's onError callback and compared with a track's uri in
     * isDifferentFromLastBad. A live stream whose uri equals it is shown without statistics
     * instead of being queried again. volatile makes a write from another thread visible to the
     * main thread.
     */
    volatile String
        lastBadHtml;

    /**
     * The lookup that is running. The progress dialog's cancel listener and onDestroy cancel it,
     * and each result callback clears it.
     */
    TrackInfoTask
        infoTask;

    /**
     * Flips on each blink tick; the time view is shown when the flag was true before the flip and
     * hidden when it was false.
     */
    private boolean
        timeBlinkState = false;

    /**
     * Built with the looper of the thread that constructs the activity, so its runnables run on
     * the main thread. The info callbacks use it for dialog work.
     */
    private final Handler
        mainHandler = new Handler();

    /**
     * Inflated for the info dialog in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View
        trackInfoView;

    /**
     * Last text given to setTrackTitle, kept even when no view exists. The stop handling compares
     * it with the no_track string to decide whether to blank the title, and it is saved across
     * rotation.
     */
    private String
        statusText;

    private ImageButton
        playButton,
        pauseButton,
        stopButton;

    /**
     * Connection to the playback service. Once connected it syncs the controls, reconciles
     * playlists and runs any pending auto-play, because the service is needed for all three.
     */
    private ServiceConnection
        playerConnection = new ServiceConnection()
        {
            //  +-----------------------------------------------------------------------------------+
            //  |  CLASS ServiceConnection                                                          |
            //  +-----------------------------------------------------------------------------------+
            @Override
            public final void
            onServiceConnected(ComponentName className, IBinder service)
            {
                // Unwraps the service from the binder's reference; the steps below still allow for
                // a null result.
                audioService =
                    (AudioService)((ServiceBinder)service).serviceRef.get();

                serviceBound = true;

                // The controls are synced first, so a playlist that is already playing shows its
                // title, time and buttons at once.
                refreshPlaybackUi();

                // When this playlist is paused, the elapsed time stays steady instead of blinking.
                if (audioService != null)
                    if (isPlayingPlaylist())
                    {
                        if (audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.stop();
                        }
                    }

                // An absent or empty service playlist receives this one. If the service holds the
                // same playlist, its object is adopted here so the list and the service share it.
                // A different non-empty service playlist is left untouched.
                if (playlist != null)
                    if (audioService != null)
                    {
                        Playlist
                            currentPlaylist = audioService.getPlaylist();

                        if (currentPlaylist == null ||
                            currentPlaylist.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        }
                        else if (playlist.isSamePlaylist(currentPlaylist))
                        {
                            // Taking the service's instance keeps its current index and playback
                            // state, which the adapter then shows.
                            playlist = currentPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            RecyclerView.Adapter
                                adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                ((PlaylistAdapter)adapter).setPlaylist(currentPlaylist);
                        }

                        // Pending auto-play runs only here or in refreshPlaylistView. Clearing
                        // both flags stops the other path from starting the same playback again.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending)
                        {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
            }

            @Override  // ServiceConnection
            public final void
            onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag is cleared; audioService keeps its last value until
                // onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Connection to the cache service, which the CacheSyncTask and the download, delete and
     * restart actions use.
     */
    private ServiceConnection
        cacheConnection = new ServiceConnection()
        {
            //  +-----------------------------------------------------------------------------------+
            //  |  CLASS ServiceConnection                                                          |
            //  +-----------------------------------------------------------------------------------+
            public final void
            onServiceConnected(ComponentName className, IBinder icBinder)
            {
                audioCacheService =
                    (AudioCacheService)((ServiceBinder)icBinder).serviceRef.get();

                cacheServiceBound = true;

                // Runs on every connection, so the current file and the merge request are sent
                // again after each rebind from onStart.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Radio195550_cache.dat");
            }

            @Override  // ServiceConnection
            public final void
            onServiceDisconnected(ComponentName className)
            {
                // Clears only the bound flag and mediaBinder; audioCacheService keeps its value.
                cacheServiceBound = false;
                mediaBinder = null;
            }

        };

    private AudioServiceReceiver
        audioServiceReceiver;

    private SetRingtoneReceiver
        setRingtoneReceiver;

    private PlaylistManagerReceiver
        playlistManagerReceiver;

    /**
     * BlinkTimer runs this on each tick, and it toggles the time view between visible and
     * invisible so the elapsed time blinks. It stops blinking when paused and starts blinking when
     * stopped, preparing or playing.
     */
    private BlinkTimer
        blinkTimer = new BlinkTimer(new Runnable()
        {
            public final void
            run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);

                    timeBlinkState = !timeBlinkState;
                }
            }
        });

    /**
     * Polls the service position once a second while it plays. Each run writes the position and
     * reposts itself only while isPlaying() holds, so the chain ends by itself on pause or stop.
     * refreshPlaybackUi starts it again.
     */
    private Runnable
        progressUpdater = new Runnable()
        {
            public final void
            run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int
                            position = audioService.getPosition();

                        // A position of -1 means none is known, and the time text falls back to
                        // the default.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);

                            setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);

                            setTimeText(TIME_ELAPSED_DEFAULT);
                        }

                        // Reposted only while playing, so a pause or stop ends the chain after one
                        // more update.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                    else
                    {
                        int
                            position = audioService.getPosition();

                        if (position != -1)
                        {
                            setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            setTimeText(TIME_ELAPSED_DEFAULT);
                        }

                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        };

    //  +---------------------------------------------------------------------------------------+
    //  |  METHODS                                                                              |
    //  +---------------------------------------------------------------------------------------+
    private String
    buildNowPlayingText(AudioItem item)
    {
        // Builds share text for one track. The title comes first, then album, artist and year in
        // brackets separated by commas, then the uri if it is shareable. The result is wrapped in
        // the listening_to string, and a null item wraps an empty string.
        String
            nowPlaying = "";

        if (item != null)
        {
            String
                nowPlayingTitle = item.title;

            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0)
            {
                String
                    album = item.album,
                    artist = item.artist,
                    year = item.year;

                boolean
                    hasAlbum = (album != null && album.length() > 0),
                    hasArtist = (artist != null && artist.length() > 0),
                    hasYear = (year != null && year.length() > 0);

                // Example: title "Song", no album, artist "Band", year "1999", shareable uri "u"
                // gives "Song (Band, 1999) u". With none of the three the brackets are left out,
                // giving "Song u".
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingTitle += " (";

                    if (hasAlbum)
                    {
                        nowPlayingTitle += album;

                        if (hasArtist)
                        {
                            nowPlayingTitle += ", " + artist;
                        }

                        if (hasYear)
                        {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingTitle += artist;

                        if (hasYear)
                        {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingTitle += year;
                    }

                    nowPlayingTitle += ")";
                }

                // A space separates the title from the uri only when the title is non-empty, which
                // always holds inside this branch.
                if (item.hasShareableUri())
                {
                    if (nowPlayingTitle.length() > 0)
                        nowPlayingTitle += " ";

                    nowPlayingTitle += item.uri;
                }

                nowPlaying = nowPlayingTitle;
            }
            else
            {
                // Without a title, the uri alone is used, whether or not it is shareable; an empty
                // uri leaves the text empty.
                String
                    url = item.uri;

                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private void
    setRingtoneWithPermission(int type, int index)
    {
        // Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
        // granted. type doubles as the request code, so onRequestPermissionsResult can tell the
        // three kinds apart, and the row waits in pendingPermissionIndex. When the permission is
        // already held it acts at once and clears the pending pair.
        Context
            context = this;

        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, a confirm dialog explains it first. Only
            // OK requests the permission; cancel or dismiss clears the pending pair, so a stale
            // request is never replayed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public final void
                        onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio195550.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public final void
                        onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // An unknown type does nothing, but the pending pair is still cleared.
            switch (type)
            {
                case SET_RINGTONE_PERMISSION_REQUEST:setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);break;
                case SET_ALARM_PERMISSION_REQUEST:setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);break;
                default:break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void
    loadPlaylist(long maxAge)
    {
        // Asks the playlist manager service to load the stored playlist file with the given
        // maximum age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast that PlaylistManagerReceiver handles.
        Intent
            intent = new Intent("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio195550_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void
    showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Called from the info task callbacks. It clears the task and the pending item at once, so
        // the cancel listener and onSaveInstanceState no longer see a fetch in progress. The
        // dialog work then runs on the main thread through mainHandler.
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null)
            mainHandler.post(new Runnable()
            {
                @Override
                public final void
                run()
                {
                    // Builds the dialog title and a multi-line status block from StreamInfo.
                    // Artist, album and year are always blanked here, so the dialog shows only
                    // title, status and description.
                    String
                        statusString = "",
                        nowPlayingTitleString = "",
                        eol = System.getProperty("line.separator");

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // StreamInfo.empty() is compared by identity. Passing that instance, or null,
                    // shows the title only, with no stream statistics.
                    if (info != null && info != StreamInfo.empty())
                    {
                        // Example: song title "X" makes the dialog title the track title, two line
                        // separators, then "X"; an empty song title leaves only the track title.
                        if (info.getSongTitle().length() > 0)
                            nowPlayingTitleString = item.title + eol + eol + info.getSongTitle();
                        else
                            nowPlayingTitleString = item.title;

                        // A non-zero status selects the online string. Each following line formats
                        // the listener counts, the peak, the maximum and the bitrate into their
                        // own resource strings.
                        statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        nowPlayingTitleString = item.title;

                    trackTitle = nowPlayingTitleString;
                    trackShoutcast = statusString;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Each newly shown dialog starts at the top of its scroll view.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
    }

    @Override  // AndromoActivity
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    private void
    setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the shuffle mode to the local playlist and to the service's playlist, which may
        // be different objects. It then saves the mode's name so getPlaylistMode reads it back;
        // commit() writes synchronously. A non-empty message appears as a toast, and the menu
        // choices pass null to stay silent.
        Playlist.ShuffleMode
            shuffleMode = mode;

        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist
            servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences.Editor
            editor;

        SharedPreferences
            preferences = getAppPreferences();

        if (preferences != null)
            if ((editor = preferences.edit()) != null)
            {
                editor.putString(PREFERENCE_KEY_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void
    setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Same flow for repeat: the service is told through setRepeatMode, the local playlist is
        // set directly, and the name is saved. PlaylistManagerReceiver reapplies the saved name to
        // a freshly loaded playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences.Editor
            editor;

        SharedPreferences
            preferences = getAppPreferences();

        if (preferences != null)
            if ((editor = preferences.edit()) != null)
            {
                editor.putString(PREFERENCE_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void
    showConfirmDialog(String message,
                      DialogInterface.OnClickListener clickListener,
                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // cancelListener runs when the dialog is dismissed by back or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, clickListener)
            .setNegativeButton(R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        AlertDialog
            dialog = builder.create();

        dialog.show();
    }

    private void
    updatePlayButtons(boolean isPlaying)
    {
        // Pause replaces play only when playback runs and the service is on this screen's
        // playlist; another playlist playing leaves the play button up. The buttons are looked up
        // lazily because they come from the inflated controls stub.
        if (isPlaying && isPlayingPlaylist())
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean
    isCachedFileAvailable(String fileName)
    {
        // True only when the cache service is set, the name is non-empty, and a file exists at the
        // path the service gives for that name. A missing service counts as no file.
        return (audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists());
    }

    private boolean
    isDifferentFromLastBad(String html)
    {
        // False for null and for a value equal to the last failing value. A null lastBadHtml makes
        // every non-null value count as different.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void
    showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast =
                    android.widget.Toast
                        .makeText(this, "", android.widget.Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String
    getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Mirrors playback broadcasts from the audio service into the title, time, seek bar and
     * buttons. Every event is ignored unless the service is playing this screen's playlist, so
     * another screen's playback leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //  +-----------------------------------------------------------------------------------+
        //  |  CLASS BroadcastReceiver                                                          |
        //  +-----------------------------------------------------------------------------------+
        @Override  // BroadcastReceiver
        public void
        onReceive(Context context, Intent intent)
        {
            String
                action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String
                    enumName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");

                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the sender must always include a
                // valid state name.
                switch (AudioService.PlaybackState.valueOf(enumName))
                {
                    // On stop the progress resets and play shows, and the time keeps blinking at
                    // 0:00. The title is blanked unless it already shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText(TIME_ELAPSED_DEFAULT);

                        updatePlayButtons(false);

                        if (blinkTimer != null)
                            if (timeCurrentView != null)
                            {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    // Preparing shows the coming title and the pause button before any audio
                    // plays, with the time reset and blinking.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (blinkTimer != null)
                            if (timeCurrentView != null)
                            {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText(TIME_ELAPSED_DEFAULT);
                        break;
                    }
                    // refreshPlaybackUi also restarts the once-a-second progress updater.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null)
                            if (timeCurrentView != null)
                            {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        break;
                    }
                    // A pause brings back the play button and holds the time still.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.stop();

                        break;
                    }
                    default:
                        break;
                }

                // Every state change rebinds all rows, so per-row display follows the service.
                RecyclerView.Adapter
                    adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int
                        position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int
                        position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String
                    nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked while the service is stopped, unless the title
                // already shows no_track; an empty or missing text becomes no_track. Example:
                // service Stopped, statusText "Song A", incoming "Song B" gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null)
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);

                setTrackTitle(nowPlayingText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String
                    errorMessage;

                // Only a message that is present replaces the title; an error without one changes
                // nothing.
                if ((errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE")) != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //  +-----------------------------------------------------------------------------------+
        //  |  CLASS BroadcastReceiver                                                          |
        //  +-----------------------------------------------------------------------------------+
        @Override  // BroadcastReceiver
        public void
        onReceive(Context context, Intent intent)
        {
            String
                action = intent.getAction();

            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local one
     * and is reconciled with the service's playlist. A failed load falls back to expanding from
     * resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override // BroadcastReceiver
        public void
        onReceive(Context context, Intent intent)
        {
            String
                action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; a service without a playlist counts as same. When it is
                // true, the new playlist is handed to the service again after the sync block.
                boolean
                    samePlaylist = (audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(playlist)));

                String
                    savedRepeat = getAppPreferences().getString(PREFERENCE_KEY_REPEAT_MODE, null);

                // valueOf throws for a stored name that is not a RepeatMode constant; with nothing
                // stored, OFF is used.
                Playlist.RepeatMode
                    repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode
                    shuffleMode = getPlaylistMode();

                Playlist
                    newPlaylist = Radio195550_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // A freshly loaded playlist takes the saved repeat mode (OFF when none is saved)
                    // and the shuffle mode from getPlaylistMode. Any values stored in the file are
                    // overwritten.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // do … while (false) runs once and works as a block that break can leave. The
                    // break skips handing the playlist to the service when the service holds a
                    // different, non-identical playlist.
                    do
                    {
                        Playlist
                            target = playlist;

                        if (audioService != null && target != null)
                        {
                            Playlist
                                source;

                            if ((source = audioService.getPlaylist()) != null)
                            {
                                Playlist.prepare();

                                // Identical playlists need no index work. Playlists that are the
                                // same but not identical carry the service's current track over to
                                // the new object.
                                if (!source.isIdentical(playlist))
                                {
                                    if (source.isSamePlaylist(target))
                                    {
                                        AudioItem
                                            currentItem;
                                        int
                                            position = source.getCurrentIndex();

                                        // When the service's index is unset or points at an item
                                        // other than the one it plays, the playing item is
                                        // searched in the new list, first by item and then by uri.
                                        // The result is applied only if valid. Example: playing
                                        // item now at row 4, stored index 2, so the target index
                                        // becomes 4.
                                        if (position == -1 || !AudioItem.areSame(source.getItem(position), audioService.getCurrentItem()))
                                        {
                                            if ((currentItem = audioService.getCurrentItem()) != null)
                                            {
                                                position = target.indexOf(currentItem);

                                                if (position == -1)
                                                    position = target.indexOfUri(currentItem.uri);
                                            }
                                            else
                                                position = -1;
                                        }

                                        if (target.isValidIndex(position))
                                        {
                                            target.setCurrentIndex(position);
                                        }
                                    }
                                    else
                                        break;
                                }

                                // Copying the state lets the new object report the same playback
                                // state as the service.
                                target.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(target);
                            audioService.playerType = 3;
                        }
                    }
                    while (false);

                    // The adapter gets the new list, and pending auto-play runs, before the
                    // playlist is written back and the controls are refreshed.
                    refreshPlaylistView();
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                        if (isPlayingPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.stop();
                            }
                        }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When a load finds nothing usable, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as after a load, with three differences. Repeat is always
                // OFF here, the saved value is not used. Nothing is saved, because the expand
                // request asked the manager to save. The spinner stops whether or not a playlist
                // arrived.
                boolean
                    samePlaylist = (audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode
                    repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode
                    shuffleMode = getPlaylistMode();

                Playlist
                    newPlaylist = Radio195550_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    do
                    {
                        Playlist target = playlist;

                        if (audioService != null && target != null)
                        {
                            Playlist
                                source;

                            if ((source = audioService.getPlaylist()) != null)
                            {
                                Playlist.prepare();

                                if (!source.isIdentical(playlist))
                                {
                                    if (source.isSamePlaylist(target))
                                    {
                                        AudioItem
                                            currentItem;
                                        int
                                            position = source.getCurrentIndex();

                                        if (position == -1 || !AudioItem.areSame(source.getItem(position), audioService.getCurrentItem()))
                                        {
                                            if ((currentItem = audioService.getCurrentItem()) != null)
                                            {
                                                position = target.indexOf(currentItem);

                                                if (position == -1)
                                                    position = target.indexOfUri(currentItem.uri);
                                            }
                                            else
                                                position = -1;
                                        }

                                        if (target.isValidIndex(position))
                                        {
                                            target.setCurrentIndex(position);
                                        }
                                    }
                                    else
                                        break;
                                }

                                target.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(target);
                            audioService.playerType = 3;
                        }
                    }
                    while (false);

                    refreshPlaylistView();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String
                    errorString;

                // valueOf throws for a status name outside PlaylistStatus. Only an expansion error
                // needs UI work, stopping the spinner; load and save errors change nothing on
                // screen.
                if ((errorString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS")) != null)
                {
                    PlaylistStatus
                        status = PlaylistStatus.valueOf(errorString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:break;
                        case ERROR_EXPANDING:stopRefreshAnimation();break;
                        default:break;
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //  +-----------------------------------------------------------------------------------+
        //  |  CLASS BroadcastReceiver                                                          |
        //  +-----------------------------------------------------------------------------------+
        @Override  // BroadcastReceiver
        public void
        onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache record of every playlist track with the files on
     * disk and with the player's current state. If any record changed, it rebinds the list on the
     * main thread. The activity field must be set before execute, since every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio195550
            activity;

        @Override // AsyncTask
        protected final void
        onPostExecute(Object result)
        {
            Boolean
                update = (Boolean)result;

            // Nothing is redrawn after a cancel or when no record changed.
            if (!isCancelled() && update)
            {
                RecyclerView
                    recyclerView;

                if ((recyclerView = activity.recyclerView) != null)
                {
                    RecyclerView.Adapter
                        adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override // AsyncTask
        protected final void
        onCancelled()
        {
        }

        @Override // AsyncTask
        protected final Object
        doInBackground(Object[] params)
        {
            boolean
                update = false;

            // Needs both a playlist and the cache service; without the cache service no record is
            // touched and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean
                    downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    AudioItem
                        playerItem;

                    // A track can be current only when the service plays this same playlist.
                    // Otherwise an empty item is used for the comparison.
                    boolean
                        samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (samePlaylist)
                        playerItem = activity.audioService.getCurrentItem();
                    else
                        playerItem = AudioItem.empty();

                    AudioItem
                        item;

                    CacheItem
                        cacheItem;

                    String
                        url;

                    // The loop checks isCancelled on each pass, so cancel(true) in onStop ends it
                    // between tracks.
                    for (int position = 0, count = activity.playlist.size(); position < count && !isCancelled(); ++position)
                    {
                        if ((item = activity.playlist.getItem(position)) == null)
                            continue;

                        url = item.uri;

                        boolean
                            trackIsCurrent = item.isSameAs(playerItem);

                        if (activity.audioCacheService.hasItem(url))
                        {
                            // The downloaded flag is kept only while the cached file exists.
                            if ((cacheItem = activity.audioCacheService.getCacheItem(url)).downloaded)
                            {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    update = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in state DOWNLOADED without the flag is promoted to
                                // downloaded when the file is present. Otherwise it is
                                // reset to NONE, so it never stays DOWNLOADED without a flag.
                                if (activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                update = true;
                            }

                            CacheItem.CacheState
                                state = cacheItem.state;

                            // Queued entries are re-enqueued only while downloads are allowed, and only if the
                            // item is cacheable and not a live source.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.enqueueDownload(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                     (!samePlaylist || !trackIsCurrent))
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }

                        // The current track's record follows live service state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // record as it was.
                        if (samePlaylist && trackIsCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                update = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service only file availability is reconciled; play states
                    // are left as they are. Each record that changes here marks the result for a
                    // redraw.
                    AudioItem
                        item;
                    CacheItem
                        cacheItem;

                    String
                        url;

                    for (int position = 0, count = activity.playlist.size(); position < count && !isCancelled(); ++position)
                    {
                        if ((item = activity.playlist.getItem(position)) == null)
                            continue;

                        url = item.uri;

                        if (!activity.audioCacheService.hasItem(url))
                            continue;

                        if ((cacheItem = activity.audioCacheService.getCacheItem(url)).downloaded)
                        {
                            if (activity.isCachedFileAvailable(cacheItem.fileName))
                                continue;

                            activity.audioCacheService.setDownloaded(url, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (activity.isCachedFileAvailable(cacheItem.fileName))
                                activity.audioCacheService.setDownloaded(url, true);
                            else
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }

                        update = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService
                    service = activity.audioCacheService;
            }

            // Boxed result handed to onPostExecute.
            return new Boolean(update);
        }
    }

    private void
    expandPlaylist()
    {
        // Rebuilds the playlist through the playlist manager service. A bare Playlist holding
        // path, modes and owner goes into the manager's static slot first. The intent carries the
        // ids of the track arrays, the file name and a request to save after expanding. The
        // outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
        Intent
            intent = new Intent("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195550_PlaylistManager.class);

        Playlist.PlaylistExpander
            builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio195550/radio_playlist_586937_236164_195550";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio195550_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195550_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195550_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195550_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195550_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void
    refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195550));
        else
        {
            RecyclerView.Adapter
                adapter = recyclerView.getAdapter();

            if (adapter != null)
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }

        SharedPreferences
            preferences;

        if ((preferences = getPreferences(Context.MODE_PRIVATE)) != null)
        {
            // The row saved by savePlaybackState, or 0 when nothing was saved.
            int
                position = preferences.getInt(PREFERENCE_KEY_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Auto-play needs the service. Without it the flags stay set, and onServiceConnected
        // handles them instead.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean
                    playlistsAreIdentical = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service that is playing, or paused on this
                // same playlist, is left alone and the request is dropped. Example: paused on this
                // playlist means no playback and autoPlayTrack reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreIdentical)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request the method ends here.
                if (!autoPlayPending)
                    return;

                boolean
                    playlistsAreIdentical = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreIdentical)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences
    getAppPreferences()
    {
        Context
            context = Radio195550.this;

        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode
    getPlaylistMode()
    {
      // The saved name wins. Without one, the local playlist's mode is used, then the service's,
      // then SEQUENTIAL. valueOf throws for a saved name that is not a ShuffleMode constant.
      String
          savedMode = getAppPreferences().getString(PREFERENCE_KEY_PLAYLIST_SHUFFLE_MODE, null);

      Playlist.ShuffleMode
          shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

      if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    private void
    savePlaybackState()
    {
        // Nothing is written before the layout manager exists. After that, the first fully visible
        // row, the playlist's state name and its current index go into the activity's own
        // preferences.
        if (layoutManager == null)
            return;

        SharedPreferences.Editor
            editor;

        SharedPreferences
            preferences;

        int
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        // With no fully visible row, as in an empty list, row 0 is saved.
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;

        if ((preferences = getPreferences(Context.MODE_PRIVATE)) != null)
            if ((editor = preferences.edit()) != null)
            {
                editor.putInt(PREFERENCE_KEY_LIST_INDEX, firstVisible);

                if (playlist != null)
                {
                    editor.putString(PREFERENCE_KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFERENCE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
    }

    private String
    getRingtoneTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display name. Any other type throws
        // IllegalArgumentException, so callers must pass one of the three.
        int
            stringId = R.string.ringtone;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    @Override // ContextMenuListener
    public final void
    onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item's id is the row position, which onContextItemSelected reads back as the track
        // index; the group id picks the action. An invalid position produces an empty menu, and a
        // null item gets a generic header with no track info entry.
        if (playlist != null)
            if (playlist.isValidIndex(position))
            {
                AudioItem
                    item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_ITEM_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also requires a phone radio.
                if (ringtoneAllowed && hasPhoneService())
                    menu.add(SET_RINGTONE_ITEM_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);

                if (notificationAllowed)
                    menu.add(SET_NOTIFICATION_SOUND_ITEM_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(SET_ALARM_ITEM_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(SHARE_ITEM_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
    }

    @Override // ItemClickListener
    public final void
    onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        String
            event = getEventName(),
            parameters = getActivityTitleForAnalytics();
    }

    private boolean
    isPlayingPlaylist()
    {
        // True only when the service is set and holds the same playlist as this screen, judged by
        // isSamePlaylist rather than identity. Receivers and controls use it to ignore playback
        // that belongs to another playlist.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void
    playTrack(int position)
    {
        // Marks the row current locally, hands the playlist to the service and starts the service
        // with the track index; the service's broadcasts then update the controls. The item comes
        // from the adapter, so nothing plays before the adapter exists or for an empty row, though
        // the local index has already moved.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        RecyclerView.Adapter
            adapter = recyclerView.getAdapter();

        AudioItem
            audioItem = null;

        if (adapter != null)
            audioItem = ((PlaylistAdapter)adapter).getItem(position);

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
                // text.
                trackTitleView = null;

                // If not yet connected it binds, and onServiceConnected refreshes the controls;
                // otherwise they are refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    private void
    savePlaylist()
    {
        // Puts the local playlist in the manager's static slot and asks the manager service to
        // write it to PLAYLIST_FILENAME. The slot is filled before startService, so it is in place
        // whenever the service handles the intent.
        Intent
            intent = new Intent("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.action.SAVE",
                null,
                this,
                Radio195550_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio195550_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void
    setTrackTitle(String title)
    {
        // statusText changes even when no view is found, so the title can still be saved and
        // restored.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void
    setTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void
    setRingtoneForTrack(int index, int type)
    {
      Context
          context = this;

      // Checks run in order: storage mounted, a valid row with an item, not a live stream, and for
      // the ringtone kind a phone radio. Each failure shows a long toast. The work itself goes to
      // SetRingtoneService with the item, the playlist folder and the type.
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
          Toast
              .makeText(context,
                  getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                  Toast.LENGTH_LONG)
              .show();

          return;
      }

      String
          error = null;
      int
          errorString = -1;

      Playlist
          playlist = this.playlist;

      AudioItem
          item = null;

      if (playlist != null)
      {
          // An invalid index leaves item null, which reports error_could_not_get_selected_item.
          if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    return;
                } else {
                    boolean
                            phoneAvailable = hasPhoneService();

                    if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    Intent
                            intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                    return;
                }
            } else
                errorString = R.string.error_could_not_get_selected_item;
        } else
            errorString = R.string.error_no_playlist;

      if (errorString != -1)
          error = getString(errorString);

      if (error != null) {
          Toast.makeText(context, error, Toast.LENGTH_LONG).show();
      }
    }

    private boolean
    canWriteSettings()
    {
        // Before API 23 there is no runtime check for writing system settings, so access counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void
    requestWriteSettingsPermission(final int type, final int index)
    {
        // Stores the pending kind and row. On OK it opens the system screen for this package, and
        // the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or
        // dismiss clears the pending pair.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public final void
                onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent
                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));

                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                        default:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public final void
                onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    private boolean
    hasPhoneService()
    {
        TelephonyManager
            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void
    startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the spinner. Before the menu exists, the
        // request is parked in refreshPending for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void
    stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshPending = false;
    }
    //  +---------------------------------------------------------------------------------------+
    //  |  LIFE CYCLE EVENT-HANDLING METHODS                                                    |
    //  +---------------------------------------------------------------------------------------+
    @Override // AndromoActivity
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    @Override  // AndromoActivity
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        MenuInflater
            inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareMenuVisible is set, the share action is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem
                item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when refreshable, so the spinner methods act on it; a
        // spinner requested earlier starts now.
        if (refreshable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override  // AndromoActivity
    protected boolean
    isDetailActivity()
    {
        return false;
    }

    @Override  // AndromoActivity
    // Class names of every parent activity in the project.
    public String[]
    getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override  // AndromoActivity
    protected boolean
    isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override  // AndromoActivity
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195550_activity_title);
    }

    @Override  // AndromoActivity
    protected String
    getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override  // Activity
    public void
    onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup runs; onCreate treats its presence as a pending info request.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The offset is read from the live view only while the dialog shows. Otherwise no key is
        // written and onCreate restores 0.
        if (trackInfoShowing && this.trackInfoView != null)
        {
            View
                scrollView;

            if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The spinner request, the refresh flag and expandability are saved so a recreated
        // instance keeps the menu and spinner state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override  // Activity
    protected void
    onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override  // AndromoActivity
    protected void
    onUserLeaveHint()
    {
    }

    @Override  // AndromoActivity
    public Object
    onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override  // Activity
    public void
    onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and the list, restores saved state, then obtains the playlist. It
        // loads the playlist, or waits for the playlist manager, when the arrays need expanding,
        // and builds it directly otherwise. Services and receivers are attached later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195550_activity_title);

        // The stub is inflated with the radio controls layout before the buttons are looked up.
        // With NO_ID as inflated id, the inflated view keeps its own id.
        ViewStub
            musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default; a value already set is kept.
        defaultThemeColor = (defaultThemeColor == -1) ?
            StationNames.getDefaultIndex(this) :
            defaultThemeColor;

        // Set when the track info dialog was showing or being fetched.
        boolean
            trackInfoPending;

        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress at save time also counts as pending. The playlist load below
            // then passes 0 as its maximum age.
            if (pendingInfoItem != null)
                trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent
            intent = getIntent();

        // Auto-play comes only from a fresh launch; a restored instance ignores the intent's
        // extras.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the matching path starts here. Otherwise the running job will
        // deliver the playlist by broadcast, and only the spinner is restored.
        if (!Radio195550_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio195550_track_types,
                    R.array.Radio195550_track_files);

            if (playlistExpandable)
            {
                refreshable = true;

                // While track info was showing or pending the load sends 0 as its maximum age;
                // otherwise it sends one day.
                loadPlaylist((!trackInfoShowing && !trackInfoPending) ? PLAYLIST_EXPIRATION_TIME_MILLISECS : 0L);
            }
            else
            {
                // Arrays that need no expansion are built in place, with no service round-trip and
                // no refresh item.
                Playlist.PlaylistExpander
                    builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio195550/radio_playlist_586937_236164_195550";
                builder = builder.withResources(this,
                    R.array.Radio195550_track_files,
                    R.array.Radio195550_track_titles,
                    R.array.Radio195550_track_descriptions,
                    R.array.Radio195550_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A restored instance already has these flags from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio195550_track_types, R.array.Radio195550_track_files);

                refreshable = playlistExpandable;
            }

            if (Radio195550_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display
            display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void
    onClick(View view)
    {
        // Play, pause and stop send intents built from the service's own action names and then
        // return. With no service bound they fall through and do nothing.
        if (view == null)
            return;

        int
            id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                // Resumes at the playlist's current index, or at 0 when there is no playlist.
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                startService(intent);

                String
                    event = getEventName(),
                    parameters = getActivityTitleForAnalytics();

                return;
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they move the local current index and redraw the list without playing anything.
            if (isPlayingPlaylist())
            {
                Intent
                    intent = new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter
                    adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG)
                .show();
            return;
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent
                    intent = new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter
                    adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            android.widget.Toast
                .makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG)
                .show();
            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles based on the resolved mode: SEQUENTIAL turns shuffle on, and any other mode
            // turns it off.
            Playlist.ShuffleMode
                mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            String
                message = "";
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the local playlist's mode.
            // With no playlist the first tap gives ONE_TRACK.
            Playlist.RepeatMode
                mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
                case OFF:
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK:
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS:
                {
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                }
                default:
                    return;
            }

            setRepeatMode(mode, message);

            return;
        }
    }

    @Override  // Activity
    public boolean
    onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override  // Activity
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        // Ids that are not handled fall through to the base activity. Repeat choices need a
        // playlist; the shuffle choices work without one, but they leave handled false, so the
        // base class also sees them.
        boolean
            handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent
                        intent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved first, so refreshPlaylistView can restore it when the
                // expanded list arrives.
                savePlaybackState();

                expandPlaylist();

                String
                    event = getEventName(),
                    parameters = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String
                    nowPlaying = "";

                // The service's track is preferred: its now-playing text, unless that is no_track,
                // plus a shareable uri. After that comes the playlist's current track, and last a
                // line naming the station.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String
                        nowPlayingTitle = audioService.getNowPlayingText();

                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0)
                        if (!nowPlayingTitle.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, nowPlayingTitle);

                    AudioItem
                        audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String
                    text = nowPlaying;

                if (text.length() == 0)
                    text =
                        getString(R.string.listening_to, StationNames.getName(this, defaultThemeColor));

                Intent
                    shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
            {
                Context context = this;
                Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean
    onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // selects the action. Most cases return by themselves; only play and a started
        // play-after-download reach the end of the switch.
        int
            position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        Context
            context = this;

        int
            error = 0;

        int
            itemGroupId = item.getGroupId();

        switch (itemGroupId)
        {
            case TRACK_INFO_ITEM_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem
                        audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The pending item must be set before the progress dialog shows, because
                        // onPrepareDialog reads it to start the lookup.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }

            case SHARE_ITEM_GROUP_ID:
            {
                if (!shareAllowed)
                    return true;

                String
                    text = null;

                Intent
                    intent = null;

                if (playlist != null)
                {
                    AudioItem
                        audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        text = buildNowPlayingText(audioItem);

                        if (text.length() == 0)
                        {
                            String
                                stationName = StationNames.getName(this, defaultThemeColor);

                            text = getString(R.string.listening_to, stationName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        error = R.string.error_could_not_get_selected_item;
                }
                else
                    error = R.string.error_no_playlist;

                if (error != 0)
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }

                return true;
            }

            case SET_RINGTONE_ITEM_GROUP_ID:
            {
                if (!ringtoneAllowed)
                    return true;

                // Writing system settings must be allowed first. The grant returns through
                // onActivityResult, and only after it is the storage permission checked.
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    return true;
                }

                setRingtoneWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                return true;
            }

            case SET_NOTIFICATION_SOUND_ITEM_GROUP_ID:
            {
                if (!notificationAllowed)
                    return true;

                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    return true;
                }

                setRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);

                return true;
            }

            case SET_ALARM_ITEM_GROUP_ID:
            {
                if (!alarmAllowed)
                    return true;

                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, position);
                    return true;
                }

                setRingtoneWithPermission(SET_ALARM_PERMISSION_REQUEST, position);
                return true;
            }

            case PLAY_ITEM_GROUP_ID:
            case PLAY_ITEM2_GROUP_ID:
            {
                playTrack(position);
                break;
            }

            // Live streams and items that cannot be downloaded are ignored. A bound cache service
            // gets the request directly; otherwise the service is started with a DOWNLOAD intent
            // and auto-play off.
            case QUEUE_ITEM_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem
                        audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }

                        Intent
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            case CANCEL_DOWNLOAD_ITEM_GROUP_ID:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem
                        audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            // Downloads the track and then plays it through a PendingIntent. The play intent
            // carries index, playlist id, manager prefix, title and a second PendingIntent that
            // reloads the saved playlist. Both get fresh request codes from IdGenerator, so
            // neither replaces the other or an earlier one.
            case PLAY_AFTER_DOWNLOAD_ITEM_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem
                        audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int
                            requestId = IdGenerator.next();

                        Playlist
                            playlist = this.playlist;

                        String
                            title = audioItem.title;

                        Intent
                            autoPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);

                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195550_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);

                        Intent
                            loadPlaylistIntent = Radio195550_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadPlaylistIntent,
                                0));

                        PendingIntent
                            playPostDownload;

                        if ((playPostDownload =
                             PendingIntent
                                .getService(this, requestId, autoPlayIntent,0)) != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playPostDownload);
                            }
                            else
                            {
                                Intent
                                    intent =
                                        new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPostDownload);

                                startService(intent);
                            }
                            break;
                        }

                        // Reached only when getService returns null, which leaves nothing to hand
                        // to the download.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case PAUSE_ITEM_GROUP_ID:
            {
                // Pause and stop act only when the service holds this playlist and the row is
                // playable. The intent carries no index, so whatever the service is playing is
                // paused or stopped, whichever playable row was chosen.
                boolean
                    playItem = (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));

                if (playItem)
                {
                    Intent
                        intent;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                return true;
            }

            case STOP_ITEM_GROUP_ID:
            {
                boolean
                    playItem = (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));

                if (playItem)
                {
                    Intent
                        intent;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(intent);
                }
                return true;
            }

            // Resets the row track's saved progress to 0. When the service is on this playlist and
            // the row is playable, playback stops first. Without the cache service only that stop
            // happens, and the list is redrawn only if something changed.
            case RESTART_ITEM_GROUP_ID:
            {
                if (audioService != null && playlist != null)
                {
                    boolean
                        changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter
                            adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // A bound cache service deletes the file directly; otherwise the service is started
            // with a DELETE intent for the track's uri.
            case DELETE_ITEM_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem
                        audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default: return super.onContextItemSelected(item);
        }

        String
            event = getEventName(),
            parameters = getActivityTitleForAnalytics();

        return true;
    }

    @Override  // AndromoActivity
    protected void
    onToolbarSwatchReady(int primaryDarkColor, int bodyTextColor)
    {
        // -1 means no dark color, so the panel keeps its background; text and icons are recolored
        // either way.
        if (primaryDarkColor != -1)
        {
            LinearLayout
                topPanel;

            toolbarColor = primaryDarkColor;

            if ((topPanel = (LinearLayout)findViewById(R.id.music_controls)) != null)
                topPanel.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    private void
    applyThemeColors(int textColor)
    {
        View
            view;

        // With -1 the text color of the toolbar theme is used; if that attribute is missing,
        // iconColor keeps its earlier value. The tinted variant comes from getAccentColor with
        // iconColor passed along. The play, pause and stop icons and the title and time text all
        // get iconColor.
        if (textColor == -1)
        {
            int
                themeNameRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeNameRes != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeNameRes));
                iconColor = textColor;
            }
        }
        else
            iconColor = textColor;

        iconColorTinted = iconColor;

        int
            themeNameRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeNameRes != 0)
        {
            iconColorTinted = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeNameRes), iconColor);
        }

        if ((view = (ImageView)findViewById(R.id.play)) != null)
            ((ImageView)view).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        if ((view = (ImageView)findViewById(R.id.pause)) != null)
            ((ImageView)view).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        if ((view = findViewById(R.id.track_title)) != null)
            ((TextView)view).setTextColor(iconColor);

        if ((view = findViewById(R.id.time_current)) != null)
            ((TextView)view).setTextColor(iconColor);

        if ((view = (ImageView)findViewById(R.id.stop)) != null)
            ((ImageView)view).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override // Activity
    protected void
    onPause()
    {
        super.onPause();

        // Scroll row and playback state are saved on every pause, so they survive rotation as well
        // as leaving the screen.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override // Activity
    protected void
    onResume()
    {
        super.onResume();
    }

    @Override // Activity
    protected void
    onDestroy()
    {
        // Cancels a running lookup, drops the pending item and stops blinking; the service
        // reference is cleared last.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override // AndromoActivity
    public void
    onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override // AndromoActivity
    protected void
    onRestart()
    {
        super.onRestart();

        // A restarted screen re-syncs an expandable playlist with the manager's last recorded
        // status. EXPANDED triggers a new expansion and SAVED a load with the one-day limit; any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus
                state;

            if ((state = Radio195550_PlaylistManager.readStatus(this)) == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_EXPIRATION_TIME_MILLISECS);
            }
        }
    }

    @Override  // AndromoActivity
    public void
    onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults)
    {
        switch (permissionCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
            {
                // Only the first result is checked, since a single permission is requested, and an
                // empty array counts as denied. The stored row is used, and the pending pair is
                // cleared after any result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen closes, granted access with a pending kind and row
        // continues to the storage permission step, and anything else drops the pending pair. The
        // result code is not used, because canWriteSettings is asked directly.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override  // Activity
    protected void
    onStart()
    {
        super.onStart();

        preferenceMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so repeated starts do not stack
        // binds.
        if (!serviceBound)
            if (!serviceBinding)
            {
                Context
                    context = this;

                serviceBinding = true;

                Intent
                    intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, context, AudioService.class);

                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                bindService(intent, playerConnection,Context.BIND_AUTO_CREATE);
            }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter
                filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");

            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter
                filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter
                filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.renbelix.narodnamuzika.Radio195550.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until audioService is set; the connection callback repeats it once the
        // service connects.
        refreshPlaybackUi();
    }

    @Override  // AndromoActivity
    protected void
    onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
            if (!Radio195550_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ends the progress chain posted on the time view. The seek bar and title view are
        // dropped, so they are looked up again after the next start.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override  // AndromoActivity
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    private void
    refreshPlaybackUi()
    {
        int
            position;

        // Syncs title, time, progress loop and buttons, but only while the service plays this
        // playlist. The title is written only when its view is not cached, so a title set by a
        // broadcast stays. The old progress callback is removed before posting, so repeated calls
        // keep a single loop.
        if (audioService != null)
            if (isPlayingPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    setTimeText(((position = audioService.getPosition()) != -1) ? TimeFormatter.format(position) : TIME_ELAPSED_DEFAULT);

                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText(TIME_ELAPSED_DEFAULT);
                }

                updatePlayButtons(audioService.isPlaying());
            }
    }

    @Override // AndromoActivity
    protected void
    setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override // Activity
    protected Dialog
    onCreateDialog(int dialogId)
    {
        // Builds each managed dialog once; onPrepareDialog fills the content every time the dialog
        // shows. The info dialog's OK and cancel both clear trackInfoShowing, so it does not
        // reopen after rotation.
        AlertDialog
            dialog;
        ProgressDialog
            progressDialog;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater
                    inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder
                    builder = new AlertDialog.Builder(this)
                                          .setTitle(R.string.track_info_dialog_title)
                                          .setView(trackInfoView)
                                          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                              {
                                                  public final void
                                                  onClick(DialogInterface dialog, int whichButton)
                                                  {
                                                      trackInfoShowing = false;
                                                  }
                                              })
                                          .setOnCancelListener(new DialogInterface.OnCancelListener()
                                              {
                                                  public final void
                                                  onCancel(DialogInterface dialog)
                                                  {
                                                      trackInfoShowing = false;
                                                  }
                                              });

                dialog = builder.create();

                return dialog;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs cancels the task and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void
                    onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    @Override // AndromoActivity
    protected void
    onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View
            view;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Artist, album, year, status and description each show their heading, line and
                // text only when the value is non-empty; a missing title shows track_has_no_title.
                if (trackInfoShowing && trackInfoView != null)
                {
                    view =
                        trackInfoView.findViewById(R.id.title_text);

                    if (view != null)
                    {
                        ((TextView)view).setText((trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                    }

                    view =
                        trackInfoView.findViewById(R.id.artist_heading);

                    View
                        line = trackInfoView.findViewById(R.id.artist_line);

                    TextView
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view =
                        trackInfoView.findViewById(R.id.album_heading);

                    line =
                        trackInfoView.findViewById(R.id.album_line);

                    textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view =
                        trackInfoView.findViewById(R.id.year_heading);

                    line =
                        trackInfoView.findViewById(R.id.year_line);

                    textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                    line =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                    textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view =
                        trackInfoView.findViewById(R.id.description_heading);

                    line =
                        trackInfoView.findViewById(R.id.description_line);

                    textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView
                                scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after layout, when the new text has
                            // a height to scroll within.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    public final void
                                    run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts the lookup for pendingInfoItem each time the progress dialog is prepared,
            // including when rotation restores it. Live streams use StreamInfoTask, assets an
            // AssetFileDescriptor with the playlist folder prefixed, and everything else
            // RemoteInfoTask. Each path ends in showTrackInfo, or, when there is no item, in
            // removing the dialog.
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem
                    item = pendingInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingInfoItem = item;

                            StreamInfoTask
                                streamTask = new StreamInfoTask(new Downloader.DownloadListener()
                                {
                                    @Override
                                    public final void
                                    onError(String html, int code)
                                    {
                                        lastBadHtml = html;
                                    }

                                    @Override
                                    public final void
                                    onResult(StreamInfo info)
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        if (info != StreamInfo.empty())
                                        {
                                            showTrackInfo(item, info);
                                        }
                                        else
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }

                                        infoTask = null;
                                        pendingInfoItem = null;
                                    }
                                });

                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }

                        // A stream whose uri matches the last failing value skips the network and
                        // shows the title only.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingInfoItem = item;

                    // Shared by the asset and the remote info task.
                    TrackInfoTask.Listener
                        listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void
                            onTrackInfo(StreamInfo info)
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);

                                if (info != StreamInfo.empty())
                                {
                                    showTrackInfo(item, info);
                                }
                                else
                                    showTrackInfo(item, StreamInfo.empty());

                                infoTask = null;
                                pendingInfoItem = null;
                            }
                        };

                    if (item.isAsset())
                    {
                        AssetInfoTask
                            assetTask = new AssetInfoTask(listener);

                        infoTask = assetTask;

                        try
                        {
                            String
                                filename = item.uri;

                            String
                                folder = playlist != null ? playlist.folder : null;

                            // An empty or null folder leaves the bare uri as the asset path.
                            // Example: folder "f" with uri "a.mp3" gives "f/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            // openFd throws an IOException for a missing or compressed asset, and
                            // the catch below falls back to a title-only dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;

                            // The removal and the title-only dialog run from the handler, after
                            // this prepare call has returned.
                            if (mainHandler != null)
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void
                                    run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });

                            return;
                        }
                    }

                    RemoteInfoTask
                        remoteTask = new RemoteInfoTask(listener);

                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to look up, so the progress dialog is
                // removed.
                if (mainHandler != null)
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void
                        run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });

                break;
            }
        }
    }
}
