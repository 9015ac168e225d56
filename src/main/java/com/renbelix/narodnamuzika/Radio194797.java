/*
 * Shows one playlist of audio tracks or radio streams with a control bar, and mirrors the playback
 * of a separately bound audio service into that screen. onCreate builds the playlist straight from
 * resource arrays, or asks the playlist manager service to load or expand it. The manager's result
 * comes back by local broadcast, and the activity then reads it from the manager's static current
 * playlist. onStart binds the audio and cache services and registers the broadcast receivers, and
 * onStop undoes both. The activity and the service share Playlist objects, and shuffle and repeat
 * modes persist in shared preferences, so each change updates both copies and the stored value.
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
 * The playlist adapter is built with this activity as both its item-click listener and its
 * context-menu listener (see refreshPlaylistAdapter). Taps on rows and long-press menus therefore
 * arrive at onItemClick, onCreateItemContextMenu and onContextItemSelected below, while the
 * control-bar buttons arrive at onClick.
 */
public class Radio194797 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart through LocalBroadcastManager for five audio-service actions and
     * unregistered in onStop, so it only runs while the activity is started. It turns state,
     * position, now-playing text and error broadcasts into updates of the control bar and the
     * playlist rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The audio service can be playing a playlist that belongs to another screen.
            // Broadcasts about that playback are dropped here, so this screen's buttons, title and
            // time only react when the service holds the same playlist as this activity.
            if (!isPlayingThisPlaylist())
                return;

            // Received state changed broadcast
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is passed to PlaybackState.valueOf below, which throws on a null
                // or unknown name. The sender must therefore always put a valid enum constant name
                // in this extra.
                String sPlaybackState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(sPlaybackState)) {
                    case Playing:
                        // syncPlaybackUi refreshes the time text and restarts the one-second
                        // progress updater. The blinker is stopped because a paused state may have
                        // left it running.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        // The blinker flips the time view between visible and invisible. Stopping
                        // it can leave the view hidden in mid-blink, so visibility is forced back
                        // to VISIBLE after every stop.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Preparing:
                        // A track that is being prepared has no position yet. The title is taken
                        // from the service, and the seek bar and time are reset to the start, so
                        // the previous track's position is not shown.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Paused:
                        // While paused, the elapsed-time text blinks to show that playback is held
                        // rather than running.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset. This is the only place that fills the field after a stop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared when playback stops, unless it already shows the
                        // no-track text. In that case the "no track" message stays visible after
                        // the stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Update track list UI
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }

            // Received player position update
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is used both as the seek-bar progress and as the input to
                    // TimeFormatter, so both must use the same unit. A missing extra counts as 0
                    // and shows the start time.
                    int playerPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormatter.format(playerPosition));

                } else {
                    int playerPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(playerPosition));
                }
            }

            // Received track information update
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track string. Real text that arrives while
                // the service is stopped is blanked instead, unless the title already reads
                // no-track. Example: stopped, title "Song A", broadcast "Song B" gives an empty
                // title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    // No now-playing text available
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // When the stream is not playing, don't show anything
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }

            // Received error message
            else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
     * this activity sends. The playlist itself is not in the intent. It is read back from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This flag is computed before the field is replaced, so it compares the service's
                // playlist with the playlist the activity held until now. It is true when the
                // service has no playlist or the same one, so playback that belongs to another
                // screen is not taken over.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist's own modes are overwritten: repeat comes from the saved
                // REPEAT_MODE (OFF when none is saved) and shuffle comes from getPlaylistMode.
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // Playlist.RepeatMode.valueOf throws on an unknown stored name. setRepeatMode only
                // ever stores mode.name(), so stored values are valid constant names.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist
                Playlist playlist = Radio194797_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Apply the activity's playlist modes
                    Radio194797.this.playlist = playlist;
                    Radio194797.this.playlist.repeatMode = repeatMode;
                    Radio194797.this.playlist.shuffleMode = shuffleMode;

                    // Also update the audio service's playlist
                    updateServicePlaylist(Radio194797.this.playlist);

                    refreshPlaylistAdapter();
                    // The freshly loaded list goes back through the manager's SAVE action. The
                    // PLAYLIST_SAVED reply that follows is ignored further down.
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(Radio194797.this.playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // No Paused broadcast arrives when a playlist is loaded into an already paused
                    // service. The blinker is therefore started here, so the paused look matches
                    // what the receiver's Paused case would show.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist could be loaded, the activity
                // asks it to build the list from the resource arrays instead. The answer arrives
                // as PLAYLIST_EXPANDED or ERROR.
                requestPlaylistExpand();
            } else if ("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Unlike the loaded case, an expanded playlist always starts with repeat off,
                // whatever REPEAT_MODE holds. No save call follows, because the expand request
                // already asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the playlist
                Playlist playlist = Radio194797_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Apply the activity's playlist modes
                    Radio194797.this.playlist = playlist;
                    Radio194797.this.playlist.repeatMode = repeatMode;
                    Radio194797.this.playlist.shuffleMode = shuffleMode;

                    // Also update the audio service's playlist
                    updateServicePlaylist(Radio194797.this.playlist);

                    refreshPlaylistAdapter();

                    if (setPlaylist) {
                        audioService.setPlaylist(Radio194797.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is stopped even when the manager returns no playlist, so a
                // failed expand never leaves it turning.
                stopRefreshSpinner();

            } else if ("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown name, so the manager must send a
                    // valid constant name. Only an expand error needs a UI reaction, which is the
                    // spinner. Save and load errors change nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // onStart binds the services and registers receivers, and onStop reverses every step. Each
        // start is paired with one stop, so the four guards below keep each receiver registered
        // once and avoid binding twice.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind the main audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a player type extra, and
            // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives in
            // audioConnection.onServiceConnected.
            Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound only becomes true inside cacheConnection.onServiceConnected. Until then
        // audioCacheService is null, and the context menu actions fall back to starting the cache
        // service with intents.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Create intent filter for service broadcasts
            IntentFilter iff = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            iff.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iff.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            iff.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            iff.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            // Create service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iff);
            }
        }

        // Register receiver for set ringtone broadcasts
        if (setRingtoneReceiver == null) {
            // Create intent filter for service broadcasts
            IntentFilter iff = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            iff.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            // Create service receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iff);
            }
        }

        // Register receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter iff = new IntentFilter("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iff.addAction("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iff.addAction("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iff.addAction("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iff.addAction("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            // Create service receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iff);
            }
        }

        // On a first start the service has not connected yet and this call does nothing. When the
        // activity restarts while the binder is still held, it brings the control bar up to date
        // at once.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager on every stop. The save is
        // skipped while the manager reports that it is still saving or expanding.
        if (playlistExpandable && !Radio194797_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the cache reconciliation task if it is still running. Dropping
        // the reference lets a later start create a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both binding flags, so the next onStart binds again from scratch.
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

        if (currentTimeView != null) {
            // progressUpdater reposts itself every second while the service plays. Removing it
            // here stops those updates while the activity is not visible.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // These cached views are dropped. setTrackTitle and setCurrentTimeText look their views up
        // again on next use. seekBar is looked up again only by the receiver's Stopped case.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshSpinner();
    }

    /**
     * -1 means no station has been chosen. onCreate replaces it with StationNames' default index,
     * which share texts use as a fallback.
     */
    int stationIndex = -1;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * pendingRequestCode and pendingRingtoneIndex keep the chosen sound type and track through the
     * permission dialogs and the system settings screen. The types are 1 for ringtone, 2 for
     * notification and 3 for alarm. -1 means nothing is pending, and every end of the flow resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    // Dynamic check for available context menu items
    private boolean ringtoneEnabled = false;
    /**
     * As initialised, these three sound flags are false. The context menu therefore offers only
     * track info and share, and the ringtone, notification and alarm branches in
     * onContextItemSelected return early.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand and
     * save. It decides between loading through the manager and building in place, and it is kept
     * in the saved instance state.
     */
    private boolean playlistExpandable;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean retainingInstance;
    /**
     * This Handler is created during construction on the main thread. showTrackInfo and the
     * track-info error paths post their dialog and toast work through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index taken from the launching intent, or -1 for none. Once the service connects or
     * the adapter is refreshed, that track is played and this is reset to -1, so it fires only
     * once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarTheme, which runs at the end of onCreate and
     * again whenever the toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The audio service returns a ServiceBinder whose serviceRef holds the service. The
            // result is null-checked below before it is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The activity's playlist and the service's playlist are reconciled here. If the
            // service holds a non-empty copy of the same playlist, the activity adopts that
            // object, so the track index and state are shared. A different non-empty playlist is
            // left untouched. A null or empty one is replaced by the activity's list.
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentList = audioService.getPlaylist();

                if (serviceCurrentList != null && serviceCurrentList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceCurrentList)) {
                        playlist = serviceCurrentList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter gets the service's instance too. Row highlights then follow
                        // the same object that playback advances.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(serviceCurrentList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If an autoplay track is set, play it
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
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // A bound cache service is needed for cachedFileExists, downloads and progress resets.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // On connect, the cache service is given audio_cache.dat as its current file, and
            // mergeAndDeleteCache is called with this screen's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194797_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoLoader is dropped with the connection, because it belongs to the cache service
            // session.
            infoLoader = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row whose adapter
        // position is gone, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack makes this row the playlist's current index before starting playback. If the
        // service is not bound yet, it binds and leaves the UI sync to onServiceConnected.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position.
        // onContextItemSelected reads both back, so no other state has to remember which row was
        // long-pressed.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is only offered when the device has a phone radio. isTelephonyAvailable
            // checks the telephony phone type.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Determine which view was clicked and handle it appropriately
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Pressing play always hands this activity's playlist to the service and starts it
                // at the playlist's current index, taking over from any other screen's playback.
                // Without a playlist the start index is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playIndex = 0;
                if (playlist != null)
                    playIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playIndex);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track
            // itself. Otherwise only the local current index moves, and the rows are redrawn, so
            // the selection changes without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // The same split as previous: the service skips when it owns this playlist. Otherwise
            // the local index advances with reason MANUAL and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle indicator flips between SEQUENTIAL and SHUFFLE, starting from
            // the mode getPlaylistMode reports. The toast text names the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
            // playlist the current mode counts as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row put there by onCreateItemContextMenu, and the group id
        // picks the action. An id of -1 is passed straight to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            case 1: // Set as ringtone
                if (!ringtoneEnabled)
                    break;
                // Changing a system sound needs write-settings access, and canWriteSettings is
                // always true below API 23. With access, the flow goes on to the storage
                // permission step. Without it, the user is sent to the system screen, and the
                // answer comes back in onActivityResult with code 50.
                if (canWriteSettings()) {
                    // OK to write ringtone
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    // Check for permission to write to settings
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2: // Set as notification sound
                if (!notificationEnabled)
                    break;
                if (canWriteSettings()) {
                    // OK to write ringtone
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    // Check for permission to write to settings
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3: // Set as alarm sound
                if (!alarmEnabled)
                    break;
                if (canWriteSettings()) {
                    // OK to write ringtone
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    // Check for permission to write to settings
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4: // Share
                if (!shareEnabled)
                    break;
                // The share text comes from describeTrack. If it is empty, a "listening to"
                // message with the station name is used instead.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String shareText = describeTrack(audioItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        intent = null;
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 6: // Track info
                // The item is stored in pendingTrackItem before the progress dialog is shown.
                // onPrepareDialog for that dialog reads it and starts the lookup task, and
                // showTrackInfo later closes it and opens the info dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11: // Download track and start playing it when finished
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    // Check for a downloadable item that is not a live stream
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The cache service fires this PendingIntent once the download finishes,
                        // which starts the PLAY action for this track. IdGenerator gives each
                        // PendingIntent its own request code, so a later download's intent does
                        // not replace this one.
                        int autoplayId = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // Set up intent to start audio service
                        Intent autoplayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoplayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        // The playlist id and the manager prefix go with the play request. They
                        // let the audio service find or rebuild the right playlist.
                        if (autoplayPlaylist != null) {
                            autoplayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }
                        String playlistManagerPrefix = Radio194797_PlaylistManager.getPrefix();
                        autoplayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                        }

                        // Keep the playlist loading intent
                        Intent reloadPlaylistIntent = Radio194797_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent reloadPlaylistIntentPending = PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0);
                        autoplayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistIntentPending);

                        PendingIntent autoplayIntentPending = PendingIntent.getService(this, autoplayId, autoplayIntent, 0);
                        // Without a PendingIntent nothing could start playback after the download.
                        // The user is told and nothing is downloaded.
                        if (autoplayIntentPending == null) {
                            // Report error and abort
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Start download through audio cache service
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.uri, false, true,
                                    autoplayIntentPending);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    autoplayIntentPending);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // Download track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    // Check for a downloadable item that is not a live stream
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Stop download
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Entry 16 only acts when this row is the current track of the playlist the
                    // service is playing. It then sends the service's pause action.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent togglePauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(togglePauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Entry 17 sends the service's stop action under the same rule: the row must
                    // be the current track of the playlist the service holds.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    // Entry 18 first stops the row when it is the one playing, then sets the
                    // cached progress of its URI to 0. For any other row only the progress is
                    // reset, and that needs a bound cache service. Rows are redrawn only when
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete downloaded track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Entry 19 deletes the cached file of the row, either directly through the
                        // bound cache service or with a DELETE intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Request code 50 is the one requestWriteSettingsPermission passes to the system settings
        // screen. The result code is ignored and access is checked again with canWriteSettings. If
        // access was granted, the saved type and index resume at the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // User has granted permission to write ringtone -- now need
                // to request permission for external storage and finish writing ringtone
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            } else {
                // User has not granted permission to write ringtone
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view (see setContentView below). Views must therefore
        // exist before the stub and buttons are looked up. The order is controls, buttons, list,
        // restored state, then the playlist source.
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194797_activity_title);

        // Load radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio control bar is inflated into the stub. If inflation yields nothing, the stub
        // is hidden so no empty area stays.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (controls == null) {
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

        // recyclerView is assumed present in the layout. Many methods dereference it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station index is only applied when the field still holds its -1 sentinel.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // refreshPlaylist turns true when a track-info lookup was interrupted by recreation. The
        // playlist is then loaded with a maximum age of 0 instead of one day.
        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                refreshPlaylist = true;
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
                // The restored title is shown at once, so the title line does not flash empty
                // before the service reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is only read on a fresh launch. After a rotation or other recreation the bundle
        // exists and the track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy, the source is chosen. An expandable playlist is loaded
        // from its saved file with a maximum age of 24*60*60*1000 ms (one day), or 0 when track
        // info is being restored. Otherwise the list is built in place from the resource arrays.
        if (!Radio194797_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194797_track_types, R.array.Radio194797_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || refreshPlaylist ? 0 : 24*60*60*1000);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194797/radio_playlist_586937_236164_194797";
                // The in-place list takes titles, descriptions and types from the resource arrays.
                // Its shuffle comes from preferences, its repeat starts OFF, and it records this
                // class as owner. No manager round trip or broadcast is involved.
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio194797_track_files,
                        R.array.Radio194797_track_titles,
                        R.array.Radio194797_track_descriptions,
                        R.array.Radio194797_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is still loading or expanding, only a fresh launch recomputes the
            // flags. A running expand shows the spinner now, or once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194797_track_types, R.array.Radio194797_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio194797_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to read the text colour from the toolbar theme attribute
        // instead of using a given colour.
        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int color) {
        // With color -1 the text colour comes from the themed context of R.attr.toolbar_theme. If
        // that attribute resolves to 0, themeColor keeps its previous value. Any other value is
        // used as is.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = themeColor;
            }
        } else {
            themeColor = color;
        }

        // The accent starts equal to the text colour and is replaced by the theme's accent only
        // when the toolbar theme attribute resolves.
        accentColor = themeColor;
        int accentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentTheme), themeColor);
        }

        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN replaces the icon's colour with themeColor while keeping its shape, so the
            // control icons match the title and time text.
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog ids for the deprecated showDialog API: one for the finished info dialog and one for
     * the progress dialog shown during a lookup.
     */
    static private final int PLAYLIST_TRACK_INFO_DIALOG = 2;
    static private final int GETTING_TRACK_INFO_DIALOG = 3;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares an item's URI with this value. A live-stream URI equal to it skips the
     * network lookup and shows empty info. It is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and the pending item are cleared first. onSaveInstanceState then no longer
        // stores a lookup in progress, and a recreation does not start it again.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            // The dialog work is posted to uiHandler, so it runs on the main thread whatever
            // thread the task listener calls from.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast;

                    // A null result or the StreamInfo.empty() value shows only the item title,
                    // with no stream statistics section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String LF = System.getProperty("line.separator");

                        // With a song title the item title and the song are joined by a blank
                        // line. Example: "Radio One", LF, LF, "Song A" shows as two lines with a
                        // gap.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LF + LF + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are built: online or offline (status 0 means offline),
                        // current and unique listeners, peak, maximum and bitrate. They are joined
                        // with the platform line separator.
                        shoutcast = (info.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + LF +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LF +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + LF +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + LF +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here. onPrepareDialog therefore
                    // hides those three sections for every lookup result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(PLAYLIST_TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PLAYLIST_TRACK_INFO_DIALOG:
                // showDialog creates each id's dialog once and reuses it. removeDialog throws it
                // away, so the next showDialog calls onCreateDialog again. The inflated view is
                // kept so onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The flag is cleared on OK and on cancel, so a closed dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup task and clears the
                        // pending item. The dialog is also removed, so the next lookup gets a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, because its result would target a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up navigation has a reachable parent is decided by the shared static
        // ParentChecker, given the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always shown in the toolbar with its icon when enabled. Otherwise it is removed
        // from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If an expand was requested before
        // the menu existed, progressWhenReady is set, and the spinner starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = false;
        handled = super.onCreateOptionsMenu(menuInflater, menu, false) || handled;

        return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the toolbar swatch gave no background colour. The control bar's background is
        // then left as it is.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text colour recolours the controls. A textColor of -1 falls back to the theme
        // lookup in applyToolbarTheme.
        applyToolbarTheme(textColor);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast. It does not scroll to any
                // row.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The two shuffle entries leave handled false, so the item also reaches the base
                // class's onOptionsItemSelected.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Save state and ask the playlist manager to expand the playlist
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";

                // Share text preference order: the service's now-playing text plus a shareable URI
                // of its current item, then a description of this playlist's current row, then
                // "listening to" with the station name when both are empty.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }


    //
    // Lifecycle
    //

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and current track in preferences even if
        // the process is killed afterwards.
        savePlaybackState();

        // retainingInstance turns true in onRetainCustomNonConfigurationInstance and is cleared
        // again on each pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before every show of a dialog, not just its first creation. Both
        // dialogs are refreshed from the fields each time.
        super.onPrepareDialog(id, dialog);

        if (id == PLAYLIST_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View heading;
                View rule;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream statistics and description sections follow one
                // rule. Heading, rule line and text are shown together when the text is non-empty
                // and hidden together otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                rule = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to previous position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Each time the progress dialog is prepared, a lookup starts for pendingTrackItem,
            // including after recreation restores it from the bundle. Live streams use
            // StreamInfoTask, packaged assets use AssetInfoTask, and everything else uses
            // RemoteInfoTask.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream URI equal to lastBadHtml skips the lookup and goes straight to
                    // showTrackInfo with empty info.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener infoTaskCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener infoTaskCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are prefixed with the playlist's folder when it is
                            // non-empty. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // track's title is shown as a toast.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(item.title);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoTaskCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so only an error toast is
                // shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.error_no_track_info));
                        }
                    });
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            // The request codes are the sound types passed by setRingtoneWithPermission. Example:
            // code 2 with a granted result sets the pending track as the notification sound. A
            // denied or empty result does nothing.
            case 1: // Set as Ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Set as Notification Sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Set as Alarm Sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // The pending pair is cleared on every result, granted or not, and also for codes the base
        // class handled.
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. Manager status EXPANDED triggers a
        // new expand. SAVED reloads the file with a one-day maximum age. Any other status leaves
        // the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // Reload the playlist
            PlaylistStatus playlistStatus = Radio194797_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // The item is stored only while a lookup is in progress. Its presence on restore makes
        // onCreate reload the playlist with a maximum age of 0.
        if (pendingTrackItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and stored only while the info dialog is shown. Otherwise the
        // previous trackInfoScrollY stays in the field, but it is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    //
    // Helper methods
    //

    private int pendingRingtoneIndex = -1;
    /**
     * This file name is shared by load, save, expand and the autoplay reload intent, so they all
     * read and write the same saved playlist.
     */
    private static String PLAYLIST_FILENAME = "Radio194797_playlist.json";
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the time view between visible and invisible. Because blinkVisible starts
     * false, the first tick hides the text. It runs while paused and is stopped by the playing,
     * preparing and stopped states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    private boolean blinkVisible = false;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    private Playlist playlist;
    private CacheLoader infoLoader;
    /**
     * The updater reads the service position. -1 means no position yet and shows 0:00. It reposts
     * itself every 1000 ms only while the service is playing, so it stops by itself when playback
     * ends. syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The description is title, then parentheses with whichever of artist, album and year exist,
     * comma-separated, then a shareable URI. Example: title "T", artist "A", year "Y" gives "T (A,
     * Y)". Without a title only the URI is used. The result is always wrapped in the listening_to
     * format.
     */
    private String describeTrack(AudioItem currentTrack) {
        String shareText = "";

        if (currentTrack != null) {
            String trackTitle = currentTrack.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                shareText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (currentTrack.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentTrack.uri;
                }
            }
            else {
                if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                    shareText = currentTrack.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private void setRingtoneWithPermission(int type, int index) {
        // The type and index are recorded before anything else. The rationale dialog and
        // onRequestPermissionsResult finish the flow from these fields rather than from the
        // arguments.
        pendingRequestCode = type;
        pendingRingtoneIndex = index;
        int writeExternalPermission =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user confirms first, and the system request
            // then uses pendingRequestCode as its request code. Otherwise the request goes out
            // directly with the same type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        switch (action) {
                            case Dialog.BUTTON_POSITIVE:
                                // User wants to grant permission to write files
                                ActivityCompat.requestPermissions(
                                        Radio194797.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to grant permission to write files
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User doesn't want to grant permission to write files
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                // Ask without explanation
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already have permission to write files, just set ringtone
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset state
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // The same listener handles OK and Cancel. The handlers tell them apart by the button
        // constant they receive.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, okHandler).setNegativeButton(R.string.cancel, okHandler).
                setOnCancelListener(cancelHandler).create().show();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The LOAD request only starts the manager. The outcome arrives later as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver.
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.action.LOAD", null, this, Radio194797_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts as playing here only when it plays this playlist. Otherwise
        // play is shown, and pause is hidden, even while another screen's audio runs.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null URI that differs from the last stored value, including when no
        // value is stored.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name. The name is turned into a full path by
        // the cache service before the file system is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(final int itemId, final int index) {
        pendingRequestCode = itemId;
        pendingRingtoneIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        switch (action) {
                            case Dialog.BUTTON_POSITIVE:
                                // User wants to grant permission to write settings
                                Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package, and the result
                                // returns to onActivityResult with request code 50.
                                grantPermissionIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(grantPermissionIntent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to grant permission to write settings
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User doesn't want to grant permission to write settings
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    private void showToast(String title) {
        if (title != null && title.length() > 0) {
            // One Toast object is reused, so a new message replaces the text of one already on
            // screen. Null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    private void setAsSound(int index, int type) {
        // Check for any conditions that would prevent setting ringtone

        // Check for external storage
        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio when the type is ringtone. The first failing check shows its
        // toast and ends the call.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check current playlist
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Can't set to live stream
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Check for telephony if setting ringtone
                if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {

                    // Don't set ringtone since we can't receive telephone calls
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    // Create intent to set as ringtone
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

                    // Start the set ringtone service
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily, because onStop drops view references and the control
        // bar comes from a stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int listIndex) {
        if (playlist != null) {
            // The index is set on the playlist first. The item is then fetched through the
            // adapter, which shows the same playlist, so an invalid index gives no item and
            // nothing plays.
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio194797.this, audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
            startService(playIntent);
            // syncPlaybackUi only sets the title when trackTitleView is null. Clearing it forces
            // the new track's now-playing text to be shown.
            trackTitleView = null;

            // Bind to the service if not yet bound
            if (!serviceBound) {
                // If the service is not bound yet, it is bound with the same play intent, and the
                // UI sync is left to onServiceConnected.
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title shown. It is saved in the instance state and compared
        // with the no-track string by the receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        int titleID;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                titleID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleID = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types used by setAsSound have names. Any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleID);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194797_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void requestPlaylistExpand() {
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194797_PlaylistManager.class);
        // The manager's static current playlist is seeded with a fresh playlist that carries the
        // path, expand mode, shuffle, repeat OFF and owner name. The manager fills it from the
        // resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194797/radio_playlist_586937_236164_194797";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio194797_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194797_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194797_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194797_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194797_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now if the menu exists. Otherwise it is deferred to
        // onCreateOptionsMenu through progressWhenReady.
        updateRefreshMenu();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter if needed
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194797));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position
        int listIndex;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The list scrolls to the first fully visible row stored by savePlaybackState, or to 0
            // when nothing was stored.
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack 3 with the service paused on this playlist
                // plays nothing, but autoPlayTrack still resets to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Without an autoplay request nothing more happens, and autoPlayPending is not
                    // touched.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // activity preferences that getPreferences uses for listIndex and playerState.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The shuffle mode is taken from the first available source: stored preference, this
        // activity's playlist, the service, then SEQUENTIAL. A stored name that is not a constant
        // makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity's and the service's playlists may be different objects, so the mode is set
        // on both, and then stored. commit writes synchronously before the toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("PLAYLIST_MODE", mode.name());
                preferenceEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat goes to the service through its setter and straight into the local playlist
            // field, and is then stored in preferences.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE", mode.name());
                preferenceEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track if possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not identical to the activity's, the new list must be
                // the same playlist or nothing is handed over. The current track is then located
                // in the new list. Example: the service's current item was at index 4 and its URI
                // is now at index 2, so index 2 becomes current.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int targetTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item matches the service's
                    // current item. Otherwise the new list is searched by item, then by URI, and
                    // -1 means not found.
                    if (targetTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            targetTrackIndex = newPlaylist.indexOf(audioItem);
                            if (targetTrackIndex == -1) {
                                targetTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            targetTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(targetTrackIndex)) {
                        newPlaylist.setCurrentIndex(targetTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, so row markers show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaybackState() {
        // Save scroll position and player state
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION (for example, an empty list) is
            // stored as 0, so restoring never scrolls to -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                if (preferenceEditor != null) {
                    preferenceEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState and currentTrack are written next to listIndex in the
                        // activity preferences.
                        preferenceEditor.putString("playerState", playlist.playbackState.name());
                        preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferenceEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This check gates most UI reactions: the service must be bound and hold the same playlist
        // as this activity.
        return audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below Android 6.0 (API 23) apps can always write system settings, so only newer versions
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isTelephonyAvailable() {
        // A missing telephony service counts as available. Only a phone type of NONE reports no
        // telephony.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private void updateRefreshMenu() {
        // Expanding the refresh action view shows its progress view. Without a menu item yet,
        // progressWhenReady records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a later menu creation does not start a spinner that
        // is no longer wanted.
        progressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        // The base activity's content-view step installs the shared audio_main layout, which
        // contains the stub, the list and the ad area looked up in onCreate.
        setContentView(com.renbelix.narodnamuzika.R.layout.audio_main);
    }

    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is only set when no view reference is cached. playTrack clears the
                    // reference, so a newly started track's text replaces the old one.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any pending update is removed before reposting, so repeated syncs leave
                        // exactly one updater running.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        final Intent managerIntent = new Intent("com.renbelix.narodnamuzika.Radio194797.PlaylistManager.action.SAVE", null,
                this, Radio194797_PlaylistManager.class);
        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist passes to the manager through its static current playlist. The intent
        // carries only the file name.
        Radio194797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Runs in the background to bring cache entries for this playlist's rows in line with files on
     * disk and with the current playback. It reads the activity's fields through the radio
     * reference, and its result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio194797 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item, so no row matches it.
                    AudioItem playingItem = playingThisPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String cacheFilename = item.uri;
                            boolean playing = item.isSameAs(playingItem);

                            if (radio.audioCacheService.hasItem(cacheFilename)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(cacheFilename);

                                // A downloaded flag stays only while its file exists. An entry in
                                // the DOWNLOADED state without the flag gets the flag when the
                                // file exists, or goes back to NONE when it is gone.
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only while the file still exists.
                                    if (!radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(cacheFilename, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(cacheFilename, true);
                                    } else {
                                        radio.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued entries are started only when the network state allows
                                // downloads, and never for items that are not downloadable or are
                                // live streams.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    // Start the download unless it's a live stream
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the item the service currently plays from this
                                    // playlist.
                                    if (!playingThisPlaylist || !playing) {
                                        radio.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The row being played gets STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. A stopped service leaves its
                            // state unchanged.
                            if (playingThisPlaylist && playing) {
                                if (radio.audioService.isPlaying()) {
                                    radio.audioCacheService.setStatus(cacheFilename,
                                            radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-existence rules run. Entries
                    // that are already consistent are skipped with continue and count as no
                    // change.
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String cacheFilename = item.uri;
                            if (radio.audioCacheService.hasItem(cacheFilename)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(cacheFilename);

                                if (cacheItem.downloaded) {
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        // Everything is in the correct state
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(cacheFilename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(cacheFilename, true);
                                    } else {
                                        radio.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                // The cache service is not bound yet
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean ret = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, reported a change, and the
            // list still exists.
            if (!isCancelled() && ret && radio.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = radio.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
