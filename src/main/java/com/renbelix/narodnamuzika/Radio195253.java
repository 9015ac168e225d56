/*
 * Runs one radio playlist screen: it lists the playlist's tracks in a RecyclerView, drives play,
 * pause and stop through a bound AudioService, and keeps each row's cache state in line with a
 * bound AudioCacheService. The playlist comes from one of two sources. When the resource arrays
 * mark it as expandable, a Radio195253_PlaylistManager service loads, expands or saves it and
 * reports back through local broadcasts. Otherwise it is built directly from those arrays. onStart
 * binds both services and registers the receivers, and onStop undoes all of that. The service
 * connection and the receivers share the playlist and audioService fields and reconcile them. The
 * pendingRequest fields carry a chosen ringtone action across permission dialogs, and the
 * trackInfo fields carry the track info dialog's contents across recreation.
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
import android.graphics.Color;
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
 * Serves as the click listener for its own control buttons and as the adapter's item click and
 * context menu listener. The context menu encodes the playlist position as the menu item id and
 * the action as the group id.
 */
public class Radio195253 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener { 
    
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    } 
    
    /**
     * Handles the audio service's local broadcasts: state, position, now-playing text, track
     * changes and errors. onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {            
            String action = intent.getAction();                          
            // Each broadcast is ignored unless the service is bound and playing this same
            // playlist, so events from another screen's playlist never touch this UI.
            if (!(Radio195253.this.isPlayingThisPlaylist())) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no constant, so a
                // STATE_CHANGED broadcast must always carry a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is loading. The title is refreshed, the pause button is shown
                    // and the time display is reset to 0:00. The blinker is stopped and the time
                    // view forced visible, because a blink may have left it hidden.
                    case Preparing:
                        if (Radio195253.this.audioService != null) {
                            Radio195253.this.setTrackTitle(Radio195253.this.audioService.getNowPlayingText());
                        }
                        Radio195253.this.updatePlayPauseButtons(true);
                        if (Radio195253.this.blinker != null && Radio195253.this.currentTimeView != null) {
                            Radio195253.this.blinker.stop();
                            Radio195253.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio195253.this.seekBar != null) {
                            Radio195253.this.seekBar.setProgress(0);
                        }
                        Radio195253.this.setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        // updatePlaybackUi also reschedules progressTicker, so the time display
                        // starts counting once per second.
                        Radio195253.this.updatePlaybackUi();
                        Radio195253.this.updatePlayPauseButtons(true);
                        if (Radio195253.this.blinker != null && Radio195253.this.currentTimeView != null) {
                            Radio195253.this.blinker.stop();
                            Radio195253.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                        // A paused track shows the play button while the time text flashes through
                        // the blinker.
                        Radio195253.this.updatePlayPauseButtons(false);
                        if (Radio195253.this.blinker != null) {
                            Radio195253.this.blinker.start();
                        }
                        break;
                    case Stopped: {
                        // onStop drops the cached seek bar, so it is looked up again here. The
                        // layout may have none, in which case only the time text is reset.
                        if (Radio195253.this.seekBar == null) {
                            Radio195253.this.seekBar = (SeekBar) Radio195253.this.findViewById(R.id.seekbar);
                        }
                        if (Radio195253.this.seekBar != null) {
                            Radio195253.this.seekBar.setProgress(0);
                        }
                        Radio195253.this.setCurrentTimeText("0:00");
                        Radio195253.this.updatePlayPauseButtons(false);
                        if (Radio195253.this.blinker != null && Radio195253.this.currentTimeView != null) {
                            Radio195253.this.blinker.stop();
                            Radio195253.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real track title is cleared on stop. The no_track text is left in
                        // place because it already describes an empty state.
                        if (Radio195253.this.statusText != null && !Radio195253.this.statusText.equals(
                                Radio195253.this.getString(R.string.no_track))) {
                            Radio195253.this.setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every row is rebound after any state change so each row can reflect the new
                // playback state. This relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = Radio195253.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio195253.this.seekBar != null) {
                    // The position extra defaults to 0 when absent. The time text is updated even
                    // when no seek bar exists.
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio195253.this.seekBar.setProgress(pos);
                    Radio195253.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio195253.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no_track string rather than as a blank
                // title.
                if (text == null || text.length() == 0) {
                    text = Radio195253.this.getString(R.string.no_track);
                } else {
                    // While the service is stopped and a real title is still shown, new text is
                    // blanked instead of applied. For example, with "Song A" shown and the service
                    // Stopped, an incoming "Song B" displays as "".
                    if (Radio195253.this.audioService != null &&
                            Radio195253.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio195253.this.statusText != null && !Radio195253.this.statusText.equals(
                                    Radio195253.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Radio195253.this.setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text. A broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio195253.this.setTrackTitle(message);
                }
            }
        }
    } 
    
    /**
     * Listens for the ringtone service's result actions. Both branches do nothing, so a result
     * causes no UI change on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {                   
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    } 
    
    /**
     * Applies the playlist manager's results: a loaded or expanded playlist becomes this screen's
     * playlist. A failed load triggers an expansion, and results or errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Stays false when the audio service is not bound, so the service is not handed the
            // new playlist in that case.
            boolean wasPlaying = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio195253.this.audioService != null) {
                    Playlist audioPlaylist = Radio195253.this.audioService.getPlaylist();
                    // True when the service has no playlist at all, or when its playlist is the
                    // same as the one this screen held before the replacement below.
                    wasPlaying = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(Radio195253.this.playlist);
                }

                SharedPreferences prefs = Radio195253.this.getAudioPreferences();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // The repeat mode comes from the shared audio preferences, and OFF is used when
                // none is stored. An unknown stored name would make valueOf throw.
                repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                shuffleMode = Radio195253.this.getShuffleMode();

                // The manager hands over its result through a static holder. A null result leaves
                // the current playlist and UI untouched.
                Playlist playlist = Radio195253_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio195253.this.playlist = playlist;
                    Radio195253.this.playlist.repeatMode = repeatMode;
                    Radio195253.this.playlist.shuffleMode = shuffleMode;

                    // Syncing happens before the adapter refresh, so the playlist's current index
                    // already matches the service's track when rows are bound.
                    Radio195253.this.syncPlaylistWithService(Radio195253.this.playlist);

                    Radio195253.this.refreshPlaylistAdapter();

                    // Saving right after loading writes back the playlist with the restored repeat
                    // and shuffle modes.
                    Radio195253.this.savePlaylist();

                    // wasPlaying can only be true when audioService was non-null above, so the
                    // dereference here is guarded by that earlier check.
                    if (wasPlaying) {
                        Radio195253.this.audioService.setPlaylist(Radio195253.this.playlist);
                        Radio195253.this.audioService.playerType = 3;
                    }
                    Radio195253.this.updatePlaybackUi();
                    // After a reload while paused, the time display resumes flashing, because
                    // updatePlaybackUi does not start the blinker itself.
                    if (Radio195253.this.audioService != null && Radio195253.this.isPlayingThisPlaylist()
                            && Radio195253.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio195253.this.blinker != null) {
                            Radio195253.this.blinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load a saved playlist, so one is built by expansion. The
                // answer arrives as PLAYLIST_EXPANDED or ERROR.
                Radio195253.this.expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio195253.this.audioService != null) {
                    Playlist audioPlaylist = Radio195253.this.audioService.getPlaylist();
                    wasPlaying = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(Radio195253.this.playlist);
                }

                // Unlike the loaded branch, a freshly expanded playlist always starts with repeat
                // OFF, which matches what expandPlaylist asks for.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio195253.this.getShuffleMode();

                Playlist playlist = Radio195253_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio195253.this.playlist = playlist;
                    Radio195253.this.playlist.repeatMode = repeatMode;
                    Radio195253.this.playlist.shuffleMode = shuffleMode;

                    Radio195253.this.syncPlaylistWithService(Radio195253.this.playlist);

                    Radio195253.this.refreshPlaylistAdapter();
                    if (wasPlaying) {
                        Radio195253.this.audioService.setPlaylist(Radio195253.this.playlist);
                        Radio195253.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not the manager returned a playlist.
                Radio195253.this.stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must name a PlaylistStatus constant or valueOf throws. Only
                    // an expansion error has a visible effect, which is to stop the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio195253.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } 
    
    /**
     * Sets one of the three sound types once WRITE_EXTERNAL_STORAGE is granted. whichRingtone is 1
     * for ringtone, 2 for notification and 3 for alarm, and it also serves as the permission
     * request code. The code and the position are kept in fields because the dialog and the
     * permission result arrive later, in other callbacks.
     */
    private void setRingtoneWithStoragePermission(int whichRingtone, int position) {
        this.pendingRequestCode = whichRingtone;
        this.pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog's positive button requests the permission. Its result then
                // reaches onRequestPermissionsResult, which reads pendingRequestArg for the
                // position.
                showOptionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // Declining or cancelling drops the pending request, so a later result
                            // cannot act on a stale position.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, so it is whatever value
                                // is pending when the user answers the dialog.
                                ActivityCompat.requestPermissions(Radio195253.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Radio195253.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio195253.this.pendingRequestCode = -1;
                                Radio195253.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio195253.this.pendingRequestCode = -1;
                        Radio195253.this.pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        whichRingtone);
            }
        } else {
            // With the permission already held, the type is started at once. Any code other than
            // 1, 2 or 3 starts nothing. In both cases the pending values are cleared.
            switch (whichRingtone) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }
    
    /**
     * Background task that brings each playlist item's cache record in line with the files on disk
     * and the player's state. It returns a Boolean saying whether any record changed, and
     * onPostExecute then redraws the list. The activity field must be assigned before execute,
     * because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio195253 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, so the task
            // reports no change.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Bring the cache status of each playlist item in line with the cached files and the player
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            AudioItem currentItem = null;

            if (this.activity.audioService != null) {
                // When the service plays another playlist, AudioItem.empty() is compared against
                // instead, and isCurrentPlaylist stays false. Every current-item branch below
                // therefore stays off for that case.
                boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                if (isCurrentPlaylist) {
                    currentItem = this.activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int c = this.activity.playlist.size();
                for (int index = 0; index < c; index++) {
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop between items.
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String path = item.uri;

                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (this.activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                        // Marked as downloaded but the file is gone: the downloaded flag is
                        // cleared. An empty or null file name counts as a missing file.
                        if (cacheItem.downloaded) {
                            boolean currentFileExists = false;
                            if (this.activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File currentFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                currentFileExists = currentFile.exists();
                            }
                            if (!currentFileExists) {
                                this.activity.audioCacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        } else {
                            // Not flagged as downloaded, but the state says DOWNLOADED. A missing
                            // file resets the state to NONE, and an existing file sets the flag.
                            // Either way the record changed.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean currentFileExists = false;
                                if (this.activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File currentFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    currentFileExists = currentFile.exists();
                                }
                                if (!currentFileExists) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                } else {
                                    this.activity.audioCacheService.setDownloaded(path, true);
                                }
                                changed = true;
                            }
                        }
                        // The state is read from the cacheItem fetched above, not refetched after
                        // the corrections just made.
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads start only on an unmetered network, and never for items that are not
                        // cacheable or are live streams.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                this.activity.audioCacheService.enqueueDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // Reset the status if it doesn't match the actual state
                            if (!isCurrentPlaylist || !isCurrentItem) {
                                this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current item of this playlist is marked STREAMING, PLAYING or
                    // PAUSED on every pass, even with no cache record. A stopped current item is
                    // left as it is.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service bound, only the file checks run. Consistent records hit
                // continue, so changed is set only when a record was actually corrected.
                int c = this.activity.playlist.size();
                for (int index = 0; index < c; index++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String path = item.uri;

                    if (this.activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                        if (cacheItem.downloaded) {
                            boolean currentFileExists = false;
                            if (this.activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File currentFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                currentFileExists = currentFile.exists();
                            }
                            if (!currentFileExists) {
                                this.activity.audioCacheService.setDownloaded(path, false);
                            } else {
                                // The file still exists, so the record is already consistent and
                                // is not counted as a change.
                                continue;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean currentFileExists = false;
                                if (this.activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File currentFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    currentFileExists = currentFile.exists();
                                }
                                if (!currentFileExists) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                } else {
                                    this.activity.audioCacheService.setDownloaded(path, true);
                                }
                            } else {
                                continue;
                            }
                        }
                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (this.isCancelled()) {
                return;
            }

            Boolean changed = (Boolean) result;
            // The redraw happens only when something changed and the list still exists, which
            // avoids needless rebinding.
            if (changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    
    private static boolean enabledByDefault = true;

    /**
     * One static checker is shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the control bar, taken from the toolbar swatch unless the swatch is
     * white.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is compared against the no_track string, saved in
     * instance state and restored to the title on recreation.
     */
    private String statusText;

    /**
     * The bound audio service, set by audioConnection. It is null before binding and is cleared in
     * onDestroy. Every use checks it first.
     */
    private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcast;

	private CacheSyncTask cacheSyncTask;

    /**
     * The root view of track info dialog 2, created in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text. It is saved while the dialog shows and
     * reapplied after the dialog is filled.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in track info dialog 2. showTrackInfo sets them, onSaveInstanceState saves them
     * and onCreate restores them, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched for dialog 3. A non-null value means a fetch is in
     * progress, and a restored non-null value makes onCreate request a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream URI that isNewBadHtml compares against, restored from and saved to instance state
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

	/**
	 * True when the playlist must be loaded, expanded and saved through the playlist manager
	 * service. False when it is built synchronously from the resource arrays.
	 */
	private boolean playlistExpandable;	
	
    /**
     * When true, track 0 is played once both the service and the playlist are ready. It is cleared
     * after use.
     */
    private boolean autoPlayPending;

    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    
    /**
     * The refresh menu item. It is null until the options menu is created, and also null when the
     * menu drops the refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu then starts it, and the flag survives recreation through instance state.
     */
    private boolean refreshing;

    /**
     * Whether the options menu keeps the refresh entry. It is set for expandable playlists.
     */
    private boolean needsRefresh;
    
    boolean showingTrackInfo;

    /**
     * This screen's playlist. It may be replaced by the service's own instance on connection, or
     * by the manager's result, so both sides can end up sharing one object.
     */
    private Playlist playlist;

	private CacheLoader cacheHelper;
	
    /**
     * Views that are looked up lazily on first use. onStop drops the seek bar and title view, so
     * they are found again after a restart, and each use tolerates a layout without them.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Index passed to StationNames when a share text falls back to the station name. -1 until
     * onCreate fills in the default.
     */
    int stationIndex = -1;

    /**
     * The ringtone action waiting for a permission: 1, 2 or 3, or -1 for none. The arg holds the
     * playlist position, or -1.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestArg = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so successive messages update the same toast instead of
     * each creating a new one.
     */
    private Toast toast = null;
    
    /**
     * Default control colours: white with alpha 0xdf. They are used until applyThemeColor replaces
     * them.
     */
    private int textColor = 0xdfffffff;

    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is set on connection. serviceBinding marks a bind request in flight, so onStart
     * does not bind a second time before the connection arrives. Both are cleared in onStop.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Feature switches checked when the context menu is built and again when an entry is chosen.
     * With the values set here, only the share entry among these four is added.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    /**
     * The blink phase: it records whether the next blinker tick shows or hides the time view.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables posted from task callbacks
     * run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once when
	 * both the service and the playlist are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, takes the service instance from the binder and refreshes the UI. It then
	 * either gives the service this playlist or adopts the service's matching one, and finally
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() may yield null. Each later use checks audioService, so a null
            // service leaves the screen idle.
            Radio195253.this.audioService = (AudioService)(binder.serviceRef.get());
            Radio195253.this.serviceBound = true;
            Radio195253.this.updatePlaybackUi();
            
            if (Radio195253.this.audioService != null && Radio195253.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = Radio195253.this.audioService.getState();
                if (AudioService.PlaybackState.Paused == playbackState) {
                    // Reconnecting while this playlist is paused resumes the flashing time
                    // display.
                    if (Radio195253.this.blinker != null) {
                        Radio195253.this.blinker.start();
                    }
                }
            }

            if (Radio195253.this.playlist != null && Radio195253.this.audioService != null) {
                Playlist audioPlaylist = Radio195253.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's playlist
                // with auto start turned off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it this one
                    Radio195253.this.audioService.setPlaylist(Radio195253.this.playlist);
                    Radio195253.this.audioService.playerType = 3;
                    Radio195253.this.audioService.setAutoStart(false);
                } else {
                    // Despite its name, the flag is true when both playlists are the same one.
                    // This screen then adopts the service's instance, so its current index and
                    // state are shared.
                    boolean playlistChanged = Radio195253.this.playlist.isSamePlaylist(audioPlaylist);
                    if (playlistChanged) {
                        Radio195253.this.playlist = audioPlaylist;
                        Radio195253.this.audioService.playerType = 3;
                        Radio195253.this.audioService.setAutoStart(false);

                        PlaylistAdapter audioAdapter = (PlaylistAdapter) Radio195253.this.recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(audioPlaylist);
                        }

                    }
                }

                // An explicit track from the launching intent takes priority over the generic
                // pending autoplay of track 0. Each runs once and is then cleared.
                if (autoPlayTrack >= 0) {
                    Radio195253.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Radio195253.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value, and the null
            // checks elsewhere do not cover a disconnect.
            Radio195253.this.serviceBound = false;
        }
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service instance is taken from the same kind of binder as the audio
            // service.
            Radio195253.this.audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            Radio195253.this.cacheBound = true;
            // The shared cache file is selected first, and then the activity-specific file name is
            // passed to mergeAndDeleteCache.
            Radio195253.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio195253.this.audioCacheService.mergeAndDeleteCache("Radio195253_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	Radio195253.this.cacheBound = false;
        	// cacheHelper is cleared together with the bound flag when the cache service
        	// disconnects.
        	Radio195253.this.cacheHelper = null;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int bg, int title) {
        // A white swatch leaves the control bar background unchanged. The title colour is applied
        // in every case.
        if (bg != Color.WHITE) {
            this.toolbarColor = bg;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(title);
    }

    /**
     * Preferences holding REPEAT_MODE and PLAYLIST_MODE. The file name is not tied to this
     * activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored preference first, then this playlist's mode, then the
     * service's mode, then SEQUENTIAL. For example, with no preference, no playlist and no service
     * the result is SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types used by
        // setRingtoneWithStoragePermission. A denied or cancelled request does nothing, and other
        // codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending action is cleared after every result, granted or not, so a later result can
        // never reuse a stale position.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Records the pending action, then asks whether to open the system screen that grants
     * WRITE_SETTINGS. The answer returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int whichRingtone, int position) {
        this.pendingRequestCode = whichRingtone;
        this.pendingRequestArg = position;

        String message;

        message = getString(R.string.write_settings_permission_request);
        showOptionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app. It has to match
                        // the application's package name.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio195253.this.pendingRequestCode = -1;
                        Radio195253.this.pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio195253.this.pendingRequestCode = -1;
                Radio195253.this.pendingRequestArg = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from the write settings request
            if (canWriteSettings()) {
                // Once the settings permission is granted, the flow continues with the storage
                // permission step for the same type and position. If it was refused, the pending
                // action is dropped.
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    setRingtoneWithStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. For example, with
     * lastBadHtml null, any non-null URI returns true, while a null URI returns false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    private void showOptionDialog(String message,
            final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons, and it tells them apart by its whichButton
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(
                message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(
                        onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's playlist. For
        // example, if the service is playing another playlist, the play button stays visible here.
        boolean visibleTMP = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleTMP) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleTMP) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to this playlist and the service's playlist, and stores it under
     * PLAYLIST_MODE. commit writes the preference synchronously. A non-empty message is also shown
     * as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message == null) {
            return;
        }

        if (message.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(Radio195253.this, "", Toast.LENGTH_SHORT);
            }
            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode through the service, on this playlist and in REPEAT_MODE, then shows
     * any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyThemeColor(int accentColor) {
		int theme;
        // A white accent means the toolbar theme's text colour is used. If the theme attribute
        // does not resolve, the previous textColor stays.
        if (accentColor == Color.WHITE) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.textColor = accentColor;
        }

        this.tintColor = this.textColor;
        // tintColor starts as textColor and becomes the theme's accent colour when the toolbar
        // theme resolves. The views below are coloured with textColor only.
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        titleView = (TextView) this.findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        image = (ImageView) this.findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Before API 23 there is no separate WRITE_SETTINGS grant, so the result is always true there.
	 */
	private boolean canWriteSettings() {
        boolean writeSettingsPermitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsPermitted = Settings.System.canWrite(this);
        }
        return writeSettingsPermitted;
    }

    /**
     * A device without a TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        boolean isPhoneEnabled = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            isPhoneEnabled = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhoneEnabled;
    }

    /**
     * Checks the preconditions in order: external storage is mounted, a playlist exists, the
     * position is valid, the item is not a live stream, and a ringtone needs phone service. It
     * then asks SetRingtoneService to do the work. Each failed check shows its own long toast and
     * stops.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position) == true) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type is refused on devices without phone service. Notification
                // and alarm sounds are still allowed.
                if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist's folder and the RingtoneManager
                // type. Its result comes back as local broadcasts for SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws, but
     * callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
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
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The manager's current playlist is set to a freshly built one before the service
     * starts. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio195253_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio195253/radio_playlist_586937_236164_195253";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        // Repeat OFF here matches the PLAYLIST_EXPANDED handler, which also forces OFF.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio195253_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195253_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195253_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195253_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195253_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195253_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use and otherwise swaps in the current playlist. It restores the
     * saved scroll row and then runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio195253);
            this.recyclerView.setAdapter(audioAdapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState to this activity's own preferences. It
            // defaults to row 0.
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist.
                // For example, with autoPlayTrack 2 and the service paused elsewhere, track 2
                // plays. If the service is already playing, the request is simply dropped.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // With no autoplay pending there is nothing to reset, so the method returns here.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Builds the share text: the title, then album, artist and year in brackets, separated by
     * commas, then the URI when it is shareable, all inside the listening_to string. For example,
     * title "A", no album, artist "B", year "1999" gives "A (B, 1999)" plus the URI. Without a
     * title, only the URI or an empty string is used.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String comment = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasComment = (comment != null && comment.length() > 0);

                if (hasAlbum || hasArtist || hasComment) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasComment) {
                            text += ", " + comment;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasComment) {
                            text += ", " + comment;
                        }
                    } else if (hasComment) {
                        text += comment;
                    }
                    text += ")";
                }

                // The URI is appended only when the item reports a shareable URI.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, refreshing is set to true, so onCreateOptionsMenu
        // starts the animation once the item exists. When the item exists, it is expanded at once
        // and the flag stays false.
        boolean fromInit = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            fromInit = true;
        }
        this.refreshing = fromInit;
    }

    /**
     * Collapses the refresh item if the menu has it, and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshing = false;
    }

    /**
     * Finds the time view on first use. If the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while the service is
     * bound and on this playlist.
     */
    private void updatePlaybackUi() {
        if (this.audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (this.audioService.hasCurrentTrack()) {
            // The title is fetched from the service only when no title view is cached. playTrack
            // and onStop clear that cache to force a fresh title.
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int pos = this.audioService.getPosition();
            // A position of -1 means the service has no position, and it is shown as 0:00.
            if (pos != -1) {
                this.setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                this.setCurrentTimeText("0:00");
            }

            if (this.audioService.isPlaying()) {
                if (this.currentTimeView != null) {
                    // Removing the callback first keeps a single ticker running even when this
                    // method runs several times in a row.
                    this.currentTimeView.removeCallbacks(this.progressTicker);
                    this.currentTimeView.postDelayed(this.progressTicker, 1000);
                }
            }
        } else {
            this.setCurrentTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Each tick toggles the time view between visible and invisible, which gives the flashing
     * display while paused. The Stopped, Preparing and Playing handlers stop it and restore
     * visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio195253.this.currentTimeView != null) {
                if (Radio195253.this.titleVisible) {
                    Radio195253.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio195253.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio195253.this.titleVisible = !Radio195253.this.titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second and reposts itself only while the service is
     * playing, so it ends on its own after a pause or stop. Without a seek bar it posts itself on
     * the time view instead.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (Radio195253.this.audioService == null) {
                return;
            }

            if (Radio195253.this.seekBar != null) {
                int pos = Radio195253.this.audioService.getPosition();
                if (pos != -1) {
                    Radio195253.this.seekBar.setProgress(pos);
                    Radio195253.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Radio195253.this.seekBar.setProgress(pos);
                    Radio195253.this.setCurrentTimeText("0:00");
                }
                if (Radio195253.this.audioService.isPlaying()) {
                    Radio195253.this.seekBar.postDelayed(this, 1000);
                }
            } else {
                int pos = Radio195253.this.audioService.getPosition();
                if (pos != -1) {
                    Radio195253.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Radio195253.this.setCurrentTimeText("0:00");
                }
                if (Radio195253.this.audioService.isPlaying()) {
                    Radio195253.this.currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Makes the given row the current index and gives the service this playlist. It then starts
     * the play action with TRACK_INDEX. Nothing is sent if the adapter has no item at that index
     * or the service is not bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            Intent audioPlayerIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            audioPlayerIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            this.startService(audioPlayerIntent);

            // Dropping the cached title view makes the next updatePlaybackUi fetch the new track's
            // title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                // The first bind reuses the play intent. Once the service is bound, the UI is
                // refreshed immediately instead.
                this.serviceBinding = true;
				this.bindService(audioPlayerIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the analytics event name "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio195253_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from the activity_000_classes resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad handling, a content ad is loaded into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio195253_activity_title);

        // The control bar is a ViewStub that is filled with radio_controls. Setting the inflated
        // id to View.NO_ID lets the inflated root keep its own id.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The three control buttons send their clicks to onClick. Visibility switches between play
        // and pause later in updatePlayPauseButtons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check here and in several handlers, so
        // the layout must provide R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        // Capture any saved instance state values first
        boolean refreshStarted = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                // A track info fetch was interrupted by recreation. The playlist load below then
                // asks for maximum age 0.
                refreshStarted = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restores the deferred refresh animation and the refresh entry's presence before the
            // menu is created.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = this.getIntent();
		// Autoplay is read only on a fresh launch, so recreating the activity after a rotation
		// does not restart a track.
		if (intent != null && savedInstanceState == null) {
		    this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
		this.autoPlayPending = false;

        // When the manager is idle, the playlist is either loaded from its saved file or built
        // directly. When it is already busy, its pending broadcast will deliver the playlist.
        if (!Radio195253_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Radio195253_track_types, R.array.Radio195253_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                long maxAgeMilliseconds;
                // Maximum age 0 when the info dialog was showing or being fetched, otherwise
                // 86400000 ms, which is 24 hours.
                if (this.showingTrackInfo || refreshStarted) {
                    maxAgeMilliseconds = 0;
                } else {
                    maxAgeMilliseconds = 86400000L;
                }
                this.startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio195253/radio_playlist_586937_236164_195253";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio195253_track_files,
                        R.array.Radio195253_track_titles,
                        R.array.Radio195253_track_descriptions,
                        R.array.Radio195253_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh create, whether the playlist is expandable is recomputed. After
            // recreation, the value restored from instance state is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio195253_track_types,
                                R.array.Radio195253_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Radio195253_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // A white accent selects the toolbar theme's text colour until onToolbarSwatchReady
        // supplies a real one.
        this.applyThemeColor(Color.WHITE);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected in it
     * and copying the service's playback state into it. A different playlist already held by the
     * service is left alone.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }

        Playlist audioPlaylist = this.audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.prepare();
            // The identity check uses the field this.playlist. Every call site passes that same
            // field, so it matches the parameter.
            if (!audioPlaylist.isIdentical(this.playlist)) {
                if (!audioPlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // Keep the track the service is on selected in the new playlist
                int index = audioPlaylist.getCurrentIndex();
                // The service's index is kept when it still points at the service's current item.
                // Otherwise the item is searched by equality, then by URI. For example, with the
                // service at index -1 on item X and X at row 2 here, the index becomes 2.
                if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        index = playlist.indexOf(item);
                        if (index == -1) {
                            index = playlist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playbackState = this.audioService.getState();
        }
        // A service with no playlist also reaches this point and simply receives the given one.
        this.audioService.setPlaylist(playlist);
        this.audioService.playerType = 3;
    }

    /**
     * True only when the service is bound, this playlist exists and the service holds the same
     * playlist, not merely an identical object.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load the saved JSON file, with the given maximum age. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.LOAD", null,
                this, Radio195253_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195253_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.SAVE", null,
                this, Radio195253_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195253_playlist.json");
        // The manager saves its static current playlist, so that holder is pointed at this
        // screen's playlist before the service starts.
        Radio195253_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored for refreshPlaylistAdapter. -1, meaning no row
            // is fully visible, is stored as 0.
            int topItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1) {
                topItem = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (this.playlist != null) {
                        // playbackState must be non-null here, since name() is called on it
                        // directly.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference each time the screen becomes visible.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already pending or complete. Player type 3 is the
        // value used for this screen in every call to the audio service.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop cleared it, so a repeated onStart never
        // registers one twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this returns at once. The connection callback repeats it.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable playlist is refreshed according to the manager's last
        // status: EXPANDED triggers a new expansion, and SAVED triggers a load with a 24-hour
        // maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195253_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
    protected void onPause() {
        super.onPause();
        // The scroll row, playback state and current track are saved every time the screen leaves
        // the foreground.
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position of the track info text is captured only while that dialog is
        // showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio195253_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

		// Unbinding clears both flags, so the next onStart binds again.
		if (this.serviceBound) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The ticker and the blinker are stopped so no runnable keeps touching views while the
        // screen is hidden. The time view is left visible for the next start.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressTicker);
        }

        this.trackTitleView = null;
        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart.
        this.seekBar = null;
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
		// A running info fetch is cancelled so its callback does not show a dialog for a destroyed
		// screen.
		if (this.trackInfoTask != null)	{
			this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. The transport buttons act
     * only while the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent audioIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                this.startService(audioIntent);
                String mTracker = Radio195253.getEventName();
                String action = this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                this.startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent audioIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                this.startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves and the rows are redrawn.
            if (this.isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                this.startService(audioIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                this.startService(audioIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getShuffleMode resolves.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts from OFF when
            // there is no playlist.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		    // Dialog 3 is the progress dialog shown while track info is fetched. Cancelling it
		    // cancels the task and forgets the pending item.
		    case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio195253.this.trackInfoTask != null) {
                            Radio195253.this.trackInfoTask.cancel(true);
                            Radio195253.this.trackInfoTask = null;
                            Radio195253.this.pendingTrackInfoItem = null;
                            // The dialog is removed rather than dismissed, so the next request
                            // builds a fresh one.
                            Radio195253.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

		    // Dialog 2 shows the track info. Its view is kept in trackInfoView for onPrepareDialog
		    // to fill, and closing it in either way clears showingTrackInfo.
		    case 2:
		        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
		                setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int which) {
		        		Radio195253.this.showingTrackInfo = false;
                    }
		        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio195253.this.showingTrackInfo = false;
                    }
                }).create();

            default:
                return super.onCreateDialog(id);
        }
	}

	/**
	 * Receives the result of an info fetch, or the empty result, and shows dialog 2 with it. The
	 * work is posted to the main handler because task callbacks may not run on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
	    // The task and pending item are cleared first, so the progress dialog's cancel listener no
	    // longer has a task to cancel.
	    this.trackInfoTask = null;
	    this.pendingTrackInfoItem = null;

	    if (this.handler != null) {
	    	this.handler.post(new Runnable() {
	    	    @Override
				public void run() {
					Radio195253.this.removeDialog(3);

					String shoutcast = "";
					// StreamInfo.empty() is compared by identity and means no stream information,
					// leaving the title alone. A non-zero status shows as online.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						String metadata = trackInfo.getSongTitle();
						// The stream's song title is shown under the item title after a blank
						// line. An empty song title leaves just the item title.
						if (metadata.length() > 0) {
                            Radio195253.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata;
                        } else {
                        	Radio195253.this.trackInfoTitle = item.title;
                        }

						if (trackInfo.status != 0) {
							shoutcast += Radio195253.this.getString(R.string.metadata_status_online);
                        } else {
                        	shoutcast += Radio195253.this.getString(R.string.metadata_status_offline);
                        }
						shoutcast += lineSeparator;
                        // The statistics lines are joined with the platform line separator:
                        // current and unique listeners, then peak, maximum and bitrate.
                        shoutcast += Radio195253.this.getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += lineSeparator;
                        shoutcast += Radio195253.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += lineSeparator;
                        shoutcast += Radio195253.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += lineSeparator;
                        shoutcast += Radio195253.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						Radio195253.this.trackInfoTitle = item.title;
					}

                    Radio195253.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    Radio195253.this.trackInfoArtist = "";
                    Radio195253.this.trackInfoAlbum = "";
                    Radio195253.this.trackInfoYear = "";
                    Radio195253.this.trackInfoDescription = item.description;
                    Radio195253.this.trackInfoScrollY = 0;
                    Radio195253.this.showingTrackInfo = true;
                    Radio195253.this.showDialog(2);
                    
					// The comparison result is not used here.
					Radio195253.this.isNewBadHtml(item.uri);
	            }
	        });	    
		}
	}
	
	/**
	 * The menu item id carries the playlist position and the group id carries the action. Groups 1
	 * to 4 and 6 match the entries added in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

        final int contextType = item.getGroupId();
        switch (contextType) {
            case 6: {
				if (Radio195253.this.playlist == null) {
                    break;
                }

        		AudioItem audioItem = Radio195253.this.playlist.getItem(position);
				if (audioItem == null) {
                    break;
                }

				audioItem.type.isLiveStream();

                // Dialog 3's onPrepareDialog reads this item to start the actual fetch.
                Radio195253.this.pendingTrackInfoItem = audioItem;
                Radio195253.this.showDialog(3);
                break;
            }
            case 1: {
                if (!this.ringtoneEnabled) {
                    break;
                }

                // The settings permission is checked before the storage permission. Before API 23
                // it is always granted, so the storage step starts directly.
                if (canWriteSettings()) {
                    setRingtoneWithStoragePermission(1, position);
                    break;
                }

                requestWriteSettingsPermission(1, position);
                break;
            }

            case 2: {
                if (!this.notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setRingtoneWithStoragePermission(2, position);
                    break;
                }

                requestWriteSettingsPermission(2, position);
                break;
            }

            case 3: {
                if (!this.alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setRingtoneWithStoragePermission(3, position);
                    break;
                }

                requestWriteSettingsPermission(3, position);
                break;
            }

            case 4: {
                if (!this.shareEnabled) {
                    break;
                }

                Intent intent = null;
                int errorMessage = 0;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String text = buildListeningText(audioItem);
                        // An empty text falls back to "listening to" with the station name.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, this.stationIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        errorMessage = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMessage = R.string.error_no_playlist;
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 11: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // With flags 0, PendingIntent.getService returns an existing PendingIntent for an
                // equal Intent with the same request code, and extras do not count in that
                // equality. A fresh code per request keeps this track's extras.
                int requestCode = IdGenerator.next();

                Playlist currentPlaylist = this.playlist;
                String itemTitle = audioItem.title;

                Intent playAudioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                        null, this, AudioService.class);
                playAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                playAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio195253_PlaylistManager.getPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                }
                // A load intent for the saved playlist file travels with the play intent as a
                // PendingIntent with its own fresh request code.
                Intent playlistIntent = Radio195253_PlaylistManager.createLoadIntent(this, "Radio195253_playlist.json");

                playAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                PendingIntent audioIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
                if (audioIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly. Otherwise the same download is
                // requested as a start command carrying the autoplay PendingIntent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, audioIntent);
                } else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", audioIntent);
                    this.startService(downloadIntent);
                }
                Radio195253.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                if (this.playlist == null) {
                    break;
                }

				AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // Group 12 queues the download without autoplay, through the bound service or else
                // through a start command.
                if (this.audioCacheService != null) {
                    this.audioCacheService.enqueueDownload(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            }

            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14:
            case 15:
                // Groups 14 and 15 both play the selected row.
                this.playTrack(position);
                String mTracker = Radio195253.getEventName();
                String action = this.getActivityTitleForAnalytics();
                break;

            case 16: {
                boolean playing = false;
                // Pausing applies only to the row that is the current index of the playlist the
                // service is playing.
                if (this.audioService != null && this.playlist != null) {
					playing = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position));
                }

                if (!playing) {
                    break;
                }

                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
                this.startService(audioIntent);
                break;
            }
            case 17: {
                boolean isCurrentPlaylist = false;
                if (this.audioService != null && this.playlist != null) {
                    isCurrentPlaylist = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position));
                }

                if (this.audioService == null || !isCurrentPlaylist) {
                    break;
                }

                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                this.startService(audioIntent);
                break;
            }
            case 18: {
            	if (this.audioService == null || this.playlist == null) {
                    break;
                }

            	boolean isCurrentPlaylist = false;
            	if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position)) {
					isCurrentPlaylist = true;
                }

                boolean itemDataChanged = false;
                // For the current row, playback stops directly through the service before the
                // saved progress resets to 0. For other rows, only the progress is reset, and only
                // if the cache service is bound.
                if (isCurrentPlaylist) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                    }
                    itemDataChanged = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                    itemDataChanged = true;
                }

                if (itemDataChanged) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                // Deletes the cached file directly when bound, otherwise through a DELETE start
                // command.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    this.startService(deleteIntent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
	    }
		// Every known group reports the selection as handled, including the cases that broke out
		// early without acting.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share sits in the toolbar as an icon. Otherwise the entry is removed from
        // the menu.
        if (this.shareVisible) {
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

        // The refresh entry stays only for expandable playlists. A refresh requested before the
        // menu existed starts animating here.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                String mTracker;
                String action;            

                // The scroll row is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can return to it.
                this.savePlaybackState();

                this.expandPlaylist();

                mTracker = Radio195253.getEventName();
                action = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(audioIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the base class's result decides what
                // the method returns.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act, and count as handled, only when a playlist exists.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                // The share text comes from the service's now-playing text, unless that is the
                // no_track string, plus the current item's shareable URI. Without a current
                // service track it comes from this playlist's current item, and as a last resort
                // from the station name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    	text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding each section whose text is empty. For
     * dialog 3, it starts the fetch that matches the pending item.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    String title = this.getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    textView.setText(title);
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // An empty section hides its heading, divider line and text together, so no empty
                // heading remains.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can apply.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio195253.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
        	    break;

        	case 3: {
        		final AudioItem item = this.pendingTrackInfoItem;
        		// A pending item that is gone, for example after a cancel, leaves nothing to
        		// fetch. The dialog is removed through a post rather than during its own
        		// preparation.
        		if (item == null)	{
            		if (this.handler != null) {
            			this.handler.post(new Runnable() {
            			    @Override
                            public void run() {
                            	Radio195253.this.removeDialog(3);
                            }
                        });
                    }
        			break;
        		}

				if (item.type.isLiveStream())	{
					// A live stream is queried only when isNewBadHtml accepts its URI. Otherwise
					// the dialog shows the empty info at once.
					if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;

						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						    @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                Radio195253.this.showTrackInfo(item, trackInfo);
                            }
                        };
						StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
                    } else {
                        StreamInfo trackInfo = StreamInfo.empty();
                        this.showTrackInfo(item, trackInfo);
                    }
				} else {
					this.pendingTrackInfoItem = item;

					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					    @Override
                        public void onTrackInfo(final StreamInfo trackInfo) {
                            Radio195253.this.showTrackInfo(item, trackInfo);
                        }
                    };
					if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path is prefixed with the playlist's folder. For example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                            // folder leaves the URI unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        StreamInfo errorInfo = StreamInfo.empty();
                                        Radio195253.this.showTrackInfo(item, errorInfo);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are queried remotely by
                        // their URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        	}
		}
	}
    
    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are ignored, since playTrack needs a real row.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        String mTracker = Radio195253.getEventName();
        String actionLabel = this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the position as its item id and the
     * action code as its group id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry appears only when the row has an item. Otherwise the menu just
            // gets a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires phone service, matching the check made later in
        // startSetRingtone.
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the views onCreate looks up, including music_controls, the control
        // buttons and the recycler view.
        this.setContentView(R.layout.audio_main);
    }
}
