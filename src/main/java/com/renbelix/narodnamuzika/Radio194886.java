/*
 * Runs a radio playlist screen. It builds or loads a playlist of tracks, lists them in a
 * RecyclerView, and controls playback by sending intents to a bound AudioService, then mirrors
 * that service's state in the play/pause buttons, a seek bar, a time label and a title. Loading,
 * expanding and saving the playlist go through Radio194886_PlaylistManager as started-service
 * intents, and the results come back as local broadcasts that PlaylistManagerReceiver uses to swap
 * the playlist in and hand it to the service. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes each of these, so the two methods must stay
 * paired. Context-menu actions export tracks as sounds behind a permission flow, share track text,
 * manage cached downloads and fetch track info for two managed dialogs.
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

public class Radio194886 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station has been chosen yet; onCreate replaces it with StationNames' default
     * index, and the share paths use it for their fallback "listening to" text.
     */
    int stationIndex = -1;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted as the
     * background of the music controls.
     */
    private int swatchColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    //<editor-fold desc="Export Options">
    /*****************************************************
     * Export Options
     ****************************************************/

    private final static int EXPORT_RINGTONE = 1;
    /**
     * The EXPORT_ values and GET_TRACK_INFO double as context-menu group ids:
     * onCreateItemContextMenu adds items under them and onContextItemSelected switches on the
     * group id, so they must stay distinct from the numeric cases 11 to 19 handled there.
     */
    private final static int EXPORT_NOTIFICATION = 2;
    private final static int EXPORT_ALARM = 3;
    private final static int EXPORT_SHARE = 4;
    private final static int GET_TRACK_INFO = 6;
    /**
     * The export waiting on a permission prompt, held across the dialog, system-settings and
     * permission-result callbacks; -1 in either field means nothing is pending, and each
     * completion, refusal or cancel resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Values 1 to 3 are both the type that setRingtoneWithPermission switches on and the request
     * code given to requestPermissions, which lets onRequestPermissionsResult map a result back to
     * a sound type. requestWriteSettingsPermission stores EXPORT_ values that onActivityResult
     * later passes into setRingtoneWithPermission, so EXPORT_RINGTONE to EXPORT_ALARM must keep
     * the same numbers as these.
     */
    private final static int REQUEST_ID_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_ID_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_ID_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; it is
     * kept apart from 1 to 3 so onActivityResult can tell it from the storage-permission codes.
     */
    private final static int REQUEST_ID_WRITE_SETTINGS_PERMISSION = 50;
    //</editor-fold>

    //<editor-fold desc="Dialog Options">
    /*****************************************************
     * Dialog Options
     ****************************************************/

    private final static int DLG_TRACK_INFO = 2;
    /**
     * Ids handed to showDialog and removeDialog; onCreateDialog builds the matching dialog and
     * onPrepareDialog fills it or starts the fetch behind it.
     */
    private final static int DLG_GETTING_TRACK_INFO = 3;
    //</editor-fold>

    //<editor-fold desc="New Content Members">
    /*****************************************************
     * New Content Members
     ****************************************************/

    private String statusText;
    /**
     * True while the track-info dialog is open; it is saved across recreation, and the dialog's OK
     * and cancel handlers set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info text, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog; in onPrepareDialog a null or empty field hides that
     * section's heading, divider and text rather than showing a blank row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; it is parcelled on save, so after recreation
     * onPrepareDialog can start the fetch again, and it is cleared when the fetch ends, fails or
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill
     * sections and capture the scroll position.
     */
    private View trackInfoView;
    /**
     * isNewBadHtml compares stream URIs against this value: a live stream whose URI equals it
     * skips the network lookup and shows empty stream info; volatile because info tasks may touch
     * it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager (loaded, expanded and saved as JSON)
     * rather than being built once from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both a playlist and the service exist plays track 0;
     * autoPlayTrackIndex takes precedence over it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshActionReady decides whether onCreateOptionsMenu keeps the refresh item;
     * refreshSpinning records a spinner request made before the menu existed, so the menu can
     * replay it once created.
     */
    private boolean refreshSpinning, refreshActionReady;
    private Playlist playlist;
    private CacheLoader progressTracker;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    //</editor-fold>

    //<editor-fold desc="Content Options">
    /*****************************************************
     * Content Options
     ****************************************************/

    private static boolean enabled = true;
    //</editor-fold>

    //<editor-fold desc="Member Objects">
    /*****************************************************
     * Member Objects
     ****************************************************/

    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both start at the same sentinel and are overwritten by applyToolbarColor;
     * toolbarColorOverride is the tint actually applied to the player controls.
     */
    private int toolbarColorOverride = -536870913;
    private int resolvedToolbarColor = -536870913;
    /**
     * Used for every receiver registration in onStart and each unregistration in onStop, so the
     * broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBinding blocks a second bindService while the first connection is still pending;
     * onStop clears both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in the cache connection callbacks; onStart binds the cache service only while this is
     * false.
     */
    private boolean cacheBound;
    //</editor-fold>

    //<editor-fold desc="Activity Options">
    /*****************************************************
     * Activity Options
     ****************************************************/

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    //</editor-fold>

    //<editor-fold desc="Blinker Objects">
    /*****************************************************
     * Blinker Objects
     ****************************************************/

    private boolean blinkOn = false;
    /**
     * Each tick toggles the time label between visible and invisible to mark the paused state;
     * every path that stops it also forces the label visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    //</editor-fold>

    //<editor-fold desc="Receivers">
    /*****************************************************
     * Receivers
     ****************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service's local broadcasts, but returns at once unless the service
         * holds this screen's playlist, so playback started from another playlist does not drive
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (! isPlaylistPlaying())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing or unknown name throws instead of falling through the switch.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows the no-track text, which
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reschedules the once-a-second progress updater, which
                        // stops itself whenever the service is not playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Pausing starts the blinking time label rather than hiding the position.
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Every state change redraws the rows so the per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The same position value drives both the seek bar and the formatted time text;
                // with no seek bar cached, only the text is updated.
                int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Otherwise, when the service is
                // stopped and the title is not already the no-track text, the new text is blanked
                // so a stopped player shows no stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(intentAction)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the screen's
     * list and may be handed to the audio service, a failed load falls back to expanding, and an
     * expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // playlist or still holds the old one, meaning this screen owns playback and the
                // new list may be handed over.
                boolean playNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences settings = getAudioPreferences();
                // The repeat mode comes from the saved preference and defaults to OFF; shuffle
                // comes from getPlaybackOrder's precedence chain.
                String savedRepeat = settings != null ? settings.getString(PLAYLIST_REPEAT_MODE, null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio194886_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The order matters here: the modes are set first, then the list is handed to
                    // the service, the view rebuilt and the list saved back, so the saved JSON
                    // carries the restored modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Sets the same player type value, 3, that the start intents carry in
                        // their PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After a reload during a pause the blinker is restarted so the paused look
                    // survives the list swap.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh expansion is started, which also
                // shows the refresh spinner.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // An expansion resets repeat to OFF instead of reading the saved preference, and
                // it is not saved here because expandPlaylist asked the manager to save after
                // expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio194886_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not the expanded playlist could be read, so the spinner stops in
                // every case.
                hideRefreshAction();
            } else if ("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant; of the
                    // listed statuses only ERROR_EXPANDING changes the screen, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:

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

    private PlaylistManagerReceiver playlistManagerReceiver;
    //</editor-fold>

    //<editor-fold desc="Service Connections">
    /*****************************************************
     * Service Connections
     ****************************************************/

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder carries a reference to the service object; if that reference yields null,
            // audioService stays null and the checks below do nothing.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // Reconciles the two playlists: an empty service receives this screen's list without
            // auto-starting; a service holding the same playlist lends its own instance to the
            // screen and the adapter so both share one current index and state; a service playing
            // some other list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // An explicit AutoPlayTrack index from the launch intent wins over
                // pendingAutoPlay, which plays the first track; either request is consumed once
                // and cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file and folds this screen's own cache
            // file into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194886_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            progressTracker = null;
        }
    };

    private AudioCacheService audioCacheService;
    //</editor-fold>

    //<editor-fold desc="Timers">
    /*****************************************************
     * Timers
     ****************************************************/

    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it plays, writing it to the seek bar and time
     * label; -1 means no position and shows 0:00. It reposts itself only while isPlaying() is
     * true, so pausing or stopping ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    //</editor-fold>

    private int rotation = -1;

    //<editor-fold desc="Cache Task">
    /*****************************************************
    * Cache Task
    ****************************************************/

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it has to be assigned before
         * execute because doInBackground dereferences it without a check.
         */
        Radio194886 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] p) {
            Playlist radioPlaylist = radio.playlist;
            boolean dataChanged = false;
            if (radioPlaylist != null && radio.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise AudioItem.empty() stands in so no row matches it.
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = radio.playlist.size(); i < n && ! isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                                // Example: a pinned entry whose fileName is empty, or whose file
                                // is missing from the cache folder, is unpinned and the list is
                                // flagged as changed; a pinned entry with its file present is left
                                // as it is.
                                if (cacheItem.downloaded) {
                                    // A pinned item stays pinned only with a non-empty filename
                                    // whose file exists in the cache folder. Any other case unpins
                                    // it.
                                    boolean cacheFileOk = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (! cacheFileOk) {
                                        radio.audioCacheService.setDownloaded(fromUri, false); // un-pin item
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row is promoted to pinned under the same file
                                    // test. Otherwise it drops to NONE. Either way the
                                    // list is marked as changed.
                                    boolean cacheFileOk = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileOk)
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    else
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the download queue only when the
                                // network allows downloads and the item is downloadable and not a
                                // live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! samePlaylist || ! sameItem) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's cache state then copies the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the state unchanged.
                            if (samePlaylist && sameItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; queued downloads and
                    // playback states are left alone.
                    for (int i = 0, n = radio.playlist.size(); i < n && ! isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileOk = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (! cacheFileOk) {
                                        radio.audioCacheService.setDownloaded(fromUri, false); // un-pin item
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileOk = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileOk)
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    else
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object dataChanged) {
            Boolean changed = (Boolean) dataChanged;
            // The list is redrawn only when the task finished uncancelled and reported a change;
            // this runs on the main thread, as AsyncTask guarantees.
            if (! isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    //</editor-fold>

    //<editor-fold desc="Permissions">
    /*****************************************************
     * Permissions
     ****************************************************/

    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The pending fields are stored first so the rationale dialog and the permission result
        // can finish the same export later.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // With storage permission granted, the type 1, 2 or 3 maps to the ringtone, notification
        // or alarm sound type and the export runs now; any other type does nothing, and the
        // pending fields are still cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android asks for a rationale, the explanation is shown first and the permission
            // is requested only after the positive button, using the pending type as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly, and the type doubles
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the export, explains why, and on confirmation opens the system write-settings
        // screen for this package; onActivityResult picks up the answer under
        // REQUEST_ID_WRITE_SETTINGS_PERMISSION.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(permissionIntent, REQUEST_ID_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the button id; dismissing with
        // back or an outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, the write permission is checked again and the pending
        // export resumes through the storage step. Example: Alarm on track 4 stores pending 3 and
        // 4; once write access is granted, setRingtoneWithPermission(3, 4) checks storage and
        // calls setAudioAsRingtone(4, TYPE_ALARM).
        if (requestCode == REQUEST_ID_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // The write-settings permission is a runtime check only from Android M on; earlier
        // versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    //</editor-fold>

    //<editor-fold desc="Analytics">
    /*****************************************************
     * Analytics
     ****************************************************/

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194886_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a string-array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //</editor-fold>

    //<editor-fold desc="Toolbar Colors">
    /*****************************************************
     * Toolbar Colors
     ****************************************************/

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 means none was found, so the controls keep their background; the toolbar
        // color is applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColor(toolbarColor);
    }

    private void applyToolbarColor(int toolbarColor) {
        // -1 asks for a theme-derived color: the toolbar theme's text color becomes the override.
        // If the theme attribute does not resolve, the previous override is kept.
        // resolvedToolbarColor is then derived from the themed context with the override passed
        // in.
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColorOverride = toolbarColor;
            }
        } else {
            toolbarColorOverride = toolbarColor;
        }
        resolvedToolbarColor = toolbarColorOverride;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColorOverride);
        }
        // apply color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Tints the play, pause and stop icons and colors the title and time text with the
        // override, so the controls stay readable on the toolbar-colored bar.
        if (playButton != null)
            playButton.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColorOverride);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarColorOverride);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    }
    //</editor-fold>

    //<editor-fold desc="Activity Overrides">
    /*****************************************************
     * Activity Overrides
     ****************************************************/

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194886_activity_title);
        // The player controls come from a ViewStub inflated with radio_controls;
        // setInflatedId(View.NO_ID) lets the inflated root keep the id declared in that layout.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null)
                playerStub.setVisibility(View.GONE);
        }
        // The buttons are looked up after the stub is inflated so views from radio_controls can be
        // found, and each routes clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // station index
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);
        // previous state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a fetch was in progress; it
        // later shortens the playlist load age so the dialog is not held up by a stale-list check.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // Each key here must match the one written in onSaveInstanceState exactly, or the
            // value silently comes back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that setTrackTitle last showed before recreation.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity after
        // rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is started; a fresh
        // start still works out whether the list is expandable, and an expansion in progress shows
        // the spinner.
        if (Radio194886_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                refreshActionReady = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194886_track_types, R.array.Radio194886_track_files);
            if (Radio194886_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            // An expandable list is loaded from the saved JSON with a maximum age of 86,400,000 ms
            // (24 hours), or 0 while a track-info dialog is showing or being restored; a fixed
            // list is built directly from the resource arrays without the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194886_track_types, R.array.Radio194886_track_files);
            if (playlistExpandable) {
                refreshActionReady = true;
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194886/radio_playlist_586937_236164_194886";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio194886_track_files, R.array.Radio194886_track_titles,
                        R.array.Radio194886_track_descriptions, R.array.Radio194886_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Applies the theme-derived color until onToolbarSwatchReady supplies a real one.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-progress item is saved only when a fetch is running, so a plain restore finds no
        // pending item.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last captured value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshActionReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's playback state each time the screen
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list, the manager's stored status decides what to do:
        // EXPANDED re-expands and SAVED reloads with the 24-hour age limit; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194886_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The services are bound and the receivers registered here and released in onStop; the
        // null and flag checks stop a repeated onStart from registering twice.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            // The flag is set before bindService so a playTrack call before the connection arrives
            // does not bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound)
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // audioService survives onStop and is cleared only in onDestroy, so this may redraw from
        // the previous reference before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && ! Radio194886_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Stops the progress loop and forgets the cached title and seek bar so they are looked up
        // afresh after restart.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The menu may be rebuilt before the next start, so the spinner is collapsed and its
        // pending flag cleared.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //</editor-fold>

    //<editor-fold desc="Activity Lifecycle">
    /*****************************************************
     * Activity Lifecycle
     ****************************************************/

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not touch a destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    //</editor-fold>

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and Next go through the service when it holds this playlist; otherwise
                // they only move the local cursor and redraw the rows without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, persisting the choice and showing a
                // toast.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // A visible share item is pinned to the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item survives only when refreshActionReady is set; a spinner requested
        // before the menu existed starts now that the item can be found.
        if (refreshActionReady) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result false passes the item on to the superclass; the shuffle items change the mode and
        // then still pass the item on.
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the current item's
                // shareable URI, for example "listening to Song A" followed by a space and the
                // URI; otherwise the local current item is described, and the station name is the
                // last fallback.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            default:
                result = false;
                break;
        }
        if (! result)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty; otherwise its heading, divider
        // and text are all set to GONE so no empty block remains.
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable so it runs after the
                        // new text is laid out; it is done only when there is a description to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Live streams query stream info
            // unless their URI equals lastBadHtml, in which case empty info is shown at once;
            // other items read tags from a bundled asset or a remote URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTaskRef = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        // The callback posts onto the activity's handler so the dialog swap runs
                        // on the main thread, where that handler was created.
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        if (info != null) {
                                            trackInfoArtist = info.artist != null ? info.artist : "";
                                            trackInfoAlbum = info.album != null ? info.album : "";
                                            trackInfoYear = info.year != null ? info.year : "";
                                            if (info.getDescription() != null && info.getDescription().length() > 0)
                                                trackInfoDescription = trackInfoDescription != null && trackInfoDescription.length() > 0 ? info.getDescription() + " " + trackInfoDescription : info.getDescription();
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTaskRef = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            // Asset URIs are relative to the playlist folder when one is set; for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && ! "".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item's own title and description, and the tag fields stay empty.
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTaskRef = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a restore that had nothing in progress,
                // the progress dialog is simply removed.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DLG_TRACK_INFO) {
            // The inflated view is kept so onPrepareDialog can fill it later; OK and cancel both
            // mark the dialog as closed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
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
        } else if (id == DLG_GETTING_TRACK_INFO) {
            ProgressDialog result = new ProgressDialog(this);
            result.setMessage(getString(R.string.getting_track_info));
            result.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and clears the pending item
            // so a later recreation does not restart it.
            result.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTaskRef != null) {
                        trackInfoTaskRef.cancel(true);
                        trackInfoTaskRef = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            });
            return result;
        } else
            return super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as the item id and the action code as the group id;
        // an id of -1 goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int requestCode = item.getGroupId();
            switch (requestCode) {
                case GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case EXPORT_RINGTONE:
                    // Each export runs only when its menu flag is enabled; with write-settings
                    // access it goes on to the storage-permission step, otherwise it asks for
                    // write-settings first with the same number as its type.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(EXPORT_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case EXPORT_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(EXPORT_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case EXPORT_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(EXPORT_ALARM, trackIndex);
                        }
                    }
                    break;
                case EXPORT_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Builds an autoplay PendingIntent for the audio service's PLAY action with the
                // track, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the saved playlist; it is handed to the cache service's download, or
                // sent as a DOWNLOAD intent when the cache service is not bound. Each
                // PendingIntent gets a fresh IdGenerator request code so it does not reuse
                // another's.
                case 11: // download now and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            int autoplayRequestCode = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null)
                                startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", itemPlaylist.id);
                            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194886_PlaylistManager.getPrefix());
                            if (itemTitle != null && ! itemTitle.isEmpty())
                                startIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                            Intent loadIntent = Radio194886_PlaylistManager.createLoadIntent(this, "Radio194886_playlist.json");
                            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, startIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues the file for later download, directly when the cache service is bound or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12: // queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop apply only when the service holds this playlist and the index
                    // is playable, so a menu on another list cannot control the current playback.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // reset progress
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // When this track's list is the one playing, playback is stopped before
                        // the saved progress is reset to 0; otherwise only the progress is reset.
                        // The rows are redrawn only if something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unrecognized group ids fall through to the superclass instead of being
                    // reported as handled.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showRefreshAction() {
        // refresh spinner
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this screen's playlist, whether or not audio is actually
        // playing; most UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // Runs only when the service holds this playlist. The title is rewritten only when no
        // title view is cached, which playTrack forces by clearing it, and the progress loop is
        // removed before being reposted so two loops never run together.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void applyPlaylist(Playlist newPlaylist) {
        // Called with the playlist field itself. When the service's list is a different playlist
        // it is left alone. Otherwise the current index comes from the service's list if its item
        // there still matches the service's current item, or else from a search of the new list by
        // item and then by URI; for example, a track moved from row 2 to row 5 by a reload keeps
        // row 5 selected.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isIdentical(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state so its row indicators show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other row is played directly.
        if (index < 0)
            return;
        playTrack(index); // will wire up the service
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index adds no items; the ringtone entry also needs a phone radio, since a
        // device without one cannot ring.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(EXPORT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(EXPORT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(EXPORT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(EXPORT_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Show "Pause" when the playlist is playing and "Play" at all other times.
        isPlaying = isPlaying && isPlaylistPlaying();
        // The buttons are looked up lazily in case they were not found in onCreate.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        // The playlist index moves even when the row cannot be played; playback starts only when
        // the adapter has an item at that index and the service is available.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes the next refreshPlaybackUi write the new track
            // title.
            trackTitleView = null; // reset the title
            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected refresh the UI; otherwise it refreshes now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText remembers the last title so onSaveInstanceState can restore it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private boolean hasPhoneService() {
        boolean result;
        // A device reporting PHONE_TYPE_NONE counts as having no phone service; a missing
        // TelephonyManager counts as having one.
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null && telManager
                .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        else
            result = true;
        return result;
    }

    private static String getEventName() {
        // Produces "radio_event".
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int result;
        // Only the three RingtoneManager types are named; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    private void setAudioAsRingtone(int trackIndex, int type) {
        // Checks in order: storage mounted, a playlist, a valid item, not a live stream, and a
        // phone radio for ringtones; each failure shows its own toast, and only when all pass does
        // SetRingtoneService receive the item, folder and type.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        // The mode goes to the service, the local playlist and the preferences, with commit
        // writing synchronously; a null notice shows no toast, as used by the menu items.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String notice) {
        // Shuffle is set on both the local and the service playlist objects, so a later playlist
        // rebuild reads it back through getPlaybackOrder.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0)
            showToast(notice);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so fast repeated toggles replace its text instead of queuing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shuffle is stored under the key "PLAYLIST_MODE"; changing either key loses settings already
     * saved.
     */
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getAudioPreferences() {
        // This named file is separate from getPreferences, which savePlaybackState uses for scroll
        // and track state.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one the local playlist's mode is used, then the
     * service's, and finally SEQUENTIAL. A saved name must match a ShuffleMode constant or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences settings = getAudioPreferences();
        String savedMode = settings != null ? settings.getString(PLAYLIST_SHUFFLE_MODE, null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 (none fully visible) stored as 0 so
            // the list reopens at the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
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

    private void updatePlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is created once and reused afterwards, with the new playlist swapped into
        // it; the saved scroll position is then restored.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194886));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean canReplaceList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this plays when the service is stopped, or
                // when it is paused while holding another list; a paused service on this same list
                // is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && ! canReplaceList)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request the method returns before clearing pendingAutoPlay,
                // which leaves a later caller able to act on it.
                if (! pendingAutoPlay)
                    return;
                boolean canReplaceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! canReplaceList)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the JSON file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
        // a file older than maxAgeMillis is the manager's to judge.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.action.LOAD", null, this, Radio194886_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194886_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194886_PlaylistManager.class);
        // The manager is seeded with a freshly built playlist before the service starts, then
        // given the resource array ids to expand, and asked to save afterwards; the spinner shows
        // until PLAYLIST_EXPANDED or an expand error arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194886/radio_playlist_586937_236164_194886";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194886_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194886_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194886_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194886_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194886_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194886_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194886.PlaylistManager.action.SAVE", null, this, Radio194886_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194886_playlist.json");
        // The manager is handed this screen's playlist before the service starts, because the SAVE
        // intent carries only the file name.
        Radio194886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                String titleText = audioItem.title;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; a shareable URI is then appended after a space. With no title the URI
                // alone is used. Every result is wrapped in the listening_to string.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = titleText + " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist)
                            text += ", " + trackArtist;
                        if (hasYear)
                            text += ", " + trackYear;
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear)
                            text += ", " + trackYear;
                    } else if (hasYear)
                        text += trackYear;
                    titleText = text + ")";
                }
                nowPlayingText = audioItem.hasShareableUri() ? (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri : titleText;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        // The references are cleared at once; the dialog swap is posted to the handler so it runs
        // on the main thread whichever thread delivered the info.
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // Empty info is recognized by identity with StreamInfo.empty(); in that case only the item
        // title shows. Otherwise the song title follows the item title after a blank line, and the
        // status, listener counts and bitrate fill the stream section, one per line.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI counts as not new, so a live stream without a URI shows empty stream info
        // rather than starting a fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * -1 means no requested track. It is set from the launch intent and consumed by whichever of
     * onServiceConnected or updatePlaylistView first has both a playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

}
