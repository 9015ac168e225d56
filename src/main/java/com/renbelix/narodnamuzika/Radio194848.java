/*
 * Shows one radio playlist in a RecyclerView and drives an AudioService, through start intents and
 * a bound reference. It also has a background task that brings AudioCacheService records for the
 * playlist into line with the cached files and with playback. Expandable playlists arrive through
 * Radio194848_PlaylistManager broadcasts, which replace the playlist field and may hand the new
 * playlist to the service; other playlists are built at once from resource arrays. The playlist
 * field and audioService are the shared state, and most UI updates first check
 * isPlayingThisPlaylist, so playback of another playlist leaves these controls alone. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds, unregisters and
 * stops the timers.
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
 * Also listens for the control buttons and for row clicks and long presses from PlaylistAdapter.
 * Rows and context-menu items both identify a track by its playlist position, so every handler
 * below takes a position and looks the item up in the playlist field.
 */
public class Radio194848 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player broadcasts registered in onStart. STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title, time label, seek bar, play/pause
     * buttons and pause blink of this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service currently holds a playlist that
            // isSamePlaylist with this screen's. Without this check, playback of some other
            // playlist would overwrite this title, time and button state.
            if (isPlayingThisPlaylist()) {
                if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing. The sender must therefore always include a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is being prepared. The title is taken from the service, the
                        // pause button is shown, any pause blink stops with the time left visible,
                        // and the bar and time restart from zero before the first position update
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopping zeroes the progress and shows the play button. The title is
                        // blanked only when it is not already the no-track string, so a no-track
                        // message set by the now-playing handler stays on screen.
                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // updateUi reloads the position from the service and restarts the
                        // once-a-second progressUpdater chain. stopBlink makes sure a time label
                        // hidden by an earlier pause blink is visible again.
                        case Playing:
                            updateUi();
                            updateControls(true);
                            stopBlink();
                            break;
                        // While the player is paused, the play button returns and the time label
                        // starts blinking through blinkTimer. The blink continues until a later
                        // Preparing, Stopped or Playing state calls stopBlink.
                        case Paused:
                            updateControls(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // After every state change the adapter rebinds all rows, so each row's play,
                    // pause or stop marker follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates carry SEEK_POSITION, which defaults to 0 when absent. The
                    // seek bar moves only when it has already been looked up, while the time label
                    // is updated in both branches through TimeFormatter.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                        return;
                    }
                    setTimeText(TimeFormatter.format(intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0)));
                } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no-track string. Non-empty text is
                    // replaced by an empty title when the service is Stopped and the title is not
                    // already no-track, so a stopped player shows a blank title rather than a
                    // stale track name.
                    String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
                } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; TRACK_CHANGED, which is also in
                    // the filter, matches none of the branches and changes nothing. An error
                    // message replaces the title, and a missing message leaves the title as it
                    // was.
                    String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each AudioCacheService record with the
     * files on disk and, when the player is bound, with playback. doInBackground returns whether
     * any record changed, and onPostExecute redraws the list only in that case. All access goes
     * through the activity field, which doInBackground dereferences without a check, so the field
     * must be assigned before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194848 activity;

        @Override
        protected final void onCancelled() {
        }

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every branch that edits a record, so a pass that changes nothing causes no
            // redraw.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per pass. It only decides whether QUEUED items are handed to the
                // download queue again.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service holds this same
                    // playlist. Otherwise the comparison is against an empty item, and the
                    // playback-state branch further down is skipped anyway because samePlaylist is false.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancellation check is part of the loop condition, so the cancel(true) in
                    // onStop ends the pass at the next item instead of after the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A file-based entry stays downloaded only while its file still
                                // exists. If the check fails, it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The record's state says DOWNLOADED while its downloaded flag
                                    // is false. The flag is raised when the file exists; otherwise
                                    // the state falls back to NONE. Both outcomes count as a
                                    // change.
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is sent to the download queue again only when the
                                // downloads are allowed, the item is cacheable and the item is not a
                                // live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED on any item
                                    // that is not the service's current item of this same
                                    // playlist. Example: when the service moves from item 2 to
                                    // item 3, the next pass resets item 2's STREAMING record here.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged when it is
                            // stopped. This step runs even when hasItem returned false for the
                            // url, so setStatus can be called for an item that has no record.
                            if (samePlaylist && isCurrent) {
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
                    // With no bound player, only the file checks run. Downloaded flags are matched
                    // against the files, DOWNLOADED states without a file drop to NONE, and
                    // playback statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed so the raw AsyncTask can pass it to onPostExecute, which casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        /**
         * Runs after doInBackground finishes. A cancelled task, an unchanged cache or a recycler
         * that is gone each skip the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, merge it with the service, redraw the list and may give it to the service. LOADED
     * also restores the saved repeat mode, writes the playlist back and restarts the blink.
     * NOT_LOADED starts an expansion, and ERROR only acts on ERROR_EXPANDING, which hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. The service adopts the new playlist only when it holds
                // none or holds the playlist this screen was showing.
                boolean adoptPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences prefs = getPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // A saved REPEAT_MODE name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = savedRepeat != null
                        ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio194848_PlaylistManager.getCurrentPlaylist();
                // The manager keeps its result in a static slot. When that slot is empty, nothing
                // on this screen changes.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Repeat comes from the saved REPEAT_MODE (off when none is saved), and
                    // shuffle comes from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist first copies the service's current index and playback state
                    // into the new object. refreshAdapter then shows it and may start a pending
                    // autoplay, and savePlaylist writes it back through the manager.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUi();
                    // updateUi does not start the blink, so a service already paused on this
                    // playlist gets its blinking time label here.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays. PLAYLIST_EXPANDED is handled in the next branch.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean adoptPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Unlike LOADED, this branch resets repeat to OFF and does not call savePlaylist,
                // because expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio194848_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is collapsed even when the manager's slot was empty.
                hideRefreshAction();
            } else if (!"com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) && "com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus, and valueOf throws on an unknown name. Save and
                // load errors change nothing, an expansion error hides the refresh spinner, and a
                // missing STATUS does nothing.
                String statusName = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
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
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate. AutoPlayTrack
     * and fromNotification are read from the launching intent instead of the bundle.
     */
    private static final String ARG_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String ARG_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String ARG_STATUS_TEXT = "StatusText";
    private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ARG_FROM_NOTIFICATION = "fromNotification";
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Taken from the binder in playerConnection. It is null until the first connection and again
     * after onDestroy, so every use is checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
     * binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Offset restored into the info dialog's ScrollView. onSaveInstanceState captures it only
     * while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog (id 2) and kept in the saved state, so a recreated activity
     * can show the same content. applyTrackInfo fills the title, stream text and description, and
     * clears artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running behind the progress dialog (id 3). It is saved as
     * GettingTrackInfo so the lookup can resume after recreation, and it is cleared when the info
     * is shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream url compared in isNotLastBad: a live stream equal to it is shown with empty info and
     * no StreamInfoTask. Being volatile, a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the manager. It decides the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is tried once both the service and the playlist are ready. It is cleared
     * after each attempt and set false in onCreate.
     */
    private boolean autoPlayPending;
    /**
     * Set while an instance is retained across a configuration change; onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should run while the menu item does not exist yet;
     * onCreateOptionsMenu applies it once the item exists.
     */
    private boolean showRefreshProgress;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is showing. It drives onPrepareDialog and the saved state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate sets the default station index. The share actions fall back to that
     * station's name.
     */
    int stationIndex;
    /**
     * Holds a ringtone request that is waiting on a permission dialog or on the write-settings
     * screen. pendingType is the menu group (1 to 3) and also the permission request code;
     * pendingPosition is the playlist position. -1 in both means nothing is pending. The cancel
     * paths and the final result handlers reset both.
     */
    private int pendingType;
    private int pendingPosition;
    private PlayerType playerType;
    /**
     * Last title passed to setTitleText. It is saved and restored so the title survives
     * recreation, and it is compared against the no-track string when playback stops.
     */
    private String statusText;
    private Toast toast;
    private int themeColor;
    private int activeThemeColor;
    /**
     * serviceBound is true while the player is connected. serviceBinding is raised when
     * bindService is called, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Decide which optional entries onCreateItemContextMenu adds and onContextItemSelected
     * accepts. Sharing is on by default, and the three sound types are off.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Phase of the pause blink: true means the next tick shows the time label.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that constructs the
     * activity. It runs the dialog work posted from info lookups.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Playlist position to play once on launch, taken from the AutoPlayTrack extra. -1 means none,
     * and it is reset to -1 after the first attempt.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-reposting position poller. onStop removes it from the time label.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 "none" markers and the default flags. It then builds the two service
     * connections, the blink runnable and the progress poller, all of which read and write this
     * activity's fields.
     */
    public Radio194848() {
        stationIndex = -1;
        pendingType = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Initial tint until applyThemeColor(-1) in onCreate derives the real colors.
        themeColor = -536870913;
        activeThemeColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareAction = true;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries the service through serviceRef. get() may return null, and
                // the checks below allow for that.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                updateUi();
                if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                // Hands over the playlist on connect. A service whose playlist is null or empty
                // takes this screen's playlist. A service already holding the same playlist wins:
                // its object replaces the field, so both sides share one instance with the live
                // index and state. A service on a different non-empty playlist is left alone.
                // setAutoStart(false) goes with each hand-off.
                if (playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Radio194848.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (Radio194848.this.playlist.isSamePlaylist(playlist)) {
                        Radio194848.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An AutoPlayTrack position takes priority over autoPlayPending. It is cleared
                    // to -1 so a later reconnect does not start it again. Both paths run only when
                    // a playlist and a service exist.
                    if (autoPlayTrack >= 0) {
                        Radio194848.this.playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        Radio194848.this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService still points at the old object.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // On connect, the cache service switches to audio_cache.dat and merges the older
                // Radio194848_cache.dat into it.
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Radio194848_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheLoader = null;
            }
        };
        // Each tick flips the time label. With blinkOn true the label becomes VISIBLE, otherwise
        // INVISIBLE, and then blinkOn is inverted. Starting from false, the ticks give hidden,
        // shown, hidden and so on, until stopBlink forces the label visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrent != null) {
                    TextView textView;
                    int visibility;
                    if (blinkOn) {
                        textView = timeCurrent;
                        visibility = View.VISIBLE;
                    } else {
                        textView = timeCurrent;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Refreshes the playback position once a second while playing
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none yet, so the time shows 0:00 and the
                // bar receives -1. The runnable posts itself again only while the service reports
                // playing, so a pause or stop ends the chain. It is posted on the seek bar when
                // one exists, otherwise on the time label.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when the service is playing
     * this playlist. The title is read only while trackTitle has not been looked up; playTrack and
     * onStop clear trackTitle to force a new read.
     */
    private void updateUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Removing the pending runnable before posting keeps a single progress chain.
                    // Without the removal, each updateUi call would add another once-a-second
                    // loop.
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Builds the listening_to sentence used for sharing. Example: title Song, artist A and year
     * 1999 give "Song (A, 1999)", and with a shareable uri the uri follows after a space. An empty
     * title falls back to the uri alone, and a null item yields listening_to with an empty string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean zhasArtist = artist != null && artist.length() > 0;
                boolean zhasAlbum = album != null && album.length() > 0;
                boolean zhasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in artist, album, year order, and empty parts are
                // left out. No parentheses are added when all three are empty.
                if (zhasArtist || zhasAlbum || zhasYear) {
                    title = title + " (";
                    if (zhasArtist) {
                        title = title + artist;
                        if (zhasAlbum) {
                            title = title + ", " + album;
                        }
                        if (zhasYear) {
                            title = title + ", " + year;
                        }
                    } else if (zhasAlbum) {
                        title = title + album;
                        if (zhasYear) {
                            title = title + ", " + year;
                        }
                    } else if (zhasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Items without a shareable uri return the title part only.
                if (!audioItem.hasShareableUri()) {
                    return getString(R.string.listening_to, title);
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.uri;
            } else {
                title = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without the permission, either a
     * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
     * job, using the menu group as request code. With the permission, menu groups 1, 2 and 3 map
     * to ringtone types 1, 2 and 4, and the pending request is cleared.
     */
    private void setRingtoneWithStorage(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        // A result other than PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the system request is made only after the user
            // presses OK. Cancel, any other button or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored menu group, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio194848.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager service to read Radio194848_playlist.json, passing limitAge as its max age
     * in milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long limitAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.action.LOAD", null,
                this, Radio194848_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194848_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", limitAge);
        startService(intent);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object. It then stores the mode under PLAYLIST_MODE, which getShuffleMode reads
     * first; commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Unlike shuffle, the service's copy is changed through setRepeatMode. The stored REPEAT_MODE
     * is restored when a saved playlist is LOADED, while playlists built or expanded from
     * resources start with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show audio information in a dialog box.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo shoutcastInfo) {
        // Clearing the task and the item first marks the lookup as finished, so
        // onSaveInstanceState no longer saves it for a restart.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // All dialog work is posted to handler. The progress dialog (id 3) is dropped, the
            // text fields are filled, the scroll offset is reset and the info dialog (id 2) is
            // shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog's text fields. With real stream info, the title gets the current song after
     * a blank line, and the stream section lists online state, current and unique listeners, peak,
     * max and bitrate on separate lines. Without it, only the item title is set. Artist, album and
     * year are always emptied, so onPrepareDialog hides those sections. StreamInfo.empty() is
     * compared by identity.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Returns true if an audio cache exists and a cached file matching the specified uri exists
     * in this cache.
     *
     * @param uri uri of a cacheable audio item
     * @return true if a file matching the specified uri exists in the cache
     */
    private boolean isCachedFile(String uri) {
        // CacheSyncTask passes a record's fileName here, and getFilePath turns it into the path
        // that is tested. A null or empty name, or no cache service, counts as not cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Checks if a specified url does not match {@link #lastBadHtml}.
     *
     * @param  url url of audio stream
     * @return true if the url is not null and differs from lastBadHtml
     */
    private boolean isNotLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Explains the request first. OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Cancel, any other button or dismissal
     * clears the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service is playing this playlist. Play shows in
     * every other case, so exactly one of the two is visible.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is started, so the
     * slot already holds it when the request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.action.SAVE", null, this, Radio194848_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194848_playlist.json");
        Radio194848_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the audio service and keeps the service's position and state in it. If
     * the service holds a playlist that is neither the old one (matches) nor the same as the new
     * one (isSameAs), the method returns and leaves the service untouched.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Example: the service's playlist reports index -1 while its current item sits at position
        // 2 of newPlaylist; indexOf, with indexOfUri as fallback, finds 2. When the service's
        // index still matches its current item, that index is copied unchanged. Either way it is
        // applied only if valid in newPlaylist. When the service's playlist is identical to the
        // old one, the index work is skipped and only the state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int i;
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        i = servicePlaylist.getCurrentIndex();
                        if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                i = newPlaylist.indexOf(currentItem);
                                if (i == -1) {
                                    i = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                i = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(i)) {
                            newPlaylist.setCurrentIndex(i);
                        }
                    } else {
                        return;
                    }
                }
                // Copied on every path that reaches this line, so the new object carries the
                // service's real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A named file that holds the shuffle and repeat settings. It is separate from getPreferences,
     * which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of lookup: saved PLAYLIST_MODE, then this playlist's mode, then the service's mode,
     * then SEQUENTIAL. A saved name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * statusText is updated even when the view is not found, so the saved title stays correct.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Selects the position locally and takes the item from the adapter. When both the item and the
     * service exist, it gives the service this playlist and sends its play action with
     * TRACK_INDEX. trackTitle is cleared so the next updateUi reads the title again. When the
     * player is not bound yet, it binds with the same intent and onServiceConnected refreshes the
     * UI; otherwise updateUi runs now.
     */
    private void playTrack(int position) {
        AudioItem audioItem;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitle = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * position is the playlist position and ringtoneType is a ringtone type: 1, 2 or 4. The request is refused when
     * external storage is not mounted, when the index is invalid, for live streams, and for
     * ringtones on devices without a phone.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem audioItem;
        // The state string is compared with "mounted", the value Environment reports for usable
        // external storage.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Live streams cannot become sounds. Only the ringtone type (1) needs a phone, so
                // notification and alarm sounds are still allowed on devices without telephony.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the numeric type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The first call creates the adapter, and later calls swap its playlist. The list then scrolls
     * to the listIndex saved by savePreferences (0 by default). A pending autoplay runs only when
     * the service is stopped, or paused on another playlist, so active playback is not
     * interrupted; autoPlayTrack is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194848));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
     * Empty messages are skipped.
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
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist built from path, modes and owner alone into the manager's slot. It then asks
     * the manager to fill it from the four resource arrays and to save it to
     * Radio194848_playlist.json. Repeat starts OFF and shuffle follows getShuffleMode. The refresh
     * spinner starts, or is marked pending until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194848_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194848/radio_playlist_586937_236164_194848";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194848_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194848_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194848_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194848_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194848_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194848_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise showRefreshProgress
     * records the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        showRefreshProgress = pending;
    }

    /**
     * -1 asks for the text color of the toolbar theme; if that attribute does not resolve, the
     * previous themeColor stays. activeThemeColor is then computed from the toolbar theme and
     * themeColor. The play, pause and stop icons and the title and time labels are tinted with
     * themeColor.
     */
    private void applyThemeColor(int attrValue) {
        if (attrValue == -1) {
            int themeReference = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeReference != 0) {
                attrValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeReference));
                themeColor = attrValue;
            }
        } else {
            themeColor = attrValue;
        }
        activeThemeColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(themeColor);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The label is forced visible because the blink may have left it INVISIBLE.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stores the first fully visible row (-1 when none, saved as 0), plus the playlist's playback
     * state and current index, in this activity's own preferences. Nothing is stored before the
     * layout manager exists. refreshAdapter reads listIndex back.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Gate used by the receivers, updateUi, updateControls and the previous/next buttons. It is
     * false when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime WRITE_SETTINGS check, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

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
     * Collapses the spinner when the item exists, and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the playlist position, and its group id is the action: 6 track info,
     * 1 ringtone (only with a phone), 2 notification, 3 alarm, 4 share. onContextItemSelected
     * reads both back. With no item at the position, a general header is set and no track-info
     * entry is added, but the sound and share entries still appear when allowed.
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
            if (ringtoneAllowed && hasPhoneService()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194848_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is pending, the storage check runs next. If writing is
     * still not allowed, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithStorage(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index (0 without a
     * playlist), while pause and stop only send actions. Previous and next go to the service when
     * it plays this playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF,
     * each change showing a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves between tracks itself.
                // Otherwise only the local index moves and the rows redraw; no playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is switched off by the next tap.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF, so the next tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is a playlist position, and an id of -1 goes to super. Group 6 starts a
     * track-info lookup, groups 1 to 3 run the write-settings then storage permission chain, 4
     * shares, and 11 to 19 are cache and playback actions. Other groups go to super. Cases that
     * fall out of the switch still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean reset = false;
                // break groups leaves the outer switch and reaches the final return true. A plain
                // break in the inner switch reaches the analytics calls first.
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // The system-settings permission is checked first; the storage
                            // permission is checked inside setRingtoneWithStorage.
                            if (canWriteSettings()) {
                                setRingtoneWithStorage(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithStorage(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithStorage(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem current = playlist.getItem(itemId);
                                if (current != null) {
                                    String formatted = nowPlayingText(current);
                                    // Falls back to listening_to with the station name when the
                                    // item's text comes back empty.
                                    String shareText = formatted.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                                            : formatted;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                // download and play once downloaded
                                if (playlist != null) {
                                    // For a downloadable, non-live item, a play intent is prepared
                                    // as a PendingIntent that goes with the download request. Two
                                    // IdGenerator codes keep the play and load PendingIntents
                                    // apart, since PendingIntent.getService returns an existing
                                    // one for a matching request code and intent.
                                    AudioItem playItem = playlist.getItem(itemId);
                                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = playItem.title;
                                        // The play intent holds the position, player type,
                                        // playlist id, manager prefix, title and a PendingIntent
                                        // that loads Radio194848_playlist.json.
                                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio194848_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio194848_PlaylistManager.createLoadIntent(this, "Radio194848_playlist.json");
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service receives the request directly.
                                            // Otherwise the cache service is started with a
                                            // DOWNLOAD intent that carries the uri, autoplay true
                                            // and the play PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(playItem.uri, false, true, service);
                                            } else {
                                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playItem.uri);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                            }
                                            break;
                                        }
                                        // getService returned null, so no download is requested
                                        // and a toast reports it.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // download without playing
                                if (playlist != null) {
                                    // Download only: enqueueDownload when the cache service is
                                    // bound, else a DOWNLOAD intent with AUTOPLAY false. Live or
                                    // non-downloadable items fall out of the switch.
                                    AudioItem playItem = playlist.getItem(itemId);
                                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(playItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playItem.uri);
                                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // cancel download
                                if (playlist != null && audioCacheService != null) {
                                    // Cancelling needs a bound cache service; without one, nothing
                                    // happens.
                                    AudioItem playItem = playlist.getItem(itemId);
                                    if (playItem != null) {
                                        audioCacheService.cancelDownload(playItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the position and then run the
                                // analytics calls.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause here, and stop in group 17, apply only to the row that is
                                // the service's current track in this same playlist.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // reset playback progress
                                if (audioService != null && playlist != null) {
                                    // Reset progress. For the service's current track, playback
                                    // stops first. The stored progress of the item then goes to 0
                                    // when a cache service is bound, and the rows redraw.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // delete cached file
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(itemId);
                                    if (playItem != null) {
                                        // Delete the cached file: a direct call when the cache
                                        // service is bound, else a DELETE intent to the cache
                                        // service.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(playItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Group 6 stores the item and shows the progress dialog (id 3); onPrepareDialog
                // then starts the lookup.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order of setup: inflate the control stub and wire the buttons, set up the list, restore
     * saved fields, and read AutoPlayTrack only on a fresh start. Then it gets a playlist. When
     * the manager is busy, the result is left to PlaylistManagerReceiver; an expandable playlist
     * is loaded from JSON; otherwise one is built from the resource arrays at once. Volume keys,
     * the ad, rotation and tint follow.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194848_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        if (bundle != null) {
            // trackInfoPending becomes true when the info dialog was showing or an info lookup was still running.
            // In that case the saved playlist is loaded with a max age of 0.
            trackInfoPending = bundle.getBoolean(ARG_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString(ARG_LAST_BAD_7_HTML);
            // A saved item means a lookup was running, so the lookup can resume when dialog 3 is
            // prepared again.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(ARG_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            showRefreshProgress = bundle.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(ARG_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation does not autoplay the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra(ARG_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(ARG_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // While the manager is busy, only the flags are set and the spinner started; the playlist
        // itself comes through PlaylistManagerReceiver.
        if (Radio194848_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                // Chained assignment: both flags receive the same isExpandable result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194848_track_types, R.array.Radio194848_track_files);
            }
            if (Radio194848_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194848_track_types, R.array.Radio194848_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is pending, otherwise 86400000 ms, which is 24
                // hours.
                loadPlaylist((trackInfoPending || showingTrackInfo) ? 0 : 86400000);
            } else {
                // Non-expandable playlists skip the manager. The expander reads the resource
                // arrays directly, and refreshAdapter shows the result.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194848/radio_playlist_586937_236164_194848";
                expander = expander.withResources(this, R.array.Radio194848_track_files, R.array.Radio194848_track_titles, R.array.Radio194848_track_descriptions, R.array.Radio194848_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info AlertDialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog:
     * cancelling it aborts the running lookup and removes the dialog, and with no running task the
     * cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            if (id != 3) {
                return super.onCreateDialog(id);
            }
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
    }

    /**
     * The share item is always shown with its icon unless showShareAction is off, in which case it
     * is removed. The refresh item stays only when needRefreshAction is set, and a spinner
     * requested earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, clears the pending item and drops the service reference before
     * the superclass tears down.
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

    /**
     * Repeat items act only when a playlist exists. Shuffle items change the mode and are then
     * passed to super as well. goto_current_track always shows the no-current-track toast, and
     * unhandled ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String prefix = "";
                String shareText;
                // With a current service track, the share text is listening_to with its
                // now-playing text (unless that is the no-track string), plus a shareable uri.
                // Without one, the playlist's current item goes through nowPlayingText. Example:
                // no service track and index -1 give an empty text, so the station name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        prefix = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (prefix.length() > 0) {
                            prefix = prefix + " ";
                        }
                        shareText = prefix + currentItem.uri;
                    } else {
                        shareText = prefix;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    shareText = prefix;
                } else {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) return true;
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * savePreferences runs on every pause, so the list position and playback state are stored
     * before the activity may be stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. The title falls back to track_has_no_title,
     * and each section, made of a heading, a line and a text, is hidden when its value is null or
     * empty. Dialog 3 starts the lookup that fits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out.
                            // trackInfoScrollY is 0 for fresh info and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask, unless the url equals lastBadHtml, in which case
            // empty info is shown right away. Downloadable items read the asset with
            // AssetInfoTask, and all other items use RemoteInfoTask with the uri. Each task's
            // listener calls showTrackInfo.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                if (audioItem.isDownloadable()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String uri = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup is dropped and empty info is
                        // shown, posted through handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the menu groups used as request codes and map to ringtone types 1, 2 and 4;
     * a denied or empty result does nothing. The pending request is cleared after every result,
     * other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Expandable playlists are refreshed on return. Status EXPANDED expands again, SAVED reloads
     * with a 24-hour limit, and other statuses keep what is shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Radio194848_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is saved only while a lookup runs. The scroll offset is read from the dialog
     * only while it shows; otherwise no offset is written and the restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString(ARG_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY, showRefreshProgress);
        bundle.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(ARG_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the player with the START action unless it is already bound or
     * binding, and binds the cache service. It registers the player, ringtone and playlist-manager
     * receivers with LocalBroadcastManager, each only while its field is null; onStop unregisters
     * and nulls them, so registrations and removals pair up. updateUi then syncs with a service
     * reference kept from an earlier start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194848.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, then cancels the
     * cache pass, unbinds both services, unregisters the receivers and stops the progress loop.
     * trackTitle and seekBar are cleared so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio194848_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        trackTitle = null;
        seekBar = null;
        stopBlink();
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text color goes to
     * applyThemeColor, where -1 means take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout, which holds the control stub, the list and the ad container
     * looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
