/*
 * A screen that lists one radio playlist in a RecyclerView and drives playback of it through a
 * bound AudioService, with cache state kept in a bound AudioCacheService. The playlist comes from
 * one of two paths. In the first, onCreate builds it directly from resource arrays. In the second,
 * the screen asks the Radio195558_PlaylistManager service to load or expand it; the manager
 * answers with a local broadcast, and the receiver then adopts the list that the manager publishes
 * through its static current-playlist slot. Services are bound and receivers registered in
 * onStart, and all of it is released in onStop. Because of that, audioService, cacheService and
 * playlist may each still be null whenever a callback runs, and every use checks them first. Taps
 * on buttons, rows and context-menu entries become intents started on the services. Track details
 * appear in dialog 3 (progress) and dialog 2 (result), which are filled in by background info
 * tasks.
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
 * The activity is its own click listener for the play, pause and stop buttons. It is also the
 * row-click and context-menu listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Radio195558 extends AndromoActivity
        implements android.view.View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart and removed in onStop for the ringtone service's two result actions.
     */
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
     * Receives the replies to loadPlaylist, expandPlaylist and savePlaylist. The broadcast itself
     * only signals the outcome; the list is read from
     * Radio195558_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            boolean reselectCurrentAudioIndex;
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the screen's old list. It is true when the service holds no playlist or already
                // holds this screen's list, and false when no service is bound.
                reselectCurrentAudioIndex = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio195558.this.playlist));
                // Repeat takes the saved mode after a load, OFF when none is saved.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                // The saved value must be an exact RepeatMode constant name, as setRepeatMode
                // writes it with name(); any other string makes valueOf throw
                // IllegalArgumentException.
                repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                // Shuffle follows the saved PLAYLIST_MODE. When nothing is saved it falls back to
                // the outgoing playlist's mode, because the field still holds the old list at this
                // point.
                shuffleMode = getPlaylistMode();
                playlist = Radio195558_PlaylistManager.getCurrentPlaylist();
                // A null result means the manager has no list to publish, and the screen keeps
                // whatever it showed before.
                if (playlist != null) {
                    Radio195558.this.playlist = playlist;
                    Radio195558.this.playlist.repeatMode = repeatMode;
                    Radio195558.this.playlist.shuffleMode = shuffleMode;
                    // Runs after the field holds the new list, so the service receives the new
                    // object with the current index and state carried over from its old one.
                    syncServicePlaylist(Radio195558.this.playlist);
                    refreshPlaylistView();
                    // Writes the list back through the manager so the repeat and shuffle modes
                    // just applied are stored with it.
                    savePlaylist();
                    // Hands the list over a second time, but only when the service was idle or
                    // already on this screen's playlist, so playback of another screen's list is
                    // left alone.
                    if (reselectCurrentAudioIndex) {
                        audioService.setPlaylist(Radio195558.this.playlist);
                        // Every play request from this screen marks the service with player type
                        // 3, the same value sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service gets the blinking time display straight away, instead of
                    // waiting for the next STATE_CHANGED broadcast.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no loadable saved list, the screen falls back to a fresh
                // expansion from the resource arrays. Its reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded branch with three differences: repeat is always reset to
                // OFF, nothing is saved here because the expand intent already asks the manager to
                // save, and the play controls are not refreshed.
                reselectCurrentAudioIndex = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio195558.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                playlist = Radio195558_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio195558.this.playlist = playlist;
                    Radio195558.this.playlist.repeatMode = repeatMode;
                    Radio195558.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio195558.this.playlist);
                    refreshPlaylistView();
                    if (reselectCurrentAudioIndex) {
                        audioService.setPlaylist(Radio195558.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Called outside the null check, so the refresh spinner stops even when the
                // manager publishes no list.
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus constant name, or valueOf throws. A
                // missing extra skips the switch.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion needs cleanup here, because only expandPlaylist
                        // starts the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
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

    /**
     * Turns the audio service's local broadcasts into updates of the title, time text, seek bar,
     * buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list, so
            // playback started from another screen never drives these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. A missing extra reaches
                // valueOf as null and throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the seek bar and time to zero
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stop blanks the title unless it already shows the no-track string, which
                    // is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi restarts the one-second progress ticker for the new
                    // playback.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Pausing leaves the last position on screen and makes the time text blink.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are re-bound after every state change so each row can show the new playback
                // state. This assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The same value sets the seek bar progress and the formatted time text.
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A real text is blanked
                // instead when the service is stopped and the title shows something other than
                // no-track; for example, a stopped service sending a station name leaves the title
                // empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action reaches the body. TRACK_CHANGED is registered but ends here
            // without effect, and an error without a message leaves the title unchanged.
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A background pass that reconciles this playlist's cache entries with the files on disk and
     * with the service's playback state, then redraws the rows if any entry changed. The activity
     * field must be assigned before execute, because doInBackground reads it at once.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio195558 activity;

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean listModified = false;
            if (playlist != null && activity.cacheService != null) {
                // Download permission is read once per pass and applies to every queued item in
                // it.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays some other list, the current item is replaced by an
                    // empty placeholder, so no row is treated as the active one.
                    boolean isActiveList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel issued in onStop
                    // stops the pass partway through the list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved entry keeps its mark only while its file is
                                // present. Otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        listModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listModified = true;
                                }
                                // The branch below reads the state from the entry fetched before
                                // the setters above ran.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are sent to the download queue again only while
                                // downloads are allowed, and only for downloadable items that are
                                // not live streams. This does not count as a change.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActiveList || !isActiveItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listModified = true;
                                }
                            }
                            // The active item takes its mark from the live service, whether or not
                            // it had a cache entry before. Playing marks it STREAMING or PLAYING,
                            // pausing marks it PAUSED, and a stopped service leaves it untouched
                            // through continue.
                            if (isActiveList && isActiveItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                listModified = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file-presence repairs run. Queued downloads
                    // and playback marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // The continue statements skip the change flag below when
                                        // an entry needs no repair.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listModified = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes Object to onPostExecute,
            // which unboxes it again.
            return new Boolean(listModified);
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean isListModified = (Boolean) result;
            // Redrawing is skipped when the pass was cancelled or changed nothing.
            if (!isCancelled() && isListModified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * A single checker shared by all instances answers isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The text of the track-info dialog. These fields go into the saved state bundle and are read
     * back in onCreate, so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and applied again
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;

    protected LinearLayoutManager layoutManager;
    private CacheLoader cacheSession;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Asks for the first track to play once both the playlist and the service are ready. onCreate
     * always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Index of the track to play automatically, taken from the launch intent's AutoPlayTrack
     * extra; -1 means none. Whichever of onServiceConnected or refreshPlaylistView finds both a
     * playlist and a service first uses it and clears it.
     */
    private int autoPlayTrack = -1;
    /**
     * Flips on every blink tick and chooses the time text's visibility on the next one.
     */
    private boolean blinkVisible = false;
    private boolean cacheServiceBound;

    private AudioCacheService cacheService;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;
    private boolean configRetained;
    private LocalBroadcastManager broadcastManager;

    boolean showingTrackInfo;
    private int displayRotation = -1;

    private boolean alarmMenuEnabled = false;
    private final Handler handler = new Handler();
    private boolean needRefreshAction;
    private boolean notificationMenuEnabled = false;
    private MenuItem refreshMenuItem;
    private boolean ringtoneMenuEnabled = false;
    protected RecyclerView recyclerView;
    /**
     * Set when a bind starts and cleared in onStop only if the bind had completed. Together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts it later, and the value also goes into saved state.
     */
    private boolean startProgressWhenReady;

    int stationIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Permission request code, 1, 2 or 3, and track index kept while the storage-permission or
     * write-settings flow is running; -1 means none is pending.
     */
    private int pendingPermissionRequest = -1;

    private int pendingTrackIndex = -1;

    private Playlist playlist;

    /**
     * True when the resource arrays describe a list that the manager service must load or expand.
     * False means onCreate builds the list itself.
     */
    private boolean playlistExpandable;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The URI of the last live stream whose info request failed. isNewHtml rejects it, so the next
     * request for that stream shows empty info without a new network call.
     */
    volatile String lastBadHtml;

    /**
     * The track whose info is being fetched. It is saved as a Parcelable so a recreated screen can
     * show dialog 3 for it again.
     */
    AudioItem pendingTrack;

    /**
     * The running info task. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private View trackInfoView;

    private ImageButton stopButton;

    private ImageButton pauseButton;

    private ImageButton playButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Mirrors the title text, so it survives in saved state even when the view has not been found
     * yet.
     */
    private String statusText;

    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * Reconciles this screen's playlist with the service's own playlist when the bind completes,
     * then plays any pending autoplay track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference holder and may be null. Each step
            // below checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the screen keeps the
                // service's copy only when it is the same list, because that copy carries the live
                // current index and state. A different non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter vad = (PlaylistAdapter) recyclerView.getAdapter();
                        if (vad != null) {
                            vad.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit autoplay index wins over autoPlayPending, and both are cleared so
                // they run only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Each connection points the cache service at the shared audio_cache.dat file, then
            // folds in and deletes the entries from this screen's Radio195558_cache.dat file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195558_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * The blink toggles the time text between VISIBLE (0) and INVISIBLE (4). With blinkVisible
     * false the first tick hides the text and sets the flag, and the second tick shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (blinkVisible) {
                    textView = currentTimeView;
                    visibility = 0;
                } else {
                    textView = currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A self-reposting ticker that moves the seek bar and time text every second. It posts itself
     * again only while the service reports playing, so one pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known. The seek bar still receives it, and
                    // ProgressBar clamps it to its minimum, while the text shows 0:00.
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
                // With no seek bar only the time text is updated, and the ticker reposts through
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year) uri" inside the listening_to template,
     * leaving out empty parts. For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". An item with no title falls back to its URI, and a null item
     * passes an empty string to the template.
     */
    private String formatNowPlaying(AudioItem t) {
        String title = "";
        if (t != null) {
            String name = t.title;
            if (name != null && name.length() > 0) {
                String album = t.album;
                String artist = t.artist;
                String year = t.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if (hasAlbum) {
                        name = name + album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasArtist) {
                        name = name + artist;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                // The URI is appended only for items that report a shareable URI, with a space
                // when the name is not empty.
                if (t.hasShareableUri()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + t.uri;
                }
                title = name;
            } else if (t.uri != null && t.uri.length() > 0) {
                title = t.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195558_activity_title);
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
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs a ringtone, notification or alarm request once storage-write permission is granted.
     * Without the permission it shows a rationale dialog or asks the system directly, and the
     * outcome returns through onRequestPermissionsResult with the same code. Granted at once,
     * codes 1, 2 and 3 map to ringtone types 1, 2 and 4. Any other code does nothing but clear the
     * pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Asks with the stored code, so onRequestPermissionsResult
                                        // can find the action, with pendingTrackIndex supplying
                                        // the track.
                                        ActivityCompat.requestPermissions(Radio195558.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // Without a rationale the system prompt appears directly. The pending fields stay
                // set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setRingtoneForItem(index, 1);
                break;
            case 2:
                setRingtoneForItem(index, 2);
                break;
            case 3:
                setRingtoneForItem(index, 4);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON file, accepting it only within
     * maxAgeMillisecs. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent load_i = new Intent("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.LOAD", null, this, Radio195558_PlaylistManager.class);
        load_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195558_playlist.json");
        load_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(load_i);
    }

    /**
     * Starts a full expansion in the manager service. A bare playlist with this screen's path and
     * modes is published as the manager's current list first, then the intent passes the four
     * resource arrays and asks for a save afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expand_i = new Intent("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195558_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195558/radio_playlist_586937_236164_195558";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195558_PlaylistManager.setCurrentPlaylist(expander.build());
        expand_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195558_track_files);
        expand_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195558_track_titles);
        expand_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195558_track_descriptions);
        expand_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195558_track_types);
        expand_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195558_playlist.json");
        expand_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_i);
        updateRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time. It restores the
     * scroll position saved by savePlaybackState, then runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter vad;
            if (recyclerView.getAdapter() == null) {
                vad = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195558);
                recyclerView.setAdapter(vad);
            } else {
                vad = (PlaylistAdapter) recyclerView.getAdapter();
                if (vad != null) {
                    vad.setPlaylist(playlist);
                }
            }
            SharedPreferences userPref = getPreferences(Context.MODE_PRIVATE);
            if (userPref != null) {
                // The listIndex key holds the first fully visible row recorded at the last pause,
                // with 0 when nothing is saved.
                int lastIndex = userPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay runs only when the service is stopped, or paused on a different
                    // list. A playing service, or one paused on this list, keeps its state, and
                    // the request is dropped.
                    boolean wasPlaying = audioService.isStopped() || (audioService.isPaused() && !sameList);
                    if (wasPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The autoplay index is cleared whether or not it played, so a later refresh
                    // never replays it.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean wasPlaying = audioService.isStopped() || (audioService.isPaused() && !sameList);
                    if (wasPlaying) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Finishes an info request. Posting to the handler puts the dialog work on the thread the
     * activity was created on, even when a task listener calls from elsewhere. The progress dialog
     * 3 is removed, the fields are filled, and the result dialog 2 opens scrolled to the top.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With real stream info the title becomes the track title, a blank
     * line and the current song. The shoutcast section lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem track, StreamInfo trackInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that exact placeholder selects the
        // plain branch.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves just the track title, without the separator lines.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : track.title;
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
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    // Carries the service's current track over to a reloaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds the screen's own playlist object, no index needs
                // moving. A different list that is not the same playlist returns early, and the
                // service is not given the new one.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the new list is searched for that item, first by
                    // item and then by URI, and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that does not fit the new list is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and saved state reflect
                // what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when a cache service is bound, the name is not empty, and the file exists at the
     * path the service gives.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing while the time view has not been found. Otherwise it stops the timer and leaves
     * the text visible, even if a tick had just hidden it.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily, because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Named preferences that hold PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used by savePlaybackState.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the saved preference, then the current playlist, then the service, then
     * SEQUENTIAL. A saved value that is not a ShuffleMode constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the scroll row, the playback state name and the current track index in this
     * activity's private preferences. commit writes synchronously before the pause finishes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // A value of -1 means no row is fully visible, for example with an empty list, and it
            // is stored as row 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences userPref = getPreferences(Context.MODE_PRIVATE);
            if (userPref != null) {
                SharedPreferences.Editor editor = userPref.edit();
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
     * True only when a service is bound, a playlist exists, and the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the screen's list and to the service's list object, since they can be
     * different instances. It stores the name under PLAYLIST_MODE and shows the message when it is
     * not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences userPref = getAudioPreferences();
        if (userPref != null) {
            SharedPreferences.Editor editor = userPref.edit();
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
     * Applies the mode through the service and on the screen's list, then stores it under
     * REPEAT_MODE, which PLAYLIST_LOADED reads back after the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences userPref = getAudioPreferences();
        if (userPref != null) {
            SharedPreferences.Editor editor = userPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of waiting in a queue
     * behind it.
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
     * A value of -1 asks for the text color of the toolbar theme. If the theme attribute is
     * missing (0), the previously stored color stays in use. The color is then applied as an
     * SRC_IN filter to the play, pause and stop icons and as text color to the title and time.
     */
    private void applyToolbarColor(int textColor) {
        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint starts as the text color and becomes the theme's accent color when a
            // toolbar theme resolves.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        ImageView play_btn = (ImageView) findViewById(R.id.play);
        if (play_btn != null) {
            play_btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_btn = (ImageView) findViewById(R.id.pause);
        if (pause_btn != null) {
            pause_btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title_txt = (TextView) findViewById(R.id.track_title);
        if (title_txt != null) {
            title_txt.setTextColor(this.textColor);
        }
        TextView time_txt = (TextView) findViewById(R.id.time_current);
        if (time_txt != null) {
            time_txt.setTextColor(this.textColor);
        }
        ImageView stop_btn = (ImageView) findViewById(R.id.stop);
        if (stop_btn != null) {
            stop_btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed the pending request resumes
        // with its stored code and track; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionRequest == -1 || pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
        if (v != null) {
            Intent serviceIntent;
            int id = v.getId();
            // Play hands this screen's list to the service and starts it at the list's current
            // index, or at index 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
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
                // Previous and next go through the service while it plays this list. Otherwise
                // they only move the local list's pointer and redraw the rows, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // effective mode given by getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist it starts from OFF.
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

    /**
     * The menu item id carries the track index and the group id picks the action. Cases 11 and
     * 14/15 break out to the analytics calls at the end; every other handled case returns true at
     * once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem t;
        int index = item.getItemId();
        // Entries whose item id is -1 carry no track index and are handled by the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1, 2 and 3 first need write access to system settings. After that,
                // setRingtoneWithPermission checks storage permission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        t = playlist.getItem(index);
                        if (t != null) {
                            String msg = formatNowPlaying(t);
                            // If the formatted text is empty, the share text falls back to the
                            // station's name in the same template.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationIndex)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    t = playlist.getItem(index);
                    if (t != null) {
                        t.type.isLiveStream();
                        this.pendingTrack = t;
                        // Opening dialog 3 triggers onPrepareDialog, which reads pendingTrack and
                        // starts the info fetch.
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    t = playlist.getItem(index);
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                        // Builds a play intent to run once the download completes. It carries the
                        // index, playlist id, manager prefix and title, plus a separate
                        // PendingIntent that reloads the playlist file. The two separate request
                        // codes from IdGenerator keep the two PendingIntents distinct.
                        int requestId = IdGenerator.next();
                        Playlist playlistClone = playlist;
                        String trackTitle = t.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (playlistClone != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlistClone.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195558_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio195558_PlaylistManager.createLoadIntent(this, "Radio195558_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // cache service is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(t.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", t.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    t = playlist.getItem(index);
                    // Only downloadable tracks that are not live streams are queued. Without a
                    // bound cache service the request goes through a DOWNLOAD intent with autoplay
                    // off.
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(t.uri);
                        } else {
                            Intent nocacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            nocacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", t.uri);
                            nocacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(nocacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    t = playlist.getItem(index);
                    if (t != null) {
                        cacheService.cancelDownload(t.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(index);
                break;
            case 16:
                boolean canPause;
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is playable. The intent carries no index, so it affects whatever the service
                    // is playing.
                    canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                boolean canStop;
                if (audioService != null && playlist != null) {
                    canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateList;
                    canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Stops the service directly instead of by intent, then resets the track's
                        // saved progress to 0. The progress is reset even when the service is on
                        // another list, as long as a cache service is bound.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else {
                        updateList = false;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    t = playlist.getItem(index);
                    if (t != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent carries the URI to the service.
                            cacheService.deleteCachedFile(t.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", t.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195558_activity_title);
        // With an inflated id of NO_ID the inflated controls keep the id from their own layout. A
        // failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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
        // The layout must provide R.id.recycler, because several methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean newInstance = false;
        // Restores the dialog and status fields. newInstance becomes true when a track-info dialog
        // was showing or a fetch was in progress, and that forces the load below to accept a saved
        // list of any age (maxAge 0).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            newInstance = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                newInstance = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is started; its
        // broadcast will reach the receiver registered in onStart.
        if (!Radio195558_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195558_track_types, R.array.Radio195558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list is accepted when it is at most 86400000 ms old, which is 24 × 60 ×
                // 60 × 1000, one day.
                loadPlaylist(!showingTrackInfo && !newInstance ? 86400000L : 0L);
            } else {
                // A list that needs no manager is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195558/radio_playlist_586937_236164_195558";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195558_track_files,
                        R.array.Radio195558_track_titles,
                        R.array.Radio195558_track_descriptions,
                        R.array.Radio195558_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // playlistExpandable is recomputed only on a fresh start, because after recreation it
            // comes from the saved state. The spinner resumes if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195558_track_types, R.array.Radio195558_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio195558_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Closing
     * dialog 2 by OK or cancel clears showingTrackInfo, so it is not restored again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the task and forgets the pending
                // track. The dialog is removed only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is promoted to an always-visible action. The refresh item is kept only for
     * manager-backed lists, and its reference is stored so the spinner can be expanded on it; a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the title survives in saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row position, both read back
     * in onContextItemSelected. The ringtone entry appears only on devices with a cell radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int mPosition) {
        if (playlist != null && playlist.isValidIndex(mPosition)) {
            AudioItem t = playlist.getItem(mPosition);
            if (t != null) {
                menu.setHeaderTitle(t.title);
                menu.add(6, mPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellRadio()) {
                menu.add(1, mPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, mPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, mPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, mPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled so its listener does not post dialogs to a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        // Options reuse the same helpers as the buttons. The shuffle items set the mode but report
        // unhandled, so the base class also sees them.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String lastTrackTitle = "";
            // The share text prefers the service's now-playing text plus the current item's
            // shareable URI, then the list's current item, then the station name. For example, a
            // service playing "Hit" with no shareable URI gives the listening_to text for "Hit".
            if (audioService == null || !audioService.hasCurrentTrack()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    lastTrackTitle = formatNowPlaying(playlist.getCurrentItem());
                }
            } else {
                String title = audioService.getNowPlayingText();
                // A blank now-playing text or the no-track string is not shared, which leaves the
                // later fallbacks.
                if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                    lastTrackTitle = getString(R.string.listening_to, new Object[]{title});
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (lastTrackTitle.length() > 0) {
                        lastTrackTitle = lastTrackTitle + " ";
                    }
                    lastTrackTitle = lastTrackTitle + currentItem.uri;
                }
            }
            if (lastTrackTitle.length() == 0) {
                lastTrackTitle = getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationIndex)});
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", lastTrackTitle);
            startActivity(shareIntent);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so refreshPlaylistView
        // can restore them.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Dialog 2 fills each section and hides its heading, divider and text when the value is empty.
     * Dialog 3 chooses how to fetch info for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        // An empty description returns here, so the saved scroll offset is applied
                        // only when the description section is shown.
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the dialog's layout has measured
                        // its content.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // With no pending track, for example after recreation, the progress dialog is simply
            // removed.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose URI failed last time skips the network and shows empty
                    // info at once.
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            public final void onTrackInfo(StreamInfo trackInfo) {
                                showTrackInfo(track, trackInfo);
                            }

                            public final void removeDialog() {
                                trackInfoTask = null;
                                pendingTrack = null;
                                Radio195558.this.removeDialog(3);
                            }

                            public final void showError(int resId, Object... args) {
                                String msg = getString(resId, args);
                                showError(msg, null);
                            }

                            // A failure records the stream's URI in lastBadHtml, removes the
                            // progress dialog and shows the message on the handler's thread.
                            private void showError(final String message, Exception e) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio195558.this.removeDialog(3);
                                            showToast(message);
                                            lastBadHtml = track.uri;
                                        }
                                    });
                                }
                            }

                            public final void showError(Exception ex, int resId, Object... args) {
                                String msg = getString(resId, args);
                                // The exception's localized message, when present, is added on a
                                // new line below the resource text.
                                if (ex != null && ex.getLocalizedMessage() != null && ex.getLocalizedMessage().length() > 0) {
                                    msg = msg + "\n" + ex.getLocalizedMessage();
                                }
                                showError(msg, ex);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
                    public final void onTrackInfo(StreamInfo streamInfo) {
                        showTrackInfo(track, streamInfo);
                    }

                    public final void removeDialog() {
                        trackInfoTask = null;
                        pendingTrack = null;
                        Radio195558.this.removeDialog(3);
                    }

                    public final void showError(final int messageId, final Object... args) {
                        removeDialog();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showToast(getString(messageId, args));
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read from the app's assets, with the playlist folder as prefix
                // when it is set. For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoHandler);
                    trackInfoTask = task;
                    try {
                        String path;
                        String fromUri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                            path = fromUri;
                        } else {
                            path = folder + "/" + fromUri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other track is fetched remotely by its URI.
                RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                trackInfoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. pendingTrackIndex supplies
        // the track index. Pending fields are cleared for every code, including ones passed to the
        // base class.
        switch (requestCode) {
            case 1:
                // The system can return an empty result array when the request is interrupted, and
                // that is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back, the manager's last status decides what happens. EXPANDED runs
     * the expansion again, SAVED reloads within the one-day limit, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio195558_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only when the screen is being kept for a configuration change, and cleared again in
        // onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is read at save time, so a rotation keeps the reader's
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent marked with player type 3, and binds the cache
     * service. It registers the three local receivers, each only if not already registered, then
     * refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent start_i = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            start_i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(start_i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when no manager save or expansion is running, so it does not
        // compete with one.
        if (playlistExpandable && !Radio195558_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached views are cleared so they are looked up again after the next start.
        // refreshPlaybackUi also uses the null title view as its cue to write the title.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view as a spinner if the menu exists. Otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean saveStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            saveStart = false;
        }
        startProgressWhenReady = saveStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewHtml(String html) {
        // False for null and for the URI of the last failed stream request.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    /**
     * The types match RingtoneManager's ringtone (1), notification (2) and alarm (4) constants,
     * and any other value throws.
     */
    private String getRingtoneLabel(int type) {
        int label;
        switch (type) {
            case 1:
                label = R.string.ringtone;
                break;
            case 2:
                label = R.string.notification_sound;
                break;
            case 4:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * The manager saves the list it holds as its current playlist, so that slot is set before the
     * service starts.
     */
    private void savePlaylist() {
        Intent save_i = new Intent("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.SAVE", null, this, Radio195558_PlaylistManager.class);
        save_i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195558_playlist.json");
        Radio195558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_i);
    }

    /**
     * Opens the system screen where the user grants write access to settings for this package. Its
     * result returns to onActivityResult as code 50, with the code and track kept in the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Write access to system settings needs runtime approval only from API 23 (M); earlier
        // releases always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellRadio() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService("phone");
        // Anything but PHONE_TYPE_NONE counts as a radio, and so does a missing TelephonyManager.
        if (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, whose
     * result comes back as a local broadcast. External storage must be mounted, the index valid,
     * and the track not a live stream. A ringtone (type 1) also needs a cell radio, and each
     * refusal shows a toast.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem t;
                if (playlist.isValidIndex(index)) {
                    t = playlist.getItem(index);
                } else {
                    t = null;
                }
                if (t != null) {
                    String msg;
                    if (t.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneLabel(ringtoneType)});
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasCellRadio() || ringtoneType != 1) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", t);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClick(int mPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (mPosition >= 0) {
            playTrackAt(mPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list's current index first and takes the item through the adapter. Without a
     * service or an item, only the index changes. Otherwise the service gets the list and a PLAY
     * intent for that index, and the screen binds if it is not bound yet.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem t = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            t = adapter.getItem(trackIndex);
        }
        if (t != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi write the now-playing title, because
            // it sets the title only when that view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the controls only while the service plays this list. The time shows the current
     * position, or 0:00 when it is unknown or there is no track.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            int time_ms;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                time_ms = audioService.getPosition();
                if (time_ms != -1) {
                    setTimeText(TimeFormatter.format(time_ms));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The pending tick is removed before a new one is posted, so repeated calls
                    // keep a single one-second chain.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // The pause button replaces play only while this screen's list is playing.
        boolean usePause = isPlaying && isPlayingPlaylist();
        // The buttons are looked up lazily, for calls that arrive before onCreate has found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int iconColor) {
        // A title color of -1 leaves the controls' background unchanged. The icon color, or -1 for
        // the theme's color, is passed on to applyToolbarColor.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
