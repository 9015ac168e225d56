/*
 * Runs a radio playlist screen: it obtains a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending intents to AudioService while bound to it for
 * state queries. Playlists are either built directly from string-array resources in onCreate or,
 * when expandable, supplied by Radio194785_PlaylistManager, whose results arrive as local
 * broadcasts at PlaylistManagerReceiver and replace the playlist field. onStart binds AudioService
 * and AudioCacheService and registers the local receivers; onStop unbinds, unregisters, saves the
 * playlist and stops the timers. Context menu actions set sounds behind permission prompts, share
 * text, fetch track info for a dialog, and manage cached downloads.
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
 * The activity is its own click, row-click and context-menu listener, so the play, pause and stop
 * buttons, the list rows and the per-row menus all report back to methods of this class. Most UI
 * work is guarded by null checks because the playlist, the bound services and the lazily found
 * views can each be missing at any point between onCreate and onStart.
 */
public class Radio194785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it about the "material" key
     * when the base class decides whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Found in onCreate and used as the single place to reach the PlaylistAdapter; several methods
     * cast its adapter to PlaylistAdapter or call notifyDataSetChanged on it to redraw row states.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackPosition to read the first fully visible row and by setupAdapter to
     * scroll back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager; then the playlist is loaded, saved in onStop and reloaded in onRestart. It
     * is saved in and restored from the instance state bundle.
     */
    private boolean playlistExpandable = false;
    // General state variables
    int stationIndex = -1;
    /**
     * The list this screen shows and plays. It can be null until onCreate builds it or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, which is why nearly every user
     * of it checks for null first.
     */
    private Playlist playlist;

    // Context menu state variables
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the initial values, ringtone, notification and
     * alarm entries are not offered and only share and track info appear.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    // Station menu state variables
    private boolean shareEnabled = true;
    // Refresh action state variables
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionHolder;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh menu item; onCreate sets it to true
     * for expandable playlists and it survives recreation through the instance state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh progress indicator was requested while refreshMenuItem did not exist
     * yet; onCreateOptionsMenu replays the request through updateRefreshAction once the item is
     * found.
     */
    private boolean progressWhenReady = false;
    // Playback UI components
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lazily by setTrackTitle; playTrack and onStop set it back to null so the next
     * refreshPlaybackUi fetches and writes the service's now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved and
     * restored with the instance state and compared with the no_track string when a stopped state
     * decides whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Holds the requestCode (1 ringtone, 2 notification, 3 alarm) while a permission dialog or the
     * system settings screen is open; -1 means nothing is pending. Both pending fields are reset
     * to -1 together on every cancel or completion path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint for the control bar until applyToolbarTheme derives one from the toolbar theme
     * or a swatch color.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    // Track info state variables
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing; it is saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was in progress, and cleared by
     * each completion and cancel path.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch returned null; isNewErrorHtml compares against
     * it so a failed stream is not fetched again. It is written from a task listener, so it is
     * volatile, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState search it
     * for the text boxes and the scroll view.
     */
    private View trackInfoView;

    /**
     * Set before bindService is called so onStart does not bind a second time while a connection
     * is still pending; serviceBound becomes true only in onServiceConnected.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private boolean cacheServiceBound;

    /**
     * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or setupAdapter first sees both a playlist and a bound service consumes
     * it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    private boolean retainingConfig;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Radio194785.AudioServiceReceiver audioServiceReceiver;

    private Radio194785.SetRingtoneReceiver ringtoneReceiver;
    private Radio194785.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Radio194785.CacheSyncTask cacheSyncTask;
    /**
     * Connection used by onStart and playTrack. On connect it reconciles the service's playlist
     * with this activity's playlist and starts any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's serviceRef; the null checks below cover the
            // case where that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshing before reconciliation shows the service's current state at once; the
            // button and title updates inside refreshPlaybackUi only run when the service already
            // holds the same playlist.
            refreshPlaybackUi();
            // A paused track of this playlist is shown by blinking the time text.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's list with
                // autostart off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index from the launching intent wins over a generic pending
                // autoplay, which plays track 0; both are cleared afterwards so reconnecting does
                // not replay them.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service used for cache queries, downloads, progress resets
     * and deletions.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The service is pointed at the shared cache file first, then this activity's own
            // cache file is merged into it and deleted, so entries from that older file carry over
            // into the shared one.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194785_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };


    /**
     * Each tick toggles the time text; starting from blinkVisible false, the first tick hides the
     * text and sets the flag true, the next tick shows it again. Paused states start it and other
     * states stop it and force the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;


    /**
     * Created while the activity is constructed, so it posts to the main thread; the track info
     * callbacks use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Updates the seek bar and time text from the service position and re-posts itself after 1000
     * ms while the service reports playing, so it stops by itself once playback ends; a position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null){
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then the non-empty album, artist and year in that
     * order inside parentheses, then the URI when hasShareableUri is true. For title "Song", album
     * "A", no artist and year "1999" it gives "Song (A, 1999)". Without a title the URI alone is
     * used; the result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {

        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // Each present field after the first is preceded by ", ", so the parentheses never
                // begin or end with a comma; if none is present the bare title is used without
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = trackTitle + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + trackAlbum;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + trackArtist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + trackYear;
                    }
                    trackInfo = trackInfo + ")";
                } else {
                    trackInfo = trackTitle;
                }
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                String assetUrl = item.uri;
                if (assetUrl != null && assetUrl.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        String result = getString(R.string.listening_to, trackInfo);
        return result;
    }

    /**
     * Entry point once write-settings permission is known to be granted; the requestCode (1, 2 or
     * 3) is also used as the storage permission request code, which onRequestPermissionsResult
     * maps back to a sound type.
     */
    private void saveTrackAsSound(int requestCode, int actionId) {
        pendingRequestCode = requestCode;
        // pendingTrackIndex holds the playlist position passed in as actionId.
        // The RingtoneManager type is derived later from requestCode: 1 gives TYPE_RINGTONE, 2
        // gives TYPE_NOTIFICATION, 3 gives TYPE_ALARM.
        pendingTrackIndex = actionId;
        // Writing the sound file needs external storage permission; without it the user is asked,
        // after a rationale dialog when Android suggests one, and onRequestPermissionsResult
        // finishes the work.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the stored pendingRequestCode because the
                                // dialog answers later, after this method has returned.
                                ActivityCompat.requestPermissions(Radio194785.this, new String[]
                                        {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: requestCode 3 maps to RingtoneManager.TYPE_ALARM, whose
            // value is 4, which is why that case passes 4 instead of 3. The pending values are
            // cleared once the request is handed off.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(pendingTrackIndex, 1);
                    break;
                case 2:
                    setSoundFromItem(pendingTrackIndex, 2);
                    break;
                case 3:
                    setSoundFromItem(pendingTrackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing how old a saved
     * copy may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.LOAD", null, this,
                Radio194785_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194785_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completes a live stream info fetch: task state is cleared right away, and the dialog swap is
     * posted to the main thread, replacing progress dialog 3 with track info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // StreamInfo.empty() is compared by identity and marks "show no stream
                    // metadata", which is what onPrepareDialog passes for streams that already
                    // failed once.
                    if (info != null && info != StreamInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block from status, listener counts, peak and maximum
                        // listeners and bitrate, one line each; a non-zero status picks the online
                        // text.
                        shoutcastInfo
                                = getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + endl + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + endl + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + endl + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + endl + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked for streams so values left from an
                    // earlier file's dialog are not shown again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog(2), because onPrepareDialog only
                    // fills the text boxes while it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel through the
     * which argument; back or outside-touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when the flag is true and the service holds this same
     * playlist, so playback of another list leaves the play button visible; each button is looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton != null || (playButton = (ImageButton) findViewById(R.id.play)) != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null || (pauseButton = (ImageButton) findViewById(R.id.pause)) != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Returns true if the URL is set and differs from lastBadHtml. */
    private boolean isNewErrorHtml(String url) {
        // A null URL gives false; with lastBadHtml still null, any non-null URL counts as new.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise checks the file
     * at the path the service builds for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult then continues through saveTrackAsSound,
     * which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int actionId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = actionId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Makes the service use the newly loaded playlist, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service list is identical to
        // the current list, only the playback state is copied before the hand-over; if it is a
        // different playlist altogether, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item there matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list by identity and then by URI, so a reordered list still points at the
                    // playing track.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the early return was not taken, including when the service had no
            // playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so rapid messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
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
     * Updates both the activity's list and the service's list, since they can be different
     * objects, then persists the mode under PLAYLIST_MODE where getPlaylistShuffleMode reads it
     * back. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter and the activity's list, then persists under REPEAT_MODE,
     * which the PLAYLIST_LOADED handler reads when a saved playlist comes back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A color of -1 means "take the text color from the toolbar theme"; any other value is used as
     * given. Play, pause, stop, title and time views are all tinted with primaryTint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResId), primaryTint);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryTint);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony present when a ringtone is requested. Only when all pass is
     * SetRingtoneService started with the item, its folder and the RingtoneManager type; each
     * failure shows its own toast.
     */
    private void setSoundFromItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                String typeName;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio194785.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio194785.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio194785.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio194785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio194785.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up the first time and caches it; if the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView != null || (currentTimeView = (TextView) findViewById(R.id.time_current)) != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The current index is set on the playlist before the service check, so a missing item or
     * service still moves the current index. When both exist, the playlist is handed to the
     * service and a play intent with the track index is started.
     */
    private void playTrack(int requestedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(requestedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(requestedIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194785.this,
                    audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", requestedIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // track's now-playing text.
            trackTitleView = null;
            // When not yet bound, binding with the play intent lets onServiceConnected refresh the
            // UI once the connection arrives; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView != null
                || (trackTitleView = (TextView) findViewById(R.id.track_title)) != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers must pass a real type such as 4 for alarms.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String s = getString(R.string.Radio194785_activity_title);
        return s;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a resource array and feed the base class's
        // up-navigation logic.
        String parentClasses[] = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The share item is shown as an action with an icon when sharing is enabled, otherwise
     * removed. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made before the menu existed is replayed through updateRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Encodes the action as the menu group id and the playlist position as the item id, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int position = item.getItemId();
        Intent serviceIntent = null;
        boolean logEvent = false;
        // Position -1 means the item did not come from a row menu, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // Sound entries first need write-settings permission; when it is missing,
            // requestWriteSettingsPermission stores the request and the settings screen result
            // resumes it.
            case 1:  // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Already has permission, so can save it right now.
                        saveTrackAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:  // Notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        // Already has permission, so can save it right now.
                        saveTrackAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:  // Alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        // Already has permission, so can save it right now.
                        saveTrackAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:  // Share
                // Shares the row's describeTrack text, or the station name when that text is
                // empty, through an ACTION_SEND chooser; failures only toast and fall through to
                // the final return.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            serviceIntent = new Intent(Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the fetch
            // that later replaces it with dialog 2.
            case 6:  // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a PLAY intent for AudioService carrying track index, player type,
            // playlist id, manager prefix and title is wrapped in a PendingIntent that the cache
            // service fires after downloading; a second PendingIntent lets the playlist be
            // reloaded first.
            case 11:  // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents differing only in extras would otherwise match and reuse
                        // an existing one.
                        int downloadActionCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = trackItem.title;
                        Intent playDownloadIntent
                                = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                    this, AudioService.class);
                        playDownloadIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playDownloadIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playDownloadIntent
                                    .putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playDownloadIntent
                                .putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio194785_PlaylistManager.getPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playDownloadIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Radio194785_PlaylistManager.createLoadIntent(this,
                                "Radio194785_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent
                                .getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        playDownloadIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);
                        PendingIntent playDownloadPendingIntent
                                = PendingIntent
                                .getService(this, downloadActionCode, playDownloadIntent, 0);
                        if (playDownloadPendingIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true,
                                        playDownloadPendingIntent);
                            } else {
                                Intent downloadIntent
                                        = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        playDownloadPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same route as above but with autoplay off, and live or
            // non-downloadable items are ignored.
            case 12:  // Download only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            serviceIntent
                                    = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:  // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:  // Play
                playTrack(position);
                logEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows fall through and nothing is sent.
            case 16:  // Pause
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((playlistMatches && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((playlistMatches && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Resets the saved playback position to 0. For the service's current track it also
            // stops playback first; either way the list is redrawn so the row shows its reset
            // progress.
            case 18:  // Reset position
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean doRefresh = false;
                    if (playlistMatches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String url = playlist.getUri(position);
                            audioCacheService.setProgress(url, 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(position);
                        audioCacheService.setProgress(url, 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, directly through the bound service or via a
            // DELETE intent when not bound.
            case 19:  // Delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            serviceIntent
                                    = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
        // Matched groups that did nothing still report the item as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;


        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before re-expanding so the scroll position survives
                // the adapter refresh.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio194785.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // handled stays false for the shuffle entries, so after the mode is stored the item is
            // also passed on to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // The repeat entries count as handled only when a playlist exists; otherwise they
            // reach the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text plus the shareable URI of its
            // current item; without a current track in the service it falls back to describeTrack
            // of the playlist's current item, and finally to "listening to" the station name.
            case R.id.share:
                String stationName = "";
                String trackTitle;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        stationName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (stationName.length() > 0) {
                            stationName += " ";
                        }
                        stationName = stationName + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stationName = describeTrack(playlist.getCurrentItem());
                }
                if (stationName.length() == 0) {
                    stationName = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stationName);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items are offered to the base class; its answer decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown. Title falls back to track_has_no_title;
        // artist, album, year, stream info and description each show heading, divider and text
        // only when non-empty and are hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView !=  null) {
                TextView textBox = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textBox != null) {
                    textBox.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textBox = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoArtist);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textBox = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoAlbum);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textBox = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoYear);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textBox = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoShoutcast);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textBox = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {

                        textBox.setText(trackInfoDescription);
                        textBox.setVisibility(View.VISIBLE);
                        // Restoring the scroll offset is posted so it runs after the text has been
                        // laid out; scrolling before layout would clamp the offset to 0.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the trigger for fetching track info: live streams go to StreamInfoTask,
            // asset files to AssetInfoTask, and other URIs to RemoteInfoTask, each ending in
            // dialog 2.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again; its dialog shows
                    // immediately without stream metadata.
                    if (isNewErrorHtml(audioItem.uri)) {
                        // We will need it again, so save a reference for now.
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener continuation = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                // A null result records the URI as failed before the dialog is
                                // shown, so the next request for the same stream skips the
                                // network.
                                if (info == null) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask downloader = new StreamInfoTask(continuation);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    return;
                }
                pendingTrackItem = audioItem;
                // Shared by the asset and remote tasks. A missing title falls back to the item
                // title; null artist, album and year simply hide their sections in
                // onPrepareDialog.
                TrackInfoCallback continuation = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShoutcast = "";
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(continuation);
                    trackInfoTask = infoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set, e.g.
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        infoTask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(fileName)
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = audioItem.artist;
                                    trackInfoYear = audioItem.year;
                                    trackInfoAlbum = audioItem.album;
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShoutcast = "";
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(continuation);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                }
            } else {
                // No stored item, as after recreation without a saved one, just closes the
                // progress dialog and tells the user.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.no_item_selected));
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * permission now granted, the stored request resumes through saveTrackAsSound, which can still
     * ask for storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from managing settings permissions.
            if (canWriteSettings()) {
                // Now we have the required permission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Data should be valid, but check it just to be safe.
                    saveTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from saveTrackAsSound's storage request and map to ringtone, notification
     * and alarm types. A denial does nothing, and the pending values are cleared after any result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    public void onItemClick(int id) {
        // Negative ids are ignored; any other id is treated as a playlist position and played.
        if (id < 0) {
            return;
        } else {
            playTrack(id);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: control buttons, list and layout manager, restored state, autoplay request,
        // then the playlist source, and finally volume, ad and theme.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194785_activity_title);
        // Inflate and enable Play, Pause, and Stop buttons in the control bar.

            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            // The stub is inflated with the radio control layout; NO_ID keeps the stub's own id on
            // the inflated view, which is why R.id.music_controls can later be found as the
            // control bar.
            if (viewStub != null) {
                    viewStub.setLayoutResource(R.layout.radio_controls);
                viewStub.setInflatedId(View.NO_ID);
                if (viewStub.inflate() == null) {
                    viewStub.setVisibility(View.GONE);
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


        // Fixed size lets RecyclerView skip remeasuring itself when row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needInfoRefresh = false;

                if (stationIndex == -1) {
                    stationIndex = StationNames.getDefaultIndex(this);
                }
                // Restores the track info and menu state written by onSaveInstanceState; the keys
                // must match there exactly.
                if (savedInstanceState != null) {
                    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

                    lastBadHtml = savedInstanceState.getString("LastBad7Html");
                    pendingTrackItem
                        = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                    // A saved pending item means a fetch was running when the activity was
                    // recreated.
                    if (pendingTrackItem != null) {
                        needInfoRefresh = true;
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
                    progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }
                Intent intent = getIntent();
                // The autoplay extra is read only on a fresh start, so a recreation with saved
                // state does not start the track again.
                if (intent != null && savedInstanceState == null) {
                    autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
                    boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
                }
                autoPlayPending = false;

                    boolean enqueueLoadTask = true;
                    // When the manager is idle, an expandable playlist is requested from it;
                    // otherwise the playlist is built here. When track info is being fetched or
                    // shown, a max age of 0 is passed instead of one day (86,400,000 ms).
                    if (!Radio194785_PlaylistManager.isLoadingOrExpanding(this)) {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Radio194785_track_types,
                                R.array.Radio194785_track_files);
                        if (playlistExpandable) {
                            needRefreshAction = true;
                            if (needInfoRefresh || showingTrackInfo) {
                                enqueueLoadTask = false;
                            }
                                loadPlaylist((enqueueLoadTask) ?
                                        86400000L : 0L);

                        } else {
                            // Non-expandable playlists are built synchronously from the resource
                            // arrays with automatic expansion, the stored shuffle mode and repeat
                            // off, then bound to the adapter at once.
                            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                            expander.path =
                                    "Radio194785/radio_playlist_586937_236164_194785";
                            expander = expander.withResources(this, R.array.Radio194785_track_files,
                                    R.array.Radio194785_track_titles,
                                    R.array.Radio194785_track_descriptions,
                                    R.array.Radio194785_track_types);
                            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                            expander.shuffleMode = getPlaylistShuffleMode();
                            expander.repeatMode = Playlist.RepeatMode.OFF;
                            expander.ownerClassName = getClass().getName();
                            playlist = expander.build();
                            setupAdapter();
                        }
                    } else {
                        // The playlist manager is already loading or expanding.
                        if (savedInstanceState == null) {
                            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Radio194785_track_types,
                                    R.array.Radio194785_track_files);
                            needRefreshAction = playlistExpandable;
                        }
                        if (Radio194785_PlaylistManager.isExpanding(this)) {
                            updateRefreshAction();
                        }
                    }

        // Volume changed by keyboard should always change music.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color before any swatch color is known.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while
        // fetching.
        switch (id) {
            case 2:
                // A new view is inflated each time dialog 2 is created, and trackInfoView then
                // refers to the view inside the current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag so it is not
                                // reopened after recreation.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is
                        // created fresh next time; if no task is running the dialog stays
                        // registered.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is read from the live dialog only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

            // Only the player type is read here; binding below asks the service for player type 3.
            streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first connection is still pending, e.g.
        // after playTrack started one.
        if (!serviceBound && !serviceBinding) {
                    serviceBinding = true;
                    Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers.
                    if (audioServiceReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
                        intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        audioServiceReceiver = new Radio194785.AudioServiceReceiver();
                        if (audioServiceReceiver != null) {
                            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
                        }
                    }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio194785.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio194785.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Reflects a service that is already bound; a fresh binding refreshes from
        // onServiceConnected instead.
        refreshPlaybackUi();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row stored under "listIndex" by savePlaybackPosition.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio194785));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }
            // Autoplay needs both a playlist and a bound service; it starts only when the service
            // is stopped or paused on another playlist, so music already playing is not
            // interrupted. The index request is consumed even when nothing plays.
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatches)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    // With neither an index nor a pending request there is nothing to start, and
                    // the method returns early.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatches)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preference value first, then the activity's playlist, then the service, then SEQUENTIAL. The
     * stored string must be an enum constant name, as setShuffleMode writes it.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (defaultMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            return defaultMode;
        }
    }

    /**
     * A preferences file under a fixed name holds the shuffle and repeat modes, separate from the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
            "com.renbelix.narodnamuzika.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is) under "listIndex", plus the playlist's
     * playback state and current index, in the activity's own preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped; callers check the playback state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning to a stopped activity refreshes an expandable playlist from the manager's recorded
     * status: EXPANDED triggers a new expansion, SAVED reloads the stored file accepting copies up
     * to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio194785_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * -1 means no swatch color; the control bar keeps its background and only the text tint is
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position even if the process is killed after the activity
        // leaves the foreground.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving unless it is already saving or
        // expanding.
        if (playlistExpandable && ! Radio194785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

                // Unbinding clears both flags so the next onStart binds again.
                if (serviceBound) {
                    unbindService(audioServiceConnection);
                    serviceBound = false;
                    serviceBinding = false;
                }
                if (cacheServiceBound) {
                    unbindService(cacheServiceConnection);
                    cacheServiceBound = false;
                }


        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the once-per-second progress updates and the blinking, and leaves the time text
        // visible for the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }


    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not try to show dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the activity's playlist to the service and plays its current index;
            // without a playlist index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194785.this,
                            audioService.getClass());
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio194785.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio194785.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio194785.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio194785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio194785.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio194785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds an empty playlist with the resource path, automatic expansion, stored shuffle mode
     * and repeat off, hands it to the manager, and starts an EXPAND request that also saves the
     * result; PLAYLIST_EXPANDED then delivers it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio194785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194785/radio_playlist_586937_236164_194785";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194785_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194785_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194785_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194785_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194785_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194785_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress is shown now, or deferred until the menu item exists.
        updateRefreshAction();
    }

    /**
     * No telephony service is treated as having telephony; only PHONE_TYPE_NONE counts as a device
     * without phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager
            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress indicator; when the menu is not built
     * yet, progressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Only acts when the service holds this playlist. It writes the now-playing title if the
     * cached title view was cleared, shows the position, restarts the one-second updater while
     * playing, and sets the play and pause buttons.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback first keeps a single updater chain running even
                        // when this method is called repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE request;
     * PLAYLIST_SAVED is received but causes no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.SAVE", null,
                this, Radio194785_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194785_playlist.json");
        Radio194785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers to load, expand and save requests started by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the old activity list; a service without a list also counts. It stays false
                // without a bound service, which keeps the later setPlaylist call safe.
                boolean autoPlayNeeded = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    autoPlayNeeded = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                // A loaded list gets the saved repeat mode and the stored shuffle mode, then is
                // synced to the service, shown, and saved back.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio194785_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (autoPlayNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this list, the time text starts blinking as in
                    // onServiceConnected.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources; the result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlayNeeded = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    autoPlayNeeded = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                // A freshly expanded list starts with repeat off, unlike a loaded one, and the
                // refresh progress is hidden afterwards.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio194785_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (autoPlayNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString
                    = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                // Only an expansion error hides the refresh progress; save and load errors leave
                // the UI as is.
                if (statusString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
                    switch (errorStatus) {
                        case ERROR_SAVING:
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
     * Mirrors the service's broadcasts into the title, time, seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so another
            // screen's playback does not change this one.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString
                    = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a state name that matches an AudioService.PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a steady "0:00" time
                    // before playback begins.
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
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the current time but blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only if a real title had been shown; a title that
                        // was never set or is already no_track stays as it is.
                        if (! (statusText == null  // Never set text before
                                || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");  // Set to empty text.
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the playing row's indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                 // Position updates carry the position in the SEEK_POSITION extra, defaulting to
                 // 0, and update the seek bar when it exists.
                 if (seekBar == null) {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                 } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                 }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by no_track; real text is blanked instead while the
                // service is stopped and a title had been shown, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && ! (statusText == null  // Never set text before
                            || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";  // Set to empty text.
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area in place of the track name.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for the playlist's URIs with files on disk and
     * with current playback, through the activity field that must be set before execute. It
     * returns whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio194785 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshTitles = false;
            // Needs both a playlist and a bound cache service; with a bound audio service playback
            // states are also reconciled, otherwise only file presence is checked.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in as current, so isSameAs
                    // matches no row.
                    final AudioItem currentItem =
                            (currentPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // A cached file is kept only if it still exists. Otherwise the URL
                                // is marked not downloaded and the row is redrawn.
                                boolean keep = activity.cachedFileExists(cacheItem.fileName);
                                if (! keep) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refreshTitles = true;
                                }
                            } else  {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // An entry that claims DOWNLOADED without a file is repaired: it
                                // is restored as downloaded if the file exists, otherwise
                                // reset to NONE.
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = activity.cachedFileExists(cacheItem.fileName);
                                        if (keep) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    refreshTitles = true;
                                }
                            }
                            // The state is read again after the repairs above, so it reflects any
                            // change just made.
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are re-enqueued only when downloads are allowed. Items that are live
                            // or not downloadable are skipped.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // If it's not downloadable, it can't be queued.
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (! currentPlaylist  || ! isCurrentItem) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshTitles = true;
                                }
                            }
                        }
                        // The current item's entry is set to STREAMING, PLAYING or PAUSED from the
                        // service; in any other service state the entry is left unchanged.
                        if (currentPlaylist && isCurrentItem) {
                            final CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, state);
                            refreshTitles = true;
                        }
                    }
                } else {
                    // The service is not bound.
                    for (int i = 0, n = activity.playlist.size(); i < n && ! isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean keep = activity.cachedFileExists(cacheItem.fileName);
                                if (! keep) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refreshTitles = true;
                                }
                            } else  {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = activity.cachedFileExists(cacheItem.fileName);
                                        if (keep) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    refreshTitles = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Notify the adapter that the download status, or track info, or
            // current track has changed.
            return new Boolean(refreshTitles);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            if (! isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
