/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the UI in step with both through
 * local broadcasts. The playlist comes from one of two sources. Radio194838_PlaylistManager loads
 * a saved JSON copy or expands resource arrays, then replies with PLAYLIST_* broadcasts. When the
 * resources are not expandable, onCreate builds the playlist at once instead. The activity and the
 * service share a playlist through isSamePlaylist checks, and service broadcasts are ignored
 * unless the service is on this playlist. Services are bound and receivers registered in onStart
 * and released in onStop, so broadcasts only reach the screen while it is started.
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
 * Serves as its own click listener and as both PlaylistAdapter callbacks, which is why
 * refreshTrackList passes the activity three times to the adapter constructor.
 */
public class Radio194838 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of the screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Handles the replies of Radio194838_PlaylistManager. It is registered in onStart and
     * unregistered in onStop, so replies that arrive while the screen is stopped are not seen
     * here; onRestart reads the manager's stored status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The decision is made before the playlist field is replaced, comparing the
                // service's playlist with the old one. It is true when the service has no
                // playlist, or when the service holds the list this screen showed before. When the
                // service is busy with another playlist, it stays false and the service keeps that
                // playlist.
                boolean startPlaying = false;

                if (Radio194838.this.audioService != null)
                {
                    Playlist oldPlaylist = Radio194838.this.audioService.getPlaylist();
                    if ((oldPlaylist == null) || oldPlaylist.isSamePlaylist(Radio194838.this.playlist))
                        startPlaying = true;
                }

                // Repeat is set from the stored REPEAT_MODE preference on every load, OFF when none
                // is stored.
                String savedRepeat = Radio194838.this.getPrefs().getString("REPEAT_MODE", null);
                // Enum.valueOf throws IllegalArgumentException for a string that is not a
                // RepeatMode name. setRepeatMode writes r.name(), so values stored by this class
                // round-trip.
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                // getPlaybackOrder prefers the stored PLAYLIST_MODE, so a shuffle choice made
                // earlier survives a reload.
                Playlist.ShuffleMode shuffleMode = Radio194838.this.getPlaybackOrder();

                // The manager hands the loaded playlist over through a static slot rather than
                // through the broadcast intent; a null slot leaves the current playlist and UI
                // untouched.
                Playlist playlist = Radio194838_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio194838.this.playlist = playlist;
                    Radio194838.this.playlist.repeatMode = repeatMode;
                    Radio194838.this.playlist.shuffleMode = shuffleMode;

                    // Runs before refreshTrackList so the service's current index and playback
                    // state are copied into the loaded list before the adapter draws it. This
                    // method may also pass the list to the service on its own, even when
                    // startPlaying is false.
                    Radio194838.this.setLoadedPlaylistState(Radio194838.this.playlist);
                    Radio194838.this.refreshTrackList();
                    // Writes the list back through the manager with the freshly applied repeat and
                    // shuffle modes.
                    Radio194838.this.savePlaylist();

                    // Only swaps the service's playlist; no play intent is sent here, so a loaded
                    // list never starts audio by itself.
                    if (startPlaying)
                    {
                        Radio194838.this.audioService.setPlaylist(Radio194838.this.playlist);
                        Radio194838.this.audioService.playerType = 3;
                    }

                    Radio194838.this.updateNowPlaying();
                    // Restarts the blinking time display when the service is paused on this list,
                    // since a reload does not deliver a fresh Paused broadcast.
                    if ((Radio194838.this.audioService != null) &&
                        Radio194838.this.isPlayingThisPlaylist())
                    {
                        if (Radio194838.this.audioService.getState() == AudioService.PlaybackState.Paused)
                            if (Radio194838.this.blinker != null)
                                Radio194838.this.blinker.start();
                    }
                }
            }
            else
            if ("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand it.
                Radio194838.this.expandPlaylist();
            }
            else
            if ("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same test as in the loaded case, made before the playlist field is replaced.
                boolean startPlaying = false;
                if (Radio194838.this.audioService != null)
                {
                    Playlist oldPlaylist = Radio194838.this.audioService.getPlaylist();
                    if ((oldPlaylist == null) || oldPlaylist.isSamePlaylist(Radio194838.this.playlist))
                        startPlaying = true;
                }

                // Unlike the loaded case, repeat is reset to OFF here instead of reading the
                // REPEAT_MODE preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio194838.this.getPlaybackOrder();

                Playlist playlist = Radio194838_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio194838.this.playlist = playlist;
                    Radio194838.this.playlist.repeatMode = repeatMode;
                    Radio194838.this.playlist.shuffleMode = shuffleMode;

                    Radio194838.this.setLoadedPlaylistState(Radio194838.this.playlist);
                    // No savePlaylist call here; expandPlaylist asks the manager to save by itself
                    // through SAVE_AFTER_EXPANDING.
                    Radio194838.this.refreshTrackList();

                    if (startPlaying)
                    {
                        Radio194838.this.audioService.setPlaylist(Radio194838.this.playlist);
                        Radio194838.this.audioService.playerType = 3;
                    }
                }
                // Stops the refresh spinner even when the manager's slot held no playlist, so the
                // action view does not keep spinning.
                Radio194838.this.stopRefreshAnimation();
            }
            else
            if ("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else
            if ("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistStatus name; PlaylistStatus.valueOf throws for any
                // other string. A missing extra skips the whole block.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion failure has a visible effect: it stops the spinner that
                    // expandPlaylist started. Saving and loading errors are ignored.
                    switch (status)
                    {
                        case ERROR_EXPANDING :
                            Radio194838.this.stopRefreshAnimation();
                            break;

                        case ERROR_SAVING :
                        case ERROR_LOADING :
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track on a background thread. It
     * returns a Boolean telling whether any record was changed, and onPostExecute redraws the list
     * only in that case. onStop cancels the instance held in refreshTask.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by whoever creates the task, before execute; doInBackground dereferences it
         * with no null check.
         */
        Radio194838 activity;

        @Override
        protected final Object doInBackground(Object[] trackRange_)
        {
            // Becomes true on any record change, and also on every pass where the service's
            // current track is playing or paused.
            boolean listChanged = false;

            if ((activity.playlist != null) &&
                (activity.cacheService != null))
            {
                // The setting is read once, so the whole pass uses the same value.
                boolean downloadQueuedAllowed = NetworkState.isDownloadAllowed();

                // With a bound player service, the pass also fixes playback states; without one,
                // the else branch only checks that cached files exist.
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one. The checks below also require thisPlaylist, so no track here
                    // gets a playing state in that case.
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem
                        = (thisPlaylist ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Cancellation is checked once per track, so cancel(true) from onStop ends
                        // the loop at the next track.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String trackUri = item.uri;

                            boolean thisItem = item.isSameAs(currentItem);

                            // Normal cache synchronization.
                            if (activity.cacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A record marked cached is kept only if a non-empty file name
                                // resolves to an existing file. Otherwise the cached flag is
                                // cleared.
                                if (cacheItem.downloaded)
                                {
                                    // Cleanup to avoid having cache items on hand that
                                    // aren't actually in the cache.
                                    boolean cacheFileExists
                                        = ((activity.cacheService != null) &&
                                           (cacheItem.fileName != null) &&
                                           (cacheItem.fileName.length() > 0) &&
                                           (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    // Example: a record flagged downloaded whose fileName is ""
                                    // fails the check, so its flag is cleared and the list is
                                    // marked changed.
                                    if (!cacheFileExists)
                                    {
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        listChanged = true;
                                    }
                                }
                                else
                                {
                                    // The reverse mismatch: the state says DOWNLOADED but the flag
                                    // is clear. The flag is restored when the file is present;
                                    // otherwise the state drops to NONE. Either way the row
                                    // changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cacheFileExists
                                            = ((activity.cacheService != null) &&
                                               (cacheItem.fileName != null) &&
                                               (cacheItem.fileName.length() > 0) &&
                                               (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                        if (cacheFileExists)
                                            activity.cacheService.setDownloaded(trackUri, true);
                                        else
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued download is re-sent only when downloads are allowed
                                // right now and the track is downloadable and not a live stream.
                                // Otherwise a queued record stays as it is.
                                if (downloadQueuedAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one cannot be live, so it becomes STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                    {
                                        // If this track is not the one playing now, then we
                                        // know it was interrupted.
                                        if (!thisPlaylist || !thisItem)
                                        {
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            listChanged = true;
                                        }
                                    }
                                }
                            }

                            // Mark the service's current track with its playback state.
                            if (thisPlaylist && thisItem)
                            {
                                // Rewrites the current track's state on every pass from what the
                                // service reports. Streaming takes precedence over plain playing.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);

                                    listChanged = true;
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only the file checks run. Records that are already
                    // consistent reach a continue, so they do not set listChanged. Queued and
                    // playing states are left alone in this branch.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String trackUri = item.uri;

                            // Normal cache synchronization.
                            if (activity.cacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded)
                                {
                                    // Cleanup to avoid having cache items on hand that
                                    // aren't actually in the cache.
                                    boolean cacheFileExists
                                        = ((activity.cacheService != null) &&
                                           (cacheItem.fileName != null) &&
                                           (cacheItem.fileName.length() > 0) &&
                                           (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!cacheFileExists)
                                        activity.cacheService.setDownloaded(trackUri, false);
                                    else
                                        continue;
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cacheFileExists
                                            = ((activity.cacheService != null) &&
                                               (cacheItem.fileName != null) &&
                                               (cacheItem.fileName.length() > 0) &&
                                               (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (cacheFileExists)
                                            activity.cacheService.setDownloaded(trackUri, true);
                                        else
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                        continue;
                                }

                                // Reached only after one of the cache calls above changed the
                                // record.
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed because the task uses the raw AsyncTask type; onPostExecute casts it back.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean result = (Boolean)resultObj;

            // A cancelled task or an unchanged list skips the redraw, which keeps the adapter from
            // flashing after every sync.
            if (!isCancelled() && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts; both are
     * ignored, so setting a ringtone gives no feedback on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing.
            }
            else
            if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing.
            }
        }
    }

    /**
     * Maps AudioService broadcasts onto the player controls, the title, the time text and the list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Drops every broadcast while no service is bound, no playlist is set, or the service
            // is on another playlist, so playback started elsewhere does not touch this UI.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; Enum.valueOf throws on an unknown
                // or missing name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {

                    // A new track is starting. The title shows the service's now-playing text, the
                    // pause button appears, blinking stops, and the seek bar and time are reset to
                    // 0:00 until position broadcasts arrive.
                    case Preparing :
                        if (Radio194838.this.audioService != null)
                        {
                            String title = Radio194838.this.audioService.getNowPlayingText();
                            Radio194838.this.setTitleText(title);
                        }
                        Radio194838.this.updatePlayPauseButtons(true);
                        if ((Radio194838.this.blinker != null) && (Radio194838.this.timeText != null))
                        {
                            Radio194838.this.blinker.stop();
                            Radio194838.this.timeText.setVisibility(View.VISIBLE);
                        }
                        if (Radio194838.this.seekBar != null)
                            Radio194838.this.seekBar.setProgress(0);
                        Radio194838.this.setTimeText("0:00");
                        break;

                    case Playing :
                        Radio194838.this.updateNowPlaying();
                        Radio194838.this.updatePlayPauseButtons(true);
                        if ((Radio194838.this.blinker != null) && (Radio194838.this.timeText != null))
                        {
                            Radio194838.this.blinker.stop();
                            Radio194838.this.timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the blinker flips the time text between visible and invisible
                    // each tick.
                    case Paused :
                        Radio194838.this.updatePlayPauseButtons(false);
                        if (Radio194838.this.blinker != null)
                            Radio194838.this.blinker.start();
                        break;

                    case Stopped :
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (Radio194838.this.seekBar == null)
                            Radio194838.this.seekBar = (SeekBar)Radio194838.this.findViewById(R.id.seekbar);
                        if (Radio194838.this.seekBar != null)
                            Radio194838.this.seekBar.setProgress(0);
                        Radio194838.this.setTimeText("0:00");
                        Radio194838.this.updatePlayPauseButtons(false);
                        if ((Radio194838.this.blinker != null) && (Radio194838.this.timeText != null))
                        {
                            Radio194838.this.blinker.stop();
                            Radio194838.this.timeText.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the no-track text, so a stopped
                        // player shows either nothing or that text.
                        if ((Radio194838.this.statusText != null) &&
                            !Radio194838.this.statusText.equals(Radio194838.this.getString(R.string.no_track)))
                            Radio194838.this.setTitleText("");
                        break;

                    default :
                        break;

                }

                // Redraws every row so state icons follow the new playback state; recyclerView is
                // set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = Radio194838.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Radio194838.this.seekBar != null)
                {
                    // The position extra is in milliseconds and drives both the seek bar and the
                    // formatted time; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194838.this.seekBar.setProgress(position);
                    Radio194838.this.setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio194838.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. After a stop, a late
                // text update is blanked so the old status does not come back.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = Radio194838.this.getString(R.string.no_track);
                else
                if ((Radio194838.this.audioService != null) &&
                    (Radio194838.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (Radio194838.this.statusText != null) &&
                    !Radio194838.this.statusText.equals(Radio194838.this.getString(R.string.no_track)))
                {
                    // Don't restore the "Now listening to ..." status after playback stopped.
                    nowPlayingText = "";
                }
                Radio194838.this.setTitleText(nowPlayingText);
            }
            else
            if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (error != null)
                    Radio194838.this.setTitleText(error);
            }
        }
    }

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; every use in this class
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Tracks the cacheConnection binding; onStart binds only when it is false and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    private CacheLoader cacheHandle;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list this screen shows. When the service already holds the same playlist,
     * onServiceConnected replaces this field with the service's instance so both share one current
     * index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeText;
    private TextView titleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true once onServiceConnected runs. bindPending blocks a second
     * bindService while a bind is outstanding, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Links this screen to AudioService: it stores the service reference, refreshes the
     * now-playing UI, shares the playlist, and runs any autoplay request that waited for the
     * connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            // The binder exposes the service through serviceRef; the null checks below cover a
            // null result.
            Radio194838.this.audioService = (AudioService)binder.serviceRef.get();
            Radio194838.this.serviceBound = true;
            Radio194838.this.updateNowPlaying();

            if ((Radio194838.this.audioService != null) &&
                Radio194838.this.isPlayingThisPlaylist())
            {
                if (Radio194838.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    if (Radio194838.this.blinker != null)
                        Radio194838.this.blinker.start();
            }

            // An empty or missing service playlist gets this list without autostart. If the
            // service already holds this same playlist, its instance is adopted instead so the
            // adapter shows the service's current track.
            if ((Radio194838.this.playlist != null) && (Radio194838.this.audioService != null))
            {
                Playlist oldPlaylist = Radio194838.this.audioService.getPlaylist();
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0))
                {
                    Radio194838.this.audioService.setPlaylist(Radio194838.this.playlist);
                    Radio194838.this.audioService.playerType = 3;
                    Radio194838.this.audioService.setAutoStart(false);
                }
                else
                {
                    if (Radio194838.this.playlist.isSamePlaylist(oldPlaylist))
                    {
                        Radio194838.this.playlist = oldPlaylist;
                        Radio194838.this.audioService.playerType = 3;
                        Radio194838.this.audioService.setAutoStart(false);

                        // Assumes the adapter set by refreshTrackList is a PlaylistAdapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio194838.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                }

                // An explicit AutoPlayTrack index from the launch intent takes precedence over the
                // generic pending flag, which plays track 0. Both are cleared so only one track
                // starts.
                if (Radio194838.this.autoPlayIndex >= 0)
                {
                    Radio194838.this.playTrack(Radio194838.this.autoPlayIndex);
                    Radio194838.this.autoPlayIndex = -1;
                    Radio194838.this.autoPlayPending = false;
                }
                else
                if (Radio194838.this.autoPlayPending)
                {
                    Radio194838.this.playTrack(0);
                    Radio194838.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio194838.this.serviceBound = false;
        }
    };
    /**
     * Binds AudioCacheService. On connect it selects the shared cache file and then merges and
     * deletes the activity-specific one; these two calls run in this order on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            Radio194838.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Radio194838.this.cacheBound = true;

            Radio194838.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio194838.this.cacheService.mergeAndDeleteCache("Radio194838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Both fields are cleared so later code sees no live cache binding.
            Radio194838.this.cacheBound = false;
            Radio194838.this.cacheHandle = null;
        }
    };

    /**
     * Mirrors the last text passed to setTitleText. It is saved in the instance state and compared
     * with the no-track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * Each tick shows the time text when blinkState is true and hides it otherwise, then flips the
     * flag, so the text alternates on every tick. Callers that stop the blinker also force the
     * text visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Radio194838.this.timeText != null)
            {
                Radio194838.this.timeText.setVisibility((Radio194838.this.blinkState ? View.VISIBLE : View.INVISIBLE));
                Radio194838.this.blinkState = !Radio194838.this.blinkState;
            }
        }
    });
    private boolean blinkState = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on the
     * UI thread. Track-info callbacks use it to get back from background tasks.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends on its own after a pause or stop. updateNowPlaying removes a
     * pending post before adding one, so at most one chain runs.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Radio194838.this.audioService != null)
            {
                if (Radio194838.this.seekBar != null)
                {
                    int msecs = Radio194838.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows 0:00 instead
                    // of formatting -1.
                    if (msecs != -1)
                    {
                        Radio194838.this.seekBar.setProgress(msecs);
                        Radio194838.this.setTimeText(TimeFormatter.format(msecs));
                    }
                    else
                    {
                        Radio194838.this.seekBar.setProgress(msecs);
                        Radio194838.this.setTimeText("0:00");
                    }
                    if (Radio194838.this.audioService.isPlaying())
                        Radio194838.this.seekBar.postDelayed(Radio194838.this.progressTicker, 1000);
                }
                else
                {
                    // Without a seek bar, only the time text is updated, and the repost goes
                    // through timeText, which setTimeText has just looked up.
                    int msecs = Radio194838.this.audioService.getPosition();
                    if (msecs != -1)
                        Radio194838.this.setTimeText(TimeFormatter.format(msecs));
                    else
                        Radio194838.this.setTimeText("0:00");
                    if (Radio194838.this.audioService.isPlaying())
                        Radio194838.this.timeText.postDelayed(Radio194838.this.progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
     * does nothing.
     */
    @Override
	public void onClick(View v)
	{
        if (v != null)
        {
            final int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play always hands this playlist to the service first, so pressing play moves the
                // service onto this list even if it was playing another. The track index falls
                // back to 0 without a playlist.
                if (Radio194838.this.audioService != null)
                {
                    Radio194838.this.audioService.setPlaylist(Radio194838.this.playlist);
                    Radio194838.this.audioService.playerType = 3;
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getPlayAction(),
                                                      null,
                                                      Radio194838.this,
                                                      Radio194838.this.audioService.getClass());
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                                           (Radio194838.this.playlist != null ? Radio194838.this.playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (viewId == R.id.pause)
            {
                // Pause and stop only act with a bound service; without one the tap is ignored.
                if (Radio194838.this.audioService != null)
                {
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getPauseAction(),
                                                      null,
                                                      Radio194838.this,
                                                      Radio194838.this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            if (viewId == R.id.stop)
            {
                if (Radio194838.this.audioService != null)
                {
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getStopAction(),
                                                       null,
                                                       Radio194838.this,
                                                       Radio194838.this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            if (viewId == R.id.prev)
            {
                // When the service plays this list, it moves the track. Otherwise only the local
                // cursor moves and the rows are redrawn; no audio starts.
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getPreviousAction(),
                                                      null,
                                                      Radio194838.this,
                                                      Radio194838.this.audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (Radio194838.this.playlist != null)
                    {
                        Radio194838.this.playlist.previous();
                        RecyclerView.Adapter adapter = Radio194838.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Radio194838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getNextAction(),
                                                      null,
                                                      Radio194838.this,
                                                      Radio194838.this.audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (Radio194838.this.playlist != null)
                    {
                        Radio194838.this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = Radio194838.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Radio194838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so the next tap turns shuffle off.
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else
            if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;

                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is going away, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the track position as its item id and the action as its group id;
     * onContextItemSelected decodes both. An invalid position adds nothing, and the ringtone entry
     * also needs a device that reports a phone type.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194838_activity_title);
    }

    /**
     * These fields hold the contents of the track-info dialog. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and its presence forces a
     * playlist reload on recreation.
     */
    AudioItem pendingItem;

    boolean showingTrackInfo;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it, and the result
     * callbacks clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from and saved to the instance state. When a live stream's URL equals this value,
     * the track-info dialog skips the stream query.
     */
    volatile String lastBadUrl;
    /**
     * Decided in onCreate; it selects manager loading over an in-place build and enables the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A value of -1 means no explicit track is waiting to autoplay.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared in
     * onPause.
     */
    private boolean changingConfig;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh spinner should run, or, via updateRefreshMenu, should start once the
     * menu item exists.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefresh;

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String TRACK_INFO_DIALOG_SCROLLY_KEY           = "TrackInfoScrollY";
    private static final String TRACK_INFO_DIALOG_SHOWING_KEY           = "ShowingTrackInfo";
    private static final String LAST_BAD_7HTML_URI_KEY                  = "LastBad7Html";
    private static final String PENDING_TRACK_INFO_ITEM_KEY             = "GettingTrackInfo";
    private static final String START_PROGRESS_SPINNING_KEY             = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY                 = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY                 = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY                         = "StatusText";

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog flow.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Applies the mode to the screen's list and to the service's list, which may be the same
     * object. It then persists PLAYLIST_MODE for getPlaybackOrder to read back. commit writes
     * synchronously, so the value is stored before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null)
            p.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Repeat goes through the service's setter rather than a field write. The REPEAT_MODE
     * preference it saves is reapplied on the next PLAYLIST_LOADED broadcast.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String description)
    {
        if (audioService != null)
            audioService.setRepeatMode(r);

        if (playlist != null)
            playlist.repeatMode = r;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", r.name());
                editor.commit();
            }
        }
        if ((description != null) && (description.length() > 0))
            showToast(description);
    }

    /**
     * Shows share as a toolbar action or removes it, and keeps refresh only when needRefresh is
     * set. A spin requested before the menu existed is applied here through updateRefreshMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                updateRefreshMenu();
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
     * Handles the context menu entries added in onCreateItemContextMenu and the cache and playback
     * groups. Most groups that break out of the switch still return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // item.getItemId() is the track's position in the list (0-based).
        final int menuItemId = item.getItemId();
        if (menuItemId == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId)
        {

            // Ringtone, notification and alarm each need WRITE_SETTINGS first. With it, the
            // storage permission check follows; without it, an explanation dialog leads to the
            // system settings screen. The result is handled asynchronously either way, so the menu
            // event is consumed.
            case 1 :
            {
                if (!ringtoneAllowed)
                    break;
                if (canWriteSettings())
                    setRingtoneAfterPermission(REQUEST_CODE_RINGTONE, menuItemId);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, menuItemId);
                return true;
            }

            case 2 :
            {
                if (!notificationAllowed)
                    break;
                if (canWriteSettings())
                    setRingtoneAfterPermission(REQUEST_CODE_NOTIFICATION, menuItemId);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, menuItemId);
                return true;
            }

            case 3 :
            {
                if (!alarmAllowed)
                    break;
                if (canWriteSettings())
                    setRingtoneAfterPermission(REQUEST_CODE_ALARM, menuItemId);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_ALARM, menuItemId);
                return true;
            }

            // Shares the chosen track as plain text through ACTION_SEND, using the station name
            // when the built text is empty. No chooser is used, so the system picks the handler.
            case 4 :
            {
                if (!shareAllowed)
                    break;
                Intent xport = null;
                String text = "";
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(menuItemId);
                    if (listItem != null)
                    {
                        text = buildNowPlayingText(listItem);
                        if (text.length() == 0)
                        {
                            String brand = StationNames.getName(this, stationIndex);
                            text = getString(R.string.listening_to, brand);
                        }
                        xport = new Intent(android.content.Intent.ACTION_SEND);
                        xport.setType("text/plain");
                        xport.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(Radio194838.this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Radio194838.this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (xport != null)
                {
                    startActivity(xport);
                    return true;
                }
                break;
            }

            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
            case 6 :
            {
                if (Radio194838.this.playlist != null)
                {
                    AudioItem listItem = Radio194838.this.playlist.getItem(menuItemId);
                    if (listItem != null)
                    {
                        listItem.type.isLiveStream();
                        Radio194838.this.pendingItem = listItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Downloads the track and hands the cache a PendingIntent that starts AudioService on
            // this track. That intent carries the playlist id, the manager prefix, the title, and
            // a nested PendingIntent that reloads the saved playlist file.
            case 11 :
            {
                // Download the track and play it once it is cached.
                if (Radio194838.this.playlist != null)
                {
                    AudioItem listItem = Radio194838.this.playlist.getItem(menuItemId);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep the two PendingIntents
                        // distinct, since PendingIntents with equal request codes and intents that
                        // differ only in extras are reused by the system.
                        int requestCode = IdGenerator.next();
                        Playlist p = Radio194838.this.playlist;
                        String title = listItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio194838_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        Intent loadIntent = Radio194838_PlaylistManager.createLoadIntent(this, "Radio194838_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(Radio194838.this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same URI and autoplay data starts the service.
                        if (Radio194838.this.cacheService != null)
                            Radio194838.this.cacheService.download(listItem.uri, false, true, autoplayIntent);
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       Radio194838.this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            // Queues the download without autoplay, through the bound service or a DOWNLOAD
            // intent.
            case 12 :
            {
                if (Radio194838.this.playlist != null)
                {
                    AudioItem listItem = Radio194838.this.playlist.getItem(menuItemId);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
                    {
                        if (Radio194838.this.cacheService != null)
                            Radio194838.this.cacheService.enqueueDownload(listItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       Radio194838.this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            Radio194838.this.startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback, so without one
            // the event just breaks out.
            case 13 :
            {
                if ((Radio194838.this.playlist != null) && (Radio194838.this.cacheService != null))
                {
                    AudioItem listItem = Radio194838.this.playlist.getItem(menuItemId);
                    if (listItem != null)
                    {
                        Radio194838.this.cacheService.cancelDownload(listItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14 :
            case 15 :
                playTrack(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the service's current track on this
            // same playlist.
            case 16 :
            {
                if ((Radio194838.this.audioService != null) &&
                    (Radio194838.this.playlist != null) &&
                    Radio194838.this.playlist.isSamePlaylist(Radio194838.this.audioService.getPlaylist()) &&
                    Radio194838.this.playlist.isCurrentIndex(menuItemId))
                {
                    Radio194838.this.audioService.playerType = 3;
                    Radio194838.this.audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getPauseAction(),
                                                      null,
                                                      Radio194838.this,
                                                      Radio194838.this.audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            }

            case 17 :
            {
                if ((Radio194838.this.audioService != null) &&
                    (Radio194838.this.playlist != null) &&
                    Radio194838.this.playlist.isSamePlaylist(Radio194838.this.audioService.getPlaylist()) &&
                    Radio194838.this.playlist.isCurrentIndex(menuItemId))
                {
                    Radio194838.this.audioService.playerType = 3;
                    Radio194838.this.audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(Radio194838.this.audioService.getStopAction(),
                                                      null,
                                                      Radio194838.this,
                                                      Radio194838.this.audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            }

            // Resets the stored progress of the chosen track to 0. If it is the service's current
            // track on this playlist, playback is stopped first. The rows are redrawn only when
            // something changed.
            case 18 :
            {
                if ((Radio194838.this.audioService != null) && (Radio194838.this.playlist != null))
                {
                    boolean changed = false;
                    if (Radio194838.this.playlist.isSamePlaylist(Radio194838.this.audioService.getPlaylist()) &&
                        Radio194838.this.playlist.isCurrentIndex(menuItemId))
                    {
                        Radio194838.this.audioService.playerType = 3;
                        Radio194838.this.audioService.setAutoStart(false);
                        Radio194838.this.audioService.stopPlayback();
                        if (Radio194838.this.cacheService != null)
                            Radio194838.this.cacheService.setProgress(Radio194838.this.playlist.getUri(menuItemId), 0);
                        changed = true;
                    }
                    else
                    if (Radio194838.this.cacheService != null)
                    {
                        Radio194838.this.cacheService.setProgress(Radio194838.this.playlist.getUri(menuItemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = Radio194838.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent.
            case 19 :
            {
                if (Radio194838.this.playlist != null)
                {
                    AudioItem listItem = Radio194838.this.playlist.getItem(menuItemId);
                    if (listItem != null)
                    {
                        if (Radio194838.this.cacheService != null)
                        {
                            Radio194838.this.cacheService.deleteCachedFile(listItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                                       null,
                                                       Radio194838.this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            default :
                return super.onContextItemSelected(item);

        }

        // Groups that break out of the switch, including ones whose preconditions failed, end here
        // and still report the event as handled.
        return true;
    }

    /**
     * Handles the toolbar options; anything not marked processed goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId())
        {

            // Repeat options need a playlist, while shuffle options apply even without one,
            // because setShuffleMode also persists the choice.
            case R.id.repeat_mode_off :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.shuffle_mode_on :
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off :
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Prefers the service's current track, even one on another playlist: "listening to"
            // with its title, then its URI when shareable. Otherwise it uses this list's current
            // item, and as a last resort the station name.
            case R.id.share :
            {
                Intent xport = null;
                String text = "";
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0)
                {
                    String brand = StationNames.getName(this, stationIndex);
                    text = getString(R.string.listening_to, brand);
                }
                xport = new Intent(android.content.Intent.ACTION_SEND);
                xport.setType("text/plain");
                xport.putExtra(android.content.Intent.EXTRA_TEXT, text);
                processed = true;
                startActivity(xport);
                break;
            }

            // Saves the scroll position and playback state before expanding, so refreshTrackList
            // can scroll back once PLAYLIST_EXPANDED arrives.
            case R.id.refresh :
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.stop :
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),
                                          null,
                                          Radio194838.this,
                                          audioService.getClass());
                    startService(i);

                }
                processed = true;
                break;
            }

            case R.id.goto_current_track :
            {
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * A swatch of -1 means no color was found. The controls keep their background and only the
     * text and icon colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;

            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llControls != null)
                llControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(swatchTitleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Derives the icon color from the toolbar theme when no swatch color is given; if the theme
     * attribute doesn't resolve, iconColor keeps its previous value. iconTint is the theme's
     * accent color, falling back to iconColor. The method colors the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyToolbarTheme(int swatchTitleTextColor)
    {
        if (swatchTitleTextColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                swatchTitleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                iconColor = swatchTitleTextColor;
            }
        }
        else
            iconColor = swatchTitleTextColor;

        iconTint = iconColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(iconColor);

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);

        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private int toolbarColor;

    /**
     * Stays -1 until onCreate fills in StationNames' default index.
     */
    int stationIndex = -1;

    //---------------------------------------------------------------------------------------------

    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Carry the requested sound type and the track position across the permission dialog, the
     * settings screen and the runtime permission request. -1 means nothing is pending, and every
     * outcome resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Treats a missing TelephonyManager as phone-capable. PHONE_TYPE_NONE marks a device with no
     * voice radio.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephony
            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
            return true;

        if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    /**
     * Remembers the request, then asks the user before opening the system write-settings page.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId)
    {
        pendingPermRequest = requestCode;
        pendingPermType = menuItemId;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {

                    case DialogInterface.BUTTON_POSITIVE :
                    {
                        // Opens the write-settings page for this app. Request code 50 routes the
                        // return to onActivityResult, which retries once the permission is
                        // granted.
                        Intent I = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        I.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(I, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                    {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                    }

                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        });
    }

    /**
     * The second gate, checking the WRITE_EXTERNAL_STORAGE permission. The request is recorded
     * first because the permission flow may finish later in onRequestPermissionsResult. With the
     * permission already granted, it acts at once and clears the pending fields.
     */
    private void setRingtoneAfterPermission(int requestCode, int menuItemId)
    {
        pendingPermRequest = requestCode;
        pendingPermType = menuItemId;

        int permission = ContextCompat.checkSelfPermission(this,
                                                           "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the explanation dialog comes first. Its
            // positive button passes pendingPermRequest as the request code, so the result maps
            // back to the same sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {

                            case DialogInterface.BUTTON_POSITIVE :
                            {
                                ActivityCompat.requestPermissions(Radio194838.this,
                                                                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                                  pendingPermRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                            {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                            }

                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                  requestCode);
            }

        }
        else
        {
            // Request codes 1 to 3 are the same values as the context menu groups, so each maps
            // straight to a RingtoneManager type.
            switch (requestCode)
            {

                case REQUEST_CODE_RINGTONE :
                    setRingtoneType(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION :
                    setRingtoneType(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM :
                    setRingtoneType(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;

                default :
                    break;

            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * The request codes match the ringtone groups. pendingPermType still holds the track position
     * chosen in the menu, which is why it is read before the reset at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {

            case REQUEST_CODE_RINGTONE :
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneType(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                // else permission denied (we fail silently).
                break;
            }

            case REQUEST_CODE_NOTIFICATION :
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneType(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                // else permission denied (we fail silently).
                break;
            }

            case REQUEST_CODE_ALARM :
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneType(pendingPermType, RingtoneManager.TYPE_ALARM);
                // else permission denied (we fail silently).
                break;
            }

            // Other request codes go to the base class, but the pending fields are cleared on this
            // path as well.
            default :
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);

        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream, and, for a ringtone, that the device is a phone. It then starts SetRingtoneService
     * with the item, the playlist folder and the type; every failed check shows a toast instead.
     */
    private void setRingtoneType(int menuItemId, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(Radio194838.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId)
                                                                : null);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(Radio194838.this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneName(type)),
                                   Toast.LENGTH_LONG).show();
                }
                else
                if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(Radio194838.this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(Radio194838.this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(Radio194838.this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio194838.this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The settings screen does not report whether access was granted, so canWriteSettings is
     * queried again. The pending action then resumes with the storage check, or is dropped when
     * access is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermRequest != -1) && (pendingPermType != -1))
                {
                    setRingtoneAfterPermission(pendingPermRequest, pendingPermType);
                }
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //---------------------------------------------------------------------------------------------

    private void loadPlaylist(long ageLimit)
    {
        // Asks the manager to load the saved JSON playlist if it is no older than ageLimit
        // milliseconds; for example 86,400,000 allows a copy up to 24 hours old. The reply is
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.action.LOAD",
                                          null,
                                          this,
                                          Radio194838_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194838_playlist.json");
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(serviceIntent);
    }

    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a freshly built playlist skeleton into the manager's static slot, then sends the
     * resource array ids for the manager to expand and save. The reply is PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING. The refresh spinner starts here and stops when either reply
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.action.EXPAND",
                                          null,
                                          getApplicationContext(),
                                          Radio194838_PlaylistManager.class);

        Playlist.PlaylistExpander b
            = new Playlist.PlaylistExpander(Radio194838.this);
        // The same path string that onCreate uses for its in-place build; keep the two equal.
        b.path = "Radio194838/radio_playlist_586937_236164_194838";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = Radio194838.this.getPlaybackOrder();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();

        Radio194838_PlaylistManager.setCurrentPlaylist(b.build());

        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194838_track_files);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194838_track_titles);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194838_track_descriptions);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194838_track_types);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194838_playlist.json");
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter once, with this activity as all three callbacks, and later only swaps
     * its playlist. It then scrolls to the listIndex saved by savePlaybackState. The method
     * returns early without a RecyclerView.
     */
    private void refreshTrackList()
    {
        if (Radio194838.this.recyclerView == null)
            return;

        if (Radio194838.this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio194838.this,
                                                          Radio194838.this,
                                                          Radio194838.this,
                                                          playlist,
                                                          R.layout.audio_list_row_radio194838);
            Radio194838.this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)Radio194838.this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is the activity-private file, separate from the shared file returned by
        // getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int selection = prefs.getInt("listIndex", 0);
            if (Radio194838.this.layoutManager != null)
                Radio194838.this.layoutManager.scrollToPosition(selection);
        }

        if ((playlist != null) && (audioService != null))
        {
            // Autoplay fires here only when the service is stopped, or paused on another playlist,
            // so active playback is not interrupted. The request is consumed either way;
            // onServiceConnected handles the same requests without this check.
            if (this.autoPlayIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            }
            else
            if (this.autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lookup order: the stored PLAYLIST_MODE, then the screen's playlist, then the service, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION is -1),
     * along with the playlist's playback state and current index. It writes nothing when no layout
     * manager exists yet.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences selectionPrefs = getPreferences(MODE_PRIVATE);
            if (selectionPrefs != null)
            {
                SharedPreferences.Editor editor = selectionPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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
     * Gives the user-facing name of a RingtoneManager type for toast messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneName(int type)
    {
        int resId = 1;
        switch (type)
        {

            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(resId);
    }

    /**
     * Checks only that the service holds this same playlist, not whether anything is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves the cursor first so the adapter highlights the row even without a service. Audio
     * starts only when the adapter has an item at that index and a service is bound.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio194838.this.recyclerView.getAdapter();
        if (playlistAdapter != null)
            item = playlistAdapter.getItem(trackIndex);
        if ((item != null) && (Radio194838.this.audioService != null))
        {
            Radio194838.this.audioService.setPlaylist(playlist);
            Radio194838.this.audioService.playerType = 3;
            Radio194838.this.audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(Radio194838.this.audioService.getPlayAction(),
                                              null,
                                              Radio194838.this,
                                              Radio194838.this.audioService.getClass());
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            Radio194838.this.startService(serviceIntent);
            // Cleared so that updateNowPlaying, which fills the title only while this reference is
            // null, shows the new track's title.
            Radio194838.this.titleText = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the connection arrives.
            if (!Radio194838.this.serviceBound)
            {
                Radio194838.this.bindPending = true;
                Radio194838.this.bindService(serviceIntent, Radio194838.this.playerConnection,
                                             Context.BIND_AUTO_CREATE);
            }
            else
                Radio194838.this.updateNowPlaying();
        }
    }

    /**
     * Clears the flag even when no menu item exists, so a later onCreateOptionsMenu does not start
     * the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private void updateRefreshMenu()
    {
        // Without the menu item yet, remember to start the animation once it exists.
        boolean spinPending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinPending = false;
        }
        else
            spinPending = true;
        // Stays true only when the spin had to be deferred; onCreateOptionsMenu calls this method
        // again in that case.
        refreshSpinning = spinPending;
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.action.SAVE",
                                          null,
                                          this,
                                          Radio194838_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194838_playlist.json");
        // The slot is filled before the SAVE request, so the manager saves this screen's instance.
        Radio194838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Carries the service's state into a newly loaded list. When the service holds this same
     * playlist under a different instance, the service's current track is located in the loaded
     * list. The service playlist's own index is tried first, then a search by item, then by URI. A
     * service on another playlist is left untouched; a service with no playlist simply receives
     * the loaded one.
     */
    private void setLoadedPlaylistState(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // Find the service's current track in the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's list still has index 3 pointing at its current
                    // item, index 3 is reused. Otherwise the current item is searched in the
                    // loaded list, and -1 fails isValidIndex, so the index is left unchanged.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only when the
     * cached title view is null, the time is set from the service position, and the one-second
     * ticker is restarted while playing.
     */
    private void updateNowPlaying()
    {
        if ((this.audioService != null) && isPlayingThisPlaylist())
        {
            if (this.audioService.hasCurrentTrack())
            {
                if (this.titleText == null)
                    setTitleText(this.audioService.getNowPlayingText());

                int msecs = this.audioService.getPosition();
                if (msecs != -1)
                    this.setTimeText(TimeFormatter.format(msecs));
                else
                    this.setTimeText("0:00");

                if (this.audioService.isPlaying() && (this.timeText != null))
                {
                    this.timeText.removeCallbacks(this.progressTicker);
                    this.timeText.postDelayed(this.progressTicker, 1000);
                }
            }
            else
                this.setTimeText("0:00");
            // Runs even without a current track, so the buttons still match the service state.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Records the status text even when the view is missing, so the next save and the stop checks
     * see the intended text.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (Radio194838.this.titleText == null)
            Radio194838.this.titleText = (TextView)findViewById(R.id.track_title);
        if (Radio194838.this.titleText != null)
            Radio194838.this.titleText.setText(text);
    }

    /**
     * Looks the view up lazily because onStop does not keep layout references.
     */
    private void setTimeText(String text)
    {
        if (Radio194838.this.timeText == null)
            Radio194838.this.timeText = (TextView)findViewById(R.id.time_current);

        if (Radio194838.this.timeText != null)
            Radio194838.this.timeText.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button while this playlist is playing, the play button otherwise.
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());
        // Both buttons are looked up lazily and swapped between GONE and VISIBLE, so exactly one
        // shows when both exist.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    //---------------------------------------------------------------------------------------------
    private boolean ringtoneAllowed = false;
    /**
     * Gate the context menu entries: ringtone, notification and alarm sounds are off, and sharing
     * is on. shareVisible separately controls the toolbar share action.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Starting colors, kept until applyToolbarTheme assigns theme-derived ones.
     */
    private int iconColor = -536870913;
    private int iconTint = -536870913;

    /**
     * Sets up the views, restores saved dialog and menu state, and then obtains the playlist. A
     * manager job already running is left to finish and deliver its broadcast; otherwise the list
     * is loaded through the manager or built in place.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(Radio194838.this);

        setToolbarTitle(R.string.Radio194838_activity_title);

        // The control bar is inflated from a ViewStub. With NO_ID as the inflated id, the inflated
        // view keeps the id it has in its own layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler; the calls that follow assume it does.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex is the station index passed to StationNames.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean autoPlay = false;
        // A dialog that was showing or an info fetch that was pending sets autoPlay, which later
        // forces the playlist to reload with a maximum age of 0.
        if (state != null)
        {
            this.showingTrackInfo = state.getBoolean(TRACK_INFO_DIALOG_SHOWING_KEY);
            autoPlay = this.showingTrackInfo;
            this.lastBadUrl = state.getString(LAST_BAD_7HTML_URI_KEY);
            this.pendingItem = (AudioItem)state.getParcelable(PENDING_TRACK_INFO_ITEM_KEY);
            if (this.pendingItem != null)
                autoPlay = true;
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt(TRACK_INFO_DIALOG_SCROLLY_KEY, 0);
            this.statusText = state.getString(STATUS_TEXT_KEY);
            if (this.statusText != null)
                setTitleText(this.statusText);

            this.refreshSpinning = state.getBoolean(START_PROGRESS_SPINNING_KEY);
            this.needRefresh = state.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = state.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent startIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // replay the track.
        if ((startIntent != null) && (state == null))
        {
            this.autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is idle, expandable resources go through a manager load. Otherwise the
        // list is built synchronously from the resource arrays and shown at once.
        if (!Radio194838_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable
                = Playlist.isExpandable(Radio194838.this,
                                        R.array.Radio194838_track_types,
                                        R.array.Radio194838_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                autoPlay = (showingTrackInfo || autoPlay);
                // With autoPlay, age 0 forces a fresh load; otherwise a saved copy up to
                // 86,400,000 ms (24 hours) old is accepted.
                loadPlaylist((autoPlay ? 0 : 24 * 60 * 60 * 1000)); // Maximum age in milliseconds; 0 forces a reload.
            }
            else
            {
                Playlist.PlaylistExpander b
                    = new Playlist.PlaylistExpander(Radio194838.this);
                b.path = "Radio194838/radio_playlist_586937_236164_194838";
                Playlist.PlaylistExpander expander = b.withResources(Radio194838.this,
                                                                 R.array.Radio194838_track_files,
                                                                 R.array.Radio194838_track_titles,
                                                                 R.array.Radio194838_track_descriptions,
                                                                 R.array.Radio194838_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = Radio194838.this.getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start computes the flags here; after recreation
            // they were already restored from the bundle.
            if (state == null)
            {
                this.needRefresh
                    = this.playlistExpandable
                    = Playlist.isExpandable(Radio194838.this,
                                            R.array.Radio194838_track_types,
                                            R.array.Radio194838_track_files);
            }

            // Resumes the spinner for an expansion that is still running.
            if (Radio194838_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Routes the volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // Passing -1 makes the colors come from the toolbar theme until a palette swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private int rotation = -1;

    /**
     * Binds both services and registers the three receivers. The null checks together with
     * onStop's unbind and null-out mean each start registers every receiver exactly once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start, so a preference change made elsewhere takes effect when the
        // screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding is independent of the player binding and uses a plain intent.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                broadcastManager.registerReceiver(this.audioReceiver, filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // Reflects the current service state at once; this does nothing until the service
        // connection has delivered a reference.
        updateNowPlaying();
    }

    /**
     * On return from the stopped state, it syncs with the manager's stored status. EXPANDED
     * triggers a fresh expansion, SAVED a load accepting a copy up to 24 hours old, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio194838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position on every pause, so refreshTrackList can restore it later.
        savePlaybackState();

        changingConfig = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
     * sync. It then unbinds both services, unregisters every receiver, stops the ticker and
     * blinker, and drops cached view references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio194838_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (this.refreshTask != null)
        {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }

        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.timeText != null)
            this.timeText.removeCallbacks(this.progressTicker);

        // Nulled so the next updateNowPlaying writes the title again and the seek bar is looked up
        // anew.
        titleText = null;
        seekBar = null;
        if (this.blinker != null)
        {
            this.blinker.stop();
            if (this.timeText != null)
                this.timeText.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch so its callback does not act on a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called as the activity is about to be recreated for a configuration change; onPause
        // clears the flag again.
        this.changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (this.pendingItem != null)
            state.putParcelable(PENDING_TRACK_INFO_ITEM_KEY, this.pendingItem);
        state.putString(LAST_BAD_7HTML_URI_KEY, this.lastBadUrl);
        state.putBoolean(TRACK_INFO_DIALOG_SHOWING_KEY, this.showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is shown and its view
        // exists; otherwise the last stored value is kept.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                state.putInt(TRACK_INFO_DIALOG_SCROLLY_KEY, this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean(START_PROGRESS_SPINNING_KEY, this.refreshSpinning);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefresh);
        state.putBoolean(PLAYLIST_EXPANDABLE_KEY, this.playlistExpandable);
        state.putString(STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    //---------------------------------------------------------------------------------------------
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" with any empty parts left out, followed by the URI
        // when it is shareable. Example: title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". An empty title falls back to the URI alone. The result is wrapped in
        // the listening_to string, and a null item passes an empty name.
        String trackName = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                boolean haveArtist = (item.artist != null && item.artist.length() > 0);
                boolean haveAlbum = (item.album != null && item.album.length() > 0);
                boolean haveYear = (item.year != null && item.year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += item.artist;
                        if (haveAlbum)
                            title += ", " + item.album;
                        if (haveYear)
                            title += ", " + item.year;
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            title += item.album;
                            if (haveYear)
                                title += ", " + item.year;
                        }
                        else
                            if (haveYear)
                                title += item.year;
                    }
                    title += ")";
                }

                trackName = title;
                if (item.hasShareableUri())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    trackName = item.uri;
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast's text is replaced and shown
     * again.
     */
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
     * May be called from a background task's callback, so the view work is posted to the handler.
     * It builds the stream-info block: online or offline from status (non-zero means online), then
     * current, unique, peak and max listener counts and the bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        Radio194838.this.pendingTask = null;
        Radio194838.this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String s = "";

                    // Compared by reference with StreamInfo.empty(), so only that exact object
                    // counts as no info.
                    if ((trackInfo != null) && (trackInfo != StreamInfo.empty()))
                    {
                        String crlf = System.getProperty("line.separator");

                        Radio194838.this.trackInfoTitle = item.title;
                        // When the stream reports a song title, it is placed two lines below the
                        // item's title.
                        if (trackInfo.getSongTitle().length() > 0)
                            Radio194838.this.trackInfoTitle += crlf + crlf + trackInfo.getSongTitle();

                        s = (trackInfo.status != 0 ? getString(R.string.metadata_status_online)
                                                   : getString(R.string.metadata_status_offline));
                        s += crlf + getString(R.string.metadata_current_listeners,
                                              trackInfo.currentListeners,
                                              trackInfo.uniqueListeners);
                        s += crlf + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        s += crlf + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        s += crlf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        Radio194838.this.trackInfoTitle = item.title;
                    }

                    // Only the stream block and the description are filled. Artist, album and year
                    // are set to empty strings so onPrepareDialog hides those sections.
                    Radio194838.this.trackInfoShoutcast = s;
                    Radio194838.this.trackInfoArtist = "";
                    Radio194838.this.trackInfoAlbum = "";
                    Radio194838.this.trackInfoYear = "";
                    Radio194838.this.trackInfoDescription = item.description;
                    Radio194838.this.trackInfoScrollY = 0;
                    Radio194838.this.showingTrackInfo = true;
                    Radio194838.this.showDialog(DIALOG_TRACK_INFO);
                    Radio194838.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                                                                   .setPositiveButton(R.string.ok, onClickListener)
                                                                   .setNegativeButton(R.string.cancel, onClickListener)
                                                                   .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewBadUrl(String url)
    {
        if ((url != null) && !url.equals(Radio194838.this.lastBadUrl))
            return true;
        else
            return false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills in the view created by
     * onCreateDialog, showing each section only when its text is non-empty. For the progress
     * dialog it starts the matching info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {

            case DIALOG_TRACK_INFO :
            {
                // trackInfoView is set in onCreateDialog, which runs before the first prepare; the
                // showingTrackInfo check skips a dialog that was already closed.
                if (this.showingTrackInfo && (this.trackInfoView != null))
                {
                    TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                            text.setText(this.trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }
                    View title;
                    View divider;
                    TextView value;
                    title = this.trackInfoView.findViewById(R.id.artist_heading);
                    divider = this.trackInfoView.findViewById(R.id.artist_line);
                    value = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (title != null)
                            title.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(this.trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (title != null)
                            title.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                    title = this.trackInfoView.findViewById(R.id.album_heading);
                    divider = this.trackInfoView.findViewById(R.id.album_line);
                    value = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (title != null)
                            title.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(this.trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (title != null)
                            title.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                    title = this.trackInfoView.findViewById(R.id.year_heading);
                    divider = this.trackInfoView.findViewById(R.id.year_line);
                    value = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (title != null)
                            title.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(this.trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (title != null)
                            title.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                    title = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (title != null)
                            title.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(this.trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (title != null)
                            title.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                    title = this.trackInfoView.findViewById(R.id.description_heading);
                    divider = this.trackInfoView.findViewById(R.id.description_line);
                    value = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (title != null)
                            title.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(this.trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            // The saved offset is applied after layout through post, so the scroll
                            // position survives a rotation.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, Radio194838.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (title != null)
                            title.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO :
            {
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    // A live stream is queried for stream info unless its URL equals lastBadUrl;
                    // in that case the dialog opens with empty info at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadUrl(item.uri))
                        {
                            this.pendingItem = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamInfo info)
                                {
                                    Radio194838.this.showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            Radio194838.this.pendingTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }

                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    this.pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // A null info leaves title, album, artist and year null, so the dialog
                            // falls back to the no-title text and hides those sections. The
                            // description always comes from the item.
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null, description = item.description;
                            Radio194838.this.pendingTask = null;
                            Radio194838.this.pendingItem = null;

                            // The callback may run off the main thread, so the dialog swap is
                            // posted to the handler.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Radio194838.this.trackInfoTitle = title;
                                        Radio194838.this.trackInfoAlbum = album;
                                        Radio194838.this.trackInfoArtist = artist;
                                        Radio194838.this.trackInfoYear = year;
                                        Radio194838.this.trackInfoShoutcast = "";
                                        Radio194838.this.trackInfoDescription = description;
                                        Radio194838.this.trackInfoScrollY = 0;
                                        Radio194838.this.showingTrackInfo = true;
                                        Radio194838.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read from the playlist folder when one is set. For
                    // example, folder "f" and URI "a.mp3" open "f/a.mp3". If the asset can't be
                    // opened, the dialog opens with empty info instead.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        Radio194838.this.pendingTask = task;
                        try
                        {
                            String audioFilePath = item.uri;
                            String audioFolder = (Radio194838.this.playlist != null) ? Radio194838.this.playlist.folder : null;
                            String assetPath = ((audioFolder != null) && !"".equals(audioFolder)
                                                ? audioFolder + "/" + audioFilePath
                                                : audioFilePath);
                            task.execute(new AssetFileDescriptor[] { Radio194838.this.getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            Radio194838.this.pendingTask = null;
                            Radio194838.this.pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Radio194838.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other item has its info fetched from its URI by a remote task.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    Radio194838.this.pendingTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                // With no pending item, such as after a restart, there is nothing to fetch, so the
                // progress dialog is removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

        }
    }

    /**
     * The running cache sync, which onStop cancels.
     */
    private Radio194838.CacheSyncTask refreshTask;

    /**
     * Builds the two dialogs once each. The progress dialog's cancel also cancels the running
     * fetch. The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and
     * both its OK button and its cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {

            case DIALOG_GETTING_TRACK_INFO :
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The dialog is removed only while a fetch is running; cancelling with no
                        // task leaves the dialog to the system's dismissal.
                        if (Radio194838.this.pendingTask != null)
                        {
                            Radio194838.this.pendingTask.cancel(true);
                            Radio194838.this.pendingTask = null;
                            Radio194838.this.pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            case DIALOG_TRACK_INFO :
            {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                             .setTitle(R.string.track_info_dialog_title)
                             .setView(this.trackInfoView)
                             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which)
                                 {
                                     Radio194838.this.showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void onCancel(DialogInterface dialog)
                                 {
                                     Radio194838.this.showingTrackInfo = false;
                                 }
                             })
                             .create();
                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    //---------------------------------------------------------------------------------------------
}
