/*
 * Runs a radio playlist screen: it shows a playlist, lets the user start, pause, stop and step
 * through tracks, and mirrors a bound audio playback service in the controls. Control goes out as
 * intents started on the audio, cache, ringtone and playlist manager services. Results come back
 * through local broadcasts, handled by three receivers registered in onStart and unregistered in
 * onStop, and through two service connections bound at the same points. The playlist field is the
 * shared state: the activity, its adapter and the service may each hold it, and every handoff
 * (connection, load, expand, play) decides whose instance wins.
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
 * Implements the adapter's row click and context menu callbacks itself, so refreshPlaylistAdapter
 * passes this activity to the adapter as the context and as both listeners.
 */
public class Radio194879 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener , PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index into the station names used by the share fallback text; stays -1 until onCreate
     * replaces it with StationNames.getDefaultIndex.
     */
    int stationIndex = -1;
    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) and playlist row of a request that is
     * waiting on a permission dialog or the system settings screen; both return to -1 once the
     * request finishes or is refused.
     */
    private int ringtoneType = -1;
    private int ringtoneItemIndex = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instance.
     */
    private Toast toast = null;
    /**
     * Foreground color that tints the play, pause and stop buttons and the title and time text;
     * applyToolbarColors replaces it from the theme or from the toolbar swatch.
     */
    private int baseColor = 0xDfffffff;
    private int toolbarColor;
    /**
     * Accent color that applyToolbarColors derives from baseColor through the toolbar theme.
     */
    private int themedColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop or a stopped-state title update blanks the title.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBindPending blocks
     * a second bindService while one is in flight, because onStart and playTrack can both bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Switch the ringtone, notification, alarm and share context menu entries on or off.
     * onContextItemSelected checks the same flags again, so an entry that is switched off does
     * nothing even if it is selected. With their initial values only share is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareVisible = true;
    /**
     * Phase of the blinking elapsed time shown while paused; the blinker runnable flips it on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Dialog work from callbacks and
     * background results is posted through it, so it runs after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Track to start once both the playlist and the audio service are available, taken from the
     * launching intent's AutoPlayTrack extra. -1 means none, and it goes back to -1 as soon as it
     * is consumed, so the track starts once.
     */
    private int autoPlayIndex = -1;
    private Radio194879.CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;

    // Service connection for audio playback service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceRef, then reconciles the playlists. If the
        // service already holds a non-empty list that isSamePlaylist as ours, the activity and the
        // adapter switch to the service's instance, which keeps its current index and state. If
        // the service holds nothing, it receives ours. A different non-empty list in the service
        // is left alone. Pending autoplay is handled last, so playTrack works on the reconciled
        // list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the audio service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service reports this playlist as paused, the blinking time display that
            // onStop stopped is started again.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // autoPlayIndex takes priority over autoPlayFirst. Both are cleared here, so
                // refreshPlaylistAdapter does not start the track a second time when it runs
                // later.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is dropped; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Set in onServiceConnected from the binder. It is null before binding and after onDestroy,
     * which is why every use checks it first.
     */
    private AudioService audioService;

    // Receiver for broadcasts from audio playback service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the broadcast action. Each broadcast is ignored unless the service is
         * playing this activity's playlist, so playback that belongs to another screen does not
         * move these controls through this receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant. Enum.valueOf throws
                // IllegalArgumentException for any other string and NullPointerException when the
                // extra is missing.
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // A stop rewinds the seek bar and the time to 0:00 and shows the play button.
                    // It ends blinking with the time left visible, and blanks the title unless the
                    // title already shows the no-track text.
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null)
                        {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack))
                                setTrackTitle("");
                        }
                        break;

                    // While a track is preparing, the pause button and the service's now-playing
                    // text are shown and the progress goes back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing refreshes the title, the time and the once-a-second progress loop
                    // through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the elapsed time. Stopped,
                    // Preparing and Playing each stop the blinker again whenever the time view
                    // exists.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the list can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches update the time text; the only difference is whether a seek bar
                // exists to be moved as well.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text that
                // arrives while the service is stopped is blanked when the current title is
                // something other than the no-track text, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    String noTrackString = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackString))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Receiver for broadcasts from audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Brings the cache state of the playlist items in line with the files on disk and the playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads. It must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Radio194879 activity;

        /**
         * Walks the playlist off the main thread and returns a Boolean telling onPostExecute
         * whether any cache entry changed. It stops early when cancelled, since each loop tests
         * isCancelled on every item, and onStop cancels the task. With no playlist or no cache
         * service it returns false at once.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean anyChanged = false;
            if (activity.playlist == null || activity.cacheService == null)
            {
                return new Boolean(anyChanged);
            }
            // Read once, so every item in this pass sees the same decision about whether
            // downloading is allowed.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            if (activity.audioService != null)
            {
                AudioService audioService = activity.audioService;
                // When another playlist is playing, the current item is AudioItem.empty(). The
                // playing and paused marks below are skipped in that case anyway, because
                // playlistPlaying is false.
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String itemUri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (cacheService.hasItem(itemUri))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                        if (cacheItem.downloaded)
                        {
                            // diskCacheFileExists is false whenever the entry has no file name or
                            // its file is gone. In either case a downloaded entry is marked not
                            // downloaded.
                            boolean diskCacheFileExists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if(!diskCacheFileExists)
                            {
                                cacheService.setDownloaded(itemUri, false);
                                anyChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // An entry in DOWNLOADED state that lacks the downloaded flag is
                            // repaired from the disk. If its file is present the flag is set;
                            // otherwise the state falls back to NONE. Either way the pass counts
                            // as a change.
                            boolean diskCacheFileExists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if(diskCacheFileExists)
                            {
                                cacheService.setDownloaded(itemUri, true);
                            }
                            else
                            {
                                cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }
                        CacheItem.CacheState itemCacheState = cacheItem.state;
                        // A queued entry goes to the download queue only when downloads are
                        // allowed and the item is downloadable and not a live stream. Otherwise a
                        // PLAYING or STREAMING mark on any row that is not the current track of
                        // the playing playlist is reset to STOPPED. Example: row 2 marked PLAYING
                        // while the service plays row 5 of this list becomes STOPPED.
                        if (downloadAllowed && itemCacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                cacheService.enqueueDownload(item.uri);
                        }
                        else
                        {
                            if ((itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentItem))
                            {
                                cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                    }
                    // The service's current row is marked STREAMING or PLAYING while it plays and
                    // PAUSED while it is paused. This check runs whether or not the item had a
                    // cache entry above.
                    if (playlistPlaying && isCurrentItem)
                    {
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                                cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                            else
                                cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                            anyChanged = true;
                        }
                        else if (audioService.isPaused())
                        {
                            cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                            anyChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without a bound audio service only the downloaded-file checks run; no playback
                // marks are set or cleared.
                for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String itemUri = item.uri;
                    if (cacheService.hasItem(itemUri))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                        if (cacheItem.downloaded)
                        {
                            boolean diskCacheFileExists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if(diskCacheFileExists)
                            {
                                // A downloaded entry whose file still exists needs nothing more,
                                // so the loop moves to the next item.
                                continue;
                            }
                            cacheService.setDownloaded(itemUri, false);
                            anyChanged = true;
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean diskCacheFileExists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if(diskCacheFileExists)
                            {
                                cacheService.setDownloaded(itemUri, true);
                            }
                            else
                            {
                                cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }
                    }
                }
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass changed something and
         * was not cancelled, so a pass cancelled by onStop does not touch the views.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean anyChanged = (Boolean)result;
            if (!isCancelled() && anyChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After binding, the cache service is pointed at audio_cache.dat first, and then
     * Radio194879_cache.dat is handed to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the cache service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio194879_cache.dat");
        }

        // Drops the bound flag and any pending CacheLoader; cacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingDialog = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onStop unbinds; onStart binds again only while it is
     * false.
     */
    private boolean cacheBound;

    /**
     * Registered in onStart and unregistered in onStop, for the result broadcasts of the ringtone
     * service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, for the playlist manager's load, expand,
     * save and error broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. A failed load arrives as PLAYLIST_NOT_LOADED and
         * leads to expandPlaylist, whose result arrives later as PLAYLIST_EXPANDED or ERROR. A
         * first launch therefore goes load, not loaded, expand, expanded.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean startPlayback = false;
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced. Playback is handed over only when
                // the service is bound and holds either no list or one that isSamePlaylist as the
                // activity's previous list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    startPlayback = true;
                // Loaded lists start with the saved repeat mode (OFF when none is saved) and the
                // mode from getPlaylistMode, whatever was stored in the file.
                SharedPreferences preferences = getAppPreferences();
                String savedRepeat = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's static current playlist, not from the
                // intent.
                Playlist loadedList = Radio194879_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. The service receives the list before the adapter redraws,
                    // and savePlaylist writes the list back with the repeat and shuffle modes just
                    // applied.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // This is normal the first time a playlist is used
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    startPlayback = true;
                // Unlike a load, an expanded list always starts with repeat OFF and ignores the
                // saved REPEAT_MODE; shuffle still comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedList = Radio194879_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner collapses even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expansion error collapses the refresh spinner; load and save errors
                    // change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing without a bound service or a list. When the service already has a list, the
        // new list takes over the service's current track and playback state before it replaces
        // that list. With no list in the service, the new one is handed over as it is.
        if (audioService != null && newList != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                Playlist.prepare();
                // When the service's list is a different object from the activity's, the current
                // track is carried across only if both describe the same playlist; otherwise the
                // method returns without handing anything over. The index is kept if it still
                // points at the service's current item. If not, the item is searched by identity,
                // then by uri. Example: the service's list is at index 3, item 3 is not the
                // playing item X, and the new list holds X at 5, so the new list's index becomes
                // 5.
                if (!currentList.isIdentical((Object)playlist))
                {
                    if (!currentList.isSamePlaylist(newList))
                        return;
                    int trackIndex = currentList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // The new list records the service's playback state whether or not its index was
                // changed.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist shown in the list. After onServiceConnected or syncServicePlaylist it may be
     * the same object the service holds, so mode changes made here can reach the service's copy
     * directly.
     */
    private Playlist playlist;
    /**
     * When true, track 0 starts once the playlist and the service are ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is kept only while refreshNeeded is true, and is null otherwise
     * or before the menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner should show but the menu item did not exist yet;
     * onCreateOptionsMenu then expands it. Saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the menu keeps the refresh item; onCreate sets it when the playlist can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources describe an expandable playlist. It controls loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Bundle key constants for saving and restoring player state
    private final static String EXTRA_STATUS_TEXT = "StatusText";
    private final static String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String EXTRA_LAST_BAD_HTML = "LastBad7Html";

    // Item currently having information retrieved, or null if none
    AudioItem pendingItem;
    /**
     * The fetch started for dialog 3, or null. It is cancelled when that dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    //
    // Most recent stream information HTML which caused an extraction error
    //
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is up; the OK button and cancel set it back to false. After recreation,
     * a true value makes onCreate load the cached playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track information dialog. showTrackInfo fills them and the bundle saves
     * them, so onPrepareDialog can rebuild the dialog after recreation; trackInfoScrollY restores
     * the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Refreshes the seek bar and the time from the service once a second. Each run posts itself
     * again after 1000 ms only while the service is playing, so the loop ends on its own after a
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * CacheLoader reference that is cleared when the cache service disconnects.
     */
    private CacheLoader pendingDialog;
    /**
     * View references filled on demand with findViewById. onStop clears trackTitleView and
     * seekBar, so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Toggles the elapsed-time view between visible and invisible on each tick while playback is
     * paused. Each place that stops the blinker also sets the view VISIBLE, because the last
     * toggle may have hidden it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // View of the track information dialog
    View trackInfoView;

    /**
     * Builds radio_event by lowercasing the type name and adding the _event suffix.
     */
    private static String getAnalyticsEventName()
    {
        String name = "Radio".toLowerCase();
        String event = name + "_event";
        return event;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays.
     * First a builder-made playlist is placed in the manager's static slot, with automatic
     * expansion, the resolved shuffle mode, repeat OFF and this class as owner, because the intent
     * carries only resource ids and the file name. The result returns as PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194879_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194879/radio_playlist_586937_236164_194879";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        // Pass playlist and its item files and titles to playlist manager
        Radio194879_PlaylistManager.setCurrentPlaylist(builder.build());
        int filesResId = R.array.Radio194879_track_files;
        int titlesResId = R.array.Radio194879_track_titles;
        int descriptionsResId = R.array.Radio194879_track_descriptions;
        int trackTypesResId = R.array.Radio194879_track_types;
        String filename = "Radio194879_playlist.json";
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // Requests a save once expansion finishes, into the same JSON file that loadPlaylist later
        // reads.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Requests a load of the saved JSON playlist. maxAgeMilliseconds is how old a file the manager
     * may accept: 86400000 ms (24 hours) from onCreate and onRestart, or 0 after a recreation with
     * track information pending. The reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        String filename = "Radio194879_playlist.json";
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.action.LOAD", null, this, Radio194879_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Writes the current playlist to the file that loadPlaylist reads. It is called after a loaded
     * list is applied, and from onStop when the manager is not already saving or expanding.
     */
    private void savePlaylist()
    {
        final String filename = "Radio194879_playlist.json";
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.action.SAVE", null, this, Radio194879_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // Put playlist into manager first so that service can save it
        Radio194879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it. It then restores
     * the scroll position saved by savePlaybackState and consumes any pending autoplay. Without a
     * recycler view it returns early and leaves the autoplay request in place.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194879);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex comes from this activity's own preferences, where savePlaybackState writes
            // it; the default of 0 scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            // Autoplay does not interrupt other playback: it starts only when the service is
            // stopped, or paused on a different playlist. Example: the service is paused on this
            // same playlist and autoPlayIndex is 4, so nothing plays, but the request is still
            // cleared.
            if (autoPlayIndex >= 0)
            {
                boolean playlistStarted = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistStarted))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean playlistStarted = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistStarted))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Moves the playlist cursor to index. If the adapter has an item there and the service is
     * bound, it hands the playlist to the service and starts it with a play intent carrying
     * TRACK_INDEX. Without the service only the cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio194879.this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls instead.
            if (!serviceBound)
            {
                // Bind to the audio service
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reads the current state from the service and paints the title, the elapsed time and the
     * play/pause buttons; it does nothing unless the service holds this activity's playlist. The
     * title is written only while trackTitleView is null, which is right after playTrack or onStop
     * dropped it, so titles set by broadcasts are not overwritten on every refresh.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int progress = audioService.getPosition();
                String elapsedTime = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
                setTimeText(elapsedTime);
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing first keeps a single progress loop running, however often this
                        // method is called.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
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

    /**
     * True when the service is bound and its playlist isSamePlaylist as this activity's. The UI
     * paths use it to ignore playback that belongs to other screens.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it still survives
     * recreation.
     */
    private void setTrackTitle(String nowPlaying)
    {
        statusText = nowPlaying;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(nowPlaying);
    }

    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service is playing this playlist. Example: another screen's playlist is playing, so the
     * play button is shown here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, stores it as REPEAT_MODE in
     * the app preferences for the next load, and shows the message when it is non-empty. commit
     * writes the preferences synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE preference, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw. A null mode read from the playlist or the service is returned as it is.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the mode into the activity's playlist and into the service's list, which may be the
     * same object, then persists it as PLAYLIST_MODE. Unlike repeat, no method is called on the
     * service itself.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A named preference file, separate from the activity-private file that getPreferences uses,
     * which holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) in the activity-private
     * preferences. With a playlist, it also stores the playlist's playback state name and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to fetch stream information.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Sets the sound at once when external storage write permission is held. Otherwise it stores
     * the type and row and asks for the permission, using the type as the request code so
     * onRequestPermissionsResult can map it back. Example: type 2 for row 5 without permission
     * gives request code 2, and when it is granted setRingtone(5, TYPE_NOTIFICATION) runs.
     */
    private void setRingtoneWithPermission(int type, int item)
    {
        ringtoneType = type;
        ringtoneItemIndex = item;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a confirm dialog explains first. OK requests
            // the permission with the stored type; Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message;
                DialogInterface.OnClickListener listener;
                message = getString(R.string.file_save_permission_request);
                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194879.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                ringtoneItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        ringtoneType = -1;
                        ringtoneItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }
        // Types 1 to 3 select ringtone, notification and alarm sounds. Any other type sets
        // nothing, but the pending fields are still cleared.
        switch (type)
        {
            case 1: setRingtone(item, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(item, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(item, RingtoneManager.TYPE_ALARM); break;
        }
        ringtoneType = -1;
        ringtoneItemIndex = -1;
    }

    /**
     * Used when the system write-settings permission is missing. OK opens the system screen for
     * this package with request code 50. onActivityResult then checks again and, if the permission
     * is granted, continues with the stored type and row.
     */
    private void requestWriteSettingsPermission(int type, int item)
    {
        ringtoneType = type;
        ringtoneItemIndex = item;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        ringtoneType = -1;
                        ringtoneItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                ringtoneType = -1;
                ringtoneItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The runtime check exists only from API 23; on older versions the permission is always
     * reported as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this) ? true : false;
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers the back key and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only an explicit
     * PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream, and, for the ringtone type, that the device has
     * telephony. Each failure shows a long toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    String typeName;
                    if (item.type.isLiveStream())
                    {
                        typeName = getRingtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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
     * A value of -1 means no color was given. In that case the toolbar theme's text color is used
     * if the theme attribute resolves; otherwise baseColor keeps its previous value. themedColor
     * is derived from baseColor through the theme's accent, while the buttons and texts are tinted
     * with baseColor.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        // If base color isn't specified, get it from the current theme
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                baseColor = toolbarColor;
            }
        }
        else
        {
            // Use the base color specified
            baseColor = toolbarColor;
        }

        // Now use the toolbar theme to generate the themed color
        themedColor = baseColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            themedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), baseColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(baseColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(baseColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * If the menu item exists, the spinner expands now and the flag clears; otherwise the flag
     * stays set for onCreateOptionsMenu to act on.
     */
    private void showRefreshAction()
    {
        refreshInProgress = true;
        if (refreshMenuItem != null)
        {
            refreshInProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if the menu item exists and always clears the pending flag, so a later
     * menu build does not reopen it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Set in onCreate; all three receivers register with it, so they hear only broadcasts sent
     * through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Supplies the audio_main layout for the activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, then decides how to
     * get the playlist. If the manager is idle, an expandable playlist is loaded from its saved
     * file, and any other playlist is built directly from the resource arrays. If the manager is
     * busy, nothing is built here. Autoplay is taken from the intent only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title for this activity
        setToolbarTitle(R.string.Radio194879_activity_title);

        // Set up the audio controls containing the current time, seek bar, play, pause, and stop buttons
        ViewStub ctlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (ctlsViewStub != null)
        {
            // Associate the stub with a layout
            ctlsViewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in the inflated layout instead of assigning the stub's
            // inflated id.
            ctlsViewStub.setInflatedId(View.NO_ID);
            // Inflate the layout
            if (ctlsViewStub.inflate() == null)
            {
                ctlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the recycler view skip resizing itself when only the adapter's
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.stationIndex == -1)
            this.stationIndex = StationNames.getDefaultIndex(this);

        // See if we're restoring a saved state
        boolean getTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            // A dialog that was showing, or a fetch that was pending, means the track information
            // must be rebuilt after recreation.
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get passed-in extras
        intent = getIntent();
        // Extras are read only on a fresh launch, so a rotation does not start the autoplay track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Radio194879_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist not loaded, see if it can be expanded
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio194879_track_types,
                    R.array.Radio194879_track_files
            );
            // Expandable playlists go through the manager. A dialog that was showing or pending
            // before recreation makes the load pass a maximum age of 0 instead of 86400000 ms (24
            // hours).
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                // Load playlist from cache so that play start is fast
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the same options that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio194879/radio_playlist_586937_236164_194879";
                Playlist.PlaylistExpander result = builder.withResources(
                        this,
                        R.array.Radio194879_track_files,
                        R.array.Radio194879_track_titles,
                        R.array.Radio194879_track_descriptions,
                        R.array.Radio194879_track_types
                );

                // Set standard expansion options
                result.expandMode = Playlist.ExpandMode.AUTOMATIC;
                result.shuffleMode = getPlaylistMode();
                result.repeatMode = Playlist.RepeatMode.OFF;
                result.ownerClassName = this.getClass().getName();

                // Create the final Playlist instance
                playlist = result.build();

                // Update UI to show playlist
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, only the refresh flags are set on a fresh start, and the
            // spinner shows if an expansion is running.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio194879_track_types,
                        R.array.Radio194879_track_files
                );
                refreshNeeded = this.playlistExpandable;
            }
            // See if the playlist manager is expanding the playlist
            if (Radio194879_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads on this activity
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            int rotation = display.getRotation();
            initialRotation = rotation;
        }

        applyToolbarColors(-1);

    }

    /**
     * Dialog 2 shows track information in an inflated layout whose fields onPrepareDialog fills.
     * Dialog 3 is an indeterminate progress spinner; cancelling it stops the fetch and removes the
     * dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            }

            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation. For dialog 2 it
     * fills each section and hides the heading, divider and text of any empty value; for dialog 3
     * it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // Track information
            {
                // If dialog 2 is shown while showingTrackInfo is false, its fields keep their
                // previous contents.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // Set the dialog title
                String title = trackInfoTitle;
                TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (titleText != null)
                    titleText.setText((title != null && title.length() > 0) ?  title
                            : getString(R.string.track_has_no_title));

                // Show or hide the artist name
                String artist = trackInfoArtist;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                if (artist != null && artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Show or hide the album name
                String album = trackInfoAlbum;
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if (album != null && album.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Show or hide the year
                String year = trackInfoYear;
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (year != null && year.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Show or hide the SHOUTcast information
                String shoutcast = trackInfoShoutcast;
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (shoutcast != null && shoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Show or hide the description
                String description = trackInfoDescription;
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if (description != null && description.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out, restoring
                        // the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case 3: // Get track information
            {
                // Live streams fetch stream information unless their uri matches lastBadHtml;
                // assets are read through an AssetFileDescriptor; any other item is fetched
                // remotely. Each task reports to showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            // Get the information for this stream
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamInfo result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset())
                        {
                            // Get track info for asset MP3
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetSource = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the uri. Example:
                                // folder music and uri a.mp3 give music/a.mp3.
                                if (path != null && !"".equals(path))
                                    assetSource = path + '/' + assetSource;
                                AssetFileDescriptor afd = getAssets().openFd(assetSource);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException ioe)
                            {
                                // When the asset cannot be opened the dialog still finishes: the
                                // failure is shown as empty information, posted so it runs after
                                // the dialog preparation finishes.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Get track info for remote MP3
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch. Removal is posted instead of
                    // being done while the dialog is being prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the task and pending item first, so a recreation does not start the fetch again. The
     * dialog work is posted to the activity's handler. StreamInfo.empty() is compared by
     * reference.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String status = "";
                    if (info != null && info != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Radio One and song title Song give Radio One, a
                        // blank line, then Song; an empty song title leaves just the item title.
                        String nowPlaying = (info.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) :
                                item.title;
                        trackInfoTitle = nowPlaying;
                        // A non-zero status selects the online line; the listener counts, the peak
                        // and maximum listeners and the bitrate follow, each on its own line
                        // except the last.
                        if (info.status != 0)
                        {
                            status = getString(R.string.metadata_status_online) + lineSeparator;
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline) + lineSeparator;
                        }
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared so sections left from an earlier item are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Before showing the dialog, we are now showing track info
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(2);

                    final String infoHtml = item.uri;
                    isNewBadHtml(infoHtml);
                }
            });
        }
    }

    /**
     * Keeps share as an always-shown toolbar action when shareVisible is set, and removes it
     * otherwise. Keeps refresh only when refreshNeeded is set, and expands it if a refresh was
     * waiting for the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // If Share menu item is disabled, remove it so that it's not visible
        if (shareVisible)
        {
            // Modify the Share menu item so that it shows a toolbar action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconResId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // See if the refresh action is necessary and visible
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();

        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, or handled with a false result, go on to the base class. The shuffle
     * cases leave the result false, so the base class sees them too, and so do the repeat cases
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int itemId = item.getItemId();
        String message;

        switch (itemId)
        {
            case R.id.refresh:
                // Save the playback state
                savePlaybackState();
                expandPlaylist();
                result = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    message = null;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    message = null;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    message = null;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                message = null;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, message);
                break;

            case R.id.shuffle_mode_on:
                message = null;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, message);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Radio194879.this, audioService.getClass()));
                }
                result = true;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Share text preference: the service's now-playing text plus the current item's
            // shareable uri; failing that, the activity playlist's current item; failing that, a
            // listening-to line with the station name. The no-track string is not shared as a
            // title.
            case R.id.share: {
                String playingTrack = "";
                String stationInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        int noTrack = R.string.no_track;
                        if (!track.equals(getString(noTrack))) {
                            playingTrack = getString(R.string.listening_to, track);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (playingTrack.length() > 0)
                            playingTrack = playingTrack + " ";
                        playingTrack = playingTrack + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    playingTrack = buildNowPlayingText(currentItem);
                }
                if (playingTrack.length() == 0) {
                    int stringId = R.string.listening_to;
                    stationInfo = getString(stringId, StationNames.getName(this, this.stationIndex));
                } else {
                    stationInfo = playingTrack;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stationInfo);
                startActivity(shareIntent);
                result = true;
            }
            break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * The transport buttons talk to the service through intents. Previous and next go to the
     * service only when it is playing this playlist; otherwise they move the local cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            switch (id)
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio194879.this, audioService.getClass());
                        // Play starts at the playlist's current index, or at 0 without a playlist.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, Radio194879.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, Radio194879.this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, Radio194879.this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter ad = recyclerView.getAdapter();
                            if (ad != null)
                                ad.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(Radio194879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, Radio194879.this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                            playlist.next(reason);
                            RecyclerView.Adapter ad = recyclerView.getAdapter();
                            if (ad != null)
                                ad.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(Radio194879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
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

                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles from the mode that getPlaylistMode resolves, not from the
                    // playlist field alone.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
    }

    // Builds the "listening to" text for an item: title, then album, artist and SHOUTcast info in brackets
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title T, album empty, artist B and year Y give T (B, Y), and a shareable uri is
        // appended after a space. A missing title falls back to the uri alone; with neither,
        // listening_to receives an empty string.
        String audioTitle  = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean albumExists = album != null && album.length() > 0;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean shoutcastExists = shoutcast != null && shoutcast.length() > 0;
                if (albumExists || artistExists || shoutcastExists)
                {
                    String withMetadata = title + " (";
                    if (albumExists)
                    {
                        withMetadata += album;
                        if (artistExists)
                            withMetadata += ", " + artist;
                        if (shoutcastExists)
                            withMetadata += ", " + shoutcast;
                    }
                    else if (artistExists)
                    {
                        withMetadata += artist;
                        if (shoutcastExists)
                            withMetadata += ", " + shoutcast;
                    }
                    else if (shoutcastExists)
                    {
                        withMetadata += shoutcast;
                    }
                    title = withMetadata + ")";
                }
                if (item.hasShareableUri())
                {
                    audioTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    audioTitle = title;
                }
            }
            else
            {
                String fileInfo = item.uri;
                if (fileInfo != null && fileInfo.length() > 0)
                {
                    audioTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioTitle);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        // Play the selected item
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, so
     * onContextItemSelected reads both back without extra state. Example: share on row 4 gives
     * group 4 and id 4. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    /**
     * Dispatches on the group id, with the row taken from the item id. It returns true for every
     * group listed, even when a check inside skips the action, and passes unknown groups and id -1
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Sound entries first need the system write-settings permission, then the storage
            // write permission inside setRingtoneWithPermission.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    String shareText = null;
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null)
                        {
                            shareText = buildNowPlayingText(playlistItem);
                            String stationInfo;
                            if (shareText.length() == 0)
                            {
                                int stringId = R.string.listening_to;
                                stationInfo = getString(stringId, StationNames.getName(this, this.stationIndex));
                            }
                            else
                            {
                                stationInfo = shareText;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, stationInfo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                    {
                        // A fresh request code from IdGenerator keeps each autoplay PendingIntent
                        // distinct, so an earlier one with the same request code and an equal
                        // intent is not reused for a new download.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = playlistItem.title;
                        String filename = "Radio194879_playlist.json";

                        // Play the cached audio item after the cache download has completed
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194879_PlaylistManager.getPrefix());
                        if (itemTitle != null && ! itemTitle.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                        // A PendingIntent that reloads the playlist file travels with the play
                        // request, next to the playlist id and the manager prefix.
                        Intent loadIntent = Radio194879_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with the same uri and autoplay intent.
                            if (cacheService != null)
                            {
                                cacheService.download(playlistItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // Start the cache service and download asynchronously
                                Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playlistItem.uri);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a download without autoplay, under the same downloadable, non-live-stream
            // check.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(playlistItem.uri);
                        }
                        else
                        {
                            // Start the cache service and prefetch asynchronously
                            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playlistItem.uri);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs both a playlist and a bound cache service.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
            }
            break;

            // Both groups play the chosen row.
            case 14:
            case 15:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio194879.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case 18:
                // Stop the playlist track and reset the cache entry for it
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // With a bound cache service, the progress goes back to 0 in either branch;
                    // only the current track of the playing playlist is also stopped.
                    boolean stop = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (stop)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or by starting the service
            // with a DELETE action when it is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            // Start the cache service and delete cache asynchronously
                            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 are the sound kinds that setRingtoneWithPermission uses. An empty grant
     * array counts as denial. The pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
                // If write permission was granted, set the sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = (requestCode == 1) ? RingtoneManager.TYPE_RINGTONE : (requestCode == 2) ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
                    setRingtone(ringtoneItemIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneType = -1;
        ringtoneItemIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is not consulted;
     * canWriteSettings is checked again, and a granted permission continues with the stored type
     * and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                {
                    if (canWriteSettings())
                    {
                        if (ringtoneType != -1 && ringtoneItemIndex != -1)
                            setRingtoneWithPermission(ringtoneType, ringtoneItemIndex);
                    }
                    else
                    {
                        ringtoneType = -1;
                        ringtoneItemIndex = -1;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running fetch, with interruption, and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is busy with
     * it, cancels the cache pass, unbinds both services and unregisters the three receivers. It
     * stops the progress loop and the blinker with the time left visible, and collapses the
     * refresh spinner. The cached title and seek bar views are dropped, so the refresh in onStart
     * writes the title again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio194879_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * On return from the background, an expandable playlist reads the manager's status: EXPANDED
     * starts a fresh expansion, and SAVED reloads from the file with a 24-hour maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio194879_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, and
     * binds the cache service while cacheBound is false. It then registers the three receivers and
     * refreshes the controls from whatever the service already reports.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            // Bind to the audio service
            serviceBindPending = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the dialog state and contents, the
     * refresh flags and the status text. The scroll offset is taken from the live scroll view only
     * while the dialog shows; otherwise it is not saved and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // We always call the super class to save the instance of any Views in the layout
        super.onSaveInstanceState(savedInstanceState);

        // Save track information being updated
        if (pendingItem != null)
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);

        // Save latest invalid stream information HTML source
        savedInstanceState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the track information scrollView position if we're showing it
        if (showingTrackInfo && trackInfoView != null)
        {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null)
            {
                trackInfoScrollY = child.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save whether the refresh action is visible in the option menu
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save any current status text
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * A color of -1 leaves the control background as it is; textColor goes to applyToolbarColors,
     * where -1 again means the theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        // Apply the toolbar foreground colors to the controls
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The same title string that onCreate sets on the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194879_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * The body is empty and does not call the base class, so the base class's handling does not
     * run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

}
