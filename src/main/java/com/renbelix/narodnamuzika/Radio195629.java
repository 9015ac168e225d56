/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService and keeps
 * download records in step with a bound AudioCacheService. The playlist is loaded, expanded from
 * resource arrays and saved by the Radio195629_PlaylistManager service. That service's local
 * broadcasts reach PlaylistManagerReceiver, which installs the new list and hands it to the audio
 * service. AudioServiceReceiver turns playback broadcasts into updates of the buttons, time label
 * and title. Context menu actions open a track info dialog, share a track, manage the cache, or
 * set a track as a phone sound after permission steps; binding and receiver registration happen in
 * onStart and are undone in onStop.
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
 * The activity is its own click listener and also the adapter's item-click and context-menu
 * listener, which is why refreshPlaylistView passes this three times to PlaylistAdapter.
 */
public class Radio195629 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// Constants

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The two dialog ids work as a pair: showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start a fetch task, and the task's listener calls showTrackInfo, which removes that progress
     * dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERM_REQUEST_RINGTONE = 1;
    /**
     * These codes are stored in pendingRequestCode, passed as the request code to
     * ActivityCompat.requestPermissions, and switched on in setRingtoneWithPermission and
     * onRequestPermissionsResult to pick the matching RingtoneManager type.
     */
    private static final int PERM_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQUEST_ALARM_SOUND = 3;
    /**
     * A separate code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Context menu items carry one of these as the group id and the track index as the item id,
     * and onContextItemSelected switches on the group. onCreateItemContextMenu adds items only
     * from the track info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE_QUEUE = 12;
    private static final int MENU_CACHE_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESTART = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_CACHE_DELETE = 19;

    // Configuration
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Threading
    private final Handler handler = new Handler();

    // Cache service
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the cache service reference is stored and cacheBound is set, which keeps
     * onStart from binding again and tells onStop to unbind. Then the shared cache file name is
     * set and the activity-specific cache file is passed to mergeAndDeleteCache, in that order on
     * every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195629_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            // Clearing cacheBound makes the next onStart bind again; the cache status dialog
            // reference is dropped with it.
            cacheBound = false;
            cacheStatusDialog = null;
        }
    };

// Objects

    /** The listener we register with the underlying service to receive notifications of such things
        as position change, stream metadata change, etc. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the action: state changes drive the buttons, blink timer and seek bar;
		 * position changes drive the seek bar and time label; text changes and errors rewrite the
		 * title. The receiver is registered through LocalBroadcastManager in onStart, so it runs
		 * on the main thread.
		 */
		@Override
		public void onReceive (Context context, Intent intent) {
            String intentAction = intent.getAction();

			// Broadcasts while the service is on another playlist are ignored, so a different
			// screen's playback never moves this screen's controls or title.
			if(!isPlaylistPlaying()) {
                return;
			}

            if ( "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction) ) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                AudioService.PlaybackState state;
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the time and title from the service and restarts the
                    // one-second progress loop. The blink timer is stopped and the time label
                    // forced visible because a paused blink may have left it hidden.
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text at once and resets the seek
                    // bar and label to 0:00 for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused keeps the last time but starts blinking the label; the progress loop
                    // has already stopped because it reposts only while playing.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // The seek bar reference is cleared in onStop, so it is looked up again here
                    // before being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.renbelix.narodnamuzika.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last title given to setTrackTitle; on stop the
                        // title is blanked unless it already shows the no_track text, which is
                        // kept.
                        if (statusText != null &&
                                !statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
                // Rows are redrawn after every state change so per-row playback marks follow the
                // service; recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ( "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction) ) {
                // The time label is updated whether or not the seek bar exists; the position extra
                // defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text is replaced by
                // an empty title while the service is stopped, unless no_track is already shown,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(com.renbelix.narodnamuzika.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to update
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(intentAction)) {
                // Errors reuse the title view; a broadcast without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
		
		public AudioServiceReceiver() {

		}
	}

    /** The listener we register with the underlying service to receive notifications when a ringtone
        has been set. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        // Methods
		@Override
		public void onReceive (Context context, Intent broadcastIntent) {
            final String intentAction = broadcastIntent.getAction();

            // Neither result is shown to the user
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(intentAction);
            }
		}
		
		public SetRingtoneReceiver() {}
	}

    /** The listener we register with the underlying service to receive notifications of such things
        as playlist being loaded, expanded, etc. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Methods
        @Override
        public void onReceive (Context context, Intent intent) {
            // Handles replies from the playlist manager service started by loadPlaylist,
            // expandPlaylist and savePlaylist. LOADED and EXPANDED install the manager's current
            // playlist as this screen's list, NOT_LOADED falls back to expansion, and an ERROR
            // with ERROR_EXPANDING stops the refresh spinner.
            final String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or is on this one, so playback carries on with the reloaded
                // list. When the service plays another list this is false and the service keeps
                // its own list.
                boolean playPlaylist = audioService != null ?
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                // Refresh attributes and preferences that aren't saved in the playlist
                final SharedPreferences prefs = getAudioPreferences();
                final String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // The repeat mode comes from REPEAT_MODE, written by setRepeatMode, and defaults
                // to OFF; valueOf throws if the stored name is not a RepeatMode constant.
                final Playlist.RepeatMode repeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Use the new playlist and update it with these values
                Playlist newPlaylist = Radio195629_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list, the view and the
                // service untouched.
                if (newPlaylist != null) {
                    // Use the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Switching from the old playlist to this one
                    syncAudioServicePlaylist(playlist);

                    // Make sure we display the new list and save it so we can pick up where
                    // we left off on our next run.
                    refreshPlaylistView();
                    // The loaded list is written back through the manager right away, now carrying
                    // the repeat and shuffle values just applied.
                    savePlaylist();

                    // Play the playlist if it was being played before
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Make sure views reflect the current state
                    refreshPlaybackState();
                    // If the service was paused on this list, the time label resumes blinking.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the list is rebuilt from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED case, except that repeat comes from getRepeatMode, which
                // returns OFF, and no save is requested here because expandPlaylist already asks
                // the manager to save after expanding.
                boolean playPlaylist = audioService != null ?
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                // Refresh attributes and preferences that aren't saved in the playlist
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Use the new playlist and update it with these values
                Playlist newPlaylist = Radio195629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Use the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Switching from the old playlist to this one
                    syncAudioServicePlaylist(playlist);

                    // Make sure we display the new list
                    refreshPlaylistView();

                    // Play the playlist if it was being played before
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refresh spinner
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by stopping the spinner; loading and saving
                // errors leave it as is. valueOf throws for a status name that is not a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /** Checks the cache status of each audio file in the list */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread and compares each playlist item's cache record with the
         * files on disk and with what the audio service is playing, correcting records through the
         * cache service. It returns TRUE when any record changed, so onPostExecute knows to redraw
         * the rows. Cancellation is checked between items.
         */
        @Override
        protected final Object doInBackground (Object... params) {
            boolean modified = false;

            if (playlist != null && audioCacheService != null) {
                // Queued downloads are re-enqueued only when the network state allows downloading.
                boolean allowMobile = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // See if our currently playing list is this one, and if so, which item is playing
                    boolean inLibrary = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, inLibrary is false, so no row is marked
                    // as playing below and every PLAYING or STREAMING record is reset to STOPPED.
                    AudioItem playingItem = inLibrary ? audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String streamURL = item.uri;
                        final boolean isBeingPlayed = item.isSameAs(playingItem);

                        // Only items that already have a cache record are reconciled here; the
                        // playing mark further down applies regardless.
                        if (audioCacheService.hasItem(streamURL)) {
                            // Make sure status is correct: it may have changed outside of this list
                            CacheItem cacheItem = audioCacheService.getCacheItem(streamURL);
                            // The downloaded flag survives only while the file still exists;
                            // otherwise it is cleared.
                            if (cacheItem.downloaded) {
                                if (!hasFile(cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(streamURL, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the flag gets the flag when its file
                                // exists and is reset to NONE when it does not; either way the
                                // rows need redrawing.
                                if (hasFile(cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(streamURL, true);
                                } else {
                                    audioCacheService.setStatus(streamURL, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // status is taken from the record fetched before the corrections
                            // above. Re-enqueueing also requires a downloadable, non-live item.
                            if (allowMobile && status == CacheItem.CacheState.QUEUED) {
                                // Try again to queue the download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!inLibrary || !isBeingPlayed)) {
                                // A PLAYING or STREAMING mark on a row the service is not playing
                                // is stale, so it becomes STOPPED.
                                audioCacheService.setStatus(streamURL, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Mark the item that is being played
                        if (inLibrary && isBeingPlayed) {
                            // The row being played becomes STREAMING or PLAYING depending on the
                            // service's source, or PAUSED; a stopped service leaves its status
                            // unchanged.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(streamURL, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(streamURL, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(streamURL, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag is reconciled, by the
                    // same file checks as above; playback marks are left alone.
                    int nItems = playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String streamURL = item.uri;
                        if (audioCacheService.hasItem(streamURL)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(streamURL);
                            if (cacheItem.downloaded) {
                                if (hasFile(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setDownloaded(streamURL, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasFile(cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(streamURL, true);
                                } else {
                                    audioCacheService.setStatus(streamURL, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object mObj) {
            // Runs on the main thread; rows are redrawn only when the task was not cancelled, some
            // record changed and the list view exists.
            Boolean modified = (Boolean)mObj;

            // A cancelled task found an outdated status, so don't refresh the list view
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The visual update task we use for blinking the elapsed time when playback is paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Run repeatedly by the BlinkTimer while playback is paused; each run flips the time label
        // between visible and invisible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first run after start hides the label and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Cancelled and cleared in onStop so no sync result lands after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /** Task to update the track position on the seekbar */
    private Runnable progressUpdater = new Runnable() {
        
        // Reads the service position, shows it on the seek bar when present and on the time label,
        // then reposts itself after 1000 ms while the service is playing, so the loop ends by
        // itself on pause or stop. refreshPlaybackState starts it and onStop removes it from the
        // time label.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // -1 means the service has no position, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
        
    };

    /**
     * The list this screen shows; replaced when the manager delivers a loaded or expanded list,
     * and possibly swapped for the service's own instance when the service connects.
     */
    private Playlist playlist;

    /** The local player service, when connected. */
    private AudioService audioService;

    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null; the refresh
     * spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;

    /** The player service receiver */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of the three receiver fields is non-null exactly while that receiver is registered,
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info
    String trackInfoYear;
    /**
     * The fetch task behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask currentTrackTask;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoShoutcast;
    /**
     * Saved and restored under "LastBad7Html"; a live stream whose address equals it is shown
     * without a fetch. volatile makes a write from another thread visible to the main thread's
     * comparison.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched; saved as a Parcelable so that after recreation
     * onCreate treats the fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Scroll offset of the description area, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /** Player mode read from the podcast preferences. */
    private PlayerType playerMode = PlayerType.STREAM;

    // Resource usage
    private boolean retainingConfig;

    // Playlist handling
    private boolean playlistExpandable;

    // Cache dialog
    private CacheLoader cacheStatusDialog;

    /** The label displaying how much time has elapsed in the current track. */
    private TextView timeCurrentView;

    /** The panel displaying the name of the currently playing stream. */
    private TextView trackTitleView;

    /** The seek bar for local file playback. */
    private SeekBar seekBar; 

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The stop button. */
    private ImageButton stopButton;

    /** Index used to look up the station name for sharing. */
    int stationIndex = -1;

    /**
     * With these initial values the alarm, ringtone and notification items are not added to the
     * context menu and their handlers do nothing, while sharing is offered.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private LocalBroadcastManager localBroadcastManager;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    /**
     * pendingRequestCode holds the permission request type and pendingPermissionCode the track
     * index while a permission dialog or the system settings screen is open; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    
    /**
     * Decides whether the share action stays in the toolbar or is removed in onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = true;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
     * recreation, and compared with the no_track string by the broadcast handlers.
     */
    private String statusText;
    /**
     * Overwritten by applyThemeColor, which onCreate calls with -1.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /** True if we are connected to AudioService */
    private boolean serviceBound = false;

    /** True if we are connecting to AudioService */
    private boolean serviceBinding = false;

    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Records that the refresh spinner should start once the menu item exists; onCreateOptionsMenu
     * acts on it.
     */
    private boolean refreshInProgress;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already
     * created.
     */
    private Toast toast = null;

    /** True while the track info dialog is displayed. */
    boolean showingTrackInfo;

    /**
     * When true, the first track is played once the service connects or the list view is
     * refreshed; onCreate sets it false.
     */
    private boolean autoPlayPending;

    /** Used to track which track to start when we get the AudioService */
    private int autoPlayTrack = -1;

    /**
     * On connection the service reference is stored, the controls are refreshed and the two
     * playlists are reconciled before any pending autoplay starts, so playTrack sees the final
     * playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Without a playlist there is nothing to sync; autoplay then waits for
            // refreshPlaylistView once the list arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            // Update audio service playlist
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // An empty service takes this screen's list without starting playback.
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else {
                // When the service plays a different list, neither list is changed here.
                if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Use the audio service's version, it might have changed.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Refresh the list control so it displays the updated playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            }

            // An explicit track from the launch intent takes priority over the pending start at
            // track 0, and both requests are cleared once used. Example: AutoPlayTrack 4 in the
            // intent plays index 4 and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);

                autoPlayTrack = -1;

                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }
        
        @Override
        public final void onServiceDisconnected (ComponentName className) {
            serviceBound = false;
        }
    };

// Methods
    private String describeTrack (AudioItem item) {
        // Builds share text: the title followed by "(artist, album, year)" listing only the
        // non-empty parts, then the address when the item has a shareable URI; without a title
        // only the address is used. Example: title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". The result is always passed through the listening_to format, also for
        // a null item.
        String message = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                // Append artist, album, and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", " + album;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveAlbum) {
                        name += album;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }
                    name += ")";
                }

                message = name;

                if (item.hasShareableUri()) {
                    String itemAddress = item.uri;

                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += itemAddress;
                }
            } else {
                String itemAddress = item.uri;

                if (itemAddress != null && itemAddress.length() > 0) {
                    message = item.uri;
                }
            }
        }

        message = getString(com.renbelix.narodnamuzika.R.string.listening_to, message);
        return message;
    }

    /**
     * Records the request type and track index first, because the rationale dialog, the system
     * permission dialog and onRequestPermissionsResult all finish later and read them back. With
     * storage permission already granted it sets the sound at once and clears both fields.
     */
    private void setRingtoneWithPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;

        // Only storage permission is checked here; the write-settings grant was handled by the
        // caller through canWriteSettings.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Expect result in 'onRequestPermissionsResult()'
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees the explanation,
                // request the permission.
                showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio195629.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                // Reached for the negative button too, since showConfirmDialog
                                // gives both buttons this listener.
                                default: {
                                    pendingRequestCode = -1;
                                    pendingPermissionCode = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case PERM_REQUEST_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERM_REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERM_REQUEST_ALARM_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // Permission granted (or we don't need it) -- this is ok
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAge) {
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.action.LOAD",
            null, this, Radio195629_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195629_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills in the track info fields for the given item and displays the track info dialog.
     */
    private void showTrackInfo (final AudioItem item, final StreamInfo trackInfo) {
        // Clearing these first means onSaveInstanceState no longer saves a pending fetch once a
        // result has arrived.
        currentTrackTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }

        // The fields and dialogs are changed inside a Runnable posted to the activity's handler,
        // so a listener called from another thread still touches them on the handler's thread.
        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                Radio195629.this.trackInfoShoutcast = "";
                // StreamInfo.empty() is compared by reference and treated like null: only the
                // item's own title is shown.
                if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                    final String LS = System.getProperty("line.separator");

                    String itemName = item.title;
                    String trackInfoName = trackInfo.getSongTitle();
                    // Example: item title "Station" and song title "Song" give "Station", a blank
                    // line, then "Song"; an empty song title leaves just "Station".
                    if (trackInfoName.length() > 0) {
                        trackInfoTitle = itemName + LS + LS + trackInfoName;
                    } else {
                        trackInfoTitle = itemName;
                    }

                    // Live stream status
                    if (trackInfo.status != 0) {
                        trackInfoShoutcast += getString(com.renbelix.narodnamuzika.R.string.metadata_status_online);
                    } else {
                        trackInfoShoutcast += getString(com.renbelix.narodnamuzika.R.string.metadata_status_offline);
                    }
                    // After the online or offline line (any non-zero status counts as online), the
                    // listener counts, peak, maximum and bitrate follow one per line.
                    trackInfoShoutcast += LS + getString(com.renbelix.narodnamuzika.R.string.metadata_current_listeners, 
                        Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + LS;
                    trackInfoShoutcast += getString(com.renbelix.narodnamuzika.R.string.metadata_peak_listeners,
                        Integer.valueOf(trackInfo.peakListeners)) + LS;
                    trackInfoShoutcast += getString(com.renbelix.narodnamuzika.R.string.metadata_max_listeners,
                        Integer.valueOf(trackInfo.maxListeners)) + LS;
                    trackInfoShoutcast += getString(com.renbelix.narodnamuzika.R.string.metadata_bitrate,
                        Integer.valueOf(trackInfo.bitrate));
                } else {
                    // Fill with existing title
                    trackInfoTitle = item.title;
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections; the description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                // showingTrackInfo must be set before showDialog because onPrepareDialog fills the
                // view only while it is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadHtml(item.uri);
            }
        });
    }

    /** Synchronizes the audio service's playlist with a newly loaded one. */
    private void syncAudioServicePlaylist (Playlist newPlaylist) {
        // Moves the service onto a newly delivered list while keeping its current track and
        // playback state. Nothing happens without a service or a new list, and a service playing
        // an unrelated list is left alone.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // With no service playlist, the position and state checks are skipped and the new list is
        // handed over as it is.
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            if (!audioServicePlaylist.isIdentical(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // If the current track in the service's playlist matches what the audio
                // service is playing, keep that position.
                int audioServicePosition = audioServicePlaylist.getCurrentIndex();
                // The service list's current index is kept when its item is what the service
                // plays; otherwise the playing item is searched in the new list by item, then by
                // URI, giving -1 when neither matches or nothing is playing. The index is applied
                // to the new list only when valid there.
                if (audioServicePosition == -1 || !AudioItem.areSame(
                        audioServicePlaylist.getItem(audioServicePosition),
                        audioService.getCurrentItem())) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        // Best case, we match exactly based on the item
                        audioServicePosition = newPlaylist.indexOf(currentAudioItem);
                        if (audioServicePosition == -1) {
                            audioServicePosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        // Invalid position
                        audioServicePosition = -1;
                    }
                }
                if (newPlaylist.isValidIndex(audioServicePosition)) {
                    // Change the position
                    newPlaylist.setCurrentIndex(audioServicePosition);
                }
            }

            // Keep the player state of the audio service
            newPlaylist.playbackState = audioService.getState();
        }

        // Update the audio service
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Both buttons share onYesListener, which tells them apart by its which argument; back presses
     * and outside taps go to onCancelListener.
     */
    private void showConfirmDialog (String messageText,
        DialogInterface.OnClickListener onYesListener,
        DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this).
                setMessage(messageText).
                setPositiveButton(R.string.ok, onYesListener).
                setNegativeButton(R.string.cancel, onYesListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    private void updatePlayPauseButtons (boolean isPlaying) {
        // Playing counts only for this screen's playlist, so the pause button appears only when
        // the service plays it. Buttons are looked up lazily because the references may still be
        // null.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address other than lastBadHtml; a null address gives false.
     */
    private boolean differsFromLastBadHtml (String newUrl) {
        if (newUrl != null && !newUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * A cache file counts only when the cache service is bound, the name is non-empty and the path
     * it resolves to exists on disk.
     */
    private boolean hasFile (String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and restored after recreation.
     */
    private void setTrackTitle (String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sends the user to the system screen that grants this package permission to modify system
     * settings; onActivityResult checks the outcome under REQUEST_WRITE_SETTINGS and resumes with
     * the pending values.
     */
    private void requestWriteSettingsPermission (int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingPermissionCode = trackIndex;

        showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    private void showToast (String message) {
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
     * Keeps three copies of the shuffle mode in step: this screen's playlist, the service's
     * playlist and the PLAYLIST_MODE preference that getPlaylistMode reads first. A null or empty
     * toast text shows nothing.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Set media player's shuffle mode, if we are connected
        Playlist mediaPlaylist = null;
        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service, this screen's playlist and the REPEAT_MODE
     * preference, which the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and phone service for ringtones; each failure shows a long toast and stops. On
     * success SetRingtoneService does the work with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone (int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(
                com.renbelix.narodnamuzika.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        String message;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    message = getString(
                        com.renbelix.narodnamuzika.R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed without it.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        com.renbelix.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the current playback position to the user.
     */
    private void setCurrentTimeText (String message) {
        // The label is looked up lazily; it exists only after onCreate inflates the controls stub.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * A primaryColor of -1 means taking the text color of the toolbar theme, keeping the previous
     * field value if that theme attribute is missing. The secondary color starts as the primary
     * and becomes the theme's accent color when the theme resolves. The primary color then tints
     * the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor (int primaryColor) {
        if (primaryColor == -1) {
            int newThemeResourceId = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
            if (newThemeResourceId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, newThemeResourceId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int newThemeResourceId = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
        if (newThemeResourceId != 0) {
            Context newThemeColor = ThemeUtils.getThemedContext(this, newThemeResourceId);
            secondaryColor = ThemeUtils.getAccentColor(newThemeColor, this.primaryColor);
        }

        ImageView playView;
        playView = (ImageView)findViewById(com.renbelix.narodnamuzika.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(com.renbelix.narodnamuzika.R.id.pause);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView)findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.primaryColor);
        }
        TextView timeTextView = (TextView)findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView)findViewById(com.renbelix.narodnamuzika.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes trackIndex current in this screen's list and, if the adapter has an item there, hands
     * the list to the service and sends its play action with that index. The index change stays
     * even when the method returns early.
     */
    private void playTrack (int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem oldItem = null;
        if (adapter != null) {
            oldItem = adapter.getItem(trackIndex);
        }

        if (oldItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes refreshPlaybackState write the service's now-playing
            // text on its next run, since it sets the title only when this reference is null.
            trackTitleView = null;

            // The play intent also serves to bind when not yet bound; when bound, the controls are
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types;
     * every caller shown passes one of those.
     */
    private String getRingtoneTypeName (final int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(com.renbelix.narodnamuzika.R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(com.renbelix.narodnamuzika.R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(com.renbelix.narodnamuzika.R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    /**
     * Example: "Radio".toLowerCase() gives "radio", so the name is "radio_event".
     */
    private static String getAnalyticsEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Always OFF; used when an expanded playlist arrives, so expansion ignores the saved repeat
     * preference.
     */
    private static Playlist.RepeatMode getRepeatMode () {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds a playlist from the fixed path and current shuffle mode, makes it the manager's
     * current playlist, and asks the manager service to fill it from the resource arrays and save
     * it as JSON afterwards. The spinner started here stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist () {
        // Update the device with the playlist's contents
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio195629_PlaylistManager.class);

        Playlist.PlaylistExpander mediaPlaylistBuilder 
            = new Playlist.PlaylistExpander(this);
        mediaPlaylistBuilder.path = "Radio195629/radio_playlist_586937_236164_195629";
        mediaPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        mediaPlaylistBuilder.shuffleMode = getPlaylistMode();
        mediaPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        mediaPlaylistBuilder.ownerClassName = getClass().getName();
        // The playlist is stored as current before the EXPAND intent is started; the
        // PLAYLIST_EXPANDED handler later reads it back through getCurrentPlaylist.
        Radio195629_PlaylistManager.setCurrentPlaylist(mediaPlaylistBuilder.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio195629_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio195629_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio195629_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio195629_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195629_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then runs any pending autoplay. Returns at once when there is no list view.
     */
    private void refreshPlaylistView () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
                com.renbelix.narodnamuzika.R.layout.audio_list_row_radio195629));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position within list
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the row saved under listIndex by savePlaybackPosition; 0 when nothing was
        // saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on a different list, so
        // playback already running is not interrupted. Example: autoPlayTrack 2 while the service
        // plays another list leaves playback alone, yet autoPlayTrack is still reset to -1.
        // Without any autoplay request the method returns here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * All audio preferences live in this named private file, so any code opening the same name
     * shares the shuffle and repeat values.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved PLAYLIST_MODE, then this screen's playlist, then the service,
     * then SEQUENTIAL. valueOf throws for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode () {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves into this activity's own preferences the first fully visible row (0 when no row is
     * fully visible), plus the playlist's playback state name and current index.
     */
    private void savePlaybackPosition () {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        // Save list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** Returns true if the playlist this UI is responsible for (i.e., display play/pause state and
        current track title) is chosen within the audio service. */
    private boolean isPlaylistPlaying () {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides.
        return audioService != null
            && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings () {
        boolean permitted;
        // From API 23 writing system settings needs a special grant from the user; older versions
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }

        return permitted;
    }

    private boolean hasPhoneService () {
        TelephonyManager telephonyManager;
        boolean hasPhoneService;

        // A missing telephony service counts as having phone service; only a reported
        // PHONE_TYPE_NONE blocks ringtones here and keeps the ringtone item out of the context
        // menu.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasPhoneService = true;
        } else {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * This method is invoked On the UI thread
     */
    private void updateRefreshAction () {
        // With the menu item present, the spinner is shown now by expanding its action view;
        // otherwise refreshInProgress asks onCreateOptionsMenu to show it when the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * This method is invoked On the UI thread
     */
    private void stopRefreshAnimation () {
        // Collapses the spinner if there is one and clears the deferred start, so a menu built
        // later does not show it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Updates title, time label, progress loop and play/pause buttons from the service, but only
     * while the service is on this screen's list.
     */
    private void refreshPlaybackState () {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is written only after the view reference was cleared, as onStop and
            // playTrack do; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing first keeps a repeated call from running two one-second loops at
                    // once.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Makes this screen's list the manager's current playlist and asks the manager service to
     * write it to the JSON file; the PLAYLIST_SAVED reply needs no UI change.
     */
    private void savePlaylist () {
        // Save the new playlist so we can pick up where we left off
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.action.SAVE",
            null, this, Radio195629_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195629_playlist.json");
        Radio195629_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick (final int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the action as group id and trackIndex as item id, which onContextItemSelected
     * decodes. Invalid indices add nothing, a row with an item also gets the track info entry, and
     * the ringtone entry additionally needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu (final ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add track info option
            menu.add(MENU_TRACK_INFO, trackIndex, Menu.NONE,
                com.renbelix.narodnamuzika.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.renbelix.narodnamuzika.R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(MENU_RINGTONE, trackIndex, Menu.NONE,
                com.renbelix.narodnamuzika.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                com.renbelix.narodnamuzika.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_ALARM_SOUND, trackIndex, Menu.NONE,
                com.renbelix.narodnamuzika.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_SHARE, trackIndex, Menu.NONE,
                com.renbelix.narodnamuzika.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(com.renbelix.narodnamuzika.R.string.Radio195629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(com.renbelix.narodnamuzika.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the grant is read through canWriteSettings
        // rather than resultCode; on success the pending request continues into the storage
        // permission check.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View v) {
        if (v == null) {
            return;
        }

        int trackIndex;
        final int id = v.getId();

        // Play hands this screen's list to the service and plays its current index, or 0 without a
        // list; the resulting state comes back through AudioServiceReceiver.
        if ( id == com.renbelix.narodnamuzika.R.id.play ) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(intent);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if ( id == com.renbelix.narodnamuzika.R.id.pause ) {
            // Pause and stop send the service's own action names; nothing is sent before the
            // service connects.
            if (audioService == null) {
                return;
            }

            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(intent);
        } else if ( id == com.renbelix.narodnamuzika.R.id.stop ) {
            if (audioService == null) {
                return;
            }

            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);
        } else if (id == com.renbelix.narodnamuzika.R.id.prev) {
            // While the service plays another list, previous and next only move this screen's
            // current index and redraw the rows; nothing starts playing.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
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
            // The toggle reads getPlaylistMode, so the saved preference decides which way it
            // flips.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.renbelix.narodnamuzika.R.id.indicator_repeat) {
            // Cycle through repeat modes: off, repeat one track, repeat
            // all tracks
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The current mode comes from this screen's playlist, or OFF without one, so OFF
            // becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS becomes OFF.
            switch (repeat) {
                // Change from off to repeat one track
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(com.renbelix.narodnamuzika.R.string.repeating_current_song));
                    break;
                }
                // Change from repeat one track to repeat all tracks
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.renbelix.narodnamuzika.R.string.repeating_all_songs));
                    break;
                }
                // Change from repeat all tracks to off
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(com.renbelix.narodnamuzika.R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu; -1 passes the item to the
        // base class.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Switch according to groupId
        switch (menuItem.getGroupId()) {
            // Live streams and files take the same path here: the progress dialog is shown and
            // onPrepareDialog picks the fetch task by item type.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem originalItem = playlist.getItem(trackIndex);
                    if (originalItem != null) {
                        if (originalItem.type.isLiveStream()) {
                            // Live stream: Display the associated Shoutcast data
                            pendingTrackItem = originalItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            // File: Parse what we can
                            pendingTrackItem = originalItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm share one flow: the write-settings grant first,
            // through the system screen if missing, then storage permission, then setRingtone.
            case MENU_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERM_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_RINGTONE, trackIndex);
                    }
                }
                return true;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERM_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                return true;
            }
            case MENU_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERM_REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                return true;
            }
            // Shares the describeTrack text for the selected row through an ACTION_SEND intent; a
            // missing playlist or item shows an error toast instead.
            case MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(trackIndex);
                        if (selectedTrack != null) {
                            String trackName = describeTrack(selectedTrack);

                            if (trackName.length() == 0) {
                                // Use the station name
                                trackName = getString(com.renbelix.narodnamuzika.R.string.listening_to,
                                    StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            errorId = com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = com.renbelix.narodnamuzika.R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            case MENU_PLAY:
            case MENU_RESTART: {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause, stop and reset act on the service only when it plays this list and the row is
            // its current track.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedItem = playingCurrentList && playlist.isCurrentIndex(trackIndex);
                    if (selectedItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Pause the current action
                        final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedItem = playingCurrentList && playlist.isCurrentIndex(trackIndex);
                    if (selectedItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Stop the current action
                        final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Reset stops playback if the row is the current one and sets its cache progress to 0;
            // for another row only the progress is reset, which needs the bound cache service.
            case MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedItem = playingCurrentList && playlist.isCurrentIndex(trackIndex);

                    boolean dataChanged = false;
                    if (selectedItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        dataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deleting and queueing call the bound cache service directly, or start it with an
            // intent when not bound, so they work before binding completes.
            case MENU_CACHE_DELETE: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_CACHE_QUEUE: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            final Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Download-then-play: a PendingIntent that plays this row in AudioService, carrying
            // the playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // saved playlist, is handed to the cache service with the download request.
            case MENU_CACHE_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator so the
                        // system keeps them as distinct pending intents.
                        final int cacheId = IdGenerator.next();
                        final Playlist listCopy = playlist;
                        final String title = item.title;
                        final Intent notifyIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                            null, this, AudioService.class);
                        notifyIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        notifyIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (listCopy != null) {
                            notifyIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", listCopy.id);
                        }
                        notifyIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio195629_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            notifyIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio195629_PlaylistManager.createLoadIntent(
                            this, "Radio195629_playlist.json");
                        notifyIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent notifyPending = PendingIntent.getService(this,
                            cacheId, notifyIntent, 0);
                        if (notifyPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true,
                                    notifyPending);
                            } else {
                                final Intent intent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", notifyPending);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            default: {
                // event wasn't handled
                return super.onContextItemSelected(menuItem);
            }
        }
    }
    
    /**
     * Builds the controls and list, restores track info and title state, takes an autoplay index
     * from the launch intent, and starts loading the playlist unless the manager is already busy.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.renbelix.narodnamuzika.R.string.Radio195629_activity_title);

        ViewStub controlViewStub = (ViewStub)findViewById(com.renbelix.narodnamuzika.R.id.music_controls);

        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(com.renbelix.narodnamuzika.R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id set in its own layout.
            controlViewStub.setInflatedId(View.NO_ID);

            if (controlViewStub.inflate() == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        // Find the buttons inflated from the view stub
        if (playButton == null) {
            // The control buttons exist only after the stub is inflated, so they are looked up
            // afterwards.
            playButton = (ImageButton)findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.renbelix.narodnamuzika.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; later code reads its adapter without null
        // checks.
        recyclerView = (RecyclerView)findViewById(com.renbelix.narodnamuzika.R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True if the track info dialog is shown or being prepared
        boolean gettingTrackInfo;
        // A restored pending item means a fetch was in progress, which also counts as getting
        // track info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Refresh the status update text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Extras
        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, not after recreation, so rotating the
        // device does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Start loading the playlist
        if (!Radio195629_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for playlist to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                com.renbelix.narodnamuzika.R.array.Radio195629_track_types,
                com.renbelix.narodnamuzika.R.array.Radio195629_track_files);

            // Expandable playlists are loaded from the saved JSON asynchronously, with the refresh
            // item shown; others are built from the resource arrays right here and displayed at
            // once.
            if (playlistExpandable) {
                // Display spinner until it is done
                needRefreshAction = true;

                // Accept a saved playlist up to one day old, unless track info is being shown
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Prepare the playlist using this raw data
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio195629/radio_playlist_586937_236164_195629";
                playlistBuilder = playlistBuilder.withResources(this,
                    com.renbelix.narodnamuzika.R.array.Radio195629_track_files,
                    com.renbelix.narodnamuzika.R.array.Radio195629_track_titles,
                    com.renbelix.narodnamuzika.R.array.Radio195629_track_descriptions,
                    com.renbelix.narodnamuzika.R.array.Radio195629_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. Only a fresh
            // start recomputes expandability, since restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    com.renbelix.narodnamuzika.R.array.Radio195629_track_types,
                    com.renbelix.narodnamuzika.R.array.Radio195629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio195629_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default colors for now
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
     * each showing. trackInfoView is kept so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog (final int id) {
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(
                com.renbelix.narodnamuzika.R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).
                setTitle(com.renbelix.narodnamuzika.R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel clear showingTrackInfo so the dialog is neither
                            // refilled nor saved as open.
                            Radio195629.this.showingTrackInfo = false;
                        }
                }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            Radio195629.this.showingTrackInfo = false;
                        }
                   }).create();
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(com.renbelix.narodnamuzika.R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel (DialogInterface dialog) {
                    // cancel our current asynchronous display
                    if (Radio195629.this.currentTrackTask != null) {
                        // Cancelling the progress dialog stops the fetch task and forgets the
                        // item, so it is not saved as pending.
                        Radio195629.this.currentTrackTask.cancel(true);
                        Radio195629.this.currentTrackTask = null;
                        Radio195629.this.pendingTrackItem = null;
                        Radio195629.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
        default: {
            Dialog dialog = super.onCreateDialog(id);
            return dialog;
        }
        }
    }

    /**
     * Share stays as an always-visible action; refresh is kept only with needRefreshAction, and a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.renbelix.narodnamuzika.R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.renbelix.narodnamuzika.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.renbelix.narodnamuzika.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.renbelix.narodnamuzika.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.renbelix.narodnamuzika.R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.renbelix.narodnamuzika.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy () {
        // The fetch task is cancelled and the service reference dropped as the activity is
        // destroyed.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case com.renbelix.narodnamuzika.R.id.share: {
                // Share text comes from the service's now-playing text plus a shareable address,
                // else from describeTrack for this screen's current item, else from the station
                // name.
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                        shareText = getString(com.renbelix.narodnamuzika.R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(com.renbelix.narodnamuzika.R.string.listening_to,
                        StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.renbelix.narodnamuzika.R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the base class also receives them.
            case com.renbelix.narodnamuzika.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.renbelix.narodnamuzika.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.renbelix.narodnamuzika.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.renbelix.narodnamuzika.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.renbelix.narodnamuzika.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.renbelix.narodnamuzika.R.id.goto_current_track: {
                // Display no current track
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            }
            case com.renbelix.narodnamuzika.R.id.refresh: {
                // The visible row is saved before expansion so refreshPlaylistView can restore it
                // when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause () {
        super.onPause();

        // The list position is saved each time the screen leaves the foreground.
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing; the info view is filled only while the dialog is meant to be
        // showing and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            // Only display if we need to
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Fill in view elements
            TextView infoNameView;
            
            infoNameView = (TextView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.title_text);
            if (infoNameView != null) {
                if (trackInfoTitle == null
                        || trackInfoTitle.length() == 0) {
                    infoNameView.setText(getString(com.renbelix.narodnamuzika.R.string.track_has_no_title));
                } else {
                    infoNameView.setText(trackInfoTitle);
                }
            }

            View infoHeading = null;
            View infoLine = null;
            TextView infoView = null;

            // Each section (heading, divider line and text) is hidden when its text is null or
            // empty, and shown with the text otherwise.
            infoHeading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_heading);
            infoLine = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_line);
            infoView = (TextView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoArtist);
                    infoView.setVisibility(View.VISIBLE);
                }
            }

            infoHeading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_heading);
            infoLine = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_line);
            infoView = (TextView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoAlbum);
                    infoView.setVisibility(View.VISIBLE);
                }
            }

            infoHeading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_heading);
            infoLine = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_line);
            infoView = (TextView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoYear);
                    infoView.setVisibility(View.VISIBLE);
                }
            }

            infoHeading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_heading);
            infoLine = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_line);
            infoView = (TextView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoShoutcast);
                    infoView.setVisibility(View.VISIBLE);
                }
            }

            infoHeading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_heading);
            infoLine = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_line);
            infoView = (TextView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoDescription);
                    infoView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the text has been laid out, so the saved offset can
                        // be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item the progress dialog is removed in a posted Runnable rather than
            // during preparation.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } else if (trackItem.type.isLiveStream()) {
                // Shoutcast information for live streams
                if (differsFromLastBadHtml(trackItem.uri)) {
                    pendingTrackItem = trackItem;

                    TrackInfoTask.Listener trackListener =
                        new TrackInfoTask.Listener() {
                            
                        @Override
                        public void onTrackInfo (StreamInfo trackInfo) {
                            showTrackInfo(trackItem, trackInfo);
                        }
                    };

                    StreamInfoTask streamInfoTask = new StreamInfoTask(trackListener);
                    currentTrackTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackItem.uri});
                } else {
                    // A live stream whose address equals lastBadHtml is shown with empty info
                    // instead of being fetched again.
                    showTrackInfo(trackItem, StreamInfo.empty());
                }
            } else {
                // Built-in track information for files
                pendingTrackItem = trackItem;

                TrackInfoTask.Listener trackListener =
                    new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo (StreamInfo trackInfo) {
                        showTrackInfo(trackItem, trackInfo);
                    }
                };

                // Asset files are opened from the app's assets under the playlist folder; other
                // files are fetched by their address.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                    currentTrackTask = assetInfoTask;
                    try {
                        String fileName = trackItem.uri;
                        String audioDir = playlist != null ? playlist.folder : null;
                        // The asset path is folder + "/" + uri when a folder is set. For
                        // example, "music" and "a.mp3" give "music/a.mp3".
                        String assetPath = audioDir != null && !"".equals(audioDir)
                            ? audioDir + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException exception) {
                        // If the asset cannot be opened, the info dialog is still shown, with only
                        // the item's own fields.
                        exception.printStackTrace();

                        currentTrackTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
                    currentTrackTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{trackItem.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (final int requestCode,
        final String[] permissions, final int[] grantResults) {

        // Each granted result sets the sound for the stored track index; a denied or empty result
        // does nothing. The pending values are cleared in every case, so a denial is not retried.
        switch (requestCode) {
            case PERM_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERM_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERM_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Don't retry
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart();

        // Reload or expand the playlist
        if (playlistExpandable) {
            // Coming back after a stop, the playlist follows the manager's last status:
            // re-expanded when EXPANDED, reloaded from a save at most a day old when SAVED,
            // untouched otherwise.
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                Radio195629_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the reads in onCreate; the scroll offset is captured only while the
        // info dialog is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                com.renbelix.narodnamuzika.R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart () {
        super.onStart();
        // The player type is reread from the podcast preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bind while the first connection is still pending;
            // onStop clears both flags.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with its own connection, which sets cacheBound on
            // connect.
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts from this process
            // reach them.
            IntentFilter broadcastFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Controls are refreshed at once in case the service was already connected.
        refreshPlaybackState();
    }

    @Override
    protected void onStop () {
        super.onStop();

        // Save current playlist order
        if (playlistExpandable && !Radio195629_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved unless the manager is already saving or expanding, since
            // expansion saves by itself.
            savePlaylist();
        }

        // Cancelled so its result does not redraw rows after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding and unregistering here mirror onStart, so the next start binds and
            // registers afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            // Stops the progress loop posted on the time label.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clear the pointer to controls
        trackTitleView = null;
        // Cleared references are looked up again on demand; the null title view also makes
        // refreshPlaybackState rewrite the title.
        seekBar = null;
        if (blinkController != null) {
            blinkController.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Any refresh spinner is stopped and its deferred start cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady (int toolbarSwatchColor, int toolbarTextColor) {
        // -1 means no swatch color, so the panel keeps its background; the text color is still
        // applied, with -1 selecting the theme's text color.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout buttonPanel = (LinearLayout)findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
            if (buttonPanel != null) {
                buttonPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint () {}

    @Override
    protected void setContentView () {
        setContentView(com.renbelix.narodnamuzika.R.layout.audio_main);
    }

}
