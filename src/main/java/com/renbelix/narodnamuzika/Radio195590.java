/*
 * Shows a playlist of audio tracks and drives playback by sending intents to a bound AudioService,
 * while a separately bound AudioCacheService tracks and performs downloads. The playlist is either
 * built straight from resource arrays or obtained through the Radio195590_PlaylistManager service.
 * That service loads, expands and saves it in the background and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. Playback state, position and now-playing text
 * also arrive as local broadcasts, to AudioServiceReceiver, which updates the buttons, elapsed
 * time, blinking time label and list rows. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so the service fields and receivers are only live
 * between those calls. Context menus and permission prompts let a row be set as a ringtone,
 * notification or alarm sound, shared, inspected in a track info dialog, or managed in the
 * download cache.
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

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This is the main Activity for playing a set of audio files as a playlist.
 *
 */
public class Radio195590 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Its onReceive leaves the incoming intent untouched, so no broadcast it gets changes the
     * activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts registered in onStart: state changes,
     * now-playing text, position updates, track changes and errors. Each one updates the
     * play/pause buttons, elapsed time, blinking time label, title and list rows for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service currently holds this activity's
            // playlist, so events from another player's playlist never repaint this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the sender must always include a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: show its title, show the pause button, and
                    // reset the progress bar and elapsed time to zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink runnable may have left the time label INVISIBLE mid-cycle, so
                        // it is forced visible again after the timer stops.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the elapsed time label blinks; Playing, Preparing and Stopped
                    // all stop the blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets progressBar to null, so it is looked up again here; if the
                        // layout has no seekbar the lookup stays null and only the text is reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, except when it already shows the
                        // no-track placeholder, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's playing, paused or stopped
                // look follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The same seek position drives both the bar and the formatted elapsed text;
                    // without a bar only the text is updated.
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setElapsedText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track placeholder. Real text is replaced by
                // an empty title while the service is stopped, unless the placeholder is already
                // showing.
                if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) ) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) ) {
                        if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is received but changes
                // nothing here. A null message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background over the playlist, reconciling each item's cache record with the
     * files on disk and with the service's current track. It returns a Boolean telling
     * onPostExecute whether to redraw the list. It reads everything through the radio field, so
     * radio must be set to the activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio195590 radio = null;

        @Override
        protected Object doInBackground(Object[] dummy) {
            // Set whenever a cache record is rewritten. The one value is returned for the whole
            // pass, not per item.
            Boolean dataChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // pass reports no change.
            if ( (radio.playlist != null) && (radio.audioCacheService != null) ) {
                // Evaluated once per pass; a network change during the loop is not seen until the
                // next pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    // When the service is playing some other playlist, currentItem is the
                    // placeholder from AudioItem.empty() rather than a real track of this list.
                    boolean ourPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = ourPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item so that cancel(true) from onStop ends a long pass
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentlyPlaying = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                                // A record flagged as downloaded keeps that flag only while it
                                // names a file that still exists in the cache folder. An empty or
                                // null name, or a deleted file, clears the flag.
                                if (cacheItem.downloaded) {
                                    // keep the flag only while the cached file is still there
                                    boolean okToKeep = (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!okToKeep) {
                                        radio.audioCacheService.setDownloaded(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToCache = (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (okToCache) {
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // itemState comes from the cacheItem object fetched at the top of
                                // this iteration, not from a fresh lookup after the updates above.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads are resumed only while downloads are allowed, and never for live
                                // streams or items that cannot be downloaded.
                                if (downloadAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ( (itemState == CacheItem.CacheState.PLAYING ) || (itemState == CacheItem.CacheState.STREAMING) ) {
                                    if ( (!ourPlaylist) || (!isCurrentlyPlaying) ) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's record is written every pass while the service
                            // is playing or paused, so dataChanged is true whenever anything of
                            // this playlist plays, even if the state was already right.
                            if (ourPlaylist && isCurrentlyPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run; playing states and
                    // the download queue are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // keep the flag only while the cached file is still there
                                    boolean okToKeep = (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!okToKeep) {
                                        radio.audioCacheService.setDownloaded(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToCache = (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (okToCache) {
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask type passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            boolean dataChanged = (Boolean)data;
            // A cancelled task leaves the list as it is even when records changed.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A load or expand result replaces the activity's
     * playlist, applies the repeat and shuffle modes, hands it to the audio service and redraws
     * the list. A failed load falls back to expanding, and an expand error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed against the playlist held before the replacement below. It is true when
                // the service holds no playlist at all, or holds this same playlist.
                boolean ourPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getAppPreferences().getString("REPEAT_MODE", null);
                // The stored value is written by setRepeatMode as mode.name(); Enum.valueOf throws
                // on any other string. A missing value means OFF.
                RepeatMode repeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
                // Repeat takes the saved mode on load. Shuffle comes from getShuffleMode, so a
                // loaded file's own modes are overwritten.
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager service publishes its result in this static slot, and both the
                // activity and the manager read and write it.
                Playlist pl = Radio195590_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciling first carries the service's current track index and playback
                    // state over to the new playlist, before the list is redrawn and the playlist
                    // is saved again through the manager.
                    reconcileServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        // The service is told the player type on every handover so its broadcasts
                        // are tagged as coming from the radio player.
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackState();
                    // A playlist that arrives while its track is paused must start the elapsed
                    // time blinking, because no Paused broadcast will come again.
                    if ( (audioService != null) && isPlayingThisPlaylist() ) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ourPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Unlike a load, an expanded playlist always starts with repeat OFF and ignores
                // the saved REPEAT_MODE; shuffle still comes from getShuffleMode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio195590_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcileServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner stops even when no playlist was published, so a failed expansion
                // never leaves it running.
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // Enum.valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    // Load and save errors are ignored; only an expand error stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_LOADING:
                            // fall through to ERROR_SAVING
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the SetRingtoneService outcome broadcasts, but both branches leave the
     * activity unchanged.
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
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the track info result
     * and 3 the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type passed to the audio service for this activity.
    private static final int PLAYER_TYPE_RADIO = 3;

    // Permission request codes, also used as the requested action.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each request code also says which sound to set once permission is granted: 1 ringtone, 2
     * notification, 3 alarm. The same numbers reach onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu group ids.
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Context menu group ids. The item id of each menu entry carries the row position, so the
     * group tells onContextItemSelected what to do and the id tells it which track.
     */
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_INFO = 6;
    private static final int GROUP_ID_PLAY_FROM_CACHE = 11;
    private static final int GROUP_ID_ADD_TO_CACHE_QUEUE = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_NOW = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET = 18;
    private static final int GROUP_ID_DELETE_CACHED_FILE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex.
     */
    int stationIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog each time the track info dialog is
     * shown.
     */
    private View trackInfoView; // content of the track info dialog
    /**
     * Vertical scroll of the track info text; it is saved to the bundle and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog content. They are set by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate so an open dialog survives recreation.
     */
    String trackInfoTitle; // title text for the custom dialog
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu choice until
     * showTrackInfo or a cancel, and is saved as a Parcelable so a fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewErrorHtml compares item URIs against this value. It is volatile because it is read
     * outside the UI thread's ordering guarantees, and it is restored from the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager (load or expand) rather than a
     * direct build; it drives onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing from track 0 once both the playlist and the service are available; it is
     * consumed by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is only set while the refresh action is in the menu. refreshRunning asks for
     * the spinner to be shown once that item exists. needRefresh decides whether the item is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshRunning;
    private boolean needRefresh;
    /**
     * The pending ringtone request and row, kept across the permission dialogs and the settings
     * screen; -1 in both means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playerController;
    /**
     * The views are looked up lazily. onStop nulls trackTitleView and progressBar so they are
     * found again, and refreshPlaybackState uses a null trackTitleView as the signal to rewrite
     * the title.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB values with alpha 0xdf over white until applyToolbarColors replaces them with theme or
     * swatch colors.
     */
    private int accentColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    /**
     * The last text given to setTrackTitle; it is saved and restored so the title survives
     * recreation, and it is compared with the no-track placeholder.
     */
    private String statusText;
    /**
     * serviceBound is true after the connection callback. serviceBinding marks a bind already
     * started, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Flags that decide which context and options menu entries appear; the sound menus are off and
     * sharing is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Toggled on every blink tick; it decides whether the next tick shows or hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play once the service connects; it comes from the AutoPlayTrack extra on a fresh
     * start and is -1 when there is none.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it syncs the UI with the service, gives the service
     * this playlist or adopts the service's copy of it, and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            // Binding to a service that is already paused on this playlist gets no Paused
            // broadcast, so the blink is started here.
            if ( (audioService != null) && isPlayingThisPlaylist() ) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if ( (playlist != null) && (audioService != null) ) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist without starting playback.
                if ( (audioPlaylist == null) || (audioPlaylist.size() == 0) ) {
                    // start with what we've got
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                } else {
                    // Adopt the service's copy of the same playlist.
                    boolean replace = playlist.isSamePlaylist(audioPlaylist);
                    if (replace) {
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // A specific track wins over the generic track-0 request. Both flags are cleared
                // so the auto-play runs only once per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches the service to the shared cache file
     * and folds this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared file is selected before the merge so the entries from
            // Radio195590_cache.dat are merged into audio_cache.dat and the old file is deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195590_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playerController = null;
        }
    };

    /**
     * Each tick flips the time label between shown and hidden. BlinkTimer decides how often ticks
     * come; start and stop are driven by the Paused state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text from the item's metadata, with the year used as a subtitle. For title
     * "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)", followed by the
     * URI when it is shareable. Without a title the URI alone is used. The result is always passed
     * through the listening_to format, even when the item gives nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ( (item.title != null) && (item.title.length() > 0) ) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String subtitle = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
                if (hasArtist || hasAlbum || hasSubtitle) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasSubtitle) {
                            title += ", " + subtitle;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasSubtitle) {
                            title += ", " + subtitle;
                        }
                    } else if (hasSubtitle) {
                        title += subtitle;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                if ( (item.uri != null) && (item.uri.length() > 0) ) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Progress loop: it reads the service position, updates the bar and elapsed text, and reposts
     * itself one second later for as long as the service reports it is playing. Stopping or
     * pausing therefore ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int position = audioService.getPosition();

                // -1 means the service has no position; the text then shows 0:00 and the bar
                // receives -1, which ProgressBar clamps to its minimum.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Without a progress bar the loop keeps running on the time label instead.
                int position = audioService.getPosition();

                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Stores the requested sound type and row, then makes sure WRITE_EXTERNAL_STORAGE is granted.
     * It shows a rationale dialog when Android asks for one, requests the permission directly
     * otherwise, or sets the sound at once when it is already granted. A request's answer arrives
     * in onRequestPermissionsResult under the same code.
     */
    private void setRingtoneWithPermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = track;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which still holds
                                        // the value stored at the top unless the dialog was
                                        // dismissed.
                                        ActivityCompat.requestPermissions(Radio195590.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling forgets the pending request so a
                                        // later grant cannot set a sound nobody asked for.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // permission already granted - set the ringtone
            switch (permissionRequestCode) {
                default:
                    break;
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is consumed once acted on, so a later settings or permission result
            // cannot repeat it.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved Radio195590_playlist.json, passing maxAgeMillis
     * as the age limit. onCreate passes 0 while track info is shown or fetched and 86,400,000
     * (1000 * 60 * 60 * 24, one day) otherwise. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent(
                "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.LOAD",
                null,
                Radio195590.this, Radio195590_PlaylistManager.class);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195590_playlist.json");
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Show track info in a dialog
     *
     * @param item The item to show track info for
     * @param trackInfo track info retrieved for the item
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {

        // The fetch is over once this runs, so the task and pending item are dropped first; a
        // later cancel of the progress dialog then has nothing to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs there whichever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfoShoutcast;
                    // This compares by reference, so only the object returned by
                    // StreamInfo.empty() counts as "no stream info".
                    if ( (trackInfo != null) && (trackInfo != StreamInfo.empty()) ) {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // The current song is appended after a blank line. For a station titled
                        // "Radio" playing "Song" the title becomes "Radio", two line breaks, then
                        // "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += eol + eol + trackInfo.getSongTitle();
                        }

                        // A non-zero status shows the stream as online, followed by listener
                        // counts, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // The local variable shadows the field, so the field is assigned explicitly
                    // here.
                    Radio195590.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are cleared so their dialog sections are hidden; only
                    // title, stream details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; // do before showDialog() to get it restored on an orientation change
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, and stores it
     * under PLAYLIST_MODE, where getShuffleMode reads it first. Either playlist may be absent. A
     * non-empty message is shown as a toast; null or empty shows nothing.
     */
    private void setPlaybackMode(ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // As a convenience, set the ShuffleMode in prefs
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value immediately
                // after.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Report the mode change
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode through the service and to the local playlist, and stores it under
     * REPEAT_MODE, which the PLAYLIST_LOADED handler reads back. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // As a convenience, set the RepeatMode in prefs
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Report the mode change
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * One click handler serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, buttonHandler);
        builder.setNegativeButton(R.string.cancel, buttonHandler);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the pause button only when isPlaying is true and the service is on this playlist, and
     * the play button in every other case. For example, when another playlist is playing this
     * screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean ourPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String eventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to grant the system write-settings permission.
     * OK opens the system settings screen for this package with request code 50. onActivityResult
     * then checks the grant and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent = settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {

        if ( (msg != null) && (msg.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(Radio195590.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback controls, title and elapsed time. An accentColor of -1 means the text
     * color of the toolbar theme. When the theme attribute does not resolve, the previous
     * accentColor (initially 0xdfffffff) stays. textColor is derived from the theme's accent with
     * accentColor as the fallback.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(
                    Radio195590.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio195590.this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        textColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(
                Radio195590.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio195590.this, toolbarTheme),
                    this.accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.accentColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The write-settings grant exists only from API 23 (M); older releases always allow writing.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a device reporting
        // PHONE_TYPE_NONE is treated as unable to take a ringtone.
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and so
     * is a ringtone on a device without telephony. Otherwise SetRingtoneService is started with
     * the item, the playlist folder and the sound type. Every refusal is reported with a long
     * toast.
     */
    private void setRingtoneFromItem(int track, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio195590.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio195590.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent =
                                new Intent(Radio195590.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Radio195590.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio195590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio195590.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Expands the refresh item's action view to show the spinner. When the menu has not been
     * created yet, refreshRunning is set so onCreateOptionsMenu calls this again once the item
     * exists. That second call finds the item and sets refreshRunning back to false.
     */
    private void updateRefreshAction() {
        boolean hasRefresh = refreshMenuItem != null;
        if (hasRefresh) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshRunning = !hasRefresh;
    }

    /**
     * Collapses the spinner if the item exists and clears the pending request so a later menu
     * creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRunning = false;
    }


    /**
     * Brings the controls in line with the service, but only while the service holds this
     * playlist. It rewrites the title only when trackTitleView has been reset (after playTrackAt
     * or onStop), shows the elapsed time, restarts the progress loop while playing, and updates
     * play/pause.
     */
    private void refreshPlaybackState() {
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String title;
            // -1 means no position yet, shown as 0:00.
            if (position != -1) {
                title = TimeFormatter.format(position);
            } else {
                title = "0:00";
            }
            setElapsedText(title);
            // This starts the progress loop. Calling it again while playing replaces the pending
            // runnable.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setElapsedText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Maps a RingtoneManager type to its label; only the ringtone, notification and alarm types
     * are accepted and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {

        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * Start a service to expand the playlist asynchronously.
     */
    private void expandPlaylist() {

        // Publishes a fresh playlist built from the expander settings as the manager's current
        // playlist, then asks the manager to fill it from the track resource arrays and save the
        // result to Radio195590_playlist.json. The refresh spinner runs until PLAYLIST_EXPANDED or
        // an expand error arrives.
        Intent svcIntent =
                new Intent("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio195590_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio195590/radio_playlist_586937_236164_195590";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the saved or current mode, while repeat is always OFF for an expanded
        // playlist.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();
        // The manager reads the static current playlist, so it has to be published before the
        // service is started.
        Radio195590_PlaylistManager.setCurrentPlaylist(pl);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195590_track_files);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195590_track_titles);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195590_track_descriptions);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195590_track_types);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195590_playlist.json");
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        updateRefreshAction();
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track when the
     * service already holds the same playlist.
     */
    private void reconcileServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in the playlist field, so the identity check
        // compares the service's playlist with the new one. When the service is playing a
        // different playlist the method returns without touching the service.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isIdentical((Object) playlist)) {
                    boolean replace = audioPlaylist.isSamePlaylist(newPlaylist);
                    if (!replace) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // When the service's index no longer points at the item it is playing, or it
                    // has no index, the playing item is searched in the new list, first as an item
                    // and then by URI. For example, a track at row 5 of the old list that moved to
                    // row 2 makes the new list's current index 2.
                    if ( (currentIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()) ) {
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if (mediaItem != null) {
                            currentIndex = newPlaylist.indexOf(mediaItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(mediaItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the new list shows the track as
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }


    /**
     * Creates the adapter on first use or gives it the current playlist, and scrolls to the row
     * saved by savePlaylistPosition. It then performs any pending auto-play once both a playlist
     * and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(Radio195590.this,
                    this, this, playlist, R.layout.audio_list_row_radio195590);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preference file, separate from the shared file
        // that getAppPreferences opens.
        android.content.SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play waits until both a playlist and the service are available; returning early
        // keeps the request for a later call.
        if (playlist == null) {
            return;
        }
        if (audioService == null) { return; }
        if (autoPlayTrack >= 0) {
            boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or is paused on some other
            // playlist, so it never interrupts playback in progress or a paused track of this
            // list.
            if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            // The request is consumed even when playback was not started, so it never fires later
            // by surprise.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Shared named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setElapsedText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the row current, hands the playlist to the service and starts the service's play
     * action with the row index. It binds when not yet bound. It returns early without an adapter
     * item for the row or without a service, but the playlist index is still moved first.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            // Set the initial position so the service will start there.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ( (item == null) || (audioService == null) ) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
        audioService.setAutoStart(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null,
                Radio195590.this, audioService.getClass());
        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
        startService(serviceIntent);
        // Clearing the cached view makes the next refreshPlaybackState rewrite the title from the
        // service.
        trackTitleView = null;
        if (!serviceBound) {
              // Binding with the play intent; onServiceConnected then syncs the UI once the
              // connection is made.
              serviceBinding = true;
              bindService(serviceIntent, serviceConnection,
                  Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackState();
        }
    }

    /**
     * statusText keeps the last title even when the view is missing, so it can be saved in the
     * bundle and restored in onCreate.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Save the playlist position(s) in Preferences
     *
     */
    private void savePlaylistPosition() {

        // Get the position of the first completely visible view, or 0 if no view is
        // completely visible.

        int index = 0;
        // Nothing is saved when there is no layout manager. listIndex is read back by
        // refreshPlaylistView. playerState and currentTrack are written only when a playlist
        // exists.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            android.content.SharedPreferences settings =
                    getPreferences(android.content.Context.MODE_PRIVATE);
            if (settings != null) {
                android.content.SharedPreferences.Editor editor = settings.edit();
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
     * Compares the playlists with isSamePlaylist, not by object identity, so a reloaded copy of
     * the same playlist still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ShuffleMode getShuffleMode() {
        // The stored PLAYLIST_MODE wins, then the playlist's own mode, then the service's, with
        // SEQUENTIAL as the last resort. Enum.valueOf throws on a stored string that is not a
        // ShuffleMode name.
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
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


    /**
     * Save the playlist in a background process.
     */
    private void savePlaylist() {

        // The manager saves whatever the static current playlist holds, so the activity's playlist
        // is published before the SAVE action starts.
        Intent svcIntent = new Intent(
                "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.SAVE", null, this,
                Radio195590_PlaylistManager.class);
        svcIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195590_playlist.json");
        Radio195590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The header and entries are built only for a valid row. Every entry carries the row
        // position as its item id, which onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(GROUP_ID_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // set ringtone by menu action
                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                // set notification sound by menu action
                if (notificationMenuEnabled) {
                    contextMenu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // set alarm sound by menu action
                if (alarmMenuEnabled) {
                    contextMenu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    contextMenu.add(GROUP_ID_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195590_activity_title);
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
        // The parent class names come from the activity_000_classes string array resource.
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * the grant is now present and a request is pending, the flow moves on to the storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ( (permissionRequestCode != -1) && (permissionTrackIndex != -1) ) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;

            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the playback controls and mode indicators. Play, stop and pause send actions to the
     * service. Previous and next go through the service only while it holds this playlist, and
     * otherwise just move this list's cursor and redraw. Shuffle toggles and repeat cycles through
     * its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio195590.this, audioService.getClass());
                    // The service starts from the playlist's current row, or from row 0 when there
                    // is no playlist.
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                            PLAYER_TYPE_RADIO);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio195590.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio195590.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // When the service is on another playlist, previous and next only move the local
                // selection and start no playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Radio195590.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio195590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null,
                            Radio195590.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio195590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads getShuffleMode, so the stored preference rather than the
                // playlist field decides which way it flips.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // mode is taken as OFF, so the first tap chooses ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches a context menu choice by its group id, with the row position taken from the item
     * id. Handled groups return true even when their conditions fail; only unknown groups and id
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Position (index) of the selected item stored in the item ID.
        int position = item.getItemId();
        // An id of -1 carries no row, so the choice is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Each sound entry first needs the system write-settings grant and then the storage
            // permission; setRingtoneWithPermission handles the second step.
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            case GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    AudioItem audioItem = null;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            String msg = nowPlaying;
                            // The text always comes from the listening_to format, so this
                            // station-name fallback applies only if that format yields an empty
                            // string.
                            if (msg.length() == 0) {
                                msg =
                                        getString(R.string.listening_to, StationNames.getName(Radio195590.this, stationIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(Radio195590.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio195590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // matching info fetch for it.
            case GROUP_ID_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track and plays it when done. A PLAY intent for this row, with the
            // playlist id and title, is wrapped in a PendingIntent that the cache service fires
            // after the download. It also carries a PendingIntent that reloads the saved playlist
            // file.
            case GROUP_ID_PLAY_FROM_CACHE:
                if (playlist != null) {
                    // Find the corresponding CacheItem and maybe enqueue it for download
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so one for a
                        // different track does not match and replace an earlier one.
                        int pendingIntentId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.audio.action.PLAY", null, Radio195590.this, AudioService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (pl != null) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195590_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Radio195590_PlaylistManager.createLoadIntent(this, "Radio195590_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(Radio195590.this, IdGenerator.next(),
                                        loadIntent, 0);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent resultIntent =
                                PendingIntent.getService(Radio195590.this, pendingIntentId,
                                        intent, 0);
                        if (resultIntent == null) {
                            Toast.makeText(Radio195590.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String fromUri = audioItem.uri;
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY true and the PLAY PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(fromUri, false, true, resultIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    fromUri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    resultIntent);
                            startService (cacheIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues the download without playing afterwards: a direct call when bound, a DOWNLOAD
            // intent with AUTOPLAY false when not. Live streams and items that are not
            // downloadable are skipped.
            case GROUP_ID_ADD_TO_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(fromUri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.FROM_URI", fromUri);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case GROUP_ID_PLAY_NOW:
            case GROUP_ID_PLAY:
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; any other row does nothing.
            case GROUP_ID_PAUSE: {
                boolean ourPlaylist = (audioService != null) && (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                boolean enqueued = ourPlaylist && playlist.isCurrentIndex(position);
                if (ourPlaylist && enqueued) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                }
                break;

            case GROUP_ID_STOP: {
                boolean ourPlaylist = (audioService != null) && (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                boolean enqueued = ourPlaylist && playlist.isCurrentIndex(position);
                if (ourPlaylist && enqueued) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                }
                break;

            // Resetting the current row of the service's playlist stops playback and rewinds its
            // stored progress to 0. Any other row only has its stored progress cleared, which
            // needs the cache service.
            case GROUP_ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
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
                break;

            // Deletes the cached file: a direct call when bound, a DELETE intent to the cache
            // service when not.
            case GROUP_ID_DELETE_CACHED_FILE:
                if (playlist != null) {
                    // Find the corresponding CacheItem and delete its file
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(fromUri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    fromUri);
                            startService(serviceIntent);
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


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, and obtains the playlist. It waits
        // when the manager is already loading or expanding, loads the saved file when the tracks
        // need the manager, and otherwise builds the list directly from resources. Colors and the
        // ad are applied last.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the app's UI.
        setToolbarTitle(R.string.Radio195590_activity_title);

        // Inflate the playback control buttons.
        ViewStub mcStub = (ViewStub)findViewById(R.id.music_controls);
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout instead of
            // taking one from the stub.
            mcStub.setInflatedId(View.NO_ID);
            View inflated = mcStub.inflate();
            if (inflated == null) {
                mcStub.setVisibility(View.GONE);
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
        // The recycler is used without a null check here and throughout, so the layout must
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean getTrackInfo = false;
        // These keys match the ones written in onSaveInstanceState. A restored pending item means
        // an info fetch was still running, which makes the playlist load below use an age limit of
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackItem != null;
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
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already working, no new request is sent; its broadcast delivers the
        // playlist. A fresh start still works out whether the refresh item is needed, and a
        // running expansion shows the spinner.
        boolean managerBusy = Radio195590_PlaylistManager.isLoadingOrExpanding(this);
        if (managerBusy) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195590_track_types,
                        R.array.Radio195590_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio195590_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            // Initialize the playlist
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio195590_track_types,
                            R.array.Radio195590_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 while track info is shown or being fetched; otherwise 86,400,000 ms, which is
                // one day.
                long timeLimit = showingTrackInfo || getTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(timeLimit);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio195590/radio_playlist_586937_236164_195590";
                expander =
                        expander.withResources(this, R.array.Radio195590_track_files, R.array.Radio195590_track_titles, R.array.Radio195590_track_descriptions, R.array.Radio195590_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colors until onToolbarSwatchReady delivers real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // The info view is kept in trackInfoView so onPrepareDialog can fill it every time the
            // dialog is shown. OK and cancel both clear showingTrackInfo so recreation does not
            // reopen it.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog;
                // without a task the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always shown as an action with its own icon; otherwise the item is removed from
        // the menu.
        if (shareActionVisible) {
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
        // The refresh item exists only when the playlist can be refreshed. A spinner requested
        // before the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding and unregistering already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // Always just shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The scroll position is saved before expanding so refreshPlaylistView can return to
            // the same row after PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no-track placeholder, with a shareable URI appended. Otherwise it comes from
            // this playlist's current row, and as a last resort from the station name.
            case R.id.share:
                AudioItem audioItem = null;
                String msg = "";
                if ( (audioService != null) && audioService.hasCurrentTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null) && (nowPlaying.length() > 0) &&
                                    !nowPlaying.equals(getString(R.string.no_track)) ) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if ( (audioItem != null) && audioItem.hasShareableUri() ) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        // Items not handled here go to the superclass.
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
        // Saving here keeps the scroll position and current track even if the process is later
        // killed.
        savePlaylistPosition();
        configRetained = false;
    }

    /**
     * Preparing the progress dialog starts the info fetch for pendingTrackItem. A live stream uses
     * StreamInfoTask unless its URI equals lastBadHtml, in which case the dialog opens with item
     * data only. An asset uses AssetInfoTask, and anything else uses RemoteInfoTask. Each path
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            default:
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                // Without a pending item there is nothing to fetch, so the dialog is removed in a
                // posted runnable that runs after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        if (isNewErrorHtml(item.uri)) {
                            TrackInfoTask.Listener taskListener =
                                    new TrackInfoTask.Listener() {
                                        public void onStarted(TrackInfoTask task) {
                                        }

                                        public void onTrackInfo(StreamInfo trackInfo) {
                                            if (trackInfo == null) {
                                                // A null result is replaced by StreamInfo.empty(),
                                                // which showTrackInfo treats as having no stream
                                                // details.
                                                trackInfo = StreamInfo.empty();
                                            }
                                            showTrackInfo(item, trackInfo);
                                        }

                                        public void onError(TrackInfoTask task, Exception e) {
                                        }

                                        public void onCancelled(TrackInfoTask task) {
                                        }

                                    };
                            pendingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener taskListener =
                                new TrackInfoTask.Listener() {

                                    public void onStarted(TrackInfoTask task) {
                                    }

                                    public void onProgressUpdate(TrackInfoTask task, float progress) {
                                    }

                                    public void onTrackInfo(StreamInfo trackInfo) {
                                        if (trackInfo == null) {
                                            trackInfo = StreamInfo.empty();
                                        }
                                        showTrackInfo(item, trackInfo);
                                    }

                                    public void onError(TrackInfoTask task, Exception e) {
                                    }

                                    public void onCancelled(TrackInfoTask task) {
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For folder
                                // "music" and URI "a.mp3" the path becomes "music/a.mp3"; with no
                                // folder the URI is used alone.
                                if (assetPath == null || "".equals(assetPath)) {
                                    assetPath = uri;
                                } else {
                                    assetPath += "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown only when its string is
                // non-empty and hidden together otherwise; the title falls back to the
                // track-has-no-title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the view has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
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
     * Handles the storage permission request. The sound is set only when the first result is
     * granted; an empty result, as when the request is interrupted, sets nothing. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's last status decides what to do:
     * EXPANDED expands again, SAVED reloads the file with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio195590_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Recorded so the activity knows a configuration change is in progress; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        // It will be passed to onRestoreInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save instance state to survive a configuration change, such as a device rotation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and the radio player type, binds the cache
     * service, and registers the three local receivers, each only if not already done. It then
     * syncs the controls, which does nothing until audioService is set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a bind started by playTrackAt from being repeated here.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service gets its own connection and flag, independent of the audio service
            // bind.
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services and unregisters the receivers, so no callback
     * reaches a stopped activity. Finally it stops the progress loop, blink and spinner and drops
     * the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps a second SAVE from racing with its own
        // write.
        if (playlistExpandable && !Radio195590_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removes the pending progress tick posted on the time label, which ends the once-a-second
        // loop.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        progressBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the controls' background unchanged. The accent color is passed
     * on as is, and -1 there means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout mcView = (LinearLayout)findViewById(R.id.music_controls);
            if (mcView != null) {
                mcView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler and the music_controls stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
