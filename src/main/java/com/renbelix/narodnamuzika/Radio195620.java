/*
 * Shows one radio playlist in a RecyclerView and controls playback through AudioService. That
 * service is bound in onStart and unbound in onStop, and while the screen is started three local
 * broadcast receivers keep the play, pause, time and title views in step with it. The playlist is
 * either built directly from resource arrays or loaded and expanded by the playlist manager
 * service. That service takes and returns playlists through a static slot and answers with
 * broadcasts. A bound cache service keeps per-uri download records. Long presses open a context
 * menu for sounds, sharing, downloads and track details.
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

/*  A screen that allows the user to play audio files.
 */
public class Radio195620 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only reacts while the screen is started; it turns service state, position, title and error
     * broadcasts into changes of the control views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's playlist. That
            // keeps another screen's playback off these controls, and it also covers the time
            // before the bind completes, when isPlaybackForPlaylist is false.
            if (!isPlaybackForPlaylist())
                return;

            // Do something if the playback state has changed
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant, so the sender must always include a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title comes from the service, Pause is shown,
                    // any paused blink is stopped and both seek bar and time text rewind to zero
                    // before the first position broadcast.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playback has stopped, so show the Play button (if applicable)
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the "no track"
                        // text, so that message stays visible after playback ends.
                        if (statusText != null && !statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playback has started, so update the UI
                    case Playing:
                        // refreshPlaybackUi also restarts the one-second progress updater, which
                        // only reschedules itself while the service plays.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Playback has paused, so show the Play button (if applicable)
                    case Paused:
                        // Paused: Play is shown and the time view blinks until a later Preparing,
                        // Stopped or Playing state calls stopBlinking.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the item title to reflect the playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is null until refreshPlaylistView first creates it, so state
                // broadcasts arriving before the playlist exists skip the redraw; otherwise every
                // row is rebound.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Seek position has changed, so update the progress bar and current time view (if applicable)
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the position as time text; only the seek bar is optional in
                // the layout, and a missing SEEK_POSITION extra counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            // Title has changed
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the "no track" text. A non-empty title
                // arriving while the service is stopped is blanked, unless the view already shows
                // "no track", matching the Stopped handling above.
                if (title == null || title.length() == 0) {
                    title = getString(com.renbelix.narodnamuzika.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; errors leave the buttons, seek bar
                // and time text as they are.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is playing, for each item of the playlist. It reaches the activity
     * through the activity field, which must be set before execute, and returns Boolean true when
     * any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio195620 activity;

        /* Loop through the playlist items and synchronize the associated local cache entries. */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is checked, and false is returned, when the playlist or the bound cache
            // service is missing.
            if (playlist != null && activity.cacheService != null) {
                // Download permission is read once for the whole pass, so a network change during
                // the loop does not affect the queued items handled in this run.
                boolean mayStream = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, streamingItem is AudioItem.empty()
                    // and isThisPlaylist is false. The STOPPED reset below then applies to every
                    // PLAYING or STREAMING entry, and the final marking block is skipped for all
                    // items.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem streamingItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each item, so cancelling from onStop ends the
                    // pass between items rather than in the middle of an update.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null slots are skipped without touching the cache.
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isStreamingItem = item.isSameAs(streamingItem);
                        if (activity.cacheService.hasItem(uri)) {
                            // Two records describe completion: the downloaded flag and the
                            // DOWNLOADED state. A flagged item whose file is gone loses its flag.
                            // An unflagged item in DOWNLOADED state gets the flag if its file
                            // exists, or is set back to NONE if it does not. Both repairs count as
                            // a change.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Reset downloaded items after examining whether the file still exists.
                            if (cacheItem.downloaded) {
                                boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Items already QUEUED are handed to the download queue only when
                            // downloads are allowed. Live streams and non-downloadable items stay
                            // queued.
                            if (mayStream && state == CacheItem.CacheState.QUEUED) {
                                // If already queued then start the download.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isStreamingItem)) {
                                // A PLAYING or STREAMING mark is stale unless this item is the one
                                // the service is currently playing from this playlist; stale marks
                                // become STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        /* If this is the item that is playing then show it as PLAYING, STREAMING or PAUSED. */
                        if (isThisPlaylist && isStreamingItem) {
                            // Runs after the reset above, so the item that really plays ends with
                            // the right mark: STREAMING when the service streams it, PLAYING
                            // otherwise, PAUSED when paused. A stopped service leaves the mark as
                            // it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-flag repair runs;
                    // play-state marks and queued downloads are left untouched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Same repair as in the service branch, written with continue. Items
                            // whose records already agree with the disk skip the changed flag, and
                            // each remaining path ends at changed = true.
                            if (cacheItem.downloaded) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Boxed so the raw AsyncTask can pass the result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a record changed and the task was not cancelled. The cast
         * relies on doInBackground always returning a Boolean.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean) res;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets
     * joined by commas, then the uri when it is shareable, all placed into the listening_to
     * string. For example title Song, artist Band, no album and year 1999 gives Song (Band, 1999),
     * then a space and the uri if shareable. An item without a title uses its uri alone, shareable
     * or not. A null item passes an empty description to the template.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String comma = ", ";
                    // Only present parts are joined, so the comma never leads: album and year
                    // without artist give Song (Album, 1999).
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += comma + album;
                        }
                        if (haveYear) {
                            title += comma + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += comma + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended even when no bracket part was added, separated from the
                // title by one space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            } else {
                // No title, so show the uri instead.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(com.renbelix.narodnamuzika.R.string.listening_to, description);
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until the first bind
     * completes, so each user checks it first.
     */
    private AudioService audioService;
    /**
     * One connection object is shared by the bind in onStart and the bind that playTrack starts
     * when no bind exists yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set before the UI refresh; refreshPlaybackUi does nothing unless the
            // service is playing this screen's playlist.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackForPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service has no playlist yet, it adopts this one without auto-starting. If it
            // already holds the same playlist, the activity and the adapter switch to the
            // service's instance, so both read and change one shared current index and play state.
            // A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist retrievedPlaylist = audioService.getPlaylist();
                if (retrievedPlaylist == null || retrievedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(retrievedPlaylist)) {
                        playlist = retrievedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(retrievedPlaylist);
                        }
                    }
                }

                // Pending auto-play runs once the service exists. A track index from the launch
                // intent wins; otherwise autoPlayPending starts track 0. Both are cleared so a
                // later reconnect does not start them again. Unlike refreshPlaylistView, this path
                // does not look at the service's current state first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader cacheListener;
    /**
     * On connect the cache service is pointed at the shared audio_cache.dat file and then given
     * this screen's own cache file name through mergeAndDeleteCache. Disconnect clears the bound
     * flag and the listener reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195620_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Created in onCreate. The receiver fields below double as registration flags: non-null while
     * registered between onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist. The playlist itself does not travel in the
     * intent; it is read from the manager's static current playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the old playlist. It is true
                // when the service has no playlist or holds this screen's previous one, and in
                // that case the service is switched to the new instance below.
                boolean usingTempPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences preferences = getPrefs();
                // A loaded playlist keeps the repeat mode saved under REPEAT_MODE, defaulting to
                // OFF; an unknown saved name makes valueOf throw.
                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode defaultRepeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio195620_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    // Order matters: the service is synced first so it can carry its current track
                    // into the new playlist, then the list is redrawn, and the loaded playlist is
                    // written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (usingTempPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After a reload the paused blink must be restarted, because the controls were
                    // refreshed from scratch.
                    if (audioService != null && isPlaybackForPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingTempPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Unlike the loaded case, an expanded playlist always starts with repeat OFF. It
                // is not saved here, because the expand request already asked the manager to save
                // afterwards.
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio195620_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (usingTempPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops after an expansion reply even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra skips the switch, and an unknown status name makes
                // valueOf throw. Only ERROR_EXPANDING has a visible effect: it ends the refresh
                // spinner started by expandPlaylist.
                String statusName =
                        intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    /**
     * One checker is shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission
     * result; -1 in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the sound chain. It stores the request, then sets the sound at once if
     * external storage write permission is held. Otherwise it asks for that permission with the
     * sound type itself as request code, so onRequestPermissionsResult can map 1, 2 or 3 back to
     * the RingtoneManager type. When a rationale should be shown, a confirm dialog comes first,
     * and Cancel or back clears the pending values.
     */
    private void requestStorageThenSet(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // Should/can we explain why we need this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored type serves as request code, so this callback
                                        // does not need the method's arguments.
                                        ActivityCompat.requestPermissions(Radio195620.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Example: an alarm request for position 4 without permission calls
                // requestPermissions with code 3, and a later grant leads to setRingtoneOrSound(4,
                // TYPE_ALARM) through the stored pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The sound request was handed on right away, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Radio195620_playlist.json. maxAgeMillis limits how
     * old the saved copy may be, and the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.action.LOAD",
                null, this, Radio195620_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195620_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ids for the showDialog and onCreateDialog mechanism. PROGRESS_DIALOG is shown while track
     * details are fetched, and STREAM_INFO_DIALOG shows the result.
     */
    private static final int STREAM_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Content of the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
     * onSaveInstanceState and onCreate carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose details are being fetched. It is set before PROGRESS_DIALOG is shown and saved in
     * the instance state, so a recreated screen knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * True when the value is non-null and differs from the last uri whose stream request failed. A
     * live stream whose last request failed therefore gets empty info at once instead of a new
     * request.
     */
    private boolean isNewTrackHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Uri of the last live stream whose info request failed. It is written by the download
     * listener's onError and saved in the instance state, and volatile makes a write from another
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * First step of the sound chain when the app may not write system settings. After the user
     * confirms, the system write-settings screen opens for this package with request code 50, and
     * onActivityResult continues with requestStorageThenSet. Declining or cancelling clears the
     * pending values.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own entry in the write-settings
                                // screen instead of a list of apps.
                                Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ends a fetch and shows its result. The task fields are cleared at once, while the dialog
     * work is posted to the handler, which was created on the UI thread, so listener callbacks
     * from other threads may call this.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String description;
                    // info is compared by identity with StreamInfo.empty(), the value the failure
                    // paths pass. Anything else is treated as real stream data and turned into
                    // status, listener, peak, maximum and bitrate lines joined by the platform
                    // line separator. A non-empty song title goes below the item title after a
                    // blank line.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString((info.status != 0) ? com.renbelix.narodnamuzika.R.string.metadata_status_online
                                : com.renbelix.narodnamuzika.R.string.metadata_status_offline)
                                + newline + getString(com.renbelix.narodnamuzika.R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline +
                                getString(com.renbelix.narodnamuzika.R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(com.renbelix.narodnamuzika.R.string.metadata_max_listeners,
                                        info.maxListeners) + newline + getString(com.renbelix.narodnamuzika.R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the stream status text and the item's description can show.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top of the scroll view rather than at an offset
                    // restored earlier.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(STREAM_INFO_DIALOG);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, l)
                .setNegativeButton(R.string.cancel, l)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Found in onCreate and used without null checks by several handlers, so onCreate must have
     * run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When both buttons exist, exactly one is visible: Pause while isBeingStarted is true and the
     * service is playing this playlist, Play otherwise. The button views are looked up lazily and
     * cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isBeingStarted) {
        boolean isPlaying = isBeingStarted && isPlaybackForPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the "no
     * track" string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Refresh menu item. It is null until onCreateOptionsMenu keeps it, and it stays null when the
     * playlist has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
     * starts it then. It is also saved across recreation.
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Shows progress by expanding the refresh item's action view. Without the item yet, it only
     * records the request in progressWanted.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    /**
     * progressWanted is cleared in every case, so a start that was still waiting for the menu is
     * dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * The playlist on screen. onCreate, PlaylistManagerReceiver and onServiceConnected can replace
     * it, and onServiceConnected may swap in the service's own instance.
     */
    private Playlist playlist;
    /**
     * Index into StationNames for the fallback share text; onCreate sets it to the default index
     * while it is still -1.
     */
    int stationIndex = -1;

    /**
     * Yields "radio_event": the lower-cased screen type followed by "_event".
     */
    private static String eventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configRetained;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading and building in onCreate, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate always resets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Starts one list position: it marks the position current, hands the playlist to the service
     * and sends the play action with TRACK_INDEX. The adapter's item is only used to check that
     * the position exists, and nothing is sent without the service or without an item there.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view also makes refreshPlaybackUi, which only sets the title
            // while this field is null, write the new now-playing text.
            trackTitleView = null;  // clear title to avoid conflict
            // Without a bind, the play intent itself is used to bind and onServiceConnected
            // refreshes the UI; with a bind the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Tint for the control icons and texts, replaced by applyThemeColors.
     */
    private int primaryColor = -536870913;

    /**
     * A color of -1 means: take the text color of the toolbar theme, leaving primaryColor
     * unchanged when no toolbar theme attribute resolves. Any other value is used directly.
     * secondaryColor starts as primaryColor and is replaced by getAccentColor when a toolbar theme
     * resolves. The tint then goes to the play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.renbelix.narodnamuzika.R.string.Radio195620_activity_title);
    }

    /**
     * A tap plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * One Toast is reused, so successive shuffle and repeat messages update the same toast; null
     * or empty messages show nothing.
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

    private Toast toast = null;

    /**
     * Last step of the sound chain. It refuses with a long toast when external storage is not
     * mounted, the position gives no item, the item is a live stream, or a ringtone is requested
     * on a device without a phone. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int position, int which) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.renbelix.narodnamuzika.R.string.unable_to_set_live_stream,
                                        describeRingtoneType(which)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && which == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.renbelix.narodnamuzika.R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created with the activity on the UI thread, so Runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * The time view is looked up on first use; before the layout has it, the text is dropped.
     */
    private void setCurrentTimeText(String status) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(status);
        }
    }

    /**
     * serviceBound follows the connection callbacks. serviceBinding records that bindService was
     * already called, so onStart does not bind a second time, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound flags start false and shareAllowed true; onCreateItemContextMenu adds an
     * entry, and onContextItemSelected acts on it, only when its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the toolbar menu.
     */
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick that finds the time
     * view.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without a time view the tick does nothing and the phase stays as it was.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The text is stored in statusText even when the view cannot be found, so it is saved with the
     * instance state and shown again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String describeRingtoneType(int type) {
        int resourceId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = com.renbelix.narodnamuzika.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = com.renbelix.narodnamuzika.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = com.renbelix.narodnamuzika.R.string.alarm_sound;
                break;
        }
        return getString(resourceId);
    }

    /**
     * Copies the service position into the seek bar and time text, then reposts itself one second
     * later while the service plays, so the loop ends by itself when playback stops. It is started
     * by refreshPlaybackUi and removed in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the seek bar then gets -1
                    // and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // 1 second interval should give smooth updates.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // 1 second interval should give smooth updates.
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Acts only when the time view is known, and forces it visible so a stopped blink cannot leave
     * it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink keeps toggling the time view until stopBlinking or onStop.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Rewinds the seek bar, looked up lazily, and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.renbelix.narodnamuzika.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // This is called for a long tap.  Regular presses are handled in onItemClick.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Each entry stores the row position as its item id and the action as its group id: 6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads
        // both back. Nothing is added for an invalid position, and the ringtone entry also needs a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Use track title in title
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.renbelix.narodnamuzika.R.string.audio_context_menu_title);
            }
            boolean hasTelephony = hasTelephony();
            if (ringtoneAllowed && hasTelephony) {
                menu.add(1, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the list position and the group id the action. Position -1 and unknown
     * groups go to the superclass; each handled group returns true, even when one of its checks
     * stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info: the item is stored and PROGRESS_DIALOG is shown, and onPrepareDialog
                // then starts the fetch for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Sound actions: without write-settings permission the chain starts at the
                // settings screen, otherwise at the storage permission. The numbers 1 to 3 travel
                // through both steps as the pending type.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                }
                // Share: the describeTrack text, or the station name in the listening_to template
                // when that text is empty, goes out as a plain-text ACTION_SEND intent.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIt = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(com.renbelix.narodnamuzika.R.string.listening_to, StationNames.getName(Radio195620.this, stationIndex));
                                }
                                shareIt = new Intent(Intent.ACTION_SEND);
                                shareIt.setType("text/plain");
                                shareIt.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIt != null) {
                            startActivity(shareIt);
                        }
                    }
                    break;
                }
                // Download and play: a PLAY intent for the service, carrying track index, player
                // type, playlist id, manager prefix, title and a playlist reload intent, is
                // wrapped in a PendingIntent and handed to the cache service as the autoplay
                // intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Make sure the user didn't just tap download on a stream.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh ids from IdGenerator serve as request codes, because
                            // PendingIntents that differ only in extras would otherwise match an
                            // existing one and reuse its old extras.
                            int streamPlayerId = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (thePlaylist != null)
                                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thePlaylist.id);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio195620_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio195620_PlaylistManager.createLoadIntent(this,
                                    "Radio195620_playlist.json");
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent broadcastPendingIntent =
                                    PendingIntent.getService(this, streamPlayerId, intent, 0);
                            if (broadcastPendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, broadcastPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", broadcastPendingIntent);
                                    startService(downloadIntent);
                                }
                                eventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the uri is queued through the bound service or a DOWNLOAD intent
                // with AUTOPLAY false; live streams and non-downloadable items are ignored.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Make sure the user didn't just tap download on a stream.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; there is no intent path for
                // it.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row just as a tap does.
                case 14:
                case 15: {
                    playTrack(position);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so they never stop a different track.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the row's saved progress to 0, stopping playback first when the row is
                // the one playing. Without a cache service only the current row can be reset. The
                // list is redrawn whenever something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private int secondaryColor = -536870913;

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    // record the position of the top list item
    private void savePlaybackPosition() {
        // Written to the activity's own preferences, not to the named file from getPrefs;
        // refreshPlaylistView reads listIndex back. When no row is fully visible, 0 is stored, and
        // nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Creates the adapter on first use or hands it the current playlist, scrolls to the saved row,
     * then runs any pending auto-play. Auto-play needs both playlist and service, so a call before
     * the bind leaves the request for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter a;
            a = new PlaylistAdapter(this, this, this, playlist, com.renbelix.narodnamuzika.R.layout.audio_list_row_radio195620);
            recyclerView.setAdapter(a);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Ok to start playing this track now that retrieval is done and we have our service
                // connection established.
                boolean playTrack = false;
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; when it is playing, or paused on this playlist, the request is
                // dropped. Example: autoPlayTrack 2 with the service paused on this playlist
                // leaves playback alone and resets autoPlayTrack to -1.
                if (audioService.isStopped()) {
                    playTrack = true;
                } else {
                    if (audioService.isPaused()) {
                        if (isServicePlaylist) {
                            playTrack = false;
                        } else {
                            playTrack = true;
                        }
                    }
                }
                if (playTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playTrack = false;
                if (audioService.isStopped()) {
                    playTrack = true;
                } else {
                    if (audioService.isPaused()) {
                        if (isServicePlaylist) {
                            playTrack = false;
                        } else {
                            playTrack = true;
                        }
                    }
                }
                if (playTrack) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        String name = "com.renbelix.narodnamuzika.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. An unknown saved name makes valueOf throw, and the playlist's or service's mode
     * is returned as it is.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        SharedPreferences preferences = getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sends EXPAND to the playlist manager with the resource arrays for files, titles,
     * descriptions and types, and asks it to save the result to the JSON file. The seed playlist,
     * with path, expand mode, shuffle and repeat modes and owner class, goes through the manager's
     * static slot set just before. The refresh animation runs until the reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195620_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195620/radio_playlist_586937_236164_195620";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist manager picks up the playlist to expand from a static variable.
        Radio195620_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195620_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195620_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195620_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195620_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195620_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Track to start once playlist and service are ready, read from the launch intent's
     * AutoPlayTrack extra on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The playlist must be placed in the manager's static slot before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.action.SAVE", null, this,
                Radio195620_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195620_playlist.json");
        Radio195620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service first, so the sent index, the playlist's
            // current index or 0 without a playlist, refers to this playlist.
            if (id == com.renbelix.narodnamuzika.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.renbelix.narodnamuzika.R.id.pause) {
                // Pause and stop are sent without the playlist check that prev and next use.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == com.renbelix.narodnamuzika.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == com.renbelix.narodnamuzika.R.id.prev) {
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the local current index moves and the list is redrawn, so the next Play
                // starts from there.
                boolean isCurrentPlaylist = isPlaybackForPlaylist();
                if (isCurrentPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.renbelix.narodnamuzika.R.id.next) {
                boolean isCurrentPlaylist = isPlaybackForPlaylist();
                if (isCurrentPlaylist) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.renbelix.narodnamuzika.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and is turned off.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, message);
            } else if (id == com.renbelix.narodnamuzika.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(com.renbelix.narodnamuzika.R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(com.renbelix.narodnamuzika.R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(com.renbelix.narodnamuzika.R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(com.renbelix.narodnamuzika.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.renbelix.narodnamuzika.R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and the list, restores track info and refresh state, and then gets a
     * playlist in one of three ways. It loads through the manager if the playlist is expandable,
     * builds it from resources if not, or waits for a manager already at work. Theme colors are
     * applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.renbelix.narodnamuzika.R.string.Radio195620_activity_title);

        // Inflates the radio control bar into the music_controls stub; with NO_ID the inflated
        // layout keeps its own id. When inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.renbelix.narodnamuzika.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.renbelix.narodnamuzika.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A station index already set is kept; otherwise the default from StationNames is used.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean haveRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item, or an open info dialog, marks a recreation rather than a fresh
            // start; haveRestored then makes the playlist load below use a maximum age of 0.
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                haveRestored = true;
            } else {
                haveRestored = showingTrackInfo;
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
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the resource arrays decide: an expandable playlist is loaded
        // from the saved JSON, and any other is built in place and shown at once.
        if (!Radio195620_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, com.renbelix.narodnamuzika.R.array.Radio195620_track_types, com.renbelix.narodnamuzika.R.array.Radio195620_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 86400000L; // load only if age is less than this
                if (showingTrackInfo || haveRestored) // must be recreation after rotation
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The expander is given the same path, modes and owner class as in expandPlaylist,
                // but here it reads the resource arrays itself, so no service round trip is
                // needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195620/radio_playlist_586937_236164_195620";
                expander = expander.withResources(this,
                        com.renbelix.narodnamuzika.R.array.Radio195620_track_files,
                        com.renbelix.narodnamuzika.R.array.Radio195620_track_titles,
                        com.renbelix.narodnamuzika.R.array.Radio195620_track_descriptions,
                        com.renbelix.narodnamuzika.R.array.Radio195620_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A manager is already busy, and its broadcast will deliver the playlist. On a fresh
            // start expandability is recomputed because no saved state exists, and the spinner
            // runs while it expands.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this, com.renbelix.narodnamuzika.R.array.Radio195620_track_types, com.renbelix.narodnamuzika.R.array.Radio195620_track_files);
            }
            if (Radio195620_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Return from the write-settings screen opened with request code 50. If the permission is now
     * held and a request is pending, the chain goes on to the storage step; otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each dialog is created once, and before every show onPrepareDialog fills it. OK or cancel on
     * the info dialog clears showingTrackInfo, which onPrepareDialog requires before filling the
     * view. Cancelling the progress dialog cancels a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case STREAM_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(com.renbelix.narodnamuzika.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.renbelix.narodnamuzika.R.string.track_info_dialog_title)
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
            case PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.renbelix.narodnamuzika.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // removeDialog discards the progress dialog so the next request
                                // builds a fresh one; all of this happens only while a task is
                                // running.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        }
                );
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the stored fields. For the progress dialog it starts the fetch,
     * so showing PROGRESS_DIALOG is what launches it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case STREAM_INFO_DIALOG:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider line and text only when its field is non-empty, and hides
                // all three otherwise; missing views are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(com.renbelix.narodnamuzika.R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_heading);
                    line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_heading);
                    line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_heading);
                    line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted Runnable that runs after
                            // the new text has been laid out, so the saved offset can be reached.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case PROGRESS_DIALOG: {
                // Live streams query stream data through StreamInfoTask unless the same uri failed
                // last time. Assets are read through an AssetFileDescriptor, and any other uri
                // goes to RemoteInfoTask. Every path ends in showTrackInfo or a posted
                // removeDialog.
                final AudioItem itemToGet = this.gettingTrackItem;
                if (itemToGet != null) {
                    if (itemToGet.type.isLiveStream()) {
                        if (isNewTrackHtml(itemToGet.uri)) {
                            this.gettingTrackItem = itemToGet;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(StreamInfo trackInfo) {
                                    showTrackInfo(itemToGet, trackInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Remembers the failing uri so isNewTrackHtml blocks repeat
                                    // requests for it, then shows empty info.
                                    lastBadHtml = itemToGet.uri;
                                    showTrackInfo(itemToGet, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{itemToGet.uri});
                        } else {
                            showTrackInfo(itemToGet, StreamInfo.empty());
                        }
                    } else {
                        this.gettingTrackItem = itemToGet;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                showTrackInfo(itemToGet, trackInfo);
                            }

                            public void onTaskFailed(TrackInfoTask task) {
                                showTrackInfo(itemToGet, StreamInfo.empty());
                            }
                        };
                        if (itemToGet.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset tracks live below the playlist folder.
                                String fullTrackPath = itemToGet.uri;
                                // Asset paths are resolved under a non-empty playlist folder; for
                                // example folder music and uri a.mp3 open music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && (!"".equals(folder)))
                                    fullTrackPath = folder + "/" + fullTrackPath;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fullTrackPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog is removed after showDialog returns; no info
                                // dialog appears.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{itemToGet.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog removes itself after being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Share is kept as an always-visible action when shareVisible is set. The refresh item is kept
     * and remembered only for refreshable playlists, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.renbelix.narodnamuzika.R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(com.renbelix.narodnamuzika.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.renbelix.narodnamuzika.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.renbelix.narodnamuzika.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(com.renbelix.narodnamuzika.R.id.refresh);
            if (progressWanted)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(com.renbelix.narodnamuzika.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        int id = option.getItemId();
        boolean handled;

        switch (id) {
            // There is no jump to the current track on this screen; the option only shows a toast.
            case com.renbelix.narodnamuzika.R.id.goto_current_track:
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the refresh so refreshPlaylistView can return to
            // it when the expanded playlist arrives.
            case com.renbelix.narodnamuzika.R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                eventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // turn repeat on for all songs
            case com.renbelix.narodnamuzika.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // turn repeat off
            case com.renbelix.narodnamuzika.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // turn repeat on for current song
            case com.renbelix.narodnamuzika.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case com.renbelix.narodnamuzika.R.id.share: {
                String description = "";

                // While the service has a track, the text uses its now-playing text, unless that
                // is the "no track" text, plus the current item's shareable uri. Otherwise the
                // playlist's current item goes through describeTrack, and the station name is the
                // last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                        description = getString(com.renbelix.narodnamuzika.R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                    description = getString(com.renbelix.narodnamuzika.R.string.listening_to, StationNames.getName(Radio195620.this, stationIndex));

                Intent shareIt = new Intent(Intent.ACTION_SEND);
                shareIt.setType("text/plain");
                shareIt.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIt);
                handled = true;
            }
            break;

            // turn shuffle off
            case com.renbelix.narodnamuzika.R.id.shuffle_mode_off:
                // handled stays false here, so the superclass also receives the option after the
                // mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // turn shuffle on
            case com.renbelix.narodnamuzika.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service whatever playlist it is playing, and the option counts as
            // handled even without a service.
            case com.renbelix.narodnamuzika.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(option);
        }

        return true;
    }

    /**
     * Sets the shuffle mode of this screen's playlist and of the playlist of the audio service,
     * remembers it in the preferences and shows the optional text as a Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String optionalText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is updated as well, because it may be a different Playlist object
        // from the one on screen.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so currentShuffleMode reads the new value from the
                // next call on.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (optionalText != null && optionalText.length() > 0)
            showToast(optionalText);
    }

    /**
     * Sets the repeat mode of the audio service and of this screen's playlist,
     * remembers it in the preferences and shows the optional text as a Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String optionalText) {
        if (audioService != null) {
            // The service is told through its own setter, the local playlist by direct assignment.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (optionalText != null && optionalText.length() > 0)
            showToast(optionalText);
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a service playlist, the new one is simply handed over. Otherwise, unless the
            // service still holds the same object as this screen's playlist field, which callers
            // have already set to newPlaylist, the service playlist must be the same logical
            // playlist or nothing is changed.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current track carries over by index while the service's index still
                    // points at its current item; otherwise the item is searched in the new
                    // playlist by identity, then by uri. Example: the service is at index 3, but
                    // its playlist no longer has the playing item there, and the item is found at
                    // index 4 of the new playlist, so 4 becomes current. A result of -1, or any
                    // index out of range, leaves the new index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show the
                // right marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks for a file
     * at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Request codes 1 to 3 come from requestStorageThenSet and map to ringtone, notification and
     * alarm. The sound is set only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared in every case, including denials and codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled before the screen goes away, and the service
        // reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration state is being retained; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The pending item is written only while a fetch is running, so a restored null means none
        // was running.
        if (gettingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset of an open info dialog is captured here, so a recreated dialog
        // opens at the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressWanted);
        out.putBoolean("NeedRefreshAction", refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // Binds AudioService with its START action unless a bind is done or under way;
        // onServiceConnected then completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start that finds it unbound, and its connection sets
        // the cache files.
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The three local receivers are registered only when their fields are null, and onStop
        // sets them back to null, so each start registers them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195620.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
        // Refreshes the controls, which shows nothing until the service is bound and playing this
        // playlist.
        refreshPlaybackUi();
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is playing from this playlist. The title is set only
        // when the title view is not cached yet, and the time comes from the service position,
        // where -1 shows 0:00.
        if (audioService != null && isPlaybackForPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // removeCallbacks first, so repeated refreshes never start a second
                        // updater loop.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Play or Pause follows the service's isPlaying at the time of the refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * logical playlist.
     */
    private boolean isPlaybackForPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding; a
        // running cache sync is cancelled.
        if (playlistExpandable && !Radio195620_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        stopBlinking();
        if (blinkTask != null)
            blinkTask.stop();
        // The cached title view and seek bar are dropped, so the next start looks them up again
        // and refreshPlaybackUi writes the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is recorded each time the screen leaves the foreground.
        savePlaybackPosition();

        configRetained = false;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // A muted color of -1 leaves the control bar background alone; the vibrant color goes to
        // applyThemeColors, where -1 selects the theme color.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout lowerContainer = (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
            if (lowerContainer != null) {
                lowerContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen with an expandable playlist refreshes the ad. After an
        // EXPANDED status the playlist is expanded again, and after SAVED the saved file is
        // reloaded with an age limit of 86,400,000 ms, that is 24 hours; other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195620_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
