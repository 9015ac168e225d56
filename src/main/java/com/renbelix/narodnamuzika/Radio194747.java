/*
 * Shows one radio station's track list and controls playback by binding to AudioService, while a
 * bound AudioCacheService supplies per-track cache state. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved by the Radio194747_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns player broadcasts into play/pause visibility, title, elapsed time and seek bar updates.
 * onStart binds both services and registers the receivers, and onStop releases them again. A long
 * press offers track info dialogs, ringtone, notification or alarm setting behind a write-settings
 * and storage permission flow, sharing, and cache actions; pendingRequestCode and
 * pendingTrackIndex carry the chosen action across the asynchronous permission steps.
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
 * Radio station screen: lists the station's streams and drives playback through AudioService.
 */
public class Radio194747 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate asks StationNames for the default index; the share actions use it as
     * the fallback station name.
     */
    private int stationIndex = -1;
    /**
     * Holds the context menu action (1 ringtone, 2 notification, 3 alarm) while a permission
     * dialog or the system settings screen is open; -1 means nothing is pending, and every exit
     * path of the permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * List position that pairs with pendingRequestCode; it is read back in
     * onRequestPermissionsResult and onActivityResult once the user has answered, and -1 means
     * none.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType displayMode = PlayerType.STREAM;

    /**
     * The list shown on screen. It can be replaced by the service's own Playlist object when both
     * describe the same playlist, or by the one the playlist manager has just loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheState;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Start value that applyToolbarColors keeps when the toolbar theme attribute does not resolve;
     * otherwise it becomes the color used to tint the controls.
     */
    private int toolbarColor = -536870913;
    private int toolbarSwatch;
    /**
     * Derived from toolbarColor in applyToolbarColors, through the toolbar theme's accent when one
     * resolves.
     */
    private int toolbarTextColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that onStart does not bind a second time while a
     * connection is still pending; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Last text given to the title view. It is kept even when the view is missing, saved in
     * instance state, and compared against the no_track string when playback stops.
     */
    private String statusText;

    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The menu flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Refresh action from the options menu; null until the menu is created, or when the refresh
     * entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress should show but the menu item did not yet exist;
     * onCreateOptionsMenu applies it later and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the track arrays
     * describe an expandable playlist.
     */
    private boolean refreshAvailable;
    /**
     * True when the resource arrays call for the playlist manager; this switches onCreate,
     * onRestart and onStop to the load, expand and save path.
     */
    private boolean playlistExpandable;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Request to start the first track once both the playlist and the service are ready;
     * onServiceConnected and refreshTrackList consume it.
     */
    private boolean autoPlayPending;
    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset once it has been acted on.
     */
    private int autoPlayIndex = -1;

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and,
     * when the player is bound, with the player's live state. The activity field must be set
     * before execute. The Boolean it returns says whether any entry changed, which decides if the
     * list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194747 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Without a playlist or a bound cache service the loop is skipped and the result is
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean load = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is read once for the whole pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a bound player the pass also rewrites playing, streaming, paused and
                // stopped states; without one it only reconciles the downloaded flag with the
                // files.
                if (activity.audioService != null) {
                    // If we are playing this playlist, the player track gets its state from the player.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item takes the player
                    // track's place; every later use of the match also requires
                    // playingThisPlaylist.
                    AudioItem playerTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancelling the task ends the loop at the next track; entries already written
                    // keep their new state.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean sameAsPlayerTrack = track.isSameAs(playerTrack);
                            // If we have a cache entry, check the file is still in the cache.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Persistent entries are marked not downloaded unless the file
                                // exists; this path never marks them downloaded again.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        load = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    load = true;
                                }
                                // If a download was queued, start it -- if downloads are allowed.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while downloads are allowed, and
                                // never for live or non-cacheable tracks; otherwise the queued
                                // state is left as it is.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !sameAsPlayerTrack)) {
                                    // If not the player track, cannot still be playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    load = true;
                                }
                            }
                            // The player track's status is rewritten on each pass from the live
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused.
                            // In any other state the entry is left alone and does not count as a
                            // change.
                            if (playingThisPlaylist && sameAsPlayerTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Skipping here also skips the load flag below, so a
                                        // stopped player track on its own never triggers a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                load = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag is reconciled: a marked entry
                    // whose file has vanished is unmarked, and a DOWNLOADED entry is marked or
                    // reset to NONE by whether its file exists.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // File still present, so nothing changed for this track.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries in any state other than DOWNLOADED need no file
                                        // check here.
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                load = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(load);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultCode = (Boolean) result;
            // The list is redrawn only for a pass that ran to the end, changed at least one entry,
            // and still has a RecyclerView to redraw.
            if (!this.isCancelled() && resultCode && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // notifyDataSetChanged rebinds every row, because the pass does not track
                    // which positions changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Layout of the track info dialog, inflated in onCreateDialog(2); onSaveInstanceState reads
     * the scroll position from it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancelling clear it.
     */
    private boolean trackInfoShowing;
    /**
     * The trackInfo fields are the content of dialog 2. They are filled before showDialog(2),
     * drawn by onPrepareDialog, and saved and restored across recreation; the scroll value is
     * reapplied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched behind progress dialog 3. onPrepareDialog(3) reads it, and
     * it is saved as a Parcelable so that an interrupted fetch is known after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isNewBadHtml against a stream URI to decide whether stream info is fetched; it
     * is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The control views are looked up lazily; onStop clears trackTitleView and seekBar, so the
     * next lookup finds fresh views.
     */
    private TextView timeText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Connection to the audio player. On connect it decides whether the activity adopts the
     * service's playlist or hands its own over, and then carries out any auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; every later use checks audioService
            // for null.
            Radio194747.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio194747.this.serviceBound = true;
            // Controls are synced first, so the title, time and buttons match whatever the service
            // is already doing.
            Radio194747.this.updateControls();
            // A service that is already paused on this playlist starts the blinking time display.
            if (Radio194747.this.audioService != null && Radio194747.this.isPlayingThisPlaylist()
                    && Radio194747.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio194747.this.startBlinking();
            }
            if (Radio194747.this.playlist != null && Radio194747.this.audioService != null) {
                Playlist aplaylist = Radio194747.this.audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, the activity takes
                // the service's object, so both share one current index and state. An empty or
                // missing service playlist gets the activity's list. A different non-empty
                // playlist is left playing and nothing is handed over.
                if (aplaylist != null && aplaylist.size() != 0) {
                    if (Radio194747.this.playlist.isSamePlaylist(aplaylist)) {
                        Radio194747.this.playlist = aplaylist;
                        // Each hand-over sets playerType to 3 and turns auto-start off, the same
                        // pair of steps that playTrack and the context menu actions use.
                        Radio194747.this.audioService.playerType = 3;
                        Radio194747.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio194747.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aplaylist);
                        }
                    }
                } else {
                    Radio194747.this.audioService.setPlaylist(Radio194747.this.playlist);
                    Radio194747.this.audioService.playerType = 3;
                    Radio194747.this.audioService.setAutoStart(false);
                }
                // An explicit track index wins and returns early; otherwise a pending request
                // plays track 0. Both are cleared so auto-play happens only once per launch.
                if (Radio194747.this.autoPlayIndex >= 0) {
                    Radio194747.this.playTrack(Radio194747.this.autoPlayIndex);
                    Radio194747.this.autoPlayIndex = -1;
                    Radio194747.this.autoPlayPending = false;
                    return;
                }
                if (Radio194747.this.autoPlayPending) {
                    Radio194747.this.playTrack(0);
                    Radio194747.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Radio194747.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file
     * "audio_cache.dat" first and then asks the service to merge and delete the activity's own
     * "Radio194747_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio194747.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio194747.this.cacheBound = true;
            Radio194747.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio194747.this.audioCacheService.mergeAndDeleteCache("Radio194747_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio194747.this.cacheBound = false;
            // The cached state is dropped with the connection.
            Radio194747.this.cacheState = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view's visibility follows the flag and then the flag flips, so each tick
            // alternates the time between shown and hidden.
            if (Radio194747.this.timeText != null) {
                Radio194747.this.timeText.setVisibility(Radio194747.this.blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                Radio194747.this.blinkVisible = !Radio194747.this.blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater does nothing until the player is bound.
            if (Radio194747.this.audioService != null) {
                if (Radio194747.this.seekBar != null) {
                    int position = Radio194747.this.audioService.getPosition();
                    // A position of -1 means the player has none; the time then reads "0:00" and
                    // the seek bar receives the -1.
                    if (position != -1) {
                        Radio194747.this.seekBar.setProgress(position);
                        Radio194747.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio194747.this.seekBar.setProgress(position);
                        Radio194747.this.setTimeText("0:00");
                    }
                    // The updater reposts itself only while the player is playing, so the chain
                    // ends by itself on pause or stop; updateControls restarts it.
                    if (Radio194747.this.audioService.isPlaying()) {
                        Radio194747.this.seekBar.postDelayed(Radio194747.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int position = Radio194747.this.audioService.getPosition();
                if (position != -1) {
                    Radio194747.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio194747.this.setTimeText("0:00");
                }
                if (Radio194747.this.audioService.isPlaying()) {
                    Radio194747.this.timeText.postDelayed(Radio194747.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Last step before a ringtone, notification or alarm sound is set. The pending code and
     * position are stored first, because the permission answer arrives later in
     * onRequestPermissionsResult. Without storage permission it either shows an explanation or
     * asks directly. With permission already granted it maps code 1 to type 1, 2 to 2 and 3 to 4,
     * starts the work, and clears the pending pair.
     */
    private void setRingtoneWhenPermitted(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal, a confirmation dialog explains the request before the
                // system prompt is shown.
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button asks with the stored code, so the answer is
                                // routed back to the right action; negative and any other button
                                // drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194747.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio194747.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio194747.this.pendingRequestCode = -1;
                                        Radio194747.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also drops the pending
                                // request.
                                Radio194747.this.pendingRequestCode = -1;
                                Radio194747.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings the play controls, title and elapsed time in line with the audio service.
     */
    private void updateControls() {
        // Only runs while the bound service plays this playlist; otherwise the controls keep their
        // state.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is fetched only when no title view is cached; playTrack and onStop
                // clear the cache, so the next call picks up the service's current text.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // Example: position 75000 is formatted by TimeFormatter; -1, meaning no position,
                // shows "0:00".
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Each call made while playing replaces any pending progress update with one
                // 1000 ms out.
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.removeCallbacks(this.progressUpdater);
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            // The play or pause button follows the live playing state.
            this.updatePlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * Fills and shows the track info dialog for a live stream. The result can come from a
     * background listener, so the fetch state is cleared right away while the UI work is posted to
     * the main handler. A missing or empty StreamInfo leaves only the track title; otherwise the
     * song title follows the track title after two line breaks, and the listener, bitrate and
     * status lines become the stream status text.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog entirely, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    Radio194747.this.removeDialog(3);
                    String description;
                    // The empty StreamInfo is compared by identity, so only that shared instance
                    // counts as no data.
                    if (info == null || info == StreamInfo.empty()) {
                        description = "";
                        Radio194747.this.trackInfoTitle = track.title;
                    } else {
                        String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: track "Radio X" with song "Song Y" gives "Radio X", a blank
                            // line, then "Song Y".
                            Radio194747.this.trackInfoTitle = track.title + endl + endl + info.getSongTitle();
                        } else {
                            Radio194747.this.trackInfoTitle = track.title;
                        }
                        description =
                                Radio194747.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                        Radio194747.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + endl +
                                        Radio194747.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + endl +
                                        Radio194747.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + endl +
                                        Radio194747.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    Radio194747.this.trackInfoShoutcast = description;
                    // Blank artist, album and year make onPrepareDialog hide those sections for a
                    // stream.
                    Radio194747.this.trackInfoArtist = "";
                    Radio194747.this.trackInfoAlbum = "";
                    Radio194747.this.trackInfoYear = "";
                    Radio194747.this.trackInfoDescription = track.description;
                    Radio194747.this.trackInfoScrollY = 0;
                    Radio194747.this.trackInfoShowing = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // views.
                    Radio194747.this.showDialog(2);
                    Radio194747.this.isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button code, while the
     * cancel listener covers back-button dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okhandler,
                                   DialogInterface.OnCancelListener cancelhandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, okhandler).setNegativeButton(R.string.cancel, okhandler).setOnCancelListener(cancelhandler).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause while the service is playing this playlist,
     * play otherwise. Both views are looked up lazily.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playMode = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playMode) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playMode) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the cache
     * service resolves the full path and the file's existence on disk decides.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, including every non-null URI while
     * lastBadHtml is null.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    /**
     * First step when the app cannot change system settings. A confirmation opens the system
     * write-settings page for this package with request code 50, and onActivityResult resumes the
     * flow with the stored pending pair once the user returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The write-settings screen takes the target package as a
                                // "package:" URI.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                Radio194747.this
                                        .startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio194747.this.pendingRequestCode = -1;
                                Radio194747.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194747.this.pendingRequestCode = -1;
                        Radio194747.this.pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's, the current index is
                // carried over. The service's index is kept if its item matches the service's
                // current item; otherwise the current item is searched in the new list, first as
                // an item and then by URI.
                if (!current.isIdentical(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = current.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem playerTrack = this.audioService.getCurrentItem();
                        if (playerTrack != null) {
                            // Example: the service is at index 4 playing item A, and the reloaded
                            // list has A at 2; indexOf gives 2 and the new list is set to 2. A
                            // miss in both searches gives -1 and leaves the new list's own index.
                            trackIndex = newPlaylist.indexOf(playerTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playerTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Chooses the control color and applies it. A swatch of -1 means none was given: the toolbar
     * theme's text color is used if the theme attribute resolves, and otherwise toolbarColor stays
     * unchanged. The play, pause and stop icons are tinted with toolbarColor, and the title and
     * time texts take it as their color.
     */
    private void applyToolbarColors(int swatchColor) {
        int toolbarTheme;
        if (swatchColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = swatchColor;
            }
        } else {
            this.toolbarColor = swatchColor;
        }
        this.toolbarTextColor = this.toolbarColor;
        // toolbarTextColor is derived from the themed toolbar's accent against toolbarColor, and
        // falls back to toolbarColor itself.
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }
        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) this.findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(this.toolbarColor);
        }
        textview = (TextView) this.findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(this.toolbarColor);
        }
        icon = (ImageView) this.findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyToolbarColors(titleColor);
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone (1), notification sound (2) or alarm
     * sound (4). Each failed check shows a long toast instead: external storage not mounted, no
     * playlist, an invalid position, a live stream, or a ringtone on a device without telephony.
     * The type must be 1, 2 or 4, or getRingtoneTypeName throws while building those messages.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set on devices without telephony
                        if (!this.hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // The item, the playlist's folder and the type travel as intent
                            // extras; the service reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sets the given text as the text for the R.id.time_current view.
     *
     * @param text String with the text.
     */
    private void setTimeText(String text) {
        // The view is looked up on first use; if it is missing, the text is dropped.
        if (this.timeText == null) {
            this.timeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(text);
        }
    }

    /**
     * Starts one track. The activity's list is moved to the position first; the track is read from
     * the adapter, which may hold the service's playlist after adoption. The playlist is handed to
     * the service and the play action is started with the index. recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            // Index of the track we *intend* to start playing.
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            // Clearing the cached title view makes the next updateControls fetch the new track's
            // title.
            this.trackTitleView = null;
            // When unbound, the same intent also binds, and the connection callback then runs
            // updateControls; otherwise the controls are synced right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * Sets the given String as the text for the R.id.track_title view.
     *
     * @param text String with the text.
     */
    private void setTrackTitle(String text) {
        // statusText is set even when the view is missing, so the title survives through instance
        // state.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Returns the string name of a ringtone type.
     *
     * @param type ringtone type code (1, 2 or 4)
     * @return String with the file description to show the user.
     */
    private String getRingtoneTypeName(int type) {
        // Maps the ringtone type to its user-facing name for toasts; any value other than 1, 2 or
        // 4 throws IllegalArgumentException.
        String typeName = "";
        switch (type) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds "radio_event" from the lower-cased word "Radio".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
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
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. A fresh
     * empty Playlist is placed in the manager first, with the asset path, automatic expansion, the
     * saved shuffle mode, repeat off and this class as owner. The intent then names the four
     * arrays and the JSON file to save after expanding. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and refresh progress shows in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio194747_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194747/radio_playlist_586937_236164_194747";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio194747_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194747_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194747_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194747_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194747_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194747_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Puts the current playlist on screen and restores the scroll position. The adapter is created
     * the first time and only given the new playlist after that. The row index saved by
     * savePlaybackState under "listIndex", defaulting to 0, is scrolled to. Any pending auto-play
     * request is then carried out.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio194747));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // An explicit index plays only if the service is stopped, or paused on another
            // playlist; it is cleared either way. Example: index 2 while the service is paused on
            // this same playlist is not started, and it is not retried later.
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // Without any auto-play request the method ends here.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a preferences file with a fixed name, separate from the
     * activity's own getPreferences store that holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved mode name, then the activity playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = this.getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode options = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (options == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            options = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return options;
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, saves it for getPlaybackMode, and toasts the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist and saves it under
     * REPEAT_MODE, which PlaylistManagerReceiver reads back when a playlist is loaded. The message
     * is toasted when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Saves the first fully visible row, the playback state and the current track index into the
     * activity's preferences. Nothing is saved before the layout manager exists. Without a fully
     * visible row, index 0 is saved.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is playing the playlist managed in this activity,
     * false otherwise.
     *
     * @return true if the service's playlist is this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or there is no playlist; otherwise the playlists are
        // compared with isSamePlaylist.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored after stopping, so the time is never left hidden halfway through
        // a blink; nothing happens while the time view is missing.
        if (this.blinker != null && this.timeText != null) {
            this.blinker.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looked up if needed, and sets the time to "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean canWriteSettings() {
        // From Android M on, changing system settings needs the user's grant; before that no
        // runtime grant exists, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
        // device without it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 passes the event to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // The track info action stores the track and shows progress dialog 3;
            // onPrepareDialog(3) starts the fetch from pendingTrack, so it must be set before
            // showDialog.
            if (groupId == 6) {
                // Track info
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrack = track;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    // For groups 1 to 3: with write-settings access the flow goes straight to the
                    // storage permission step; without it the system settings page is opened first
                    // and onActivityResult continues from there.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWhenPermitted(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    // Cases that break still reach the final return true, so the event is consumed
                    // even when nothing was done.
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWhenPermitted(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWhenPermitted(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // The share text comes from describeItem, falling back to the station name if
                    // it is empty; no chooser opens when the playlist or the track is missing.
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                String result = this.describeItem(track);
                                if (result.length() == 0) {
                                    result = this.getString(R.string.listening_to,
                                            StationNames.getName(this, this.stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, result);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it once cached
                    if (this.playlist != null) {
                        AudioItem selection = this.playlist.getItem(position);
                        if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String desc = selection.title;
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio194747_PlaylistManager.getPrefix());
                            if (desc != null && !desc.isEmpty()) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", desc);
                            }
                            Intent loadIntent = Radio194747_PlaylistManager.createLoadIntent(this,
                                    "Radio194747_playlist.json");
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent completion = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (completion != null) {
                                // The bound cache service takes the completion directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY starts the service and carries
                                // it.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selection.uri, false, true, completion);
                                } else {
                                    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selection.uri);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", completion);
                                    this.startService(cacheIntent);
                                }
                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            // If no PendingIntent was obtained, a toast reports that the audio
                            // service could not be started.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download the track
                    if (this.playlist != null) {
                        AudioItem selection = this.playlist.getItem(position);
                        if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(selection.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selection.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the event
                    // falls through.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selection = this.playlist.getItem(position);
                        if (selection != null) {
                            this.audioCacheService.cancelDownload(selection.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the service's current track in this
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:
                    // Rewind the track to its start
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        // For the playing row, playback stops and the saved progress is reset to
                        // 0. For any other row only the cached progress is reset, which needs the
                        // cache service. The list is redrawn when either happened.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (this.playlist != null) {
                        AudioItem selection = this.playlist.getItem(position);
                        if (selection != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selection.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selection.uri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Turns the player's local broadcasts into control updates. Every broadcast is ignored while
     * the service plays another playlist or is unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio194747.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(newStateName)) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // zeroes the seek bar and time.
                    case Preparing:
                        if (Radio194747.this.audioService != null) {
                            Radio194747.this.setTrackTitle(Radio194747.this.audioService.getNowPlayingText());
                        }
                        Radio194747.this.updatePlayControls(true);
                        Radio194747.this.stopBlinking();
                        if (Radio194747.this.seekBar != null) {
                            Radio194747.this.seekBar.setProgress(0);
                        }
                        Radio194747.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio194747.this.resetProgress();
                        Radio194747.this.updatePlayControls(false);
                        Radio194747.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (Radio194747.this.statusText != null && !Radio194747.this.statusText.equals(Radio194747.this.getString(R.string.no_track))) {
                            Radio194747.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls restarts the once-a-second progress updater.
                        Radio194747.this.updateControls();
                        Radio194747.this.updatePlayControls(true);
                        Radio194747.this.stopBlinking();
                        break;
                    case Paused:
                        Radio194747.this.updatePlayControls(false);
                        Radio194747.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows, so the per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = Radio194747.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio194747.this.seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194747.this.seekBar.setProgress(position);
                    Radio194747.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194747.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already shows no_track. Example: "Song Y" arriving
                // while stopped with "Radio X" shown leaves an empty title.
                if (text == null || text.length() == 0) {
                    text = Radio194747.this.getString(R.string.no_track);
                } else {
                    if (Radio194747.this.audioService != null && Radio194747.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio194747.this.statusText != null && !Radio194747.this.statusText.equals(Radio194747.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                Radio194747.this.setTrackTitle(text);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio194747.this.setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the playlist manager's broadcasts. LOADED adopts the loaded playlist, NOT_LOADED
     * starts an expansion, EXPANDED adopts the expanded list and hides progress, SAVED is ignored,
     * and an expansion ERROR hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list when it
                // has no playlist or holds the same one as the old list.
                boolean same = false;
                if (Radio194747.this.audioService != null) {
                    if (Radio194747.this.audioService.getPlaylist() == null || Radio194747.this.audioService.getPlaylist().isSamePlaylist(Radio194747.this.playlist)) {
                        same = true;
                    }
                }
                // Every loaded playlist starts with the saved repeat mode (off when none is saved)
                // and the activity's shuffle mode.
                String savedRepeat = Radio194747.this.getPlayerPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio194747.this.getPlaybackMode();
                // The manager passes the loaded list through a static holder; a null means nothing
                // to adopt.
                Playlist thePlaylist = Radio194747_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio194747.this.playlist = thePlaylist;
                    Radio194747.this.playlist.repeatMode = repeat;
                    Radio194747.this.playlist.shuffleMode = shuffle;
                    // The service is synced first so it keeps its current track, then the list is
                    // redrawn and saved, and finally the service gets the new object when it had
                    // the old one.
                    Radio194747.this.syncWithServicePlaylist(Radio194747.this.playlist);
                    Radio194747.this.refreshTrackList();
                    Radio194747.this.savePlaylist();
                    if (same) {
                        Radio194747.this.audioService.setPlaylist(Radio194747.this.playlist);
                        Radio194747.this.audioService.playerType = 3;
                    }
                    Radio194747.this.updateControls();
                    // A paused player on this playlist restarts the blinking time.
                    if (Radio194747.this.audioService != null && Radio194747.this.isPlayingThisPlaylist()
                            && Radio194747.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio194747.this.startBlinking();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio194747.this.expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = false;
                if (Radio194747.this.audioService != null) {
                    if (Radio194747.this.audioService.getPlaylist() == null || Radio194747.this.audioService.getPlaylist().isSamePlaylist(Radio194747.this.playlist)) {
                        same = true;
                    }
                }
                // An expanded list always starts with repeat off instead of the saved repeat mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio194747.this.getPlaybackMode();
                Playlist thePlaylist = Radio194747_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio194747.this.playlist = thePlaylist;
                    Radio194747.this.playlist.repeatMode = repeat;
                    Radio194747.this.playlist.shuffleMode = shuffle;
                    Radio194747.this.syncWithServicePlaylist(Radio194747.this.playlist);
                    Radio194747.this.refreshTrackList();
                    if (same) {
                        Radio194747.this.audioService.setPlaylist(Radio194747.this.playlist);
                        Radio194747.this.audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                Radio194747.this.hideRefreshProgress();
            } else if (!"com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    // Only an expansion error hides the refresh progress; load and save errors
                    // change nothing here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio194747.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for a track: title, optional details in parentheses
     * and the link when the track has one.
     */
    private String describeItem(AudioItem selection) {
        String result = "";
        if (selection != null) {
            String title = selection.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = selection.artist;
                String album = selection.album;
                String copyright = selection.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasCopyright = copyright != null && copyright.length() > 0;
                if (hasArtist || hasAlbum || hasCopyright) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasCopyright) {
                            result += ", " + copyright;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasCopyright) {
                            result += ", " + copyright;
                        }
                    } else if (hasCopyright) {
                        result += copyright;
                    }
                    result += ")";
                }
                if (selection.hasShareableUri()) {
                    result = (result.length() > 0 ? result + " " : result) + selection.uri;
                }
            } else {
                String songUriString = selection.uri;
                if (songUriString != null && songUriString.length() > 0) {
                    result = selection.uri;
                }
            }
        }
        result = this.getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * 86400000 is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long lifetime) {
        Intent restoreIntent = new Intent("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.action.LOAD",
                null, this, Radio194747_PlaylistManager.class);
        restoreIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194747_playlist.json");
        restoreIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);
        this.startService(restoreIntent);
    }

    /**
     * With a menu item the action view expands to show progress right away; without one the
     * request is remembered, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * The playlist travels to the manager through its static holder rather than in the intent, so
     * the holder must be set before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.action.SAVE",
                null, this, Radio194747_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194747_playlist.json");
        Radio194747_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194747_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        this.savePlaybackState();
        this.configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the system write-settings page. With access granted,
        // a pending action resumes at the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWhenPermitted(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4. The list position comes from
        // pendingTrackIndex.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every answer, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed content ad is loaded into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the track info dialog and fetch state, the refresh flags and the title text. When the
     * dialog is showing, its scroll position is read from the live view, so the restored dialog
     * opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Sets up the screen in order: the control bar, the button listeners, the list, then restored
     * state, then the playlist. When the manager is idle, an expandable playlist is loaded from
     * file and any other is built directly from the resource arrays. When the manager is busy,
     * only the flags are set and progress shows if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio194747_activity_title);
        // The control bar is a ViewStub filled with the radio controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady looks up music_controls after inflation.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoWanted;
        if (savedInstanceState != null) {
            // Track info is wanted when the dialog was showing or a fetch was cut short.
            trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoWanted;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoWanted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWanted = false;
        }
        Intent changeIntent = this.getIntent();
        // The launching intent's auto-play index is read only on a fresh start, so recreation does
        // not start playback again.
        if (changeIntent != null && savedInstanceState == null) {
            autoPlayIndex = changeIntent.getIntExtra("AutoPlayTrack", -1);
            changeIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio194747_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs the manager is decided by the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194747_track_types, R.array.Radio194747_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // Reload a saved playlist older than a day, or any saved one when track info is pending.
                this.loadPlaylist(!this.trackInfoShowing && !trackInfoWanted ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio194747/radio_playlist_586937_236164_194747";
                builder = builder.withResources(this, R.array.Radio194747_track_files,
                        R.array.Radio194747_track_titles, R.array.Radio194747_track_descriptions,
                        R.array.Radio194747_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                // A non-expandable playlist is built synchronously and shown at once, with no
                // broadcasts involved.
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        } else {
            // A busy manager with a fresh start still needs the expandable and refresh flags,
            // which a recreation would restore from state instead.
            if (savedInstanceState == null) {
                this.refreshAvailable = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio194747_track_types, R.array.Radio194747_track_files);
            }
            if (Radio194747_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady delivers a swatch.
        this.applyToolbarColors(-1);
    }

    /**
     * Binds the audio service with the START action and player type 3 unless a bind is already up
     * or pending, binds the cache service, and registers the three local receivers. Each receiver
     * is created only when its field is null, and onStop clears the fields, so repeated starts
     * never register twice. The final updateControls does nothing until the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.displayMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilters = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilters.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilters.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilters.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilters.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilters.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilters);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilters = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilters.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilters);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilters = new IntentFilter("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilters.addAction("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilters.addAction("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilters.addAction("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilters.addAction("com.renbelix.narodnamuzika.Radio194747.PlaylistManager.broadcast.ERROR");
            playlistFilters.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilters);
            }
        }
        updateControls();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy, the cache pass
     * is cancelled, both services are unbound, the receivers are unregistered, and the progress
     * updater is removed. bindRequested is reset with serviceBound so the next onStart binds
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio194747_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.timeText != null) {
            this.timeText.removeCallbacks(this.progressUpdater);
        }
        // The cached views are cleared so that they are looked up fresh after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and starts at its current index, or 0 without
            // a playlist; pause and stop only send the action to a bound service.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move the local selection and redraw the list, and a missing playlist shows
                // a toast.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode.
                if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from OFF when there is no playlist.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean done = false;
        switch (itemId) {

            // The go-to-current-track entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then rebuilds the playlist through the
                // manager.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only with a playlist; without one the base
                // class gets the item.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share: {
                String result = "";
                // Share prefers what the service is playing: the now-playing text, unless it is
                // the no_track text, plus the URI when it can be shared. Without a service track
                // the selected item is described; the station name is the last fallback.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_track))) {
                        result = this.getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (result.length() > 0) {
                            result = result + " ";
                        }
                        result = result + playingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    result = this.describeItem(this.playlist.getCurrentItem());
                }
                if (result.length() == 0) {
                    result = this.getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, result);
                this.startActivity(shareIntent);
                done = true;
                break;
            }
            // The shuffle entries leave done false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                done = true;
                break;
            default:
                break;
        }
        if (!done) {
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    /**
     * Builds the options menu. Share stays pinned with its icon or is removed. The refresh entry
     * is kept only when refreshAvailable, and a remembered progress request is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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

        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds dialog 2, the track info view whose buttons clear trackInfoShowing, and dialog 3, an
     * indeterminate progress dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio194747.this.trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio194747.this.trackInfoShowing = false;
                            }
                        }).create();
                break;
            case 3:
                // Progress while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // track, so no result reopens a dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio194747.this.currentTask != null) {
                            Radio194747.this.currentTask.cancel(true);
                            Radio194747.this.currentTask = null;
                            Radio194747.this.pendingTrack = null;
                            // removeDialog discards the dialog, so the next request builds a fresh
                            // one.
                            Radio194747.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. The title falls back to track_has_no_title,
        // and each of the artist, album, year, stream status and description sections, with its
        // heading and rule, shows only when its text is non-empty.
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio194747.this.trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the info fetch for dialog 3. Live streams fetch stream info when the URI is
            // new to isNewBadHtml, and otherwise go straight to an empty result. Files read tags
            // from assets or from the remote URI. Without a pending track the dialog is dismissed.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (this.isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(StreamInfo info) {
                                        Radio194747.this.showTrackInfo(track, info);
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoCallback fileInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            Radio194747.this.currentTask = null;
                            Radio194747.this.pendingTrack = null;
                            if (Radio194747.this.handler != null) {
                                Radio194747.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio194747.this.removeDialog(3);
                                        Radio194747.this.trackInfoTitle = track.title;
                                        if (info != null) {
                                            Radio194747.this.trackInfoAlbum = info.album;
                                            Radio194747.this.trackInfoArtist = info.artist;
                                        } else {
                                            Radio194747.this.trackInfoAlbum = "";
                                            Radio194747.this.trackInfoArtist = "";
                                        }
                                        Radio194747.this.trackInfoYear = "";
                                        Radio194747.this.trackInfoShoutcast = "";
                                        Radio194747.this.trackInfoDescription = track.description;
                                        Radio194747.this.trackInfoScrollY = 0;
                                        Radio194747.this.trackInfoShowing = true;
                                        Radio194747.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask trackTask = new AssetInfoTask(fileInfoListener);
                        currentTask = trackTask;
                        try {
                            String fromUri = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are joined with the playlist folder: folder "x" and URI
                            // "a.mp3" give "x/a.mp3", and a null or empty folder leaves the URI as
                            // is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                            trackTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio194747.this.removeDialog(3);
                                        Radio194747.this.trackInfoTitle = track.title;
                                        Radio194747.this.trackInfoAlbum = "";
                                        Radio194747.this.trackInfoArtist = "";
                                        Radio194747.this.trackInfoYear = "";
                                        Radio194747.this.trackInfoShoutcast = "";
                                        Radio194747.this.trackInfoDescription = track.description;
                                        Radio194747.this.trackInfoScrollY = 0;
                                        Radio194747.this.trackInfoShowing = true;
                                        Radio194747.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask trackTask = new RemoteInfoTask(fileInfoListener);
                        currentTask = trackTask;
                        trackTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Posting the dismissal lets it run after onPrepareDialog returns instead of
                // during it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio194747.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Any running info fetch is cancelled, and the service reference is dropped before the
        // base class tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio194747_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int selectedPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (selectedPosition < 0) {
            return;
        }
        // Play sets selection.
        this.playTrack(selectedPosition);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }
}
