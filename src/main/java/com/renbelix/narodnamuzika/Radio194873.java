/*
 * Shows one playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * per-track context menu. It binds to AudioService for playback and to AudioCacheService for
 * downloaded copies. It gets its playlist either straight from resource arrays or by asking
 * Radio194873_PlaylistManager to load or expand one, with the result arriving as a local
 * broadcast. State is shared through the playlist field, the audioService reference and the
 * auto-play fields autoPlayTrack and needsAutoPlay; whichever of onServiceConnected or
 * setupPlaylistAdapter first sees both a playlist and a service uses those auto-play fields.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them in turn.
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
 * The adapter is built with this activity as its click, item-click and context-menu listener, so
 * control taps, row taps and long-press menus all come back to the methods below.
 */
public class Radio194873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three sound types. Each is used both as the runtime-permission request
     * code and as the switch key in requestRingtoneSet and onRequestPermissionsResult, so the
     * three values must stay distinct from each other.
     */
    private static final int REQUEST_SET_AUDIO_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AUDIO_AS_NOTIFICATION = 2;
    private static final int REQUEST_SET_AUDIO_AS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult can tell this return from the permission results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Written into audioService.playerType and sent as EXTRA_PLAYER_TYPE every time the service is
     * given this screen's playlist or a play intent.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Context-menu group ids choose the action in onContextItemSelected, while each menu item's id
     * carries the list position of the row it was opened on.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_PIN = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_UNCACHE = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * 86,400,000 ms is 24 hours. It is passed as the maximum age when loading the saved playlist,
     * except in onCreate while track info is being restored, where 0 is passed instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * The same file name is used for loading, for expanding with save-after-expanding, for saving,
     * and for the load intent nested in a download-then-play request, so all of them refer to one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio194873_playlist.json";
    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences(),
     * which holds the list scroll index and the player state for this screen.
     */
    private static final String AUDIO_PREFS_NAME = "com.renbelix.narodnamuzika.AudioActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
     * track-info dialog and the refresh progress survive recreation.
     */
    private final static String STATE_PENDING_ITEM = "GettingTrackInfo";
    private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private final static String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in getPreferences(): the first fully visible row, and the playlist's playback state and
     * current index, written by saveListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extras read from the launching intent; AutoPlayTrack is honoured only on a fresh start, not
     * when the screen is recreated.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Broadcasts from the audio service; onStart registers AudioServiceReceiver for all five of
     * them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.broadcast.ERROR";

    private static final String ACTION_START = "com.renbelix.narodnamuzika.audio.action.START";
    private static final String ACTION_PLAY = "com.renbelix.narodnamuzika.audio.action.PLAY";

    private static final String EXTRA_TRACK_INDEX = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.renbelix.narodnamuzika.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.renbelix.narodnamuzika.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.renbelix.narodnamuzika.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.renbelix.narodnamuzika.extra.ERROR_MESSAGE";

    /**
     * Used only when the cache service is not bound: the request is then sent to AudioCacheService
     * as a start intent instead of a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.renbelix.narodnamuzika.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.renbelix.narodnamuzika.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.renbelix.narodnamuzika.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT";

    private static final String ACTION_RINGTONE_SET = "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.renbelix.narodnamuzika.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Playlist manager actions; their outcome comes back as one of the PLAYLIST_* broadcasts
     * handled by PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.broadcast.ERROR";

    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog
     * renders them, and they are saved in the Bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set from the context menu before
     * DIALOG_GETTING_TRACK_INFO is shown, read by onPrepareDialog to start the task, and cleared
     * by showTrackInfo, by a cancel or by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can interrupt it
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request failed; isNewBadHtml compares against it so
     * that stream is not queried again. It is volatile so a write from a task callback on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 and is set to the default station in onCreate; the share actions use it for
     * their fallback text.
     */
    int stationIndex = -1;

    /**
     * Ringtone flow state: the request code and track waiting on a permission dialog or the
     * settings screen. -1 means nothing is pending, and every dialog outcome resets both fields.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused so that quick shuffle or repeat toggles replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * True when the playlist comes through the manager (load or expand) rather than being built
     * directly. It gates the refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsAutoPlay;
    private boolean retainingInstance;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then starts the progress.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Null until the menu is created, or when the refresh item has been removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Default text color until applyThemeColor resolves it from the toolbar theme or the swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintedTextColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested stops
     * onStart and startAudioService from issuing a second bind while one is already pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Decide which entries onCreateItemContextMenu adds; shareMenuVisible decides whether the
     * options menu keeps its share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheLoader uiUpdater;

    /**
     * Each receiver is null while unregistered. onStart registers only the null ones and onStop
     * unregisters them and sets them back to null, so they are never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Views are looked up on first use. A null trackTitleView also serves as a signal to
     * updateFromService to pull the now-playing text again, which is why startAudioService and
     * onStop clear it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text written to the title view. It is saved across recreation and compared with the
     * no_track string when deciding whether to blank the title on stop.
     */
    private String statusText;

    private boolean blinkVisible = false;

    private View trackInfoView;

    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * task callbacks use it to reach dialog code.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent, or -1. It is consumed and reset by whichever of
     * onServiceConnected or setupPlaylistAdapter runs first with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef; the checks below allow for a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons immediately if the service is already playing this
            // playlist.
            updateFromService();

            // A service already paused on this playlist should show the blinking time text right
            // away, just as the Paused broadcast would.
            if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Nothing is synced until the playlist exists; when it arrives later, the playlist
            // receiver does the syncing instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that is the same one as ours, its
                // instance is adopted so the current index and state shown match playback. A
                // different non-empty playlist is left alone, and the service keeps playing it.
                if ((playlist != null) && (playlist.size() != 0)) {
                    if (Radio194873.this.playlist.isSamePlaylist(playlist)) {
                        Radio194873.this.playlist = playlist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so this screen's playlist is
                    // handed over without starting playback.
                    audioService.setPlaylist(Radio194873.this.playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }

                // A track named by the launch intent takes priority over plain auto play;
                // returning here skips the start at track 0 below.
                if (autoPlayTrack >= 0) {
                    startAudioService(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                    return;
                }

                if (needsAutoPlay) {
                    startAudioService(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * Binds the cache service, which holds per-uri download and playback status for the list rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then asks the service to fold this screen's own
            // cache file into it and remove it; the merge comes after setCurrentFile so it works
            // against the file that was just selected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194873_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // uiUpdater is dropped together with the binding.
            uiUpdater = null;
        }
    };

    /**
     * Background pass that reconciles the cache record of each playlist item with the files on
     * disk and, when the audio service is known, with what it is playing. It returns whether any
     * record changed so that onPostExecute refreshes the list only once. The activity field must
     * be set before execute, because doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194873 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Becomes true if any record is rewritten; returned as the task result.
            boolean contentChanged = false;

            // Update the cache states from the copy of the playlist
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The cache flag survives only with the file present.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a service, play states are reconciled as well as file presence.
                if (activity.audioService != null) {
                    // isParent is true when the service's playlist is the same one as ours.
                    // Otherwise AudioItem.empty() is used as the current item, and isCurrentItem
                    // only counts below together with isParent.
                    boolean isParent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isParent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // Checking isCancelled on each item lets onStop's cancel(true) end the pass
                    // part way through.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUri);

                                // A record marked downloaded whose file has gone is set back to
                                // not downloaded, so the row stops offering the cached copy.
                                if (cacheItem.downloaded) {
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUri, false);
                                        contentChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record is promoted to cached when the file is
                                    // there, and reset to NONE otherwise. Both outcomes
                                    // count as a change.
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }

                                    contentChanged = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued only while downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Only items that can be downloaded and are not live streams
                                    // are queued again.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isParent || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current item of this playlist is left over from
                                    // earlier playback, so it is reset to STOPPED.
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }

                            // The service's current item takes its state straight from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. In
                            // any other state, continue leaves its record as it is. This runs
                            // whether or not the uri already has a cache record.
                            if (isParent && isCurrentItem) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(mediaUri, state);
                                contentChanged = true;
                            }
                        }
                    }
                } else // No audio service
                {
                    // Without a service, only file presence is checked and play states are left
                    // untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String mediaUri = item.uri;
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaUri);

                                if (cacheItem.downloaded) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        // The file is still there, so the record stays downloaded
                                        // and nothing counts as changed.
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(mediaUri, false);
                                } else {
                                    // Records that are neither downloaded nor DOWNLOADED have
                                    // nothing to check against the disk.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // Keep the DOWNLOADED state if we still have the file, otherwise reset it.
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only when one of the two branches above rewrote the
                                // record.
                                contentChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The raw AsyncTask type returns Object, so the flag is boxed and unboxed again in
            // onPostExecute.
            return Boolean.valueOf(contentChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean resultBoolean = (Boolean) result;

            // The list is refreshed only if the pass ran to completion, something changed and the
            // RecyclerView exists.
            if (!isCancelled() && resultBoolean.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // Toggles the current time text on every tick while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the visibility from blinkVisible and then flips it, so the time text
            // alternates visible and invisible. Code that stops the blinker sets the view back to
            // VISIBLE, so the text is not left hidden.
            if (Radio194873.this.currentTimeView != null) {
                if (Radio194873.this.blinkVisible) {
                    Radio194873.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio194873.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio194873.this.blinkVisible = !Radio194873.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second and posts itself again only while the service
     * reports playing. Pausing or stopping therefore ends the loop without an explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio194873.this.audioService != null) {
                if (Radio194873.this.seekBar != null) {
                    // A position of -1 means the service has none; the time text then shows 0:00
                    // instead of a formatted value.
                    int position = Radio194873.this.audioService.getPosition();
                    if (position != -1) {
                        Radio194873.this.seekBar.setProgress(position);
                        Radio194873.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio194873.this.seekBar.setProgress(position);
                        Radio194873.this.setTimeText("0:00");
                    }

                    // The seek bar, when present, carries the next tick; otherwise the time view
                    // does.
                    if (Radio194873.this.audioService.isPlaying()) {
                        Radio194873.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // This branch has no seek bar, so only the time text follows the position.
                    int position = Radio194873.this.audioService.getPosition();
                    if (position != -1) {
                        Radio194873.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio194873.this.setTimeText("0:00");
                    }

                    if (Radio194873.this.audioService.isPlaying()) {
                        Radio194873.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * path is resolved through the service and checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only when a service is known and holds the same playlist as this screen. Broadcast
     * handling and button state depend on this, so playback of another playlist does not drive
     * this screen's controls.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when the uri is non-null and differs from the last failing one. Example: with
     * lastBadHtml "A", uri "A" gives false, "B" gives true and null gives false.
     */
    private boolean isNewBadHtml(String trackUri) {
        boolean isNewBadHtml = (trackUri != null) && !trackUri.equals(lastBadHtml);
        return isNewBadHtml;
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws
     * IllegalArgumentException; setAudioAs is only reached with the three sound types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Null or empty text shows nothing. The first call creates the shared Toast and later calls
     * just replace its text, so only one toast is on screen at a time.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Lower-casing "Radio" gives the event name radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the stored playlist no older than the given age;
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Radio194873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays through the manager service,
     * asking it to save the result afterwards, and shows refresh progress until an EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio194873_PlaylistManager.class);

        // The builder is given a path and modes but no resources here; the resource array ids go
        // in the intent below for the manager to read.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194873/radio_playlist_586937_236164_194873";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The playlist shell is handed to the manager through a static setter before the intent is
        // sent, so it is already in place when the service handles the intent.
        Radio194873_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio194873_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio194873_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio194873_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio194873_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        // Starts the refresh progress now, or records it for onCreateOptionsMenu if the menu does
        // not exist yet.
        showRefreshAction();
    }

    /**
     * Resolves the control text color and applies it to the play, pause, stop, title and time
     * views. -1, as passed by onCreate, means the color is read from the toolbar theme attribute;
     * any other value, such as the swatch title color, is used as given.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = themeColor;
        }

        // tintedTextColor starts equal to textColor and is replaced by the theme's accent when a
        // toolbar theme resolves.
        tintedTextColor = textColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // Views missing from the inflated controls layout are skipped one by one.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports whether the device can act as a phone, which decides whether a ringtone may be set.
     * A missing TelephonyManager is treated as having telephony; otherwise PHONE_TYPE_NONE, as on
     * a device without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * From API 23 (M) writing system settings needs a separate grant checked with
     * Settings.System.canWrite; on earlier versions no extra grant is needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * With no menu item yet, startProgressWhenReady is set so onCreateOptionsMenu expands the item
     * later; with one, the action view is expanded at once and the flag stays false.
     */
    private void showRefreshAction() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the progress view and clears any deferred request, so a later menu creation does
     * not start it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Installs the current playlist in the list, creating the adapter on first use and swapping
     * its data afterwards. It then restores the saved scroll row and finally consumes a pending
     * auto play. Returns at once if the view has not been set up yet.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194873);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row stored by saveListPosition; 0 when nothing is stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending auto play now that the playlist is ready.
        if ((playlist != null) && (audioService != null)) {
            // Auto play starts only if the service is stopped, or paused on a different playlist,
            // so playback already in progress on this playlist is not restarted. Example: launched
            // with AutoPlayTrack 4 while the service is paused on this playlist, nothing starts
            // and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    startAudioService(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so needsAutoPlay is left as it is.
                if (!needsAutoPlay) {
                    return;
                }

                // Plain auto play follows the same rule as above but always starts from track 0.
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    startAudioService(0);
                }
            }

            needsAutoPlay = false;
        }
    }

    /**
     * Sets the item at the given position as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist's folder and the type. It refuses with a long
     * toast if external storage is not mounted, there is no playlist or valid item, the item is a
     * live stream, or a ringtone is asked for on a device without telephony.
     */
    private void setAudioAs(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position gives null here and so the could-not-get-item message.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    // A live stream cannot be stored as a sound, so the message names the chosen
                    // sound type instead.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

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
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step of the ringtone flow when writing settings is not allowed: it records the request
     * and position and explains why. OK opens the system write-settings screen for this package,
     * and onActivityResult picks the flow up again. Cancel, the back key or any other button
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int request, int position) {
        this.pendingPermissionRequest = request;
        this.pendingRingtoneTrack = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio194873.this.pendingPermissionRequest = -1;
                        Radio194873.this.pendingRingtoneTrack = -1;

                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:  // Request permission
                    {
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(myIntent, REQUEST_WRITE_SETTINGS);

                        break;
                    }

                    // Any button other than OK or Cancel also clears the pending pair, so the flow
                    // cannot resume later by mistake.
                    default: {
                        Radio194873.this.pendingPermissionRequest = -1;
                        Radio194873.this.pendingRingtoneTrack = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio194873.this.pendingPermissionRequest = -1;
                Radio194873.this.pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * Second step of the ringtone flow: makes sure storage can be written, then calls setAudioAs.
     * With the permission already granted it runs at once and clears the pending pair. Otherwise
     * it either shows a rationale dialog first or asks directly, passing the request constant as
     * the request code, and the pending track stays set for onRequestPermissionsResult.
     */
    private void requestRingtoneSet(int request, int position) {
        this.pendingPermissionRequest = request;
        this.pendingRingtoneTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio194873.this.pendingPermissionRequest = -1;
                                Radio194873.this.pendingRingtoneTrack = -1;

                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:  // Request permission
                            {
                                // Display the permission request dialog
                                ActivityCompat.requestPermissions(Radio194873.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                break;
                            }

                            default: {
                                Radio194873.this.pendingPermissionRequest = -1;
                                Radio194873.this.pendingRingtoneTrack = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194873.this.pendingPermissionRequest = -1;
                        Radio194873.this.pendingRingtoneTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown straight away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            switch (request) {
                case REQUEST_SET_AUDIO_AS_RINGTONE: {
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case REQUEST_SET_AUDIO_AS_NOTIFICATION: {
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case REQUEST_SET_AUDIO_AS_ALARM: {
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);

                    break;
                }

                // Unknown request codes do nothing, but the pending pair is still cleared below.
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingRingtoneTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; the cancel listener
     * covers dismissal with the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Makes position the playlist's current index, hands the playlist to the service and sends it
     * a play intent for that index. It then binds if not yet bound, or refreshes the controls.
     * Nothing is sent when the adapter has no item at the position or no service is known, so the
     * adapter must already hold the playlist.
     */
    private void startAudioService(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // The service is given the playlist before the play intent so the intent's index refers to
        // this list.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(intent);

            // Clearing the title view makes updateFromService, or the next lookup, pull the new
            // now-playing text.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no binding exists yet;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateFromService();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept even if the view is missing, so it can be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist. Example:
     * the service playing another screen's playlist gives isPlaying true but isPlaylistActive
     * false, so play stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Radio194873_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        // Save the data on the playlist manager
        Radio194873_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Picks the shuffle mode in this order: the saved preference, then this playlist's mode, then
     * the service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
     * Stores the first fully visible row, or 0 when no row is fully visible and the call returns
     * -1. It also stores the playlist's playback state and current index. commit writes
     * synchronously so the values are on disk before the screen goes away.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, saves it for getPlaylistMode, and shows an optional toast. mode must be
     * non-null because mode.name() is stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode instead of a
     * field on its playlist. The saved value is what PlaylistManagerReceiver applies on the next
     * load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Brings title, time and buttons in line with the service, but only while the service plays
     * this playlist. The title is pulled only when trackTitleView is null. While playing, the
     * one-second progress loop is restarted, with any queued tick removed first so two loops never
     * run side by side.
     */
    private void updateFromService() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position yet and shows as 0:00.
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track position.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Gives the service the freshly loaded or expanded playlist, carrying over its current
        // track and playback state. In both callers the playlist field already refers to
        // newPlaylist when this runs.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist is identical to the new one there is no index to
                // carry over. Only its playback state is copied.
                if (!oldPlaylist.isIdentical(playlist)) {
                    // A different playlist on the service means another screen owns playback, so
                    // the service is left untouched.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept while it still points at the service's current item;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by uri. Example: old index 3 no longer matches, and the new list holds that
                    // uri at 5, so 5 is used.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that found nothing leaves -1, and the new playlist's own current
                    // index then stands.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // This runs even when the service had no playlist, so a new service picks up the list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Fills the track-info fields from the item and optional stream info and shows the info
     * dialog. Task callbacks may arrive off the main thread, so all dialog work is posted to
     * handler. The task and pending item are cleared first so a recreated screen does not start
     * the fetch again.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Info
                    StreamInfo i = info;
                    // Both null and the shared StreamInfo.empty() instance, compared by identity,
                    // mean no stream data: only the item title is shown and the stats section
                    // stays empty.
                    if ((i == null) || (i == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title, for example "Station", "", "Current Song".
                        if (i.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + i.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder b = new StringBuilder();
                        // The stats block has one line each for online or offline (status not 0
                        // counts as online), current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                b.append(getString(i.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(
                                        getString(R.string.metadata_current_listeners, i.currentListeners, i.uniqueListeners)).append(lineSeparator).append(
                                        getString(R.string.metadata_peak_listeners, i.peakListeners)).append(lineSeparator).append(
                                        getString(R.string.metadata_max_listeners, i.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, i.bitrate)).toString();
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item. Title, album, artist and year combine as in "Song (Album,
     * Artist, 1999)", leaving out missing parts, and a shareable uri is appended after a space.
     * Without a title the uri alone is used. The result is passed through the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                listeningText = item.title;

                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                if (item.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as a row no longer bound to the list, is ignored.
        if (position < 0) {
            return;
        }

        startAudioService(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry carries the row position as its item id and
     * its action as the group id, which onContextItemSelected decodes. Nothing is added for an
     * invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAudioAs.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id; -1 marks menu items that did not come from a
        // row.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
            // pendingItem and launches the matching task.
            case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // The ringtone, notification and alarm entries all run the same chain:
                    // write-settings access first, then storage permission, then setAudioAs.
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_SET_AUDIO_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_AUDIO_AS_RINGTONE, position);
                    }
                }

                break;
            }

            case CONTEXT_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_SET_AUDIO_AS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_AUDIO_AS_NOTIFICATION, position);
                    }
                }

                break;
            }

            case CONTEXT_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_SET_AUDIO_AS_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_AUDIO_AS_ALARM, position);
                    }
                }

                break;
            }

            // Shares the row's track as plain text through the system chooser flow; with no
            // playlist or item a long toast explains why instead.
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorId = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Downloads the item and plays it when done. It builds a pending intent to
            // AudioService's play action, with position, player type, playlist id, manager prefix,
            // optional title and a nested pending intent that reloads the stored playlist, and
            // hands it to the cache service.
            case CONTEXT_GROUP_PLAY_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets a new request code from IdGenerator.
                        // PendingIntent matching ignores extras, so a repeated code could return
                        // an earlier intent with old extras.
                        int startId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                        if (currentPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }

                        // The prefix and reload intent let the service rebuild this playlist when
                        // it gets the play request.
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio194873_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, title);
                        }

                        Intent loadIntent = Radio194873_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, startId, intent, 0);
                        if (pendingIntent != null) {
                            // Play the item once the cache service has downloaded it.
                            AudioCacheService audioCacheService = this.audioCacheService;
                            if (audioCacheService != null) {
                                // When bound, the cache service is called directly; otherwise the
                                // same request goes to AudioCacheService as a start intent with
                                // the autoplay flag and pending intent.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queues a plain download with no autoplay; live streams and items that cannot be
            // downloaded are skipped.
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uriString = audioItem.uri;

                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(uriString);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, uriString);
                            intent.putExtra(EXTRA_AUTOPLAY, false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CONTEXT_GROUP_PIN: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancels any download in progress for the item's uri.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Play and stream both start the row through the service.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM: {
                startAudioService(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop reach the service only when it plays this playlist and the row is its
            // current track, so a long-press on another row has no effect.
            case CONTEXT_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            }

            case CONTEXT_GROUP_STOP: {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            // Resets the cached progress of the row to 0; if the row is the service's current
            // track of this playlist, playback is stopped first.
            case CONTEXT_GROUP_UNCACHE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean uncached = false;

                    // The current track is cleared from the service before its cache entry is
                    // deleted. setProgress is only called while the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        uncached = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        uncached = true;
                    }

                    // The list is redrawn only when a reset actually happened.
                    if (uncached) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file for the row, directly when bound, or through a start intent
            // otherwise.
            case CONTEXT_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uriString = audioItem.uri;

                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(uriString);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, uriString);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Unknown groups go to the superclass and return its answer instead of true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Label sent with analytics events for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Classes listed in this resource array are accepted as parents of this screen.
     */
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
        // Asks the shared checker whether a parent screen can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen. The result code is not used; the permission
     * is checked again instead, and on success the ringtone flow continues with its stored request
     * and track. On failure the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
            case REQUEST_WRITE_SETTINGS: {
                // Check that we did get permission
                boolean hasPermission = canWriteSettings();

                if (hasPermission) {
                    // Both values must still be set; a dialog cancel in the meantime would have
                    // reset them.
                    if ((pendingPermissionRequest != -1) && (pendingRingtoneTrack != -1)) {
                        requestRingtoneSet(pendingPermissionRequest, pendingRingtoneTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneTrack = -1;
                }

                break;
            }

            default:
                break;
        }

        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Previous and next go
     * through the service while it plays this playlist, and otherwise only move this playlist's
     * cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the playlist's current track, or 0 when there is no playlist.
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, track);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // No playback here, so only the highlighted row moves and the list is redrawn.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: with ONE_TRACK set, a tap switches to ALL_TRACKS and shows
                // repeating_all_songs.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the screen in this order: controls inflated and wired, list created, saved state
     * restored, launch extras read, and then the playlist obtained. When the manager is already
     * busy, this waits for its broadcast; when expandable, it asks for the stored copy; otherwise
     * it builds the list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio194873_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps its
        // own id; a failed inflate hides the stub.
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

        // The layout must contain this RecyclerView; it is used without a null check below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);  // Vertical list by default
        recyclerView.setLayoutManager(layoutManager);

        // Kept across calls, so only the first onCreate picks the default station.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_PENDING_ITEM);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored title is put back before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent names no track, or when the screen is being recreated.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Starts false on each creation.
        needsAutoPlay = false;

        // A load or expand already running in the manager is not restarted; its broadcast will
        // deliver the playlist. Only a fresh start recomputes expandability, because a recreated
        // screen has it restored from the Bundle.
        boolean keepPrevious = Radio194873_PlaylistManager.isLoadingOrExpanding(this);
        if (keepPrevious) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194873_track_types, R.array.Radio194873_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still running from before gets its progress indicator back.
            if (Radio194873_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Skip the cached playlist age check while track info is being restored.
            boolean noRefresh = showingTrackInfo || (pendingItem != null);

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194873_track_types, R.array.Radio194873_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed here instead of the 24-hour limit while track info is
                // being restored.
                loadPlaylist(noRefresh ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Not expandable: the playlist is built synchronously from the resource arrays and
                // shown right away, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio194873/radio_playlist_586937_236164_194873";
                builder = builder.withResources(this, R.array.Radio194873_track_files, R.array.Radio194873_track_titles, R.array.Radio194873_track_descriptions, R.array.Radio194873_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                setupPlaylistAdapter();
            }
        }

        // We play live streams, so set the stream to music.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, content);

        // The current rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the color from the toolbar theme; onToolbarSwatchReady may
        // replace it later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio194873.this.showingTrackInfo = false;
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(trackInfoView);

                builder.setPositiveButton(R.string.ok, buttonListener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio194873.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog interrupts the running fetch and drops the
                // pending item, so its late callback finds no task to report to.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);  // Interrupt while awaiting response
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the options menu. The share item is kept as an action or removed, and the refresh
     * item is kept only while needRefreshAction holds. A progress request recorded before the menu
     * existed is then replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Move the share option to the Action Bar
        if (shareMenuVisible) {
            // The share item is forced into the toolbar with its share icon.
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

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // refreshMenuItem is cleared so showRefreshAction falls back to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass overload together with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the content ad
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded again once the delayed ad load runs.
        AdManager.loadContentAd(this, content);
    }

    /**
     * Stops any info fetch and drops references; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Repeat items act only when a playlist exists; otherwise the selection falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // Stop is reported as handled even when no service is known.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;

            // The scroll row is saved before expanding, so the adapter swap after the EXPANDED
            // broadcast can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;

            // Builds the share text in this order: the service's now-playing text, unless it is
            // the no_track placeholder, plus the current item's shareable uri. Failing that, the
            // playlist's selected item. As a last resort, the station name.
            case R.id.share:
                String listeningText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(selectedItem);
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);
                itemHandled = true;
                break;

            default:
                break;
        }

        // Handled items return true at once; the rest go to the superclass.
        if (!itemHandled) {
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
        super.onPause();

        // The list position and player state are written each time the screen leaves the
        // foreground.
        saveListPosition();

        // Cleared here and set only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before they are shown. For track info, each section (artist,
     * album, year, stream stats, description) has its heading and divider shown only when its text
     * is non-empty. For the progress dialog, it starts the fetch that matches the pending item's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // showingTrackInfo guards against filling a dialog that has already been
                // dismissed.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        String title;
                        // An empty title falls back to the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        v.setText(title);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the scroll offset, because it is the
                    // part long enough to scroll.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // scrollTo is posted so it runs after the dialog has laid out;
                                // before layout the scroll view has no content height to scroll
                                // within.
                                sv.post(new Runnable() {
                                    public void run() {
                                        // Restore the scroll position
                                        sv.scrollTo(0, trackInfoScrollY);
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

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams are queried only if this uri has not failed before; a repeat
                    // failure goes straight to an empty info dialog. A failure is recorded in
                    // lastBadHtml so the next request skips the network.
                    if (item.type.isLiveStream()) {
                        // Live stream; only query it if it hasn't returned bad HTML before
                        boolean shouldGetInfo = isNewBadHtml(item.uri);
                        if (shouldGetInfo) {
                            pendingItem = item;

                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                public void onError(String trackUri, Exception e) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }

                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Other items share one listener, which shows empty info on error instead
                        // of recording the failure.
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onError(String trackUri, Exception e) {
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // Bundled assets are read through a file descriptor, with the playlist
                        // folder prefixed when it is set. Example: folder "tracks" and uri "a.mp3"
                        // open "tracks/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // Unable to get Asset descriptor for some reason
                                e.printStackTrace();

                                // Opening failed, so the fetch state is cleared and an info dialog
                                // without stream data is posted instead.
                                trackInfoTask = null;
                                pendingItem = null;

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
                            // Anything else is fetched remotely using its uri.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item
                    if (handler != null) {
                        // With no pending item, for example after recreation, the progress dialog
                        // is removed in a posted runnable, after the current prepare call has
                        // returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage prompt started by requestRingtoneSet. A grant continues with
     * setAudioAs for the stored track; a denial, or empty arrays from a cancelled prompt, does
     * nothing more. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AUDIO_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(this.pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_AUDIO_AS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(this.pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_AUDIO_AS_ALARM: {
                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(this.pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Cleared after every result, including codes passed on to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * For an expandable playlist, it refreshes the ad and redoes the last manager step recorded in
     * its status: an EXPANDED status expands again and a SAVED status reloads the file under the
     * 24-hour limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio194873_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Set on a configuration change and cleared again by onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state read back in onCreate. The pending item is saved
     * only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reconnects everything onStop tears down. It binds the audio service with the START action
     * and player type unless a binding exists or is pending, binds the cache service, registers
     * the three local receivers that are missing, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter carries CATEGORY_DEFAULT together with its actions.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already connected and playing this playlist, the controls update now
        // without waiting for a broadcast.
        updateFromService();
    }

    /**
     * Undoes onStart and stops screen-only work. An expandable playlist is saved unless the
     * manager is busy saving or expanding. Then the cache task is cancelled, both services are
     * unbound, the receivers are unregistered, the progress loop and blinker are stopped with the
     * time left visible, and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio194873_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes the cache loop's isCancelled check end the pass early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Clearing the title view makes the next updateFromService pull the now-playing text.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshAction();
    }

    /**
     * Receives the toolbar color picked for this screen. A swatch of -1 means none, and the
     * controls background is then left unchanged. The title color is passed on to applyThemeColor
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTitleColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the new playlist, apply modes,
     * sync it with the service and refresh the list. NOT_LOADED falls back to a full expand. An
     * ERROR with ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one being replaced. It stays false when no service is
                // bound, so the hand-over below runs only with a service.
                boolean previousPlaylistIsSame = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    previousPlaylistIsSame = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
                }

                // Repeat takes the saved mode on every load, OFF when none is saved. Shuffle keeps
                // the current mode.
                SharedPreferences preferences = getAudioPreferences();
                // Repeat takes the saved mode, or OFF if none is saved; a saved name that is not a
                // RepeatMode constant makes Enum.valueOf throw.
                String savedRepeat = (preferences != null) ? preferences.getString(PREF_REPEAT_MODE, null) : null;
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio194873_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing happens before the adapter is set up, so setupPlaylistAdapter's
                    // auto-play check sees the service already holding the new list.
                    syncPlaylistWithService(playlist);

                    setupPlaylistAdapter();
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();

                    if (previousPlaylistIsSame) {
                        // Update the audio service with the new playlist so that it can update
                        // the repeat and shuffle buttons.

                        audioService.setPlaylist(Radio194873.this.playlist);
                        // The service is given the new list again so its repeat and shuffle state
                        // follow the loaded modes.
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updateFromService();

                    // A paused service playing this list gets the blinking time text, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // We couldn't load the playlist, so expand it again.

                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean previousPlaylistIsSame = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    previousPlaylistIsSame = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
                }

                // An expanded list starts with repeat OFF, ignoring the saved repeat mode, and
                // keeps the current shuffle mode. No save is requested here, because the expand
                // intent already asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio194873_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupPlaylistAdapter();

                    if (previousPlaylistIsSame) {
                        // Update the audio service with the new playlist so that it can update
                        // the repeat and shuffle buttons.

                        audioService.setPlaylist(Radio194873.this.playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // The progress started by expandPlaylist ends here, whether or not a playlist was
                // delivered.
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Mirrors audio-service broadcasts on the controls, the title and the list, but only while the
     * service plays this screen's playlist; everything else is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // The state extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets seek bar, time and buttons, stops the blinker with the time
                    // left visible, and blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the new track's text and the pause button and resets the
                    // time to 0:00 before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        // updateFromService restarts the one-second progress loop, which ended
                        // when playback last paused or stopped.
                        updateFromService();
                        updatePlayButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and starts the blinking time text.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Update the list -- needed to show which track is playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn after every state change so the row markers follow the playing track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The time text follows the reported seek position, and the seek bar does too when
                // it exists.
                int seekPosition = 0;

                if (seekBar != null) {
                    seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // after a stop, while the title shows something other than no_track, is blanked
                // instead. Example: stopped with title "Song", new text "Song" gives "".
                boolean canUpdate = (text != null) && (text.length() != 0);
                if (!canUpdate) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Not used
            } else if (BROADCAST_ERROR.equals(action)) {
                // A reported error replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
