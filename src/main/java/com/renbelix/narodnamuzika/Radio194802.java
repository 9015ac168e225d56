/*
 * Shows one radio playlist in a RecyclerView and drives a bound audio playback service and an
 * audio cache service from it. onStart binds both services and registers local broadcast
 * receivers; onStop saves an expandable playlist, then unbinds and unregisters them. The playlist
 * comes one of two ways: onCreate builds it in place from resource arrays, or the playlist manager
 * service delivers it by broadcast after a load or expand request. Each arrival is aligned with
 * the player's playlist before it reaches the adapter. Player broadcasts drive the title, elapsed
 * time, seek bar, blinking pause indicator and play/pause buttons, while taps, list menus and
 * option items become intents started on the player, cache, ringtone or playlist manager services.
 * Track info dialogs fetch stream or file metadata on background tasks and post the result back
 * through the handler.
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
 * Acts as its own click listener and as both adapter callbacks, which is why updateAdapter passes
 * this three times when it creates the PlaylistAdapter.
 */
public class Radio194802 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog. Preparing the progress dialog starts the metadata fetch;
     * the fetch result fills the fields that the info dialog's preparation then shows.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean useRetainedState = true;
    private boolean retainingInstance;
    /**
     * True while the info dialog is meant to be visible. Its OK and cancel handlers clear it, it
     * is saved across recreation, and when set in onCreate it makes loadPlaylist receive a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, a posted scrollTo reapplies it when the dialog is prepared, and showTrackInfo resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. onPrepareDialog hides a section's heading, rule and text
     * when its value is null or empty, and shows a fixed string for an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheLoader trackInfoLoader;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, cleared on
     * result, failure or cancel, and saved as a parcelable across recreation, where onCreate also
     * counts it as a track info restore.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled by the progress dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask currentTrackInfoTask;
    /**
     * Uri of the last live stream whose fetch failed, used to skip fetching it again. It is
     * volatile because the fetch error callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service, which loads, expands and
     * saves it through a JSON file, instead of being built in place from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Launch request to start a track. autoPlayTrack holds the "AutoPlayTrack" extra (-1 for none)
     * and autoPlayPending asks for track 0. Whichever of onServiceConnected and updateAdapter
     * first has both a playlist and the service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh item later. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean shareActionShown = true;
    private MenuItem refreshMenuItem;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same list, so index and state changes land on one object.
     */
    private Playlist playlist;
    /**
     * Player type preference, read again in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Default ARGB text colours for the controls, replaced in applyToolbarTheme.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle, kept even if the view is not found and saved across
     * recreation. A stop compares it with the no-track string to decide whether to clear the
     * title.
     */
    private String statusText;
    private boolean textBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; every fetch callback routes its dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it. Starting from false, the first
        // tick hides the time and the second shows it, which is why onStop and the state receiver
        // force it visible after stopping the timer.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Set by the service connections. serviceBinding marks a player bind that has been requested
     * but not yet connected, so onStart does not bind twice.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. On connect it selects the shared "audio_cache.dat" file and
     * passes the file named for this activity to mergeAndDeleteCache. On a lost connection it
     * drops the bound flag and the info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194802_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the connection is lost, not on unbindService, so
            // onStop clears the flag itself.
            Radio194802.this.cacheServiceBound = false;
            Radio194802.this.trackInfoLoader = null;
        }
    };
    /**
     * Connection to the player service. On connect it refreshes the controls, resumes blinking for
     * a paused track of this playlist, aligns the two playlists and consumes any pending auto-play
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {

            // The binder carries a reference to the service object, unwrapped here as on the cache
            // connection.
            Radio194802.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A track of this playlist already paused when the bind completes starts the
            // elapsed-time blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced by this one, with player type 3 and
                // auto-start off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track index from the launch intent wins over the pending flag, which
                // plays track 0. Both are cleared so the request fires once.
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
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio194802.this.serviceBound = false;
        }

    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Codes 1 to 3 carry a sound type through the storage permission request. Code 50 marks the
     * return from the system write-settings screen in onActivityResult.
     */
    private final static int REQUEST_PERMISSION_RINGTONE = 1;
    private final static int REQUEST_PERMISSION_NOTIFICATION = 2;
    private final static int REQUEST_PERMISSION_ALARM = 3;
    private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Pending sound request, kept across the confirm dialog, the settings screen and the
     * permission result. The code picks the sound type and the argument is the playlist row; -1
     * means none, and every end of the flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * Context menu switches; with these starting values only the track info and share entries are
     * added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Updates the seek bar and elapsed time from the player position and reposts itself every
     * second while the player plays. A position of -1 shows "0:00". The two branches differ only
     * in whether a seek bar was found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // Rescheduling stops once the player is not playing; refreshPlaybackUi posts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                        setTimeText(TimeFormatter.format(currentPosition));
                    else setTimeText("0:00");
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // region Helper methods

    private void setTrackTitle(String text) {
        // Stored first so the text survives recreation even when the view is not found.
        statusText = text;
        // The view is looked up lazily. playTrack and onStop clear the cached reference so the
        // next call finds it again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed-time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, passing this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194802_activity_title);
    }

    // endregion

    // region Player controls

    private void showToast(String message) {
        // Null or empty messages are ignored. One toast is reused and its text replaced, so a new
        // message takes the place of the one on screen.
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
     * Selects a row and asks the player to play it. It sets the playlist index, fetches the item
     * through the adapter, hands the whole playlist to the service, then starts the play action
     * with the index in TRACK_INDEX. Nothing is sent when the row has no item or the service is
     * not connected, though the playlist index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item;
        // recyclerView is assigned in onCreate, before any caller of this method runs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start playing this track by simulating play button.
            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio194802.this,
                    audioService.getClass()
            );
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;  // ensures setTrackTitle will look the view up again

            // The start intent is reused as the bind intent, and serviceBinding marks the request
            // until the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is still bound, so the UI can be updated now.
                // Otherwise, updating the UI is done in onServiceConnected
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Brings the controls in line with the player, but only while it plays this playlist. It sets
     * the title, elapsed time and play/pause buttons, and restarts the one-second position ticker
     * while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only set here when the cached view reference was cleared, as after
                // playTrack or onStop; otherwise the broadcasts keep it current.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                String formattedTime = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(formattedTime);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps repeated calls from stacking several tickers on the
                    // view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows while this playlist is the one playing, so playback of
        // another list leaves the play button visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // endregion

    // region Playlist management

    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the resource arrays. An
        // expander holding the path, modes and owner class is built and stored through
        // setCurrentPlaylist. The EXPAND intent then carries the array ids, the JSON file name and
        // the save flag. The answer arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver, which stops the refresh spinner started at the end here.
        Intent serviceIntent = new Intent(
                "com.renbelix.narodnamuzika.Radio194802.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio194802_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194802/radio_playlist_586937_236164_194802";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, while repeat starts OFF for an expanded list.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194802_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194802_track_files
        );
        serviceIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194802_track_titles
        );
        serviceIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194802_track_descriptions
        );
        serviceIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194802_track_types
        );
        serviceIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194802_playlist.json"
        );
        serviceIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(serviceIntent);
        updateRefreshMenu();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds; onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000.
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194802.PlaylistManager.action.LOAD",
                null,
                this,
                Radio194802_PlaylistManager.class);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194802_playlist.json");
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the current playlist through setCurrentPlaylist and starts the SAVE action for the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194802.PlaylistManager.action.SAVE",
                null,
                this,
                Radio194802_PlaylistManager.class);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194802_playlist.json");
        Radio194802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the playlist in the list. The adapter is created on first use and given the new
     * playlist afterwards, and the scroll position that savePlaybackState saved as "listIndex" is
     * restored. A pending auto-play request is served once the service is connected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio194802
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayerPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing this track by simulating play button.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayerPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing this track by simulating play button.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlayingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Aligns a newly loaded playlist with the playlist and track of the player service
    private void syncWithServicePlaylist(Playlist loaded) {
        // Does nothing until both the service and a playlist are present.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set playlist to loaded first, so this compares the service list
                // with the new one; an identical list needs no index alignment.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different list is neither aligned nor handed to the service.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is looked up in the new list by item,
                    // then by uri, and the index is -1 when nothing plays.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives this one.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    // endregion

    private void updateRefreshMenu() {
        // Starts the refresh indicator by expanding the item's action view. Before the menu
        // exists, refreshSpinning records the request so onCreateOptionsMenu repeats this call.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any recorded request. Called when an expand ends
     * or fails, and on stop.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Station whose name is the last fallback for share text; -1 until onCreate picks the default.
     */
    int stationIndex = -1;
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tints the music controls bar with the toolbar swatch unless it is -1, then recolours the
     * controls with the body text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        // Binds the player service with the START action and player type 3, unless a bind exists
        // or is pending. It also binds the cache service and registers the three local receivers.
        // The receivers are null-checked because onStop unregisters and clears them, so each start
        // registers each receiver once.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.renbelix.narodnamuzika.audio.action.START",
                    null,
                    Radio194802.this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                    3
            );
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);

            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes from an already bound service; a new bind refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is still saving or expanding.
        if(playlistExpandable && !Radio194802_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // task holds a CacheSyncTask; cancelling it ends its item loop at the next check.
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        // Release the service since we aren't in the foreground
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistering and nulling lets onStart register fresh receivers next time.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the position ticker, which would otherwise keep reposting while the player plays.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
            // The blinker may have left the time hidden, so it is made visible after stopping.
            if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fetch in progress, the failed stream uri, the info dialog texts and scroll
        // offset, the refresh flags and the status text. onCreate reads the same keys back.
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes three values to the activity's private preferences: the first fully visible row (0
     * when none is fully visible), the playlist's playback state name and its current index.
     * updateAdapter reads "listIndex" back, and commit writes synchronously. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Returns the saved shuffle mode, else that of this playlist, else of the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved name outside ShuffleMode makes valueOf throw IllegalArgumentException.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences(Context.MODE_PRIVATE) file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, so the info dialog
     * keeps one inflated view in trackInfoView for onPrepareDialog to fill. The progress dialog's
     * cancel handler cancels the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag makes onSaveInstanceState record the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled and its dialog removed; without one
                        // the dialog just closes and pendingTrackItem stays.
                        if (currentTrackInfoTask != null) {
                            currentTrackInfoTask.cancel(true);
                            currentTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields. For the progress dialog it starts the fetch for pendingTrackItem with a stream,
     * asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // With the flag cleared, the sections keep whatever they showed before.
                if(showingTrackInfo && trackInfoView != null) {

                    {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty title shows the fixed no-title string instead of hiding the
                            // section.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                    }
                    {
                        View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View vLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                            if (vLine != null) vLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (vHeading != null) vHeading.setVisibility(View.GONE);
                            if (vLine != null) vLine.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                    {
                        View vHeading = trackInfoView.findViewById(R.id.album_heading);
                        View vLine = trackInfoView.findViewById(R.id.album_line);
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                            if (vLine != null) vLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (vHeading != null) vHeading.setVisibility(View.GONE);
                            if (vLine != null) vLine.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                    {
                        View vHeading = trackInfoView.findViewById(R.id.year_heading);
                        View vLine = trackInfoView.findViewById(R.id.year_line);
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                            if (vLine != null) vLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (vHeading != null) vHeading.setVisibility(View.GONE);
                            if (vLine != null) vLine.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                    {
                        View vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                            if (vLine != null) vLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (vHeading != null) vHeading.setVisibility(View.GONE);
                            if (vLine != null) vLine.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                    {
                        View vHeading = trackInfoView.findViewById(R.id.description_heading);
                        View vLine = trackInfoView.findViewById(R.id.description_line);
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                            if (vLine != null) vLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after the new text is
                                // laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (vHeading != null) vHeading.setVisibility(View.GONE);
                            if (vLine != null) vLine.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // With no item, the progress dialog is removed on a posted runnable, after the
                // current showDialog call returns.
                final AudioItem item = pendingTrackItem;
                if(item == null) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                else {
                    // Live streams use StreamInfoTask unless this uri already failed; in that case
                    // the dialog shows the title and description with no stream section. After a
                    // failure on stream X, lastBadHtml is X and the next request for X skips the
                    // fetch.
                    if (item.type.isLiveStream()) {
                        // skip the request if this stream already gave a bad response
                        if(isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Downloader.DownloadListener stationCallback = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String error, int code) {
                                    // A stream failure records the uri in lastBadHtml and only
                                    // removes the progress dialog, with no toast.
                                    currentTrackInfoTask = null;
                                    pendingTrackItem = null;
                                    lastBadHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(stationCallback);
                            currentTrackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        // A file info failure removes the progress dialog and shows a toast naming
                        // the item.
                        public void downloadFailure(String error) {
                            currentTrackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio194802.this, getString(R.string.alert_title_track_info, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the app's assets, with the playlist folder
                    // prefixed when set: folder "a" and uri "b.mp3" give "a/b.mp3". An IOException
                    // while opening clears the fetch and shows the failure toast. Other items go
                    // to RemoteInfoTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTrackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTrackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio194802.this, getString(R.string.alert_title_track_info, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        currentTrackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null url gives false, so an item with no uri shows its title without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);  // if lastBadHtml.equals(url), we already know the html response is bad, so no need to check again
    }

    /**
     * Called from the fetch callbacks. It clears the pending fetch at once and does the UI work on
     * the UI thread through handler. A null info, or one that is the StreamInfo.empty() reference,
     * gives the plain item title and no stream section. With a song title, the dialog title is the
     * item title, two line separators and the song title, for example "Radio" + nl + nl + "Song".
     * Artist, album and year are always empty here, so onPrepareDialog hides those sections. The
     * description scroll restarts at 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTrackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The reference comparison treats only the shared empty instance as no data; a
                    // fetched result with an empty song title still builds the stream section.
                    if(info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // Show shoutcast data in name-value pair format.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear ="";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog because onPrepareDialog reads them when
                    // it fills the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, which may be the same
     * object. It stores the mode's name as PLAYLIST_MODE in getPrefs and shows info when
     * non-empty. The stored name then wins in getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist and stores it as
     * REPEAT_MODE. PlaylistManagerReceiver applies the stored mode to a newly loaded list; an
     * expanded list still starts with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * False when either the service or the playlist is null.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the request and asks for confirmation; on OK it opens the system write-settings
     * screen for this package, and the return lands in onActivityResult with code 50. Any other
     * button, or a cancel, clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                }
        );

    }

    /**
     * Second step for setting a sound. Without storage permission it either explains first or
     * requests directly, and onRequestPermissionsResult finishes the job. With permission, the
     * sound is set at once and the request cleared. The stored code and argument carry the choice
     * through the explanation dialog.
     */
    private void requestStorageAndSetRingtone(int requestCode, int requestArg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = requestArg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is passed so the result arrives under
                                        // the same sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio194802.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // permission has been granted, continue as usual
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Both buttons use one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String msg,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show()
        ;
    }

    /**
     * Back from the settings screen: with write access granted and a request stored, the storage
     * step runs; otherwise the request is dropped.
     */
    private void onActivityResult_RingtoneServiceSettings() {
        if (canWriteSettings()) {
            if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                requestStorageAndSetRingtone(permissionRequestCode, permissionRequestArg);
            }
        } else {
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Sets the stored row as the chosen sound only when the first result is a grant, then clears
     * the stored request whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; every result still reaches the base
        // class.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            onActivityResult_RingtoneServiceSettings();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device reporting no phone radio gives false; a null telephony manager counts as phone
     * capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int deviceType = manager.getPhoneType();
            return deviceType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Runs a chain of checks: external storage mounted, a playlist present, a valid row, an item
     * that is not a live stream, and a phone radio for ringtones. It then hands the item, folder
     * and sound type to SetRingtoneService. Each failed check shows a toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * its play action at the playlist's current index, or 0 without a playlist; pause and stop
     * send their actions. Previous and next go to the service when it plays this list, and
     * otherwise only move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent respondWithIntent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    int trackIndex;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    respondWithIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    respondWithIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    respondWithIntent.putExtra(
                            "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                            3
                    );
                    startService(respondWithIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    respondWithIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(respondWithIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    respondWithIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(respondWithIntent);
                }
            } else if (viewId == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    // let the playback service move back in its own playlist
                    respondWithIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(respondWithIntent);
                }
                else if (playlist != null) {
                    // Without the player on this list only the local index moves and the rows are
                    // redrawn; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    // let the playback service advance its own playlist
                    respondWithIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(respondWithIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (viewId == R.id.indicator_shuffle) {
                // A tap toggles between sequential and shuffle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }  else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // it counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat)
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
            }
        }
    }

    // region Event Handlers/Services

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row's menu with the group id as the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the row position as the item id, which
        // onContextItemSelected reads back. Rows outside the playlist get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered for a row that has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are not possible on non-phone devices
            if(ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reads the row from the item id and dispatches on the group id. Most branches return true at
     * once, while groups 11, 14 and 15 can break out to the analytics calls at the end. An id of
     * -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        RecyclerView.Adapter adapter;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem trackItem;
            Intent respondWithIntent;
            switch (item.getGroupId()) {
                case 6:
                    // Setting pendingTrackItem before showDialog lets onPrepareDialog start the
                    // fetch for this row.
                    trackItem = playlist != null ? playlist.getItem(position) : null;
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Show a progress dialog while getting track info
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    return true;
                case 1:
                    // Each sound entry checks the write-settings grant first, then storage
                    // permission, carrying the sound type and row through the stored request.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }

                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }

                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                        }

                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // The share text describes the row, with the station name as the
                                // fallback for an empty text.
                                String shareSource = nowPlayingText(trackItem);
                                if (shareSource.length() == 0) {
                                    shareSource = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareSource);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // Download then play. It builds a play intent for the player with the row index,
                // player type 3, the playlist id, the manager prefix and the title, plus a pending
                // intent that reloads the JSON playlist. Fresh request codes from IdGenerator keep
                // these pending intents from matching older ones, since extras are ignored when
                // PendingIntents are compared. The cache service receives the play intent directly
                // when bound, or through a DOWNLOAD intent with AUTOPLAY otherwise.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent(
                                    "com.renbelix.narodnamuzika.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            startIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                                    position
                            );
                            startIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                                    3
                            );
                            if (currentPlaylist != null) {
                                startIntent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }
                            startIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio194802_PlaylistManager.getPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.TITLE",
                                        title
                                );
                            }
                            Intent loadIntent = Radio194802_PlaylistManager
                                    .createLoadIntent(
                                            this,
                                            "Radio194802_playlist.json"
                                    );
                            startIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            // A null pending intent stops here with a toast.
                            if (playIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playIntent
                                );
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }
                    }
                    return true;

                // Queues a download without playing, under the same downloadable and not-live
                // conditions.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both entries play the row.
                case 14:
                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pause and stop only act when the row is the player's current track in this
                    // playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        respondWithIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(respondWithIntent);
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        respondWithIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(respondWithIntent);
                    }
                    return true;

                // Resets the row's saved progress to 0, stopping playback first if the row is the
                // current track of this list. Without the cache service, only a current track is
                // stopped. Rows are redrawn after a reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only by the branches that break.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Formats an item into the listening_to string: the title, then the non-empty album, artist
     * and year in parentheses, then the uri when it is shareable. With no title, the uri alone is
     * used. Title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)". A null
     * item formats an empty string into the resource.
     */
    private String nowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String idTag = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveIdTag = idTag != null && idTag.length() > 0;
                itemTitle = item.title;
                if (haveAlbum || haveArtist || haveIdTag) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += album;
                        if (haveArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (haveIdTag) {
                            itemTitle = itemTitle + ", " + idTag;
                        }
                    } else if (haveArtist) {
                        itemTitle += artist;
                        if (haveIdTag) {
                            itemTitle = itemTitle + ", " + idTag;
                        }
                    } else if (haveIdTag) {
                        itemTitle += idTag;
                    }
                    itemTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if(itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Applies player broadcasts to the controls, ignoring them unless the player is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if the broadcast is from another playlist and ignore if it is
            if (!isPlayingThisPlaylist()) return;

            RecyclerView.Adapter adapter;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // A state name outside PlaybackState makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        break;
                    // A stop resets the seek bar and time and shows the play button. It clears the
                    // title unless it already reads the no-track string.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button at once and resets the time to 0:00 for the
                    // new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Pausing shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without a position extra, the time shows 0:00.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text is blanked when the
                // player is stopped and the title is not the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the activity's playlist
     * and is aligned with the player. A missing saved list triggers an expand, and an expand error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the player's list with
                // the previous one; true when the player has none.
                boolean startPlayback = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // A saved repeat mode applies, OFF otherwise.
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode  shuffleMode = getPlaylistMode();

                Playlist loaded = Radio194802_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if(startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update UI with play button and time values
                    refreshPlaybackUi();
                    // A track of this list paused in the player starts the blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded list starts with repeat OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode  shuffleMode = getPlaylistMode();

                Playlist loaded = Radio194802_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if(startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Done saving Playlist
            } else if ("com.renbelix.narodnamuzika.Radio194802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name outside PlaylistStatus makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }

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

            String action = intent.getAction();

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The cache sync task, cancelled in onStop.
     */
    private CacheSyncTask task;

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it.
         */
        Radio194802 activity;

        /**
         * Checks each playlist item held by the cache. A downloaded flag whose file is gone is
         * cleared; a DOWNLOADED state is marked downloaded when the file exists and set to NONE
         * when not. With the player connected, QUEUED items are queued again when downloads are
         * allowed, and stale PLAYING or STREAMING states become STOPPED. The player's current item
         * gets STREAMING, PLAYING or PAUSED. Returns whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changeDetected = false;
            boolean notifyAdapter = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadDisallowed = !NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isThisPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, isThisPlaying is false, which keeps every row out
                    // of the current-track branch and lets stale PLAYING states reset.
                    AudioItem currentItem = isThisPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so onStop ends the loop early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean hasPartialResults = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

                                        File cachedFile = new File(path);
                                        hasPartialResults = cachedFile.exists();
                                    }
                                    if (!hasPartialResults) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        notifyAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

                                        File cachedFile = new File(path);
                                        fileIsAvailable = cachedFile.exists();
                                    }
                                    if (fileIsAvailable) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (!downloadDisallowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING
                                        )
                                        && (!isThisPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    notifyAdapter = true;
                                }
                            }
                            if (isThisPlaying && isCurrent) {
                                AudioCacheService cache;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    cache = activity.audioCacheService;
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    cache.setStatus(url, state);
                                    notifyAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                    cache.setStatus(url, state);
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean hasPartialResults = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

                                        File cachedFile = new File(path);
                                        hasPartialResults = cachedFile.exists();
                                    }
                                    if (!hasPartialResults) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        notifyAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsAvailable = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);

                                        File cachedFile = new File(path);
                                        fileIsAvailable = cachedFile.exists();
                                    }
                                    if (fileIsAvailable) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                }

                changeDetected = notifyAdapter;
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(changeDetected);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread and redraws the rows only after a completed run that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // endregion

    // region Lifecycle Handlers

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list, the saved state, the launch auto-play request and the
        // playlist source.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194802_activity_title);

        // Inflate the player controls into the standard layout
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the stub with the radio controls layout; a null inflation result hides the
        // stub.
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            View view = v.inflate();
            if (view == null) v.setVisibility(View.GONE);
        }
        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // A pending fetch also counts as restoring track info, which gives the playlist load
            // below a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation does not replay it.
        if(launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the source is chosen now. An expandable playlist is loaded
        // from the JSON file with a 24-hour limit (86,400,000 ms), or 0 when a track info dialog
        // is shown or being restored. Otherwise the list is built in place from the resource
        // arrays and shown at once.
        if(!Radio194802_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(

                    this,
                    R.array.Radio194802_track_types,
                    R.array.Radio194802_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194802/radio_playlist_586937_236164_194802";
                Playlist.PlaylistExpander resources = expander.withResources(
                        this,
                        R.array.Radio194802_track_files,
                        R.array.Radio194802_track_titles,
                        R.array.Radio194802_track_descriptions,
                        R.array.Radio194802_track_types
                );
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. A fresh start still
            // works out whether the refresh item is needed, and a running expand shows the
            // spinner.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(

                        this,
                        R.array.Radio194802_track_types,
                        R.array.Radio194802_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Radio194802_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the toolbar theme decide the control colours.
        applyToolbarTheme(-1);
    }

    /**
     * On return from the background, an expandable list is refreshed by the manager's stored
     * status. EXPANDED expands again and SAVED reloads with the 24-hour limit; other states change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194802_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a retained configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onDestroy() {
        // Cancels any fetch still running and drops the pending item and the player reference
        // before the base teardown.
        if (currentTrackInfoTask != null) {
            currentTrackInfoTask.cancel(true);
            currentTrackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Keeps the share item as an always-shown action while shareActionShown is set. The refresh
     * item stays only when needRefreshAction is set, and a spinner request recorded earlier is
     * applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionShown) {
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
        if(needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set handled to false, so the base class also handles them after the mode
     * changes; repeat items need a playlist. Share builds an ACTION_SEND text intent, refresh
     * saves the list position and expands, and stop sends the player's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intentShareTrackName = null;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, ignored when it is the
                // no-track message, plus the URL of a remote item. Next comes the playlist's
                // current item, and last the station name for stationIndex.
                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri() ) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                intentShareTrackName = new Intent(android.content.Intent.ACTION_SEND);
                intentShareTrackName.setType("text/plain");
                intentShareTrackName.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                break;
            case R.id.goto_current_track:
                // Answers with the no-current-track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) return super.onOptionsItemSelected(item);

        if (intentShareTrackName != null) {
            startActivity(intentShareTrackName);
        }
        return true;
    }

    /**
     * With -1 the control text colour comes from the toolbar theme, keeping the previous colour
     * when the theme attribute resolves to 0; otherwise the given colour is used. The play, pause
     * and stop icons are tinted with SRC_IN, and the title and time text take the same colour.
     * secondaryColor takes the theme's accent computed from that colour.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        if(bodyTextColor == -1) {
            int titleTextStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(titleTextStyle != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, titleTextStyle);
                textColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            textColor = bodyTextColor;
        }
        secondaryColor = textColor;
        int titleTextStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(titleTextStyle != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, titleTextStyle);
            secondaryColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }
        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if(imagePlay != null) {
            imagePlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if(imagePause != null) {
            imagePause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTrackTitle = (TextView) findViewById(R.id.track_title);
        if(textTrackTitle != null) {
            textTrackTitle.setTextColor(textColor);
        }
        TextView textTimeCurrent = (TextView) findViewById(R.id.time_current);
        if(textTimeCurrent != null) {
            textTimeCurrent.setTextColor(textColor);
        }
        ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if(imageStop != null) {
            imageStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // endregion

}
