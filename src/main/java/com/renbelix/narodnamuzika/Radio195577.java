/*
 * Shows a list of radio streams and tracks, with play, pause and stop controls, a current-time
 * label and a seek bar. The activity binds to AudioService for playback and to AudioCacheService
 * for cached downloads. The playlist is either built at once from resource arrays, or loaded and
 * expanded by the Radio195577_PlaylistManager service, which hands its result back through the
 * static getCurrentPlaylist and a local broadcast. Playback broadcasts update the controls only
 * while the service holds this activity's playlist. Bindings, receivers and cached view references
 * are set up in onStart and released in onStop, so each visible period starts from a fresh
 * connection.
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
import android.os.Parcelable;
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * context menus; refreshList passes this three times when it creates the PlaylistAdapter.
 */
public class Radio195577 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background pass that brings each cache record of the shown playlist into line with the files
     * on disk and, when the audio service is bound, with the current playback state. All reads go
     * through the radio field, which must point at the activity before execute. The Boolean result
     * says whether any record was rewritten, so onPostExecute redraws the list only when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; every playlist, service and file check in doInBackground reads through
         * it, so it must be set before the task runs.
         */
        Radio195577 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true on any rewrite of a cache record; onPostExecute uses it to skip a full
            // list redraw when nothing moved.
            boolean changed = false;
            Playlist playlist = radio.playlist;
            // Both a playlist and a bound cache service are needed, because the records being
            // reconciled live in that service.
            if ((playlist != null) && (radio.audioCacheService != null))
            {
                // Read once per run, so a network change during the loop only takes effect on the
                // next run.
                boolean downloadAllowed  = NetworkState.isDownloadAllowed();
                // With the audio service bound, the pass also fixes play states; without it only
                // the file-existence checks in the second loop run.
                if (radio.audioService != null)
                {
                    boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() takes the
                    // place of the current item; the later checks also require isCurrentPlaylist,
                    // so the comparison only matters when both lists match.
                    AudioItem currentAudioItem =  (isCurrentPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();

                    // Size is read once before the loop; isCancelled is checked before each item,
                    // so a cancel from onStop ends the walk between two items.
                    for (int  i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            // Only URIs the cache service already knows are reconciled here; the
                            // play-state update further down runs for the current item even when
                            // it has no record.
                            if (radio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded is demoted when the cached file
                                // is missing. This stops a row from
                                // offering a local file that cannot be played.
                                if (cacheItem.downloaded)
                                {
                                    if (!radio.isCachedFile(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in state DOWNLOADED without the downloaded flag
                                    // gets the flag when its file exists, or falls back to NONE
                                    // when it does not.
                                    if (radio.isCachedFile(cacheItem.fileName))
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    // Counted as a change in both cases, so the list is redrawn
                                    // even when only the flag was set.
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // While downloads are allowed, a queued record is enqueued again. Live
                                // streams and items that are not downloadable are left alone.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        radio.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                                else
                                {
                                    // Reached for every status except a QUEUED record while
                                    // downloads are allowed; a QUEUED record while downloads are
                                    // blocked passes through here untouched.
                                    if ((status == CacheItem.CacheState.PLAYING) ||
                                            (status == CacheItem.CacheState.STREAMING))
                                    {
                                        // A record still marked PLAYING or STREAMING that is not
                                        // the service's current item of this playlist is set to
                                        // STOPPED, for example after the service moved to the next
                                        // track.
                                        if (!isCurrentPlaylist || !isCurrentAudioItem)
                                        {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item takes its state straight from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped player leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentAudioItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    radio.audioCacheService.setStatus(uri,
                                            (radio.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the disk checks run, with the same rules as
                    // the first loop; play states stay as they were.
                    int n = radio.playlist.size();

                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!radio.isCachedFile(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (radio.isCachedFile(cacheItem.fileName))
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxed because the task is raw-typed; onPostExecute casts the value back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;
            // Auto-unboxing of the result; a cancelled task never touches the list, even if
            // records were rewritten before the cancel.
            if (!isCancelled() && changed)
            {
                if (radio.recyclerView != null)
                {
                    // The whole adapter is redrawn because any row may have had its record
                    // changed.
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the audio service's five broadcasts, registered in onStart, into changes to the title,
     * time, seek bar, buttons and blink. All of them are ignored while the service holds another
     * playlist, so playback started elsewhere does not alter these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                // Enum.valueOf throws on a missing or unknown name, so the service must always
                // send a valid PlaybackState name with this action.
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Playing: rewrite now-playing text and time, show the pause button and keep
                    // the time label steady.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Paused: play button shown and the time label starts blinking until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    // Stopped: seek bar and time return to zero and the title is cleared.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // statusText holds the last text given to setTrackTitle; a title that
                        // already reads the no-track message is kept instead of being blanked.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing: title taken from the service at once, and seek bar and time reset
                    // to the start before the first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // After any state change every row is redrawn so row icons follow the new state;
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null after onStop until resetSeekBar looks it up again; in that case
                // only the time label follows the position.
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent; the same value drives both the
                    // bar progress and the formatted time.
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track message. Non-empty text is replaced
                // by an empty one while the service is stopped, unless the title already reads the
                // no-track message.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped))
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title only when the broadcast carries one; without
                // it the title stays.
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Handles the results of LOAD, SAVE and EXPAND requests sent to Radio195577_PlaylistManager.
     * The resulting playlist is read from the manager's static getCurrentPlaylist, not from the
     * broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one; a service with no playlist at all also counts, and then
                // receives the new list.
                boolean wasServiceUsingCurrentPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded lists always start with the saved repeat mode (off when none is saved)
                // and the stored shuffle mode, whatever was saved with them.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                // valueOf throws if the stored text is not a RepeatMode name; setRepeatMode is
                // what writes this key.
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio195577_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The loaded list replaces the shown one; the new list then takes the saved
                    // repeat mode and the preferred shuffle mode.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncPlaylist copies the service's current index and state
                    // into the new list, refreshList rebinds the adapter to it, and savePlaylist
                    // hands the same instance back to the manager before sending SAVE.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // Only a service that was playing the old version of this list is moved to the
                    // new one; a service on another playlist keeps it.
                    if (wasServiceUsingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this activity sets each time it hands a playlist to
                        // the service.
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // The blink restarts when the service is paused on this list, because the
                    // paused broadcast may have come before this list was loaded.
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinker();
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When loading fails, the list is rebuilt from the resource arrays through a full
                // expand.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // just saved
            }
            else if ("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Like PLAYLIST_LOADED, but repeat starts OFF, nothing is saved here because the
                // expand request itself asked the manager to save, and the now-playing line is
                // left as it is.
                boolean wasServiceUsingCurrentPlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio195577_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (wasServiceUsingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws on a status name that is not a PlaylistStatus; a missing extra
                // skips the switch.
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only a failed expand changes the screen, by stopping the refresh
                        // animation started in expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:;
                    }

                }
            }
        }
    }
    private static boolean autoRestore = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 until onCreate picks the default; it names the station in share texts when no track text
     * is found.
     */
    int stationIndex = -1;
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitle; saved under "StatusText" and shown again on recreation.
     */
    private String statusText;
    /**
     * Pending set-sound request kept across the permission dialog, the system permission prompt
     * and the write-settings screen; -1 in both fields means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the adapter; replaced by loaded or expanded lists, and by the service's
     * own instance when both refer to the same playlist.
     */
    private Playlist playlist;
    /**
     * One Toast reused by showToast, so quick taps replace the text rather than queue new toasts.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int swatchColor;
    private TextView trackTitleView;
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheLoader cacheSetupTask;
    /**
     * Cancelled and dropped in onStop so a pass never outlives the cache binding it reads.
     */
    private Radio195577.CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Set when a bind to the audio service is requested, so onStart does not request a second one
     * before the connection arrives; cleared only in onStop.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Ringtone, notification and alarm entries start off and share starts on;
     * onCreateItemContextMenu and onContextItemSelected both check these flags.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Non-null only while the refresh action is in the menu; startRefreshAnimation falls back to
     * progressStartPending when it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the resource playlist has to go through the manager's load and expand; saved under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    /**
     * Row to play once the list and service are both ready; read from the launching intent on a
     * fresh start, -1 means none, and cleared after first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it then, and it is saved across recreation.
     */
    private boolean progressStartPending;
    private boolean configurationRetained;

    /**
     * Track info dialog state; each of these is written to the instance bundle and restored in
     * onCreate so the dialog reappears with the same content.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI compared by isNotLastBadHtml; a live stream with this URI gets empty info instead of a
     * new stream fetch.
     */
    volatile String lastBadHtml;

    /**
     * Each tick shows or hides the time label and flips blinkVisible, so the label alternates
     * between visible and invisible while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and reposts itself one second later while the service keeps
     * playing, so it stops on its own when playback ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the time then reads 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the time label is updated, and the next run is
                    // posted on that label instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True whenever the bound service holds the same playlist as this activity, whether or not
     * anything is playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False with no cache service or a null or empty name; otherwise true only when the file
     * exists at the path the cache service gives for that name.
     */
    private boolean isCachedFile(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for one row. Album, artist and year are added in that order after the
     * title, comma-separated in parentheses; the item's URI follows when it may be shared. For
     * example, title "Song" with album "A", artist "B" and no year gives "Song (A, B)". Without a
     * title only the URI is used. The result is always passed through the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    // Artist and year are listed after the album only when an album exists;
                    // otherwise the artist comes first, as in "Song (B, 1999)".
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (audioItem.hasShareableUri())
                {
                    // The title is non-empty at this point, so one space always separates it from
                    // the URI.
                    if (title.length() > 0)
                        title += " ";
                    message = title + audioItem.uri;
                }
                else
                {
                    message = title;
                }
            }
            else
            {
                // An item without a title is described by its URI alone, and by an empty string
                // when the URI is empty too.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    message = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, message);

    }

    /**
     * Lower-cases the type word and adds a suffix, giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195577_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // Attribute or resource id to get the parent.
    public String[] getParentClassNamesArray()
    {
        // The parent candidates come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Codes 1, 2 and 3 are the types passed to requestSetAudioPermission. Type 3 starts the
     * service with sound type 4, the value getSoundTypeName reads as alarm. The pending request is
     * cleared afterwards whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(permissionItemIndex, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(permissionItemIndex, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(permissionItemIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reached for every code, including those handed to the superclass.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Second step of a set-sound request: makes sure the app may write external storage, then
     * starts SetRingtoneService. The request type and row are stored first so the result callback
     * can finish the job. With permission already granted the service starts at once; if a
     * rationale is due, a dialog asks first; otherwise the system prompt appears and
     * onRequestPermissionsResult continues. For example, an alarm request uses type 3 and starts
     * the service with type 4.
     */
    private void requestSetAudioPermission(int type, int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than type because the
                                        // dialog answers later; the field still holds the request
                                        // unless the dialog was cancelled.
                                        ActivityCompat.requestPermissions(Radio195577.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
                return;
            }
            // The request code equals the type so that onRequestPermissionsResult can map it back;
            // the stored row stays for that callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        switch (type)
        {
            case 1:
                startSetRingtoneService(permissionItemIndex, 1);
                break;
            case 2:
                startSetRingtoneService(permissionItemIndex, 2);
                break;
            // Type 3 is turned into sound type 4 here as well, matching
            // onRequestPermissionsResult.
            case 3:
                startSetRingtoneService(permissionItemIndex, 4);
                break;
        }
        // Cleared only on this direct path; the dialog and prompt paths clear them in their own
        // callbacks.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positionListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, positionListener)
                .setNegativeButton(R.string.cancel, positionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent, so the manager
     * saves this exact instance to the fixed JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new
                Intent("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.SAVE",
                null, this, Radio195577_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195577_playlist.json");

        Radio195577_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON file; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new
                Intent("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.LOAD",
                null, this, Radio195577_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195577_playlist.json");

        // onCreate and onRestart pass one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; onCreate
        // passes 0 while the track info dialog is showing or being reopened.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Rebuilds the list from resource arrays through the manager. The manager's current playlist
     * is first set to an expander-built list with the path, automatic expand mode, preferred
     * shuffle and repeat OFF. The intent then carries the four resource array ids and asks the
     * manager to save when done. The refresh animation starts here and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new
                Intent("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio195577_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195577/radio_playlist_586937_236164_195577";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195577_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195577_track_files);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195577_track_titles);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195577_track_descriptions);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195577_track_types);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195577_playlist.json");

        // The expanded list is saved to the same JSON file that loadPlaylist reads, so a later
        // load gets this result.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the shown list to the adapter, restores the scroll position and starts any pending
     * playback. The adapter is created only once; later calls swap its playlist. The scroll
     * position comes from "listIndex", which savePlaybackState writes, defaulting to row 0.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio195577));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }

        // Pending playback waits for both a list and a bound service; if the service is not bound
        // yet, onServiceConnected handles the same flags.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so music already playing is not cut off; the pending track is cleared either
                // way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
                return;
            }
            else if (startPlaybackPending)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    private void playTrack(int position)
    {
        // The index is set on the list before the service is told, so the service finds it already
        // current.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter; without an adapter or a row at that position, nothing
        // is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service receives this list with auto-start off, and playback comes from the
                // explicit PLAY intent carrying the row index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateNowPlayingUi read the new now-playing
                // text instead of keeping the old title.
                trackTitleView = null;
                // After onStop the service reference can remain while the binding is gone; the
                // same PLAY intent is then used to bind again.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Gives the service playlist p while keeping the service's current track and state in step. An
     * identical list is passed on unchanged. A different version of the same playlist takes the
     * service's index, or the position of the service's current item if that index is stale. A
     * list that is not the same playlist returns early and is not handed to the service. A service
     * with no playlist receives p directly.
     */
    private void syncPlaylist(Playlist p)
    {
        if ((audioService == null) || (p == null))
            return;
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.prepare();
            // The identity check is against the playlist field, not p; PlaylistManagerReceiver
            // assigns p to the field before calling here, so both are the same list at that point.
            if (!currentPlaylist.isIdentical(playlist))
            {
                if (currentPlaylist.isSamePlaylist(p))
                {
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the item is looked up in p.
                    if ((index == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // Looked up first as an item, then by URI. For example, an item that
                            // moved from row 5 to row 7 in the new version yields 7, which becomes
                            // p's current index.
                            index = p.indexOf(audioItem);
                            if (index == -1)
                                index = p.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index not found in p leaves p's current index as it was.
                    if (p.isValidIndex(index))
                        p.setCurrentIndex(index);
                }
                else
                {
                    // no match
                    return;
                }
            }
            // p takes over the service's playback state so rows show the right play icon.
            p.playbackState = audioService.getState();
        }
        audioService.setPlaylist(p);
        audioService.playerType = 3;
    }

    /**
     * Connection to the cache service. On connect the service switches to the shared cache file
     * and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName cn, IBinder bndr)
        {
            // Reference taken from the binder's serviceRef, the same way as for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) bndr).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195577_cache.dat");
        }

        // Only the flags are reset; the audioCacheService reference stays set after a disconnect.
        public final void onServiceDisconnected(ComponentName cn)
        {
            cacheServiceBound = false;
            cacheSetupTask = null;
        }
    };

    /**
     * Connection to the audio service. On connect it refreshes the controls and reconciles
     * playlists: an empty service receives this list, and a service already on the same playlist
     * lends its instance to the adapter. Pending playback then runs unconditionally, unlike in
     * refreshList.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName cn, IBinder bndr)
        {
            audioService = (AudioService) ((ServiceBinder) bndr).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // The blink restarts when the service is already paused on this list, since the paused
            // broadcast was sent before this connection existed.
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinker();
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or absent service list is replaced by this one, with auto-start off so
                // nothing plays yet.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Adopting the service's instance keeps the current index and state shown
                        // in the rows in step with what plays.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Pending playback starts here because the service is now bound; refreshList may
                // have run earlier without a service.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        // serviceBound false lets playTrack bind again; audioService itself is only cleared in
        // onDestroy.
        public final void onServiceDisconnected(ComponentName cn)
        {
            serviceBound = false;
        }
    };

    /**
     * Refreshes title, time, progress polling and buttons from the service, and does nothing while
     * the service holds another playlist.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isCurrentPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is re-read only when the cached title view was dropped, by playTrack
                // or onStop.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                setCurrentTimeText((seekPosition != -1) ?
                        TimeFormatter.format(seekPosition) : "0:00");
                // Removing before posting keeps a single progressUpdater chain running, even when
                // this method runs many times.
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while this list is the one playing; otherwise play shows.
        // Both buttons are looked up lazily.
        boolean pauseVisible = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility((pauseVisible) ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility((pauseVisible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the blink and forces the time label visible, so it is never left hidden mid-blink;
     * nothing happens while the label is unknown.
     */
    private void stopBlinker()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * From API 23 changing system sounds needs an explicit user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Last step of a set-sound request. It needs mounted external storage, a playlist, a valid row
     * and an item that is not a live stream. Ringtones (type 1) also need a phone service;
     * notification and alarm sounds do not. The item, the playlist folder and the type go to
     * SetRingtoneService. Each failure shows its own toast.
     */
    private void startSetRingtoneService(int itemIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                // Out-of-range rows produce no item and end in the could-not-get-selected-item
                // toast.
                AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (hasPhoneService() || (type != 1))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; request type 3 is turned into 4 before
     * reaching here, and any other value throws.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the screen, restores saved state, then chooses how to get the playlist. A fresh start
     * reads autoplay from the launching intent. If the manager is not busy, an expandable list is
     * requested through loadPlaylist, and a plain list is built at once from resource arrays. If
     * the manager is busy, its broadcast will deliver the list once onStart registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195577_activity_title);

        // The radio control layout is inflated into the music_controls stub; a failed inflate
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in radio_controls instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and this activity handles their clicks in onClick.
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

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean reopenDialog = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info fetch was running when the activity went away;
            // reopenDialog then makes loadPlaylist use a maximum age of 0.
            Parcelable p = savedInstanceState.getParcelable("GettingTrackInfo");
            if (p != null)
            {
                trackInfoItem = (AudioItem) p;
                reopenDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not replay
        // the autoplay request.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is already loading or expanding, no new request is sent.
        if (!Radio195577_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195577_track_types,
                    R.array.Radio195577_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // refreshNeeded makes onCreateOptionsMenu keep the refresh action for expandable
                // lists.
                loadPlaylist((!showingTrackInfo && !reopenDialog) ? 1000L * 60L * 60L * 24L : 0L);
            }
            else
            {
                // Lists that need no expanding are built here from the four resource arrays, with
                // automatic expand mode, preferred shuffle and repeat OFF, and shown at once
                // without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195577/radio_playlist_586937_236164_195577";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio195577_track_files,
                        R.array.Radio195577_track_titles,
                        R.array.Radio195577_track_descriptions,
                        R.array.Radio195577_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On recreation the restored flags are kept; only a fresh start recomputes them
                // from the resources.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195577_track_types,
                        R.array.Radio195577_track_files);
            }
            // An expand already underway shows the refresh animation, or remembers it until the
            // menu exists.
            if (Radio195577_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Share is always shown as an action when visible, or removed otherwise. The refresh action
     * exists only for expandable lists, and a pending refresh animation starts now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that takes the inflater and a false flag, and returns its
        // result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean eventHandled = false;

        switch (item.getItemId())
        {
            // Scroll position and playback state are saved before the list is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            case R.id.goto_current_track:
                eventHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            // Share text priority: the service's now-playing text (unless it is the no-track
            // message) plus the current item's URI when shareable; else the description of this
            // list's current item; else the station name. For example, "Artist - Song" with a
            // shareable item gives listening_to("Artist - Song"), a space, then the URI.
            case R.id.share:
                String message = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track message is not shared as if it were a title.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri()))
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    message = describeItem(playlist.getCurrentItem());
                // Falls back to the station name only when nothing above produced text.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                eventHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            // Shuffle items leave eventHandled false, so after changing the mode the item still
            // goes to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }

        if (eventHandled)
            return true;

        // Returns whatever the superclass reports for items not handled above.
        return ((super.onOptionsItemSelected(item))) ? true : false;
    }

    /**
     * Sets the repeat mode on the service, on the shown list and in the audio preferences;
     * PlaylistManagerReceiver reads the stored value when a list is loaded. A toast shows only for
     * a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String overrideMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        if ((overrideMessage != null) && (overrideMessage.length() > 0))
            showToast(overrideMessage);
    }

    /**
     * Sets the shuffle mode on the shown list, on the service's list (which may be the same
     * object) and in the audio preferences read by getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String overrideMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((overrideMessage != null) && (overrideMessage.length() > 0))
            showToast(overrideMessage);
    }

    /**
     * The stored preference wins; without one the shown list's mode, then the service's mode, then
     * SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored text is not a ShuffleMode name; setPlaylistMode is what
        // writes this key.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
     * fetched. The info view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. Leaving dialog 2 by OK or cancel clears
     * showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the managed dialog forces a new one on the next
                            // showDialog(3), which keeps this cancel listener tied to a fresh
                            // task.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts a fetch
     * each time it is shown: stream info for live streams, asset info for bundled files, remote
     * info otherwise, and each path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;
                    // An empty title shows the track_has_no_title text instead.
                    String titleText = trackInfoTitle;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((titleText == null) || (titleText.length() == 0))
                            titleText = getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when the value is
                    // non-empty, and hides all three otherwise; album, year, the
                    // trackInfoShoutcast lines and description follow the same pattern.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling earlier would use the old content height.
                                scrollView.post(new Runnable() {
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
                }
            }
        }
        else if (id == 3)
        {
            // trackInfoItem is set by the context menu before showDialog(3), or restored after
            // recreation.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml is not fetched again; empty info
                    // is shown at once.
                    if (isNotLastBadHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            public void onTrackInfo(StreamInfo trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask ti = new StreamInfoTask(listener);
                        trackInfoTask = ti;
                        ti.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(StreamInfo trackInfo)
                        {
                            showTrackInfo(audioItem, trackInfo);
                        }
                    };
                    // Assets are opened from the playlist folder; for example folder "music" and
                    // URI "a.mp3" give "music/a.mp3", and an empty or null folder leaves the URI
                    // as it is.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask ti = new AssetInfoTask(listener);
                        trackInfoTask = ti;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                                uri = folder + "/" + uri;

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            ti.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e)
                        {
                            // A missing asset clears the fetch state; removing the dialog and the
                            // toast are posted so they run after the dialog has been shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio195577.this,
                                                getString(R.string.error_could_not_read_title_from_asset,
                                                        audioItem.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask ti = new RemoteInfoTask(listener);
                        trackInfoTask = ti;
                        ti.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch the progress dialog is closed, posted for the same reason.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Called with each fetch result. The task fields are cleared at once so a later cancel does
     * not touch a finished task. Swapping dialogs is posted to the handler, created on the main
     * thread, so callbacks from another thread do not touch views.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, trackInfo);
                    // A new result always starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
    }

    /**
     * Fills the trackInfo fields read by onPrepareDialog. Artist, album and year are always
     * cleared and the description comes from the item. With stream info, trackInfoShoutcast holds
     * five lines: online status, current and unique listeners, peak, maximum and bitrate.
     */
    private void populateTrackInfo(AudioItem audioItem, StreamInfo trackInfo)
    {
        String text = "";
        // An empty result is recognised by identity with StreamInfo.empty(). Any other result adds
        // the stream title under the item title. For example, "Radio X" with stream title "Song"
        // becomes "Radio X", a blank line, then "Song".
        if ((trackInfo != null) && (trackInfo != StreamInfo.empty()))
        {
            String title = trackInfo.getSongTitle();
            String newLine = System.getProperty("line.separator");
            title = (title.length() > 0) ? audioItem.title + newLine + newLine + title : audioItem.title;
            // Any non-zero status counts as online.
            String online = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            text = online + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
            trackInfoTitle = title;
        }
        else
        {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNotLastBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Writes the keys onCreate reads back. The track info item is stored only while a fetch is
     * pending; its presence tells onCreate to reopen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The scroll is read from the live view only while the info dialog shows;
                    // otherwise no scroll is stored and onCreate falls back to 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",  playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers for this visible period; onStop
     * undoes each of them. The audio service is bound with a START intent and player type 3,
     * unless a bind is already done or requested.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new
                    Intent("com.renbelix.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Has an effect only when the service reference survives from an earlier start, because
        // the new binding has not connected yet.
        updateNowPlayingUi();
    }

    /**
     * The menu item id carries the row position and the group id the action, as set by
     * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12
     * download, 13 cancels, 19 deletes, 14 and 15 play, 16 pauses, 17 stops and 18 restarts from
     * zero.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Setting a sound first needs WRITE_SETTINGS; without it the settings screen
                    // opens and onActivityResult resumes with the storage step.
                    if (canWriteSettings())
                    {
                        requestSetAudioPermission(1, itemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudioPermission(2, itemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudioPermission(3, itemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemIndex);
                    return true;
                }
                break;
            // Shares the row's description, or the station name when that is empty.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        boolean isActive = audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download and then play. The cache service is given a PendingIntent for an
            // AudioService PLAY with this row, the player type, the playlist id, the manager
            // prefix and the title. It also carries a second PendingIntent that reloads the saved
            // playlist JSON.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Fresh request codes keep each PendingIntent separate, since
                            // PendingIntents differing only in extras would otherwise be treated
                            // as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio195577_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            Intent loadIntent = Radio195577_PlaylistManager.createLoadIntent(this,
                                    "Radio195577_playlist.json");
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // With a bound cache service the download is started directly;
                                // otherwise a DOWNLOAD intent starts the service with the autoplay
                                // intent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Queues a download without playing, directly or through a DOWNLOAD intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without it the menu item falls through.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row the service is currently playing from this list.
            case 16:
                if (audioService != null)
                {
                    boolean isCurrentTrack = false;
                    if (playlist != null)
                    {
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null)
                {
                    boolean isCurrentTrack = false;
                    if (playlist != null)
                    {
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Restarting from zero stops the row first if it is playing, then resets its stored
            // progress; the list is redrawn only when something was reset.
            case 18:
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        boolean needAdapterUpdate = false;
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needAdapterUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needAdapterUpdate = true;
                        }
                        if (needAdapterUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that match a case but take no action still reach here and report the item
        // handled.
        return true;
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed; OK opens the
     * system screen for this app with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When the user comes back from the write-settings screen with the grant, the stored
        // request continues into the storage step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1))
                    requestSetAudioPermission(permissionRequestCode, permissionItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play gives the service this list and starts at its current row, or row 0 without a list.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Previous and next go to the service only while it holds this list; otherwise they
            // just move the list's selection and redraw, without starting playback.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistMode reports.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a
            // list it starts from OFF and moves to ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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
     * Each entry uses the row position as item id and an action code as group, which
     * onContextItemSelected decodes. The info entry needs an item; the ringtone entry also needs a
     * phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * A device with no TelephonyManager counts as having phone service; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 means take the text colour from the toolbar theme; any other value is used as given.
     * Play, pause and stop are tinted with it and the title and time take it as their text colour.
     * When the theme attribute cannot be resolved and -1 is passed, the previous textColor stays.
     */
    private void applyToolbarColor(int inputColor)
    {
        if (inputColor != -1)
        {
            textColor = inputColor;
        }
        else
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context harmonizedColor = ThemeUtils.getThemedContext(this, themeResId);
                textColor = ThemeUtils.getTextColor(harmonizedColor);
            }
        }
        // The accent starts equal to the text colour and is replaced by the theme's accent when
        // the toolbar theme resolves.
        accentColor = textColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context harmonizedColor = ThemeUtils.getThemedContext(this, themeResId);
            accentColor = ThemeUtils.getAccentColor(harmonizedColor, textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null)
            nowPlaying.setTextColor(textColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch; the controls background changes only when a swatch arrives and
        // music_controls is found.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configurationRetained = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
     * reloads with a one-day age limit, and any other status leaves the list as it is.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio195577_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A named preferences file, unlike getPreferences, which belongs to this activity class; the
     * repeat and shuffle modes live here.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, stored as row 0 so refreshList scrolls to the top.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1)
                listPosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null)
                    {
                        // The list's playback state is stored by name together with its current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then puts bar and time back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String newTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newTime);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so saved state and the stopped
        // checks see the latest text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Collapses the refresh action and clears any pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise marks the start as pending
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
            progressStartPending = true;
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding it. Then cancels the
     * sync pass, unbinds both services, unregisters the receivers, stops progress polling, drops
     * cached views and stops the animations.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio195577_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next start look them up again and lets
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopBlinker();

        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch and clears the service reference, so callbacks arriving after
     * destruction see no service.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void startBlinker()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * After a delayed ad load, the content ad is loaded again into the same container.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
