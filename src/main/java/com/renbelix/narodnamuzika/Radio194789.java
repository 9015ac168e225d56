/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a recycler
 * list, and sends play, pause, stop, previous and next requests to a bound audio service as
 * intents. Playback state comes back as local broadcasts, which the nested receivers turn into
 * title, time, seek bar and button updates. The playlist manager service loads, expands and saves
 * the list and reports back through its own broadcasts. Services are bound and receivers
 * registered in onStart and released in onStop, so most UI work needs audioService to be set and
 * this list to be the one the service plays. Context menu commands set a track as a sound through
 * a write-settings and storage permission chain, share it, show track info through dialogs 3 and
 * 2, or drive the cache service.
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
 * The Radio activity.
 */
public class Radio194789 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

// CONSTANTS

    /**
     * A flag that is set but not read.
     */
    private static boolean enabled = true;

    /**
     * Parent class name checker.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

// ATTRIBUTES

    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The text shown in the track title view.
     */
    private String statusText;

    /**
     * The toolbar swatch color used as the background of the music controls.
     */
    private int toolbarSwatch;

    /**
     * The current playlist, shared with the audio service.
     */
    private Playlist playlist;

    /**
     * The cache record loader.
     */
    private CacheLoader cacheLoader;

    /**
     * The task that updates cached files in the background.
     */
    private CacheSyncTask cacheTask;

    /**
     * The audio service that plays tracks in the playlist.
     */
    private AudioService audioService;

    /**
     * The service that caches (downloads) audio files and keeps track of which ones have been cached.
     */
    private AudioCacheService cacheService;

    /**
     * A value indicating whether the cache service is bound.
     */
    private boolean cacheBound;

    /**
     * The audio receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The ringtone receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The broadcast manager used to register or unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The text view that displays the track title or status text.
     */
    private TextView trackTitleView;

    /**
     * The text view that displays the current player position formatted as a string.
     */
    private TextView timeCurrentView;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The stop button.
     */
    private ImageButton stopButton;

    /**
     * The color applied to the player controls.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * The secondary color derived from the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * A value indicating whether the audio service is bound.
     */
    private boolean audioServiceBound = false;

    /**
     * A value indicating whether binding to the audio service is in progress.
     */
    private boolean bindingInProgress = false;

    /**
     * The recycler view that displays the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A value indicating whether to show the refresh progress once the refresh action is available.
     */
    private boolean refreshInProgress;

    /**
     * The menu item used for the refresh action.
     */
    private MenuItem refreshItem;

    /**
     * A value indicating whether to associate a refresh action with the options menu.
     */
    private boolean needRefreshAction;

    /**
     * A value indicating whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * A value indicating if this playlist can be expanded or refreshed.
     */
    private boolean playlistExpandable;

    /**
     * A value indicating whether to enable the set-as-ringtone context menu command.
     */
    private boolean ringtoneAllowed = false;

    /**
     * A value indicating whether to enable the set-as-notification-sound menu command.
     */
    private boolean notificationAllowed = false;

    /**
     * A value indicating whether to enable the set-as-alarm-sound menu command.
     */
    private boolean alarmAllowed = false;

    /**
     * A value indicating whether to enable the share menu command.
     */
    private boolean shareAllowed = true;

    /**
     * A value indicating whether the share action is shown in the options menu.
     */
    private boolean shareVisible = true;

    /**
     * The visibility state toggled by the progress blinker.
     */
    private boolean blinkVisible = false;

    /**
     * The progress blinker, which blinks the time text while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible. The BlinkTimer sets the
        // tick rate, and ticks only run between startProgressBlink and stopProgressBlink.
        @Override
        public void run() {
            // A null view means the controls were not found yet or the reference was cleared, so
            // the tick does nothing and blinkVisible keeps its value.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the text and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time text every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once per run and posts itself again one second later only
        // while the service reports playing. A pause or stop therefore ends the loop on its own,
        // and refreshPlaybackUi restarts it.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The seek bar still
                    // receives the raw value, and the time text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // When a seek bar exists, the next run is posted on the seek bar. Otherwise it
                    // is posted on the time view further down.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is refreshed, using the same -1 rule as
                // above.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // setTimeText, called just above, has already looked up timeCurrentView if the
                    // field was null.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The station index for StationNames.
     */
    int stationIndex = -1;

    /**
     * The handler used to post track info dialog updates.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation.
     */
    private int displayRotation = -1;

    /**
     * The index of the track to play automatically, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The request code of the pending ringtone, notification sound or alarm sound request.
     */
    private int pendingPlayIndex = -1;

    /**
     * The index of the file to set as the ringtone, notification sound, or alarm sound.
     */
    private int pendingPermissionTarget = -1;

    /**
     * A value indicating whether to start playing the first item after the list loads.
     */
    private boolean playFirstOnLoad;

    /**
     * The toast used for status messages.
     */
    private Toast toast = null;

    /**
     * A value indicating whether a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

// ATTRIBUTES (INSTANCE STATE)

    /**
     * The dialog view used for showing track info.
     */
    private View infoView;

    /**
     * The scroll position for the track info screen.
     */
    int infoScrollY;

    // fields used by track info
    String infoTitle;
    /**
     * fillTrackInfo sets album, artist and year to empty strings. onPrepareDialog then hides their
     * rows unless restored state brings other values back.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Holds the multi-line stream status text built in fillTrackInfo, or an empty string when no
     * stream info was found.
     */
    String infoShoutcast;
    /**
     * Copied straight from the item's description. The description section in dialog 2 is the only
     * one that restores a scroll position.
     */
    String infoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and saved as a
     * parcelable across restarts. It is cleared when the info is shown, when opening an asset
     * fails, when dialog 3 is cancelled, or in onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares stream URLs with this value. A live stream whose URL equals it opens
     * dialog 2 with empty info and skips the fetch. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

// RECEIVERS

    /**
     * Receives state-changed messages from the audio service and updates the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks one branch. Only STATE_CHANGED also redraws the list rows.
            String action = intent.getAction();
            AudioService.PlaybackState newState;
            RecyclerView.Adapter adapter;

            // Every broadcast is dropped unless the service's list is the same playlist shown
            // here, so this screen never mirrors playback of another list.
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts for other playlists
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the service must send a
                // PlaybackState constant name in the STATE extra.
                newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    case Stopped:
                        // On stop the progress resets and the pause button is swapped back to
                        // play. The title is cleared unless it already holds the no-track text, so
                        // that text survives a stop.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button
                        // right away. It zeroes the seek bar and time before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        // update seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused keeps the last position and makes the time text blink instead of
                    // clearing it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    case Playing:
                        // start the progress update timer
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    default:
                        break;
                }

                // update list
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // the service is reporting back with the current position
                if (seekBar != null) {
                    // A position broadcast sets the seek bar and time directly. A missing extra
                    // counts as position 0 and shows as the formatted zero time.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the track title
                String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track text. A real title is blanked
                // while the service is stopped and the title shows something other than the
                // no-track text, which matches the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                // show the title
                setTrackTitle(title);

            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives messages from the caching service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives messages from the set-ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            PlaylistStatus status;

            // playingThisList is computed before the playlist field is replaced, so it compares
            // the service with the old list. It is true when the service has no list or plays the
            // same playlist.
            if ("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisList = true;
                }

                // On load the repeat mode comes from the preference written by setRepeatMode,
                // defaulting to OFF. valueOf throws on a stored name that is not a RepeatMode
                // constant.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                // The manager hands over the loaded list through its static current-playlist
                // field, not through the intent. A null list leaves the screen unchanged.
                Playlist newList = Radio194789_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Because the field was reassigned first, playlist and newList are the same
                    // object inside syncServicePlaylist. Next, setupList rebinds the adapter and
                    // restores the scroll position, and savePlaylist writes the list back through
                    // the manager.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    // When the service played this list or none, it is given the new list again
                    // and player type 3. A paused service then gets the blinking time text back.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is built again by expansion, which
                // also shows the refresh progress.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, with two differences: the repeat mode is reset
                // to OFF instead of read from preferences, and there is no savePlaylist call. The
                // expand request already asks the manager to save after expanding.
                boolean playingThisList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisList = true;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist newList = Radio194789_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress is hidden even when the manager returned no list.
                hideRefreshProgress();

            } else if ("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress. valueOf
                // throws on a status name that is not a PlaylistStatus constant.
                String statusValue = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the analytics event name.
     *
     * @return The event name.
     */
    private static String getAnalyticsEvent() {
        // Lower-cases the fixed activity type, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

// PUBLIC AND PROTECTED METHODS

    /**
     * Plays the clicked track.
     *
     * @param position The position of the track in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. playTrack also returns early when the adapter has no
        // item at the index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of a track.
     *
     * @param menu     The menu to fill.
     * @param position The position of the track in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The track position is stored as each menu item's id and the command as its group id, and
        // onContextItemSelected reads them back the same way. Group 6 is track info, 1 ringtone, 2
        // notification sound, 3 alarm sound and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, and hasTelephony counts a missing telephony
            // service as present.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics title and type are fixed for this screen: the activity title resource and the
     * word Radio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared ParentChecker with the key material.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renbelix.narodnamuzika.AndromoActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // On return from the write-settings screen, the saved request resumes only if the
            // permission is now granted and both pending values are still set. Without the
            // permission, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPlayIndex != -1 && pendingPermissionTarget != -1) {
                    handleStoragePermission(pendingPlayIndex, pendingPermissionTarget);
                }
            } else {
                pendingPlayIndex = -1;
                pendingPermissionTarget = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the user presses the Back button.
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Views are told apart by id, and a null view is ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play reattaches this playlist to the service before sending the play action.
            // Pressing play while another list plays therefore switches the service to this one.
            // Playback starts at this list's current index, or 0 without a list.
            if (audioService != null) {
                // reattach the playlist before playing
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The intent names the service's own class and its play action, so startService
                // delivers it to the already bound service.
                Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                newIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentTrack);
                newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(newIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return;
            }

        } else if (id == R.id.pause) {
            // Pause and stop do not check isPlayingThisPlaylist, unlike previous and next below.
            if (audioService != null) {
                Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(newIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(newIntent);
            }

        } else if (id == R.id.prev) {
            // Previous goes to the service only when it plays this list. Otherwise only the local
            // list's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(newIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            // Next follows the same rule as previous. A local advance is tagged MANUAL for the
            // playlist.
            if (isPlayingThisPlaylist()) {
                Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(newIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL. A toast reports the new mode.
            Playlist.ShuffleMode m = getPlaylistMode();
            if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without
            // a playlist it starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode r = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (r) {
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
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String message;
        AudioItem selectedItem;

        // An id of -1 goes to the base class. Every other id is read as a track position and the
        // group id as the command.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        int position = itemId;

        switch (groupId) {

            // Groups 1 to 3 share one flow. With write-settings access the storage permission step
            // runs now. Otherwise the user is sent to the system settings screen and
            // onActivityResult resumes the request. The group id is also the request code, which
            // later maps to sound types 1, 2 and 4.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                // true is returned even when the command is disabled, so the base class never sees
                // these groups.
                return true;

            case 2:

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4:

                // Share sends a plain-text ACTION_SEND intent with the item's getNowPlayingText.
                // An empty text falls back to the station name for stationIndex.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            message = getNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Track info only records the item and shows dialog 3. The fetch itself starts in
            // onPrepareDialog for that dialog.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // show the progress dialog while the track info loads
                        pendingInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download-and-play builds a service PendingIntent that plays this track. It is handed
            // to the cache service together with the item's URI, directly when bound or inside a
            // DOWNLOAD intent with AUTOPLAY set. Live streams and items that are not downloadable
            // are skipped.
            case 11:
                // download this file and play it
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // IdGenerator supplies a fresh request code for each PendingIntent.
                        // PendingIntents that differ only in their extras would otherwise match an
                        // earlier one with the same code.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = selectedItem.title;
                        Intent newIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                AudioService.class);
                        // itemId equals position here, because the menu item id is the track
                        // position.
                        newIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                        newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        // pass the current list, in case the service has not yet been configured with it
                        if (currentList != null) {
                            newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentList.id);
                        }
                        newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194789_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            newIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        // A second PendingIntent wraps a load request for this screen's saved
                        // playlist file and travels as an extra of the play intent.
                        Intent reloadIntent = Radio194789_PlaylistManager.createLoadIntent(this,
                                "Radio194789_playlist.json");
                        newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent pendingResult = PendingIntent.getService(this, requestCode, newIntent, 0);
                        if (pendingResult == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the call directly. Otherwise the same request
                        // is sent as a started-service intent on the application context.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true, pendingResult);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingResult);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // A plain download queues the URI without autoplay. Live streams and items that are
            // not downloadable are skipped with no message.
            case 12:
                // download this file
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancel needs a bound cache service. Unlike download and delete, it has no intent
            // path.
            case 13:
                // cancel download of this file
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 play the track at the menu item's position, the same as clicking
            // its row.
            case 14:
                // fall through to the next case

            case 15:

                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only when this list is the service's list and the position is its
            // current track. In every case the command is reported as handled.
            case 16:

                // context command to pause this item
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Stop follows the same rule as pause. Auto-start is turned off before the stop intent
            // is sent.
            case 17:

                // context command to stop this item
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(newIntent);
                        return true;
                    }
                }
                return true;

            // Resetting progress stops playback first when the item is the one playing, then sets
            // the item's stored progress in the cache to 0. For other items only the cache is
            // reset, and only while the cache service is bound. The rows are redrawn when anything
            // changed.
            case 18:

                // context command to set progress to zero
                boolean listDidUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // stop playback first
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        listDidUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        listDidUpdate = true;
                    }
                    if (listDidUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;

            // Delete goes to the bound cache service or, without one, to a started DELETE intent
            // carrying the URI.
            case 19:

                // delete this item from the cache
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }

        // Any other group is passed to the base class.
        return super.onContextItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194789_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps its
        // own id from the layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // no ID for the inflated view
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // add event handlers for buttons
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // get recycler view and hook up the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a station index not read yet.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean doNotRefresh = false;
        // Restored state brings back the track info data, the status title, the refresh flags and
        // expandability. A restored pending info item sets doNotRefresh, which later loads the
        // playlist with a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            doNotRefresh = (pendingInfoItem != null);

            // get previously retrieved track info
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is shown again at once, so the title survives rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read the auto-play request
        Intent activityIntent = getIntent();
        // The auto-play index is read only on a fresh start. After a restart the saved state wins
        // and autoPlayTrack stays -1.
        if (activityIntent != null && savedInstanceState == null) {
            // get the track index to play first
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built at once from the resource arrays. When the manager is busy, the result
        // arrives later through PlaylistManagerReceiver.
        if (!Radio194789_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194789_track_types,
                    R.array.Radio194789_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The normal age limit is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day. The value 0 is used while track info is showing or being fetched.
                loadPlaylistFile((showingTrackInfo || doNotRefresh)
                        ? 0L
                        : (1L * 24 * 60 * 60 * 1000));

            } else {
                // A non-expandable list is built in memory from the four resource arrays and shown
                // without the manager service or a saved file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194789/radio_playlist_586937_236164_194789";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio194789_track_files,
                        R.array.Radio194789_track_titles,
                        R.array.Radio194789_track_descriptions,
                        R.array.Radio194789_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                Playlist newList = resourceExpander.build();

                playlist = newList;
                setupList();
            }

        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start,
            // because restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194789_track_types,
                        R.array.Radio194789_track_files);
                needRefreshAction =
                        playlistExpandable;
            }

            // An expansion already running shows the refresh progress now, or defers it until the
            // options menu exists.
            if (Radio194789_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Loading ads */
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The display rotation is read once, at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColor read the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /*
     * (non-Javadoc)
     *
     * Dialog 2 shows the track info; dialog 3 shows progress while the track info loads.
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 2 and 3 are built here. Every other id goes to the base class.
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progressDialog;

        switch (id) {

            // Dialog 2 keeps its inflated view in infoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll position from. Both OK and cancel clear
            // showingTrackInfo, so a restart does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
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
                        });
                return builder.create();
            // Dialog 3 is an indeterminate wait dialog. Cancelling it cancels the running task and
            // removes the dialog. The next request then builds a fresh dialog, and onPrepareDialog
            // starts a new fetch.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        // The options menu comes from the radio list menu resource and is then trimmed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // show the share action when enabled
        if (shareVisible) {
            item = menu.findItem(R.id.share);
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

        // refreshItem is kept only when a refresh action is needed. A refresh requested before the
        // menu existed (refreshInProgress) is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles a delayed ad load, content ads are loaded again into the
        // same layout as in onCreate.
        super.onDelayedAdLoad();
        /* Loading ads */
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The info task is cancelled and the service reference dropped. Binding and receivers were
        // already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.renbelix.narodnamuzika.AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed stays true for items fully handled here. Items that set it to false also go to
        // the base class.
        boolean superResult = false;
        boolean processed = true;
        Intent intent;
        Playlist.RepeatMode mode = null;
        String message;
        Playlist.ShuffleMode shuffle = null;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the list scroll position before expanding, so setupList scrolls back
            // once the new list arrives.
            case R.id.refresh:
                // expand the list again
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items change the mode without a toast but still pass the item to the
            // base class, because processed is set to false.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                processed = false;
                break;

            // The repeat items work only with a playlist. Without one they go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            // Share first uses the service's now-playing text, wrapped in listening_to, and adds a
            // space and the URI of its current item when that URI is shareable. Without a current
            // service track it uses this list's current item. An empty result falls back to the
            // station name.
            case R.id.share:
                // share the current song
                message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, and the message stays
                    // empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.stop:
                // stop playing the current music
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                break;

            default:
                processed = false;
        }
        // Unprocessed items return the base class's result. Everything handled here returns true.
        if (!processed) {
            superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list state when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Each pause saves the scroll position, playback state and current track.
        // retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance.
        saveListState();
        retainingInstance = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each optional
        // section works the same way: heading, divider and text are shown when the value is
        // non-empty and set to GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                // set track title
                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows a placeholder string instead.
                    textView.setText(infoTitle != null && infoTitle.length() > 0
                            ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                // set values
                View heading;
                View line;
                boolean enableForm;

                // artist

                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) infoView.findViewById(R.id.artist_text);
                enableForm = (infoArtist != null && infoArtist.length() > 0);

                if (enableForm) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView =
                        (TextView) infoView.findViewById(R.id.album_text);
                enableForm = (infoAlbum != null && infoAlbum.length() > 0);

                if (enableForm) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView =
                        (TextView) infoView.findViewById(R.id.year_text);
                enableForm = infoYear != null && infoYear.length() > 0;

                if (enableForm) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) infoView.findViewById(R.id.shoutcast_text);
                enableForm = infoShoutcast != null && infoShoutcast.length() > 0;

                if (enableForm) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView =
                        (TextView) infoView.findViewById(R.id.description_text);
                enableForm = infoDescription != null && infoDescription.length() > 0;

                if (enableForm) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll position. The scroll is
                        // posted so it runs after the dialog is laid out. infoScrollY is 0 for a
                        // newly shown dialog and the saved value after a restart.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // restore the scroll position after layout
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Dialog 3 starts the fetch here, so it runs each time the dialog is shown. The item
            // comes from pendingInfoItem, set by the context menu or restored from saved state.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL matches lastBadHtml skips the fetch and shows dialog
                    // 2 with empty info.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    // The listener passes the result to showTrackInfo, which clears the task and
                    // posts the dialog swap.
                    StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    });
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // read the track info from the file
                    pendingInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when one is set. For example, folder music and uri a.mp3 give
                    // music/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filePath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            // openFd throws for a missing asset and for an asset stored
                            // compressed. Both cases land in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            // On failure the task and item are cleared, and the dialog swap is
                            // posted to the handler so it runs after onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their info read from
                        // their URI by a remote task.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for example after a cancel, the dialog is removed on the
                // next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processes the result of requesting write permission.
     *
     * @param requestCode  The requested permission.
     * @param permissions  An array of strings that contain the permissions.
     * @param grantResults An array of result codes for the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the menu group: 1 ringtone, 2 notification, 3 alarm. It maps to the
        // sound types 1, 2 and 4 that setAsSound expects. A denial, or an empty result array from
        // an interrupted request, does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every code, including codes passed to the base class.
        pendingPlayIndex = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Refreshes the playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status starts a new
        // expansion, and SAVED reloads the file with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            status = Radio194789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1L * 24 * 60 * 60 * 1000);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is waiting. Its presence makes onCreate
        // load the playlist with age 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // get the scroll position of the dialog
        View scrollView = (infoView != null) ? infoView.findViewById(R.id.scrollview) : null;
        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && infoView != null && scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", infoScrollY);
        }

        // put all the info fields in the instance state so they are available
        // if the activity is restarted
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // refreshInProgress is saved, so a refresh progress that was deferred comes back after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain intent. Its connection sets cacheBound and
            // selects the cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // receive state changes directly from the service
        if (audioReceiver == null) {
            // These five actions match the branches in AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            // Delivery goes through LocalBroadcastManager, so only broadcasts sent inside this app
            // process arrive.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // refresh progress
        refreshPlaybackUi();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio194789_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop the cache sync task if it hasn't finished already
        if (cacheTask != null) {
            // Cancelling with interruption makes the sync loop stop at its next isCancelled check,
            // and its result is then not applied.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind the audio service
        if (audioServiceBound) {
            // The bind flags are cleared together with the unbind, so the next onStart binds
            // again. audioService itself stays set until onDestroy.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // unregister the receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            // Removing the callbacks stops a pending progressUpdater run posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // clear view references
        trackTitleView = null;
        seekBar = null;
        stopProgressBlink();

        hideRefreshProgress();
    }

    /**
     * Uses the toolbar swatch as the background of the music controls and applies the theme color.
     *
     * @param newToolbarSwatch The toolbar swatch color, or -1.
     * @param newThemeColor    The computed theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarSwatch, int newThemeColor) {
        // -1 means no swatch. The control background is then left as it is, but the theme color is
        // still applied.
        if (newToolbarSwatch != -1) {
            this.toolbarSwatch = newToolbarSwatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColor(newThemeColor);
    }

    /**
     * Does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // =====================================================================
    // PRIVATE INSTANCE METHODS
    // =====================================================================

    /**
     * Constructs the share text for a playable item.
     *
     * @param item The item to describe.
     * @return The share text for the item.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the title followed by the non-empty album, artist and composer values in
        // parentheses, joined with commas. It appends the URI when the item has a shareable one,
        // then wraps everything in the listening_to string. For example, title Song with only the
        // artist Band gives Song (Band).
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String composer = item.album;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                if (hasAlbum || hasArtist || hasComposer) {
                    nowPlayingText = title + " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            // album and artist are both defined
                            nowPlayingText += ", " + artist;
                            if (hasComposer) {
                                nowPlayingText += ", " + composer;
                            }
                        } else {
                            // album is defined, but not artist
                            if (hasComposer) {
                                nowPlayingText += ", " + composer;
                            }
                        }
                    } else {
                        // album is not defined
                        if (hasArtist) {
                            // artist is defined, but not album
                            nowPlayingText += artist;
                            if (hasComposer) {
                                nowPlayingText += ", " + composer;
                            }
                        } else {
                            // artist is not defined
                            if (hasComposer) {
                                // composer is defined, but not album
                                nowPlayingText += composer;
                            }
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // The URI follows after a space. For example, Song (Band) with shareable uri u
                // gives Song (Band) u.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the URI alone is used. With neither, the text inside
                // listening_to is empty.
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks for write permission on external storage if needed, and sets the sound once it is granted.
     *
     * @param requestCode A code identifying the type of request.
     * @param index       The position in the list of the file to set.
     */
    private void handleStoragePermission(int requestCode, int index) {
        // keep these values in case the user has to grant the permission first
        pendingPlayIndex = requestCode;
        // pendingPlayIndex holds the request code, not a track index. pendingPermissionTarget
        // holds the track position.
        pendingPermissionTarget = index;

        int hasPermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the need first and
            // OK repeats the request with the saved code. Cancel or dismissing clears both pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why we need this permission, then retry
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPlayIndex = -1;
                        pendingPermissionTarget = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // attempt to get WRITE_EXTERNAL_STORAGE permission again
                            ActivityCompat.requestPermissions(Radio194789.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPlayIndex);
                        } else {
                            // clear pending fields
                            pendingPlayIndex = -1;
                            pendingPermissionTarget = -1;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // Otherwise the request is made directly, and onRequestPermissionsResult finishes
                // it with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // we already have permission
            switch (requestCode) {
                // Request codes map to sound types: 1 gives 1 (ringtone), 2 gives 2
                // (notification), 3 gives 4 (alarm). Any other code sets nothing.
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // Both pending values are cleared once the sound is set, because no permission result
            // will follow.
            pendingPlayIndex = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param requestCode A code identifying the type of request.
     * @param index       The position in the list of the file to set.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Saves the request, then offers the system write-settings screen for this package. The
        // result returns to onActivityResult with code 50, which resumes handleStoragePermission
        // when access was granted.
        pendingPlayIndex = requestCode;
        pendingPermissionTarget = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the settings page for this app only.
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingPlayIndex = -1;
                            pendingPermissionTarget = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPlayIndex = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message        The message to show.
     * @param clickListener  The listener for both buttons.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it tells them apart by which: BUTTON_POSITIVE is OK
        // and BUTTON_NEGATIVE is Cancel.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks if the playable URL is cached on external storage.
     *
     * @param playableFile URL in the audio file cache.
     * @return true if the URL is cached on disk, or false otherwise.
     */
    private boolean isCachedOnDisk(String playableFile) {
        // The checks short-circuit, so getFilePath is only asked about non-empty names while a
        // cache service is bound.
        return (cacheService != null
                && playableFile != null
                && playableFile.length() > 0
                && new File(cacheService.getFilePath(playableFile)).exists());
    }

    /**
     * Returns a value indicating whether the given URL differs from the last bad HTML URL.
     *
     * @param url The URL to check.
     * @return true if the URL is not null and differs from the last bad one.
     */
    private boolean isNewHtml(String url) {
        // A null URL is never new. While lastBadHtml is null, every non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Starts the playlist manager service to load the saved playlist file.
     *
     * @param maxAgeMillisecs The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        // The manager reads the named playlist file with the given maximum age.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // it listens for.
        Intent refreshService = new Intent("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.LOAD", null,
                this, Radio194789_PlaylistManager.class);
        refreshService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194789_playlist.json");
        refreshService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(refreshService);
    }

    /**
     * Shows the track info dialog for an item.
     *
     * @param item The item.
     * @param info The stream info of the item.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once. The dialog swap is posted to the handler,
        // which was created with the activity on the main thread.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed before dialog 2 opens. infoScrollY resets to 0 so a new
                    // dialog starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from an item and its stream info.
     *
     * @param item The item.
     * @param info The stream info of the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // info is compared by reference with StreamInfo.empty(), so only that shared empty
        // instance counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a known song title, the title becomes the item title, two line separators, then
            // the song. Otherwise it is the item title alone.
            infoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            // The stream text lists online status, current and unique listeners, peak listeners,
            // max listeners and bitrate, one per line. A status of 0 reads as offline.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are cleared every time, so those rows are hidden in dialog 2.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Sets the shuffle mode of the playlists and stores it in the preferences.
     *
     * @param mode    The shuffle mode.
     * @param message The message to show, or null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on this screen's list and on the service's list, which can be a
        // different object. It is then stored under PLAYLIST_MODE, so getPlaylistMode returns it
        // later.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentList;
        if (audioService != null) {
            currentList = audioService.getPlaylist();
        } else {
            currentList = null;
        }
        if (currentList != null) {
            currentList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode of the service and playlist and stores it in the preferences.
     *
     * @param mode    The repeat mode.
     * @param message The message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through its setter and the local list's field is set directly. The
        // name is stored under REPEAT_MODE, which the loaded-playlist branch reads back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the play or the pause button.
     *
     * @param playing true to show the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and this list is the service's list. Whenever both
        // views are found, exactly one of play and pause is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track.
     *
     * @param newList The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Hands newList to the service. When the service's list is the same playlist but not
        // identical, its current track and playback state are carried over first. For example, if
        // the service plays item X at index 4 and X sits at index 6 in newList, newList's current
        // index becomes 6.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.isIdentical(playlist)) {
                    // A service list that is a different playlist leaves the service untouched,
                    // and the method returns early.
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = currentList.getCurrentIndex();
                    // The old index is kept only if the item there is still the service's current
                    // item. Otherwise the item is searched in newList with indexOf, then by URI,
                    // and the result is -1 if it is not found.
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newList leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are identical.
                newList.playbackState = audioService.getState();
            }
            // When the service has no list yet, newList is set with no index carried over.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows a message in a reused toast.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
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
     * Applies the theme color to the player controls.
     *
     * @param color The color, or -1 to use the toolbar theme color.
     */
    private void applyThemeColor(int color) {
        // With -1, the primary color becomes the text color of the toolbar theme, and keeps its
        // default when the theme attribute is not set. The secondary color is then the theme's
        // accent, derived from the primary color.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color. The title and time texts get
            // the same primary color.
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a sound using the current list and the specified track number as the data source.
     * Requires permission to write to the media store.
     *
     * @param index The file number in the list.
     * @param type  The type of sound: 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setAsSound(int index, int type) {
        boolean externalMounted = false;
        AudioItem audioItem;

        // External storage must be mounted. The item must then exist and must not be a live
        // stream, and a ringtone also needs telephony. Each failure shows a toast, most of them
        // naming the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalMounted = true;
        }

        if (externalMounted) {
            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // a live stream cannot be set as a sound
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work. It receives the item, the playlist folder
                    // and the type code, and replies through the broadcasts SetRingtoneReceiver
                    // listens for.
                    Intent s = new Intent(this, SetRingtoneService.class);
                    s.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    s.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    s.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(s);

                } else {
                    // could not get selected item from playlist
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // playlist not available
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. Later calls check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // The UI is refreshed as soon as the service is known, and a paused service on this
            // list gets the blinking time text.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }
            // If the service already holds a non-empty copy of this playlist, the screen adopts
            // the service's object, so both share one list and one current index. Otherwise this
            // list is given to the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play index from the launching intent takes priority over
                // playFirstOnLoad, and both are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                    return;
                }
                if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared on disconnect. audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // setCurrentFile selects the shared audio_cache.dat. This screen's own cache file name
            // is passed to mergeAndDeleteCache on every connect.
            cacheService = (AudioCacheService)
                    ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // use the same cache file for all playlists
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio194789_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and the cache loader reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Sets the time indicator.
     *
     * @param text The text to display.
     */
    private void setTimeText(String text) {
        // The view is looked up lazily. If the layout lacks it, the field stays null and the call
        // does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playing the track at the given index of the current list.
     *
     * @param index The index of the track to select.
     */
    private void playTrack(int index) {

        // update playlist with current item
        if (playlist != null) {
            // The index is set on the list before the adapter check, so even an index with no row
            // moves the list's current index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        if (item == null) {
            // could not find the item in the list
            return;
        }

        // Without a service nothing plays, and the index change stays local.
        if (audioService == null) {
            return;
        }

        // The service receives this list first, so TRACK_INDEX refers to it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        newIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
        startService(newIntent);
        // Clearing trackTitleView makes refreshPlaybackUi set the title again from the service.
        trackTitleView = null;

        // If the service is not bound yet, it is bound with the play intent, and the connection's
        // callback refreshes the UI.
        if (!audioServiceBound) {
            bindingInProgress = true;
            bindService(newIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Sets the track title.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // latest title.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

// OTHER METHODS

    /**
     * Returns a string representing the type of sound.
     *
     * @param type The type of sound.
     * @return A string representing the sound type.
     * @throws IllegalArgumentException if the type is not recognized.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws, so callers pass only 1, 2 or 4.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }

    /**
     * Starts the intent service that expands a playlist from an array of titles and an array of item identifiers.
     */
    private void expandPlaylist() {
        // The expander settings are built into a list and published as the manager's current
        // playlist before the service starts. The service then receives the four resource array
        // ids and the file name, with a request to save after expanding. PLAYLIST_EXPANDED or
        // ERROR reaches the receiver.
        Intent expandService = new Intent("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194789_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194789/radio_playlist_586937_236164_194789";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio194789_PlaylistManager.setCurrentPlaylist(expander.build());

        expandService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194789_track_files);
        expandService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194789_track_titles);
        expandService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194789_track_descriptions);
        expandService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194789_track_types);
        expandService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194789_playlist.json");
        expandService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);

        // The refresh progress shows now, or waits for the menu, until the expanded or error
        // broadcast hides it.
        showRefreshProgress();
    }

    /**
     * Sets up the list adapter for the recycler view to refresh data without re-creating the adapter
     * if one exists.
     */
    private void setupList() {
        // The adapter is created once and is later only given the new list, so it survives each
        // reload.
        if (recyclerView == null) {
            return;
        }

        final String keyIndex = "listIndex";

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio194789);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(keyIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a list and a service. Without the service, onServiceConnected
        // handles the pending request.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or is paused on another list. A
            // service paused on this list keeps its paused track. The index is used up either way.
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !playingSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (playFirstOnLoad) {
            // Play-first follows the same rule with index 0.
            boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !playingSame)) {
                playTrack(0);
            }
        } else {
            return;
        }
        playFirstOnLoad = false;
    }

    /**
     * Returns the preferences shared by the audio activities.
     *
     * @return The preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode of the playlist.
     * The saved mode comes first; the fallbacks apply only when no mode is saved.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name takes priority, and valueOf throws if it is not a ShuffleMode constant.
        // With nothing stored, the local list's mode is used, then the service's mode, then
        // SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the list position, player state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible row, for example an empty list or a row taller than the
            // screen, gives -1, which is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // With a playlist, its playbackState must be set. Its name and the current
                        // index are saved together with the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns a value indicating whether the audio service is playing this playlist.
     *
     * @return true if the service plays this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False without a service or a list. Otherwise isSamePlaylist decides, even when the
        // service's list is null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops blinking the time text and shows it.
     */
    private void stopProgressBlink() {
        // The time text is forced visible, so stopping never leaves it hidden in the middle of a
        // blink.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the time text.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Resets the seek bar and the time text.
     */
    private void resetProgress() {
        // The seek bar is looked up lazily, because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Returns a value indicating whether the app may write system settings.
     *
     * @return true if the app may write system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M). Earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns a value indicating whether the device has telephony.
     *
     * @return true if the device has a phone type or the telephony service is missing.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE has no telephony. A missing manager counts as
        // telephony being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress on the refresh action, or defers it until the action exists.
     */
    private void showRefreshProgress() {
        boolean deferred;
        // With the refresh item present, its action view is expanded and nothing is deferred.
        // Without it, refreshInProgress stays true so onCreateOptionsMenu shows the progress
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        refreshInProgress = deferred;
    }

    /**
     * Hides the refresh progress.
     */
    private void hideRefreshProgress() {
        // The deferred flag is cleared even without a refresh item, so a later menu build does not
        // show a stale progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Updates the title, time text and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service plays this list. The title is set only when the title
        // view reference is null, so it fills a view that was cleared without overwriting a newer
        // status.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // removeCallbacks before postDelayed keeps at most one updater pending on the
                    // time view, so repeated calls do not speed up the ticks.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow isPlaying, so a preparing or paused service shows play here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.SAVE", null,
                this, Radio194789_PlaylistManager.class);
        saveService.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194789_playlist.json");
        // The list travels through the manager's static field, set just before the SAVE intent.
        // The file name comes as an extra.
        Radio194789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

// NESTED CLASSES

    /**
     * Background task that brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Local instance of the enclosing activity.
         */
        Radio194789 activity;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread and reads the activity's list and services directly. It
            // returns true when any cache entry changed, and onPostExecute then redraws the list.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Queued items are started only when NetworkState allows downloading.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // get the current item
                    AudioItem currentItem = null;
                    // When the service plays another list, the current item is AudioItem.empty().
                    // The later checks also require listIsCurrent, so no row is treated as
                    // playing.
                    boolean listIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (listIsCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // update the cache state of every item; exit early if cancelled
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checking isCancelled for each item lets the cancel(true) in onStop end
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playextraItem = activity.playlist.getItem(i);
                        if (playextraItem == null) {
                            continue;
                        }

                        String id = playextraItem.uri;
                        boolean isPlayingThisTrack = playextraItem.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                            // Two records are checked against the file on disk: the downloaded
                            // flag and the DOWNLOADED state. Downloaded with a missing file clears
                            // the flag. State DOWNLOADED with the file present sets the flag.
                            // State DOWNLOADED with no file resets the state to NONE.
                            if (cacheItem.downloaded) {
                                // A downloaded flag is cleared when the file is missing from disk.
                                if (!activity.isCachedOnDisk(cacheItem.fileName)) {
                                    // the file is not available on disk
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(id, true);
                                } else {
                                    // reset the download status when the file is gone
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued, downloadable item that is not a live stream is sent to the
                            // download queue right away.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // start downloading immediately
                                if (playextraItem.isDownloadable() && !playextraItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(playextraItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!listIsCurrent || !isPlayingThisTrack)) {
                                // reset the status of a track that is no longer playing
                                activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is set to STREAMING or PLAYING while the service
                        // plays, and PAUSED while it is paused. Other service states leave it
                        // unchanged.
                        if (listIsCurrent && isPlayingThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(id,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no player is running; only check the downloaded files.
                    // exit early if cancelled.
                    int count = activity.playlist.size();
                    // Without a service only the disk checks run, and playback states are not
                    // touched.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playextraItem = activity.playlist.getItem(i);
                        if (playextraItem == null) {
                            continue;
                        }

                        String id = playextraItem.uri;

                        if (activity.cacheService.hasItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                            if (cacheItem.downloaded) {
                                if (activity.isCachedOnDisk(cacheItem.fileName)) {
                                } else {
                                    // the file is not available on disk
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(id, true);
                                } else {
                                    // reset the download status when the file is gone
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // Only an uncancelled run that changed something redraws the list.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
