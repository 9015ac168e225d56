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
 * The activity is the click listener for the control buttons and also the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes `this` for both adapter roles when it creates
 * the PlaylistAdapter.
 */
public class Radio195637 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // Brings the cache state of every playlist entry in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Returns a Boolean telling onPostExecute whether any cache record was changed and the
         * rows need rebinding. With a bound player it also matches PLAYING, STREAMING and PAUSED
         * states to the player's current item. Without one it only checks the downloaded flags
         * against files on disk. Every path reads through `activity`, so that field must be set
         * before execute.
         */
        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and the task reports
            // false, so no redraw follows.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Read once per run, so every row in one pass sees the same answer even if the
                // network changes midway.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // isCurrentPlaylist gates both later uses of the current item: rows of a list
                    // the service is not playing are forced to STOPPED at the PLAYING/STREAMING
                    // check and never receive a live state, whatever isSameAs returns for the
                    // empty item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early on cancellation; records already updated in this
                    // pass stay updated, and onPostExecute skips the redraw for a cancelled task.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String uri = entry.uri;
                            boolean isCurrentItem = entry.isSameAs(currentItem);
                            // Rows without a cache record skip the reconciliation below but can
                            // still receive a live state from the player further down.
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A record flagged as downloaded loses the flag when the file
                                    // under its fileName is gone. The
                                    // row then stops showing the track as cached.
                                    if (!activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // if its file exists, or drops back to NONE if it does not;
                                    // either way the row is redrawn.
                                    if (activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state used for the QUEUED and PLAYING/STREAMING checks below
                                // is read from the CacheItem object fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-enqueued only while
                                // NetworkState.isDownloadAllowed() holds. Live streams and items that
                                // are not downloadable stay QUEUED and are never enqueued here.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(entry.uri);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // Example: the service moved from row 2 to row 3, but row 2's
                                    // record still says PLAYING; it becomes STOPPED here, and row
                                    // 3 gets its live state in the block below.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the item the player is on, the player's own flags decide the
                            // state: streaming beats playing, and paused is checked only when not
                            // playing.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // Neither playing nor paused: the record is left as it is and
                                    // `continue` skips marking the row as changed.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // No player bound: only the downloaded flag and the DOWNLOADED state are
                    // matched against the files; playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String uri = entry.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // The file is still there, so the record is already correct
                                    // and nothing is marked changed.
                                    if (activity.hasCachedFile(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // Reached only after one of the two record updates above, so
                                // changed means at least one row's cache data differs.
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // False when the first guard failed, when no record needed work, or when the loop
            // found nothing to change.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Rebinds every row with notifyDataSetChanged, but only for a finished, uncancelled run
         * that reported a change and while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * The screen whose playlist, services and list view the task reads; it must be assigned
         * before execute, since the task holds no other reference to them.
         */
        Radio195637 activity;

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart for state, position, now-playing text,
     * track and error broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped while the service is bound to another playlist or not bound
            // at all, so another screen's playback never changes this screen's title, time or
            // buttons.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra holds no known PlaybackState name, and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // A new track is being prepared: the title comes from the service, Pause is shown,
                // blinking stops, and the seek bar and time start again from 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // On stop the title is blanked unless it already shows the no_track text, which
                // then stays visible.
                case Stopped:
                    resetProgress();
                    updatePlayControls(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // refreshNowPlaying also restarts the once-a-second progress updater while the
                // service reports playing.
                case Playing:
                    refreshNowPlaying();
                    updatePlayControls(true);
                    stopBlinking();
                    break;

                // Paused shows Play again and makes the time text blink until the next state
                // change stops it.
                case Paused:
                    updatePlayControls(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows so their per-row playback indicators follow;
                // recyclerView is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The reported position moves the seek bar when one has been found, and always updates
            // the time text.
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty or missing text becomes the no_track string. A real text is blanked when
            // the service is stopped and the title is not the no_track text, matching what the
            // Stopped case shows.
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is registered but nothing here acts on it; only ERROR updates the
            // screen, by showing its message as the title.
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Turns the playlist manager's result broadcasts into the screen's `playlist`, and hands the
     * list to the player when the player is free or already on it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceAdopts = false;
            if (loaded)
            {
                // The service adopts the list only when it holds none or holds the same playlist;
                // a service playing another screen's list is left alone.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceAdopts = true;
                // A freshly loaded list starts with the saved repeat mode (OFF when none is saved)
                // and the shuffle mode from getPlaylistMode().
                SharedPreferences preferences = getAudioPreferences();
                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // Enum.valueOf throws if the stored REPEAT_MODE text is not a RepeatMode name.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands its result over through a static field; when that field is
                // null the screen keeps its current list and only the early return runs.
                Playlist loadedPlaylist = Radio195637_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the view refresh, so the current index copied from
                    // the service is already set when the rows are drawn and auto-play is checked.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // savePlaylist publishes this list as the manager's current playlist and sends
                    // SAVE for the same file name.
                    savePlaylist();
                    if (serviceAdopts)
                    {
                        audioService.setPlaylist(playlist);
                        // The same value 3 that the play intents in this file put in the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    refreshNowPlaying();
                    // A paused player gets the blinking time text back, which otherwise only
                    // starts on a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            // No stored list could be loaded, so one is built by expanding the resource arrays;
            // that result comes back as PLAYLIST_EXPANDED.
            if ("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
                return;
            }
            // Unlike the load path, repeat mode is reset to OFF instead of read from preferences.
            // No save is sent here, because the EXPAND intent already carries SAVE_AFTER_EXPANDING
            // true.
            if ("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceAdopts = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio195637_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceAdopts)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist, so the
                // action view never stays expanded.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no reaction. For ERROR, saving and loading failures change
            // nothing on screen, and only an expanding failure stops the refresh spinner.
            if (!"com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum.valueOf throws for a STATUS extra that names no PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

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
     * Builds share text for one row. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A shareable uri is appended after a space. With no title the uri
     * alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists the present fields in the order artist, album,
                // year, joined by ", "; with none of them the bare title is kept.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        // Example: artist "A" and album "B" give "Song (A, B"; a year "1999" then
                        // extends it to "Song (A, B, 1999" before the closing bracket is added.
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Example: "Song (A)" with a shareable uri becomes "Song (A) " followed by the
                // uri; without a shareable uri the uri is left out.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after the write-settings check. Code and row are kept in
     * fields so that the rationale dialog and onRequestPermissionsResult know which row and type
     * to use later. Request codes 1, 2 and 3 map to setRingtone types 1, 2 and 4. Every path that
     * ends here resets both fields to -1.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        ringtoneItemIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means storage still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the system prompt is only requested after the
            // user confirms in showConfirmDialog; cancelling or declining clears the stored code
            // and row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // One listener serves both buttons. Positive asks the system with the
                        // stored code and leaves both fields set for onRequestPermissionsResult.
                        // Negative clears the code here and the row after the switch. Any other
                        // value clears both and returns.
                        switch (which)
                        {
                        default:
                            pendingRequestCode = -1;
                            ringtoneItemIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE: 
                            ActivityCompat.requestPermissions(Radio195637.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE: 
                            pendingRequestCode = -1;
                            break;
                        }
                        ringtoneItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        ringtoneItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt opens directly and its answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Permission already held: the sound is set at once, with code 3 becoming alarm type 4,
        // just as in onRequestPermissionsResult.
        switch (requestCode)
        {
        case 1:
            setRingtone(trackIndex, 1);
            break;

        case 2:
            setRingtone(trackIndex, 2);
            break;

        case 3:
            setRingtone(trackIndex, 4);
            break;

        default:
            break;
        }
        pendingRequestCode = -1;
        ringtoneItemIndex = -1;
    }

    /**
     * Repeat mode and shuffle mode are stored in this private preferences file under REPEAT_MODE
     * and PLAYLIST_MODE, separate from the activity's own getPreferences file that holds the
     * scroll and track state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Yields "radio_event"; the callers in this file compute it and discard the result.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toast texts; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameId;
        if (type != 4)
        {
            switch (type)
            {
            case 1:
                nameId = R.string.ringtone;
                break;

            case 2:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * maxAge is in milliseconds: onCreate and onRestart pass 86400000 (24 hours), and onCreate
     * passes 0 while track info is showing or being restored. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.action.LOAD", null, this, Radio195637_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195637_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * False without a bound cache service or without a non-empty name; otherwise the cache service
     * turns the name into a path and the file's existence decides.
     */
    private boolean hasCachedFile(String fileName)
    {
        if (audioCacheService != null && fileName != null && fileName.length() > 0)
            return (new File(audioCacheService.getFilePath(fileName))).exists();
        else
            return false;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony, which blocks ringtone setting and hides its menu entry.
     */
    private boolean hasTelephony()
    {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            telephony = false;
        return telephony;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching stream info and showing empty stream info at once.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False while unbound, with no list, or when the service holds a different playlist; most UI
     * updates from the player depend on this being true.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the index first so the list handed to the service already points at the chosen row.
     * Then it starts the play action with TRACK_INDEX and refreshes the title, or binds first when
     * not yet bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Does nothing beyond moving the index when the adapter has no item at that position or
        // the service is not bound yet.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshNowPlaying write the service's
            // now-playing text, because it only sets the title while this view is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // When the bind completes, onServiceConnected calls refreshNowPlaying, so the
                // early return skips nothing.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlaying();
        }
    }

    /**
     * Does anything only while the service plays this screen's list: title from the service when
     * the title view is uncached, time from the current position, buttons from isPlaying.
     */
    private void refreshNowPlaying()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, which shows as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing any queued updater before posting keeps at most one once-a-second
                    // loop running on this view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use or swaps its list, scrolls back to the saved listIndex,
     * then handles any auto-play requested by the launching intent or by autoPlayPending.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195637));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist): a stopped player, or one
                // paused on another list, starts the requested track; a player busy with this list
                // is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The requested track is consumed even when nothing was started, so later
                // refreshes never replay it.
                autoPlayTrack = -1;
            } else
            {
                // Without a pending auto-play request nothing more happens; the flag is only
                // cleared after a start attempt.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * First step when settings writes are not allowed. The caller's request code (1 to 3) and row
     * are stored. On confirm the system write-settings screen opens with request code 50, and
     * onActivityResult later continues with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        pendingRequestCode = ringtoneType;
        ringtoneItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                default:
                    pendingRequestCode = -1;
                    ringtoneItemIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri points the system screen at this app's own entry.
                    intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE: 
                    pendingRequestCode = -1;
                    break;
                }
                ringtoneItemIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                ringtoneItemIndex = -1;
            }
        });
    }

    /**
     * The manager reads the list to save from its static current playlist, so that field must be
     * set before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.action.SAVE", null, this, Radio195637_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195637_playlist.json");
        Radio195637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, together with the list's playback state name and current index.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible;
            if (firstVisible == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode goes to both this list and the service's list, so it applies whichever object the
     * service plays, and is stored for getPlaylistMode to read back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service is changed through setRepeatMode, this screen's list through its field, and the
     * choice is stored under REPEAT_MODE for the next PLAYLIST_LOADED.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and telephony for type 1 only. Each failure shows its own toast and nothing is sent to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; removed or read-only storage fails
        // here.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex))
            audioItem = playlist.getItem(trackIndex);
        else
            audioItem = null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the list's folder and the type; its outcome is
        // broadcast as RINGTONE_SET or ERROR.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The time view is looked up once and cached; onStop keeps it, while progressUpdater and the
     * blink timer also use the same field.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * StreamInfo is compared by identity with StreamInfo.empty(). The empty instance leaves the
     * stream section blank and uses the item title alone.
     */
    private void setTrackInfoFields(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcastText;
        // Example: song title "Tune" on item "Station" gives "Station", two line separators, then
        // "Tune"; an empty song title leaves just "Station".
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            // Status other than 0 shows as online. Listener counts, peak, maximum and bitrate
            // follow on separate lines.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections of the info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can restore the
     * title after recreation.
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
     * Both buttons share one click listener, which is why the handlers switch on `which`; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused, so a new message replaces the text of a showing one instead of stacking
     * another.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Clears the running task and pending item first, so a later onSaveInstanceState does not
     * restore a finished fetch. The dialog work is posted to `handler`, created on the thread that
     * constructed the activity, which swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // removeDialog drops the progress dialog for good, so the next info request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfoFields(item, info);
                    // A new info display starts scrolled to the top; only a restored dialog uses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Builds the list description that the manager will expand, publishes it as the manager's
     * current playlist, and sends the resource array ids. SAVE_AFTER_EXPANDING is true, so no
     * separate save follows PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195637_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195637/radio_playlist_586937_236164_195637";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195637_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195637_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195637_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195637_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195637_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195637_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * When the options menu is not created yet, progressPending remembers the request and
     * onCreateOptionsMenu starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation()
    {
        boolean pending = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Also clears a pending request, so a menu created later will not start a spinner for work
     * that has finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Before the service adopts a new list, the new list gets the service's current row and
     * playback state, so playback carries over. A service playing a different playlist is left
     * untouched.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // isIdentical is checked against the screen's current `playlist`, not the new one;
                // when that matches, the index search is skipped and only the playback state is
                // copied.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's own index is kept only if it still names the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. If both lookups miss, index stays -1 and the new list
                    // keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is reused only while it still names the
                    // service's current item. Example: the service plays item X at index 4 of the
                    // old list. The new list holds X at 6, so indexOf finds 6, or indexOfUri does
                    // if X changed but kept its uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list carries the player's state so savePlaylistState and the rows see
                // the real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // Pause is shown only while playing this screen's playlist, otherwise Play.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Both buttons are looked up lazily, because this can run from a broadcast before
        // onCreate's lookups or after the layout changed.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means take the text color from the toolbar_theme attribute. If that attribute resolves to
     * nothing, the last themeTextColor (initially set in the constructor) is kept. The accent
     * color from the same theme goes to toolbarTextColor. Play, pause and stop icons are tinted
     * with the text color, and the title and time text use it.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                themeTextColor = color;
            }
        } else
        {
            themeTextColor = color;
        }
        toolbarTextColor = themeTextColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeTextColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeTextColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeTextColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The blink timer may have left the time hidden, so it is made visible again when blinking
     * stops; without a time view the timer is not stopped here.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The seek bar is looked up once and cached; onStop clears it so the next use finds it again.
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
     * Lookup order: stored PLAYLIST_MODE, then this list's mode, then the service's mode, then
     * SEQUENTIAL. Enum.valueOf throws for stored text that names no ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the grant and a stored code and row, setting continues with the storage step; otherwise both
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && ringtoneItemIndex != -1)
                    ensureStoragePermission(pendingRequestCode, ringtoneItemIndex);
            } else
            {
                pendingRequestCode = -1;
                ringtoneItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this screen's list and starts it at the list's current index, or 0
     * without a list. Pause and stop go to the service as intents. Previous and next go to the
     * service only while it plays this list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        if (viewId == R.id.prev)
        {
            // When the player is on another list or unbound, previous only moves this list's index
            // and redraws the rows; playback is not touched.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored or fallback mode, and
            // confirms the new mode with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no list the cycle starts from
            // OFF. Example: a list on ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as group id and the row position as item id, which is how
        // onContextItemSelected finds the row. Ringtone also needs telephony; track info appears
        // only for a non-null item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Group ids: 1-3 set as sound, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 never comes from a row entry, so such items go to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId != 6)
        {
            Intent intent = null;
            boolean removed = false;
            // `break menuGroup` leaves the outer switch and ends at the final `return true`; a
            // plain `break` inside the inner switch reaches the analytics calls and its own
            // `return true`.
            menuGroup:
            switch (groupId)
            {
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        // Settings writes already allowed, so the storage step runs next with
                        // request code 1 and the row.
                        ensureStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    int messageId;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String description = describeTrack(selected);
                            // describeTrack always wraps its text, so the station-name fallback
                            // only applies if that formatted text is empty.
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                Intent cacheIntent;
                Intent controlIntent;
                // Groups 11 to 19 are cache and playback actions on one row; each looks the row up
                // by its item id and quietly ends on a null or unsuitable item.
                switch (groupId)
                {
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        // Downloading with auto-play is offered only for downloadable items that
                        // are not live streams.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            // Every PendingIntent gets its own IdGenerator request code.
                            // PendingIntents whose intents differ only in extras and share a
                            // request code are treated as one, so a shared code would let this
                            // play intent replace another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195637_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            Intent loadIntent = Radio195637_PlaylistManager.createLoadIntent(this, "Radio195637_playlist.json");
                            // The load intent for the playlist file is wrapped as a PendingIntent
                            // and carried inside the play intent's extras.
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With a bound cache service the download is requested
                                    // directly; without one, the same URI, auto-play flag and
                                    // PendingIntent go out as a DOWNLOAD intent.
                                    audioCacheService.download(selected.uri, false, true, autoPlayIntent);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break menuGroup;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Queues the download without auto-play; the unbound fallback
                                // sends AUTOPLAY false and no PendingIntent.
                                audioCacheService.enqueueDownload(selected.uri);
                                return true;
                            }
                            cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break menuGroup;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            // Cancelling needs a bound cache service; unbound, the selection falls
                            // through to `return true` with nothing done.
                            audioCacheService.cancelDownload(selected.uri);
                            return true;
                        }
                    }
                    break menuGroup;

                case 14:
                case 15:
                    // Both groups simply play the row, the same as a tap on it.
                    playTrack(itemId);
                    break;

                case 16:
                    // Pause applies only when the row is the current item of the list the service
                    // is playing; otherwise nothing is sent.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                        return true;
                    }
                    break menuGroup;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                        return true;
                    }
                    break menuGroup;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        // On the playing row, playback stops before the saved progress is reset to
                        // 0. On any other row only the progress is reset, which needs the cache
                        // service. A reset redraws the rows.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        } else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        }
                        if (removed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break menuGroup;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletes the row's cached file through the bound service, or
                                // sends a DELETE intent for the URI when unbound.
                                audioCacheService.deleteCachedFile(selected.uri);
                                return true;
                            }
                            cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break menuGroup;

                default:
                    return super.onContextItemSelected(item);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if (playlist != null)
        {
            // Track info: the row is parked in pendingItem, and showDialog(3) makes
            // onPrepareDialog start the matching info task.
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
                selected.type.isLiveStream();
                pendingItem = selected;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The base class loads the layout, so the view lookups below only work after this call.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195637_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no station chosen yet, so the default index from StationNames is used for share
        // texts.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the track info dialog was showing or an info fetch
        // was still running.
        if (bundle != null)
        {
            // showingTrackInfo is restored as-is, while restoringTrackInfo also becomes true when
            // an info fetch was in flight. That makes the load below use max age 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation does
        // not start the track again.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, an expandable list is loaded from its file, and a
        // fixed list is built at once from the resource arrays.
        if (!Radio195637_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195637_track_types, R.array.Radio195637_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while the info dialog is showing or being restored the
                // max age is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195637/radio_playlist_586937_236164_195637";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195637_track_files, R.array.Radio195637_track_titles, R.array.Radio195637_track_descriptions, R.array.Radio195637_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // A fixed list needs no manager round trip, so the view and any auto-play are
                // handled right away.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else
        {
            // The manager is already loading or expanding: no new request is sent, the refresh
            // action state is worked out only on a fresh start (a bundle already restored it), and
            // the spinner resumes if an expansion is running.
            if (bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio195637_track_types, R.array.Radio195637_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio195637_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in `rotation`.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyToolbarTheme take the text color from the toolbar theme until
        // onToolbarSwatchReady passes a real one.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: each id is created here once and reused until removeDialog, and
     * onPrepareDialog runs before every showDialog. Id 2 is the info dialog, id 3 the progress
     * dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Closing the dialog clears the flag, so onSaveInstanceState stops asking for
                    // it to be shown again after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog aborts a running info task and removes the
                    // dialog, so the task's callback cannot open the info dialog afterwards.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share always sits in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // Only screens with an expandable list keep the refresh action. A spinner request made
        // before the menu existed is started now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled so it cannot post a dialog to a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // `handled` false passes the item to the base class. The shuffle entries set the mode and
        // still pass on, so the base class also sees them.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is expanded again, and
            // refreshPlaylistView restores it when PLAYLIST_EXPANDED arrives.
            savePlaylistState();
            startPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String trackText = "";
            // Share text prefers the service's now-playing text (unless it is no_track) plus a
            // shareable uri. Without a current track it describes this list's current row, and
            // otherwise names the station.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    trackText = getString(R.string.listening_to, nowPlaying);
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri())
                {
                    if (trackText.length() > 0)
                        trackText = trackText + " ";
                    trackText = trackText + current.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackText = describeTrack(playlist.getCurrentItem());
            }
            String shareText = trackText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : trackText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        // Scroll position and playback state are saved on every pause, which also covers stops and
        // recreation.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For id 2, each info section is shown only when its text is non-empty, and the saved scroll
     * offset is applied. For id 3, the fetch for pendingItem starts, with the kind of task chosen
     * by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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
                } else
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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
                } else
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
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
                } else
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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
                } else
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout; scrolling
                        // before layout would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get a StreamInfoTask unless the uri equals lastBadHtml; then empty
                // stream info is shown at once with no network request.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Radio195637StreamInfoCallback streamCallback = new Radio195637StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                Radio195637InfoCallback callback = new Radio195637InfoCallback(this, item);
                // Assets are read through an AssetFileDescriptor. Example: folder "music" and uri
                // "a.mp3" open "music/a.mp3", while an empty or null folder opens the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        // Opening the asset failed: the fetch state is cleared and an error
                        // runnable is posted to show the failure on the main thread.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Radio195637InfoErrorRunnable(this, item));
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched by URI in a
                // RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // No pending item, for example after recreation without one: a runnable is posted to
            // report that there is no track.
            if (handler != null)
                handler.post(new Radio195637NoTrackRunnable(this));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4.
        // An empty result array counts as refused.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(ringtoneItemIndex, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(ringtoneItemIndex, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(ringtoneItemIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The stored code and row are cleared after every result, granted or refused, so a stale
        // row cannot be reused.
        pendingRequestCode = -1;
        ringtoneItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are re-checked: a list the manager left EXPANDED is expanded
        // again, and one left SAVED is reloaded with a 24-hour max age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio195637_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change; onPause resets it
        // to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Keys match the ones onCreate reads back; the scroll offset is captured only while the
        // info dialog is showing and its view exists.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read on every start into playbackSource.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while one is in progress, such as one started by
        // playTrack; serviceBound becomes true only in onServiceConnected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so there is never more than one registration per
        // receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195637.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Brings the title, time and buttons up to date at once if the service is already bound;
        // otherwise onServiceConnected does the same when the bind completes.
        refreshNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding, which avoids two
        // writes to the same file.
        if (playlistExpandable && !Radio195637_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only after a completed bind, and clearing both flags lets the next
        // onStart bind again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // Clearing the cached title view and seek bar makes the next refresh look them up again
        // and rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color; the controls background keeps its color, and only the text
        // color is passed on, where -1 falls back to the theme.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stays -1 until onCreate assigns the default station index.
     */
    int stationIndex;
    private boolean alarmAllowed;
    /**
     * Binding in onStart and playTrack leads here. serviceBound stays false until this runs, so
     * onStop unbinds only after a completed bind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; serviceRef.get() can yield null, which
            // the checks below handle.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already plays the same playlist, the screen switches to the
                    // service's own list object, so both share one current index and state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // The service has no list or an empty one, so it is given this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An auto-play track from the intent wins over autoPlayPending, and both are
                // consumed here so refreshPlaylistView does not start them again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is pointed at audio_cache.dat, and mergeAndDeleteCache is then
            // called with this screen's own cache file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195637_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheBound false lets the next onStart bind again after the service disconnects.
            cacheObserver = null;
        }

    };
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private CacheLoader cacheObserver;
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    /**
     * Remembers a spinner request made before the refresh menu item existed; it is saved in the
     * bundle.
     */
    private boolean progressPending;
    private ImageButton stopButton;
    /**
     * Self-rescheduling position updater; see the constructor for how it is posted and stopped.
     */
    private Runnable progressUpdater;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Created with the activity, so runnables posted from background callbacks run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    private int rotation;
    /**
     * True while the info dialog should be on screen; saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last title text shown, including the no_track text; it decides whether Stopped and
     * now-playing updates blank the title.
     */
    private String statusText;
    private Toast toast;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private int themeTextColor;
    private int toolbarColor;
    private int toolbarTextColor;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable lists.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * Row for a pending ringtone, notification or alarm request, -1 when none is pending.
     */
    private int ringtoneItemIndex;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True from the start of a bind until onStop; it keeps onStart from binding twice.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean shareAllowed;
    private boolean shareVisible;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private PlayerType playbackSource;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved so a fetch interrupted by recreation can be
     * restarted.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled on progress-dialog cancel or in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a value written from another thread is seen by the next isNewHtml check on the
     * main thread.
     */
    volatile String lastBadHtml;
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    /**
     * Request code 1, 2 or 3 of a pending sound request, -1 when none is pending.
     */
    private int pendingRequestCode;
    private boolean notificationAllowed;
    private boolean ringtoneAllowed;
    private boolean retainingConfig;
    private static boolean flagEnabled = true;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none; consumed by the first
     * refreshPlaylistView or service connection that handles it.
     */
    private int autoPlayTrack;
    /**
     * Request to play the first row once the list and service are ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayPending;

    public Radio195637()
    {
        // -1 marks unset station index, request code, row index and autoplay track.
        stationIndex = -1;
        pendingRequestCode = -1;
        ringtoneItemIndex = -1;
        playbackSource = PlayerType.STREAM;
        toast = null;
        themeTextColor = 0xdfffffff;
        toolbarTextColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkVisible = false;
        rotation = -1;
        autoPlayTrack = -1;
        // Each tick flips the time text between View.VISIBLE (0) and View.INVISIBLE (4), so the
        // time blinks while paused until stopBlinking shows it again.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    TextView timeView = currentTimeView;
                    int visibility;
                    if (blinkVisible)
                        visibility = 0;
                    else
                        visibility = 4;
                    timeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Updates the seek bar and time from the player and reposts itself every 1000 ms while the
        // player is playing. When playback stops the loop ends, and refreshNowPlaying starts it
        // again. It posts on the seek bar when one is cached, otherwise on the time view.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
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
                        } else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }
}
