/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls, a time label, a
 * seek bar and per-track context menus, and drives playback through a bound audio service.
 * onCreate either builds the playlist at once from resource arrays or asks a playlist manager
 * service to load or expand it, and the result comes back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so every call that touches audioService must allow for
 * it being null. Once the audio service connects, its playlist and this activity's playlist are
 * reconciled, and any track requested through the launching intent is started. Most updates from
 * the service are ignored unless the service is playing the same playlist as this screen, which
 * isPlayingThisPlaylist checks.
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
 * Implements the click listener for its own buttons and both PlaylistAdapter callbacks, so
 * updateRecyclerView passes this activity to the adapter as the context, the item click listener
 * and the context menu listener.
 */
public class Radio195546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Written to audioService.playerType and put into play intents each time this activity hands
     * its playlist to the service.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog starts
     * the info fetch, and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 serve both as the permission request code and as the value held in
     * pendingPermissionRequest, and requestSaveAudio and onRequestPermissionsResult switch on them
     * to choose the sound type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Kept apart from 1 to 3 because it comes back through onActivityResult from the system
     * write-settings screen, not through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * In the context menu the group id carries one of these action codes and the item id carries
     * the track position, and onContextItemSelected reads both back.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_ABORT_DOWNLOAD_TRACK = 13;
    private static final int CONTEXT_MENU_GOTO_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station has been chosen yet. onCreate replaces it with the default index, which
     * the share actions then use as the fallback station name.
     */
    int stationIndex = -1;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Permission request code and track index held between asking for a permission and getting the
     * answer. -1 means none, and each outcome path (grant, denial, cancel) resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Set true only while the framework collects the non-configuration instance, and reset in
     * onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and cleared in onStop, so no sync pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound to the looper of the thread that constructs the activity, and used to post dialog
     * changes from info-task callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Track info dialog state. All of it goes into the saved instance state, so the dialog, its
     * text and its scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched, and the task fetching it. Both are cleared when results
     * arrive, when the progress dialog is cancelled or when opening an asset fails.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTrackTask;
    /**
     * Compared by isDifferentFromLastBad. A live stream whose URL equals it skips the network
     * fetch and shows empty info. It is volatile because task threads may read it.
     */
    volatile String lastBadUrl;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * May be replaced by the service's own Playlist instance when both describe the same playlist,
     * so that both then change one shared object.
     */
    private Playlist playlist;
    /**
     * Updates the seek bar and time label and posts itself again every 1000 ms for as long as the
     * service reports playing.
     */
    private Runnable progressRunnable;

    /**
     * Track index from the launch intent extra AutoPlayTrack, where -1 means none. Whichever of
     * onServiceConnected and updateRecyclerView first runs with the service and the playlist
     * present starts it, and then resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    private int toolbarColor;

    private Toast toast = null;

    /**
     * Feature switches for the context menu. Each one both adds its menu entry and guards the
     * matching case in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Connection to AudioService. Binding starts in onStart, or in playTrack when the service is
     * not yet bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceRef.get(), and the code below allows for
            // a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                // onStop stops the blink, so a service that is still paused on this playlist gets
                // the blink restarted here.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startProgressBlink();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds the same non-empty playlist, its
            // instance is adopted so the current index and playback state are shared. If the
            // service holds nothing or an empty list, ours is handed over. If it holds a different
            // non-empty playlist, neither branch runs and the service keeps its own.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist != null && audioPlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(audioPlaylist))
                        {
                            // From here on, this.playlist and the service's playlist are the same
                            // object, and the adapter is pointed at it so the rows show the
                            // service's state.
                            playlist = audioPlaylist;
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    else
                    {
                        // Only here, when the service has no usable playlist, does this screen's
                        // playlist become the service's.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                    }

                    // An explicit track index takes precedence over autoPlayFirst. Both flags are
                    // cleared and the method returns, so updateRecyclerView will not start the
                    // same track again. For example, AutoPlayTrack=2 calls playTrack(2) once and
                    // autoPlayTrack goes back to -1.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                        return;
                    }

                    if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference and serviceBinding
        // is unchanged until onStop resets it.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * serviceBinding is set as soon as a bind is requested, so onStart does not bind a second time
     * before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection to AudioCacheService. It is bound in onStart when not already bound and unbound
     * in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the shared file audio_cache.dat, then calls
            // mergeAndDeleteCache with this activity's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195546_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Drops the pending cache request along with the binding.
            cacheRequest = null;
        }
    };

    /**
     * Ticker that toggles the time label between visible and invisible while paused.
     * progressVisible flips on every tick.
     */
    private BlinkTimer progressTicker;
    private boolean progressVisible = false;

    private CacheLoader cacheRequest;

    /**
     * Defaults used until applyToolbarColors replaces them with the theme's or the toolbar
     * swatch's colors.
     */
    private int primaryTextColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored. Any other position plays
     * that track through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries are added as (action group, position), so onContextItemSelected recovers the track
     * from the item id. Nothing is added for an invalid position or a missing playlist. Track info
     * is offered only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item;

                item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A local copy that narrows the ringtone option to devices with a phone service,
                // without changing the field.
                boolean ringtoneEnabled = this.ringtoneEnabled;
                if (ringtoneEnabled)
                {
                    ringtoneEnabled = hasPhoneService();
                }
                if (ringtoneEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService. onReceive only compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, SAVED does nothing, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String statusString;
            PlaylistStatus status;

            if ("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean restartPlaylist;

                // Computed before this.playlist is replaced below, so the comparison is against
                // the old playlist. It is true when the service has no playlist or the same one
                // this screen showed.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    restartPlaylist = true;
                else
                    restartPlaylist = false;

                // The repeat mode comes from the REPEAT_MODE preference that setRepeatMode writes,
                // and defaults to OFF. Enum valueOf throws on a stored name that is not a
                // RepeatMode constant.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through static state rather than
                // through the broadcast intent.
                Playlist loadedPlaylist = Radio195546_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat follows the saved repeat mode. Shuffle follows the shuffle mode
                    // lookup.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new playlist to the service while keeping its current track. When
                    // restartPlaylist is true, it is handed to the service again below.
                    syncServicePlaylist(playlist);

                    updateRecyclerView();
                    // Makes the adjusted playlist the manager's current one and requests a save,
                    // so the repeat and shuffle modes just applied go into the saved copy.
                    savePlaylist();

                    if (restartPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                startProgressBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was available, so the playlist is rebuilt from the resource
                // arrays. That later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restartPlaylist;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    restartPlaylist = true;
                else
                    restartPlaylist = false;

                // Unlike the loaded branch, an expanded playlist always starts with repeat OFF
                // instead of the saved repeat mode. No save request follows, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio195546_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    if (restartPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion broadcast.
                stopRefreshSpinner();
            }
            else if ("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs UI
                // work, which is stopping the spinner that expandPlaylist started.
                statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        default:
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's broadcasts on state, position, now-playing text, track changes
     * and errors. It updates the playback controls only while the service is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore the clients who aren't in this playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant, because Enum valueOf throws
                // on null or on an unknown name.
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A new track is starting, so the title is refreshed, the pause button is
                    // shown, and the seek bar and time go back to 0 and "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    // On stop, the title is blanked unless it currently shows the no_track text,
                    // which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change refreshes all rows, so each row's play or pause marking
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;

                // seekBar is null after onStop clears it, so only the time label is updated in
                // that case. A missing extra counts as position 0.
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string. While the service is
                // stopped, any other text is replaced by "" unless the title already shows
                // no_track. For example, "Song A" arriving while stopped, with statusText "Song
                // B", shows an empty title.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        titleText = "";
                }

                setTrackTitle(titleText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // Service errors replace the track title. A null message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and the service's playback state. doInBackground returns whether any record changed, and
     * onPostExecute refreshes the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. The pass reads the activity's playlist and services from the
         * background thread.
         */
        Radio195546 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing is checked unless both a playlist and a bound cache service exist. In that
            // case the pass returns false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                CacheItem.CacheState cacheState;
                AudioItem streamAudioItem;
                boolean playingThisPlaylist;
                boolean downloadAllowed;

                // Read once per pass, so every queued item in the pass sees the same answer.
                downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, an item from AudioItem.empty()
                    // stands in for the stream item, so the current-item checks below compare
                    // against that placeholder instead.
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playingThisPlaylist)
                    {
                        streamAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        streamAudioItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    AudioItem audioItem;
                    String audioUrl;
                    CacheItem cacheItem;
                    boolean isStreamSourceUrl;

                    // Stops between items as soon as the task is cancelled, and whatever changed
                    // so far is still returned.
                    for (int n = 0; n < itemCount && !isCancelled(); n++)
                    {
                        audioItem = activity.playlist.getItem(n);
                        if (audioItem == null)
                            continue;

                        audioUrl = audioItem.uri;
                        isStreamSourceUrl = audioItem.isSameAs(streamAudioItem);

                        // Download and stale-state fixes apply only to items that already have a
                        // cache record. The playback-state update further down runs for every item
                        // of this playlist.
                        if (activity.audioCacheService.hasItem(audioUrl))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(audioUrl);

                            // check existence of permanent file and update state if changed

                            if (cacheItem.downloaded)
                            {
                                // A permanent file counts as downloaded only while the file exists.
                                // In any other case its downloaded flag is cleared and the pass is
                                // marked as changed.
                                if (!activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(audioUrl, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // clear the file's downloaded status if the file doesn't exist

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record is rewritten in either case. It is
                                    // confirmed when the file exists, otherwise reset to NONE.
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            cacheState = cacheItem.state;

                            // Queued items are put on the download queue again while downloads are
                            // allowed, but only if they are downloadable and not live
                            // streams.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING))
                            {
                                if (!playingThisPlaylist || !isStreamSourceUrl)
                                {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while it plays, or
                        // PAUSED while it is paused. A stopped service leaves its record as it
                        // was.
                        if (playingThisPlaylist)
                        {
                            if (isStreamSourceUrl)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service is not available

                    int itemCount = activity.playlist.size();
                    AudioItem audioItem;
                    String audioUrl;
                    CacheItem cacheItem;

                    for (int n = 0; n < itemCount && !isCancelled(); n++)
                    {
                        audioItem = activity.playlist.getItem(n);
                        if (audioItem == null)
                            continue;

                        audioUrl = audioItem.uri;

                        if (activity.audioCacheService.hasItem(audioUrl))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(audioUrl);

                            // check existence of permanent file and update state if changed

                            if (cacheItem.downloaded)
                            {
                                // Without the service, only file existence is checked. continue
                                // skips the changed flag for records that need no fix.
                                if (activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setDownloaded(audioUrl, false);
                            }
                            else
                            {
                                // clear the file's downloaded status if the file doesn't exist

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record neither downloaded nor in DOWNLOADED state needs no
                                    // file check.
                                    continue;
                                }

                                if (activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(audioUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only after one of the two fixes above, so the flag counts
                            // real record changes.
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled task or a missing list view skips the refresh.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed;

            changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The order matters: the controls are inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before updateRecyclerView may run, and saved state is
     * restored before the load decision reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195546_activity_title);

        // The music_controls stub is given the radio controls layout. With the inflated id set to
        // View.NO_ID, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Blink ticker for the paused state. Each tick shows or hides the time label and flips
        // progressVisible.
        progressTicker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                    progressVisible = !progressVisible;
                }
            }
        });

        // Progress refresher. A position of -1 means the service has none, and the time then shows
        // "0:00". It posts itself again every 1000 ms only while the service reports playing.
        progressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
            if (audioService != null)
            {
                int position;

                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The chain ends on its own once playback stops. updatePlaybackUi restarts it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            }
        };

        // The layout must contain R.id.recycler, because it is used without a null check here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station index has been chosen yet, so the default station index is used.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // true when the track info dialog is showing or its info is still being fetched
        boolean trackInfoPending;

        // trackInfoPending is true if the info dialog was showing or a track was still being
        // fetched when state was saved, and it later sets the load age to 0.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key name must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Auto-play is read only on a fresh start, so recreating the activity after a rotation
        // does not start the track again.
        intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set false on every create path.
        autoPlayFirst = false;

        // Starts its own load or build only when the manager is neither loading nor expanding.
        // Otherwise the pending broadcast will deliver the playlist.
        if (!Radio195546_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195546_track_types, R.array.Radio195546_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Asks for the saved playlist with a maximum age of 86400000 ms (24 hours), or 0
                // when track info was showing or pending. For example, a fresh start passes
                // 86400000, and a restore with pendingTrack set passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built right away from the resource arrays,
                // with AUTOMATIC expansion, the saved shuffle mode and repeat OFF, and then shown.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195546/radio_playlist_586937_236164_195546";
                expander = expander.withResources(this, R.array.Radio195546_track_files, R.array.Radio195546_track_titles, R.array.Radio195546_track_descriptions, R.array.Radio195546_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                updateRecyclerView();
            }
        }
        else
        {
            // The manager is busy. On a fresh start the expandable flag and the refresh action are
            // worked out here. After a restore, the saved values are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195546_track_types, R.array.Radio195546_track_files);
            }

            // If the manager is expanding, the spinner is shown, or deferred until the menu
            // exists.
            if (Radio195546_PlaylistManager.isExpanding(this))
                setRefreshVisible();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        // Left at -1 if no default display is returned.
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] retVal;

        retVal = getResources().getStringArray(R.array.activity_000_classes);

        return retVal;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195546_activity_title);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handles the return from the system write-settings screen. If the app may now write settings,
     * the saved save request is retried. Otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values must still be set. They are cleared if the user declined in the
                // confirm dialog.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    requestSaveAudio(pendingPermissionRequest, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go through service actions. Previous and
     * next go through the service only when it plays this playlist, and otherwise just move this
     * playlist's cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands this playlist to the service and starts it at the current index, or 0
                // with no playlist. It does nothing before the service connects.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // TRACK_INDEX tells the service which entry of the playlist just handed
                        // over to start.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service is not playing this playlist, only the local cursor moves and
                // the rows are redrawn. Nothing starts playing.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        // Without a playlist, a toast reports it instead.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a
                // toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist it starts from OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * Builds the two dialogs once. Later showDialog calls reuse them and only onPrepareDialog
     * runs, so changing content belongs there.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress dialog. Cancelling it cancels the running info task and
            // clears the pending state, so showTrackInfo will not follow.
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The dialog is removed rather than dismissed, so the next request builds
                        // a new one.
                        if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream details, description) is a
                // heading, a line and a text view. All three are shown when the text is non-empty
                // and hidden otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each view may be missing from the layout, so every visibility change is
                    // null-checked.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted runnable, after the dialog
                            // has laid out the description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // trackInfoScrollY is 0 for a new result and holds the saved value
                                // after recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Starts the fetch for pendingTrack. Live streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened file descriptor, and any other track uses RemoteInfoTask.
            // Each result reaches showTrackInfo through a callback.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrack;

                if (track != null)
                {
                    // A live stream whose URL equals lastBadUrl is not fetched again. Empty info
                    // is shown at once.
                    if (track.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(track.uri))
                        {
                            pendingTrack = track;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoCallback(this, track));
                            pendingTrackTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }

                        showTrackInfo(track, StreamInfo.empty());
                        return;
                    }

                    pendingTrack = track;
                    RemoteInfoCallback callback = new RemoteInfoCallback(this, track);

                    // An asset is opened relative to the playlist folder. For example, folder
                    // "music" and uri "a.mp3" open "music/a.mp3", and an empty or null folder
                    // opens "a.mp3".
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask;

                        assetTask = new AssetInfoTask(callback);
                        pendingTrackTask = assetTask;

                        String realFilename;
                        AssetFileDescriptor afd;

                        try
                        {
                            realFilename = track.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                realFilename = playlist.folder + "/" + realFilename;

                            afd = getAssets().openFd(realFilename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the pending state is cleared and
                            // empty info is shown through the handler, so the dialog still
                            // appears.
                            ioe.printStackTrace();

                            pendingTrackTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any track that is neither a live stream nor an asset is looked up by its
                    // URI.
                    RemoteInfoTask remoteTask;

                    remoteTask = new RemoteInfoTask(callback);
                    pendingTrackTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                    return;
                }

                // With no pending track there is nothing to fetch. Removal of the progress dialog
                // is posted so it runs after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;
        }
    }

    /**
     * Called from the info callbacks. It clears the pending state at once, and posts the dialog
     * switch so the dialogs change on the handler's thread.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info)
    {
        pendingTrackTask = null;
        pendingTrack = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(track.uri);
                }
            });
    }

    /**
     * Artist, album and year are always blanked, so those sections stay hidden. The description
     * comes straight from the track.
     */
    private void setTrackInfo(AudioItem track, StreamInfo info)
    {
        // Only an info object other than the one returned by StreamInfo.empty() adds stream
        // details. The song goes below the title after a blank line: "Station" with song "Song"
        // gives "Station", an empty line, then "Song". The stream text lists online status,
        // current and unique listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != StreamInfo.empty())
        {
            // Uses the platform line separator, so on Android each NL is normally "\n".
            String NL = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + NL + NL + info.getSongTitle() : track.title;

            StringBuilder sb = new StringBuilder();
            // Any non-zero status counts as online.
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

            sb.append(NL)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));

            sb.append(NL)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));

            sb.append(NL)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));

            sb.append(NL)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));

            trackInfoShoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Returns false for a null URL and for one equal to lastBadUrl. For example, with lastBadUrl
     * null, "x" gives true.
     */
    private boolean isDifferentFromLastBad(String lastUrl)
    {
        boolean retVal = false;

        if (lastUrl != null && !lastUrl.equals(lastBadUrl))
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Carries the activity and the requested track into the task's callback, and passes the result
     * to showTrackInfo, which posts the dialog switch.
     */
    static class StreamInfoCallback implements TrackInfoTask.Listener
    {
        Radio195546 activity;

        AudioItem pendingTrack;

        StreamInfoCallback(Radio195546 activity, AudioItem pendingTrack)
        {
            this.activity = activity;
            this.pendingTrack = pendingTrack;
        }

        @Override
        public void onTrackInfo(StreamInfo trackInfo)
        {
            activity.showTrackInfo(pendingTrack, trackInfo);
        }

    }

    /**
     * Same routing as StreamInfoCallback, used for asset and remote lookups.
     */
    static class RemoteInfoCallback implements TrackInfoTask.Listener
    {
        Radio195546 activity;

        AudioItem pendingTrack;

        RemoteInfoCallback(Radio195546 activity, AudioItem pendingTrack)
        {
            this.activity = activity;
            this.pendingTrack = pendingTrack;
        }

        @Override
        public void onTrackInfo(StreamInfo trackInfo)
        {
            activity.showTrackInfo(pendingTrack, trackInfo);
        }

    }

    /**
     * Share is shown as an always-visible action with a share icon when shareVisible is set, and
     * removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater _MenuInflater = getMenuInflater();
        _MenuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // through startProgressWhenReady is started here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                setRefreshVisible();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The super overload gets the inflater, the menu and false.
        return super.onCreateOptionsMenu(_MenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference, so late callbacks find no
     * service to use.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, which may be the same
     * object, and stores it under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        SharedPreferences audioPrefs;
        SharedPreferences.Editor editor;

        // A missing playlist is skipped, but the mode is still stored.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist audioPlaylist = null;

        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        // commit writes synchronously, so the value is on disk before a later read.
        audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the repeat mode through its own setter, and the value is stored under
     * REPEAT_MODE for PLAYLIST_LOADED to reapply.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences audioPrefs;
        SharedPreferences.Editor editor;

        audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            editor = audioPrefs.edit();
            if (editor != null)
            {
                // A null or empty toast message, as sent from the options menu, skips the toast.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so repeated taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text. The real message is set just before each show.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action. Unknown groups and an item
     * id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info stores the item as pendingTrack and shows the progress dialog, whose
        // onPrepareDialog starts the fetch.
        if (groupId == CONTEXT_MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem streamAudioItem;

                streamAudioItem = playlist.getItem(trackIndex);
                if (streamAudioItem != null)
                {
                    streamAudioItem.type.isLiveStream();
                    pendingTrack = streamAudioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // Sound actions go straight to requestSaveAudio when the app may write system
            // settings. Otherwise the user is first asked to grant that in system settings.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSaveAudio(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    return true;
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestSaveAudio(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                    return true;
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestSaveAudio(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
                    return true;
                }
                break;

            // Shares plain text built by getListeningText. A missing item or playlist shows an
            // error toast and falls through to return true.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            // Empty text falls back to "listening to" with the station name of
                            // stationIndex.
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(Radio195546.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio195546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Builds a play request for this track, with index, player type, playlist id, manager
            // prefix and title, and gives it to the cache service as the action to run once the
            // download finishes.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        PendingIntent pendingIntent;

                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Android matches pending intents on request code and intent, not extras,
                        // so separate codes keep them from replacing each other.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String routerTitle = audioItem.title;

                        Intent playPauseIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, Radio195546.this, AudioService.class);
                        playPauseIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        playPauseIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (currentPlaylist != null)
                            playPauseIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        playPauseIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195546_PlaylistManager.getPrefix());
                        if (routerTitle != null && !routerTitle.isEmpty())
                            playPauseIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", routerTitle);

                        // The play request carries a pending LOAD of this playlist's file, so the
                        // service can load the playlist when it starts the track.
                        Intent intent = Radio195546_PlaylistManager.createLoadIntent(Radio195546.this, "Radio195546_playlist.json");

                        playPauseIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio195546.this, IdGenerator.next(), intent, 0));

                        pendingIntent = PendingIntent.getService(Radio195546.this, requestCode, playPauseIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY and the
                            // pending play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(Radio195546.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Queues a download only for a downloadable item that is not a live stream, directly
            // or through a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD_TRACK:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Aborting needs the bound cache service. Without it the case breaks, and the event is
            // still consumed.
            case CONTEXT_MENU_ABORT_DOWNLOAD_TRACK:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Go-to and play both start the chosen track.
            case CONTEXT_MENU_GOTO_TRACK:
            case CONTEXT_MENU_PLAY:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // The current track of the service's playlist is stopped before its saved progress is
            // set to 0. Any other track only has its progress reset, which needs the cache
            // service.
            case CONTEXT_MENU_RESET_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean track2PlaylistChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        track2PlaylistChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        track2PlaylistChanged = true;
                    }

                    if (track2PlaylistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Removes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case CONTEXT_MENU_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Known groups whose conditions failed still consume the event here.
        return true;
    }

    /**
     * retVal stays false for items handled only in part, such as the two shuffle options, so super
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;
        Playlist.RepeatMode port2ShuffleMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            // Saves the scroll position before refreshing, so updateRecyclerView can return to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                retVal = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio195546.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    port2ShuffleMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(port2ShuffleMode, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    port2ShuffleMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(port2ShuffleMode, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    port2ShuffleMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(port2ShuffleMode, null);
                    retVal = true;
                }
                break;

            // Share text prefers the service's now-playing text plus a shareable URI. For example,
            // "Song" with URI u gives listening_to("Song") + " " + u. Without a service track it
            // uses the playlist's current item, and failing both the station name.
            case R.id.share:
                String shareText = "";
                String temp;

                // The no_track placeholder is never shared as a title.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    temp = audioService.getNowPlayingText();
                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, temp);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // getListeningText gives the current item's title with artist, album, year and
                    // URI when present.
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent intent;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                retVal = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                break;
        }

        if (retVal == false)
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean retVal;

        retVal = super.onPrepareOptionsMenu(menu);

        return retVal;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfiguration = false;
    }

    /**
     * Marks that the framework is collecting instance state for a configuration change. onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning to an expandable playlist rechecks the manager's saved status. EXPANDED expands
     * again, SAVED reloads with the 86400000 ms age limit, and other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio195546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog shows.
     * Otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and registration are each guarded by a flag or a null field that onStop resets, so
     * each start is matched by exactly one stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed from PodcastPreferences each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and this player type. BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onServiceConnected of the cache connection sets cacheServiceBound.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes everything onStart set up, and also saves an expandable playlist when the manager is
     * not already saving or expanding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skips the save while the manager is saving or expanding.
        if (playlistExpandable && !Radio195546_PlaylistManager.isSavingOrExpanding(Radio195546.this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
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
        // Stops the 1000 ms refresh chain posted on the time label.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);

        // Cached views are dropped so the next lookups find the current views again. seekBar null
        // also sends position updates to the time label only.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopProgressBlink();

        stopRefreshSpinner();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until both the service and a new playlist exist. A service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Index matching runs only when the service's playlist is not the very object this
                // screen holds. The same object already shares its index.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // If the service plays a different playlist, it is left untouched and not
                    // handed the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise that item is looked up in the new playlist, first as an item
                    // and then by URI. For example, current uri "b" at old index 3 and at new
                    // index 1 gives 1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found, -1, leaves the new playlist's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state, so its rows show the right
                // marking.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * A vibrant color of -1 means no swatch color, so the controls keep their background. The text
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor)
    {
        LinearLayout musicControlsLayout;

        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Shuffle and repeat preferences live in this named file, apart from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.action.LOAD", null, this, Radio195546_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195546_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static current playlist first.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.action.SAVE", null, this, Radio195546_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195546_playlist.json");

        // Must run before startService, so the manager finds this playlist when it handles SAVE.
        Radio195546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it, and shows the
     * spinner. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander builder;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195546_PlaylistManager.class);
        builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195546/radio_playlist_586937_236164_195546";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The current playlist is set from a builder with path, modes and owner but no resource
        // arrays. The arrays travel in the intent extras below.
        Radio195546_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not contents, are passed, so the manager reads the arrays itself.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195546_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195546_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195546_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195546_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195546_playlist.json");

        // Expansion saves its result, so the EXPANDED handler does not request a save.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        setRefreshVisible();
    }

    /**
     * Shows the current playlist, scrolls back to the saved position, and runs any pending
     * auto-play once the service is available.
     */
    private void updateRecyclerView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once. Later calls only point it at the new playlist, which keeps
        // the same adapter object.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195546));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences;
        int position;

        // listIndex is written by saveListPosition, and the default 0 means the top of the list.
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Auto-play waits while the service or playlist is missing. The flags stay set, so
        // onServiceConnected can act on them.
        if (playlist == null || audioService == null)
        {
            return;
        }

        // The requested track starts only if the service is stopped, or paused on another
        // playlist. The flag is cleared either way, so a service already playing this playlist is
        // not interrupted.
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if ((audioService.isStopped()) ||
                (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if ((audioService.isStopped()) ||
                (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. If it is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestSaveAudio(int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;

        // Without the permission, the user is asked directly, or first shown a confirm dialog when
        // the platform says a rationale is due. The answer comes to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Declining or cancelling the rationale dialog clears both pending values, so nothing
            // is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionRequest
                                        // when the button is pressed.
                                        ActivityCompat.requestPermissions(Radio195546.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else
        {
            // A request code outside 1 to 3 sets nothing but still clears the pending values.
            switch (requestCode)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    setAudioAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setAudioAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_PERMISSION:
                    setAudioAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * A grant applies to the track saved in pendingPermissionTrack. The type comes from the
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any result, granted or not, and also for codes passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            SharedPreferences preferences;
            SharedPreferences.Editor editor;
            int index;

            // -1 means no row is fully visible, for example when the list is empty. It is stored
            // as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // The playback state and track index are written only when a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts the track at that
     * index. Without an item at the index or a service, only the cursor moves.
     */
    private void playTrack(int index)
    {
        // Set before the adapter lookup. The index is not range-checked here.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter;
        AudioItem audioItem;
        Intent playIntent;

        // The item is taken from the adapter, so a playlist that has not reached the adapter yet
        // starts nothing.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoStart(false);

                playIntent = new Intent(audioService.getPlayAction(), null, Radio195546.this, audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached view makes updatePlaybackUi set the title from the service
                // again, because it only does so when the view is not cached.
                trackTitleView = null;

                // If the service is not bound yet, the play intent doubles as the bind intent, and
                // onServiceConnected refreshes the controls later.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out the empty parts, inside the
     * listening_to string. For example, title "T", artist "A" and year "1999" with no shareable
     * URI give listening_to("T (A, 1999)").
     */
    private String getListeningText(AudioItem audioItem)
    {
        String retVal = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                StringBuilder sb = new StringBuilder();
                sb.append(audioItem.title);

                hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                hasYear = audioItem.year != null && audioItem.year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the present values are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    sb.append(" (");

                    if (hasArtist)
                    {
                        sb.append(audioItem.artist);
                        if (hasAlbum)
                            sb.append(", ").append(audioItem.album);
                        if (hasYear)
                            sb.append(", ").append(audioItem.year);
                    }
                    else if (hasAlbum)
                    {
                        sb.append(audioItem.album);
                        if (hasYear)
                            sb.append(", ").append(audioItem.year);
                    }
                    else
                    {
                        sb.append(audioItem.year);
                    }
                    sb.append(")");
                }

                // The URI is added only when the item reports it as shareable.
                if (audioItem.hasShareableUri())
                {
                    if (sb.length() > 0)
                        sb.append(" ");

                    sb.append(audioItem.uri);
                }

                retVal = sb.toString();
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                retVal = audioItem.uri;
            }
        }

        // A null item, or one with no title and no URI, still returns listening_to with an empty
        // argument.
        retVal = getString(R.string.listening_to, retVal);

        return retVal;
    }

    /**
     * statusText is updated even when the title view is not found, so the saved state still holds
     * the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Brings the controls in line with the service, only while it plays this playlist. Time shows
     * the position or "0:00", and the refresh chain restarts while playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    int position;

                    // The title is set only when no title view is cached, for example after onStop
                    // or playTrack cleared it. The broadcasts keep it current otherwise.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            // Removing before posting keeps a single refresh chain running, not
                            // two.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only when playback is running and it is this playlist. Any other case
     * shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = false;

        if (isPlaying)
            if (isPlayingThisPlaylist())
                isPlayingThisPlaylist = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the time label. The label is left visible, so it does not stay hidden after a paused
     * blink.
     */
    private void stopProgressBlink()
    {
        if (progressTicker != null && currentTimeView != null)
        {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started on Paused and stopped on Playing, Preparing and Stopped.
     */
    private void startProgressBlink()
    {
        if (progressTicker != null)
            progressTicker.start();
    }

    /**
     * The seek bar is looked up again here, because onStop clears the field.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * False with no bound cache service or with a null or empty file name. Otherwise the file is
     * checked at the path the service reports.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Checks that external storage is mounted, the item exists, it is not a live stream, and
     * ringtones have a phone service. It then sends the item, the playlist folder and the sound
     * type to SetRingtoneService.
     */
    private void setAudioAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem;
            Intent intent;

            if (playlist != null)
            {
                audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null)
                {
                    // Live streams cannot become sounds. The toast names the sound type through
                    // getSoundTypeName.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Radio195546.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service reports its outcome with RINGTONE_SET or ERROR broadcasts,
                        // which SetRingtoneReceiver receives.
                        intent = new Intent(Radio195546.this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(Radio195546.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Radio195546.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio195546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio195546.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The saved PLAYLIST_MODE preference wins. Without it, this screen's playlist, then the
     * service, then SEQUENTIAL decide.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retVal;

        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Enum valueOf throws on a stored name that is not a ShuffleMode constant.
        retVal = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (retVal == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return retVal;
    }

    /**
     * False until the service is connected and a playlist exists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it returns
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A device with no TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the user to the system write-settings screen for this package. The answer comes to
     * onActivityResult with code 50, which retries the saved request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings page for this app only.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder;

        // The cancel listener covers dismissal without a button press, such as back, so the
        // pending values are cleared in that case too.
        dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, positiveClickListener)
                .setNegativeButton(R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Looks the label up once and keeps it. Setting text does nothing while the layout lacks it.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Picks the primary text color from the argument or the toolbar theme and tints the play,
     * pause and stop icons, the title and the time label with it. The secondary color is derived
     * as well.
     */
    private void applyToolbarColors(int color)
    {
        // -1 means no swatch text color was given, so the toolbar theme's text color is used. If
        // the theme attribute resolves to 0, the previous color stays.
        if (color == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            primaryTextColor = color;
        }

        secondaryTextColor = primaryTextColor;

        // The secondary color starts as the primary one and becomes the theme's accent color when
        // a toolbar theme is set.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTextColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryTextColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryTextColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise startProgressWhenReady
     * defers this to onCreateOptionsMenu.
     */
    private void setRefreshVisible()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner that ended before the menu was built is not
     * started later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}
