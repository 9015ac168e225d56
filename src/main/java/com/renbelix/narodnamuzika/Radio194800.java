/*
 * Runs one radio station screen: it shows the station's playlist in a RecyclerView, plays it
 * through a bound AudioService, tracks downloads through a bound AudioCacheService, and has
 * Radio194800_PlaylistManager load, expand and save the playlist in the background. onStart binds
 * both services and registers the local broadcast receivers, and onStop undoes all of it, so
 * service and broadcast work happens only between those calls. The playlist field is the shared
 * state: manager broadcasts replace it, the service connection reconciles it with the service's
 * copy, and click, menu and context-menu handlers act on it.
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

public class Radio194800 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate, and the Stopped branch of AudioServiceReceiver
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Track info task started by onPrepareDialog for dialog 3. The progress dialog's cancel
     * listener and onDestroy cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets
     * it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Local broadcast manager fetched in onCreate; every receiver in this class is registered and
     * unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; most handlers test it
     * for null before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection; context-menu actions call it directly when set and fall
     * back to AudioCacheService intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it is saved as "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true the
     * playlist is loaded through the manager, saved in onStop and reloaded in onRestart; when
     * false onCreate builds it synchronously from resources.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist; consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever runs with both present.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch; -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;

    // UI elements
    private View trackInfoView;
    /**
     * Cached view for the current time, looked up lazily by setTimeText. progressUpdater and the
     * blink timer both act on it, and onStop removes the pending updater from it.
     */
    private TextView timeText;
    /**
     * Cached title view. playTrack and onStop set it back to null, which is the signal
     * updatePlaybackUi uses to fetch the now-playing text again.
     */
    private TextView titleText;
    /**
     * Refresh menu item whose action view is expanded while an expand runs; null before the menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Station index used to name the station in share text; -1 until onCreate asks StationNames
     * for the default.
     */
    int stationIndex;
    /**
     * ARGB text color for the controls, starting at 0xdfffffff and replaced by applyThemeColors.
     */
    private int textColor;
    /**
     * Accent color derived from the toolbar theme and the text color in applyThemeColors.
     */
    private int accentColor;
    /**
     * True when an expand was started before refreshItem existed, so onCreateOptionsMenu must
     * expand the action view later. Saved as "StartProgressWhenActionReady" so it survives
     * recreation.
     */
    private boolean refreshInProgress;

    // Broadcast receivers
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and registered in onStart only when null, then unregistered and set to null in
     * onStop, so at most one instance is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered and cleared on the same onStart/onStop schedule as the audio receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Connections (to services)
    private ServiceConnection playerConnection;
    /**
     * Kept as a single object because unbindService must receive the same ServiceConnection that
     * bindService got.
     */
    private ServiceConnection cacheConnection;
    /**
     * Set on cache service connect, cleared on disconnect and in onStop; onStart binds only while
     * it is false.
     */
    private boolean cacheBound;
    /**
     * True between onServiceConnected and disconnect or onStop; playTrack binds again when it is
     * false.
     */
    private boolean audioBound;
    /**
     * Marks a bind call already made, so onStart and playTrack do not bind a second time while the
     * connection is pending. It is cleared only in onStop after unbinding.
     */
    private boolean bindRequested;

    // Track Info Dialog
    boolean showingTrackInfo;
    /**
     * Dialog title text built by showTrackInfo, possibly the station title plus the current song,
     * and saved as "TrackInfoTitle".
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line stream statistics text for the dialog's stream section; an empty string hides
     * that section.
     */
    String trackShoutcast;
    /**
     * Description shown in the dialog's scrollable description section, copied from the item.
     */
    String trackDescription;
    /**
     * Background cache sync task; onStop cancels and clears it when one is set.
     */
    private CacheSyncTask sourceTask;

    // Menu/context menu
    private boolean ringtoneAllowed;
    /**
     * Each of these flags gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Gates the share entry in the item context menu and the share action for it.
     */
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar, forced to always
     * show with an icon.
     */
    private boolean shareVisible;

    // Animation
    private boolean blinkState;
    /**
     * Updates the seek bar and time text and reposts itself every 1000 ms while the service is
     * playing, so it stops on its own once playback pauses or stops.
     */
    private Runnable progressUpdater;
    /**
     * Runs the visibility toggle below while playback is paused; Playing, Preparing and Stopped
     * stop it and leave the time visible.
     */
    private BlinkTimer blinkTimer;

    /**
     * URL that isNewHtmlSource rejects, so a stream item with this URL gets empty info without a
     * new query. Saved as "LastBad7Html" and read back in onCreate; volatile because it can be
     * read off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. It is replaced on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and dialog removal
     * go through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Single reused toast, so a new message replaces the text shown instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Seek bar, looked up only in the Stopped branch of AudioServiceReceiver and set to null in
     * onStop; other code checks it for null.
     */
    private SeekBar progressBar;
    /**
     * The play, pause and stop buttons are looked up lazily and reused; onCreate attaches this
     * activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingPlayer;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission step; -1 when
     * nothing waits.
     */
    private int pendingRequest = -1;
    /**
     * Playlist position that goes with pendingRequest; both are reset to -1 when the flow
     * completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Item whose info dialog is being prepared. It is saved as the "GettingTrackInfo" parcelable,
     * so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;

    /**
     * Toolbar swatch color; onToolbarSwatchReady also paints the music controls with it.
     */
    private int toolbarColor;

    private static boolean flagEnabled = true;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Sets defaults and creates the service connections and runnables once per instance, so the
     * same objects are passed to bind/unbind and post/removeCallbacks for the activity's whole
     * life.
     */
    public Radio194800() {
        super();
        stationIndex = -1;
        textColor = 0xdfffffff; // #dfffffff
        accentColor = 0xdfffffff; // #dfffffff
        refreshAvailable = false;
        playlistExpandable = false;
        autoPlayPending = false;
        autoPlayTrack = -1;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        audioBound = false;
        bindRequested = false;
        blinkState = false;
        showingTrackInfo = false;
        retainingInstance = false;
        rotation = -1;

        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder exposes the service through serviceRef; the following checks allow
                // audioService to be null here.
                ServiceBinder serviceBinder = (ServiceBinder) iBinder;
                audioService = (AudioService) serviceBinder.serviceRef.get();
                audioBound = true;
                // Refreshes the title, time and buttons now that service state can be read,
                // provided the service already plays this playlist.
                updatePlaybackUi();
                // A connection made while the service is paused on this playlist starts the
                // blinking at once, since no Paused broadcast arrives for it.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
                // Reconciles the two lists: an empty service receives ours with auto-start off; a
                // matching list replaces ours so the index and state shown are the ones actually
                // playing, and the adapter is pointed at it. A different non-empty list is left
                // alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }
                    // Consumes a pending auto-play once the service exists: an explicit track wins
                    // over autoPlayPending, and both are cleared so it fires only once.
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
                // Only the flag drops; audioService keeps its last reference until onDestroy.
                audioBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Stores the bound cache service and marks it bound before configuring it.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                AudioCacheService cacheService = Radio194800.this.cacheService;
                // Points the cache service at the shared "audio_cache.dat" file, then merges this
                // station's own cache file into it.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Radio194800_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clears the flag so onStart binds again, and drops the pending loader.
                cacheBound = false;
                pendingPlayer = null;
            }
        };
        sourceTask = null;
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Does nothing when the service is gone, and because it does not repost then, the
                // update loop ends.
                if (audioService != null) {
                    AudioService audioService = Radio194800.this.audioService;
                    if (Radio194800.this.progressBar != null) {
                        int pos = audioService.getPosition();
                        // A position of -1 means the service has none, so the bar is set to -1 and
                        // the time shows "0:00".
                        if (pos != -1) {
                            Radio194800.this.progressBar.setProgress(pos);
                            Radio194800.this.setTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio194800.this.progressBar.setProgress(pos);
                            Radio194800.this.setTimeText("0:00");
                        }
                        // Reposts only while playing; this branch posts on the seek bar, the one
                        // below on the time text.
                        if (audioService.isPlaying()) {
                            Radio194800.this.progressBar.postDelayed(this, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the time text is updated.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        Radio194800.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio194800.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio194800.this.timeText.postDelayed(this, 1000L);
                    }
                }
            }
        };
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the time text; starting from blinkState false the first tick
                // hides it and the second shows it again.
                if (Radio194800.this.timeText != null) {
                    if (blinkState) {
                        Radio194800.this.timeText.setVisibility(View.VISIBLE);
                    } else {
                        Radio194800.this.timeText.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        lastBadHtml = null;
        statusText = null;
        trackInfoScrollY = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from setSoundWithPermission; types 1, 2 and 3 map to
        // RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
        switch (requestCode) {
            case 1: { // Set ringtone
                // An empty grantResults array, as with an interrupted request, or a denial starts
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: { // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: { // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                // Other request codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are reset for every request code, so a later result cannot reuse a
        // stale position.
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the scroll position and playback state in this activity's own preferences, and
     * refreshPlaylistAdapter reads them back. RecyclerView.NO_POSITION, for an empty list or
     * when no row is fully visible, is stored as 0. commit() writes before returning, so the
     * values exist even if the process dies right after onPause.
     */
    private void savePlaylistPosition() {
        // Without a layout manager nothing is stored, and refreshPlaylistAdapter keeps the
        // previous value.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // Stores the playback state by enum name and the current index next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Context context = this;
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.action.LOAD", null, context, Radio194800_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194800_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a template playlist (path, modes, owner class) and hands it to the manager before
     * sending EXPAND with the resource array ids. The manager reports PLAYLIST_EXPANDED, and
     * SAVE_AFTER_EXPANDING asks it to save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194800_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194800/radio_playlist_586937_236164_194800";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat mode is always OFF in the template; the PLAYLIST_EXPANDED handler also sets OFF.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio194800_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194800_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194800_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194800_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194800_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194800_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress, or defers it until the menu exists.
        expandRefreshAction();
    }

    private void savePlaylist() {
        Context context = this;
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.action.SAVE", null, context, Radio194800_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194800_playlist.json");
        // The current playlist is handed to the manager before the SAVE intent is sent, so it is
        // in place when the service starts.
        Radio194800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the playlist cursor to position and asks the service to play that track. With no
     * adapter item or no service only the cursor moves; when the service is not bound the same
     * play intent is used to bind, and the UI waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter, not the playlist, supplies the item, so an out-of-range position gets
        // whatever the adapter returns for it and, when null, plays nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Context context = this;
            Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // By setting titleText to null here, we force the title to update later
            titleText = null;
            // Bind to service if it isn't already bound
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view cannot be found, so the text still survives
        // recreation.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(final String time) {
        // Looks the view up only once; after onStop the cached view stays set, unlike the title.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Fills the track info fields from the item and stream statistics and shows dialog 2. It
     * clears infoTask and pendingItem first, so saved state no longer asks for a refetch, and
     * posts the dialog work to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog and removes it so the next showDialog(3)
                    // builds a fresh one.
                    Radio194800.this.removeDialog(3);
                    // A null result or the StreamInfo.empty() instance, compared by identity,
                    // leaves only the item title and an empty stream section.
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        Radio194800.this.trackTitle = audioItem.title;
                        Radio194800.this.trackShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, a blank line, then
                        // the song, e.g. "Station" and "Band - Song" give "Station", empty line,
                        // "Band - Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(audioItem.title);
                            stringBuilder.append(property);
                            stringBuilder.append(property);
                            stringBuilder.append(trackInfo.getSongTitle());
                            Radio194800.this.trackTitle = stringBuilder.toString();
                        } else {
                            Radio194800.this.trackTitle = audioItem.title;
                        }
                        // A non-zero status counts as online. The lines that follow are status,
                        // current/unique listeners, peak, max and bitrate, each separated by the
                        // line separator.
                        String onlineStatus = trackInfo.status != 0 ? Radio194800.this.getString(R.string.metadata_status_online) : Radio194800.this.getString(R.string.metadata_status_offline);
                        StringBuilder currentBuilder = new StringBuilder();
                        currentBuilder.append(onlineStatus);
                        currentBuilder.append(property);
                        currentBuilder.append(Radio194800.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)));
                        String shoutcastText = currentBuilder.toString();
                        StringBuilder peakBuilder = new StringBuilder();
                        peakBuilder.append(shoutcastText);
                        peakBuilder.append(property);
                        peakBuilder.append(Radio194800.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)));
                        shoutcastText = peakBuilder.toString();
                        StringBuilder maxBuilder = new StringBuilder();
                        maxBuilder.append(shoutcastText);
                        maxBuilder.append(property);
                        maxBuilder.append(Radio194800.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)));
                        shoutcastText = maxBuilder.toString();
                        StringBuilder bitrateBuilder = new StringBuilder();
                        bitrateBuilder.append(shoutcastText);
                        bitrateBuilder.append(property);
                        bitrateBuilder.append(Radio194800.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
                        Radio194800.this.trackShoutcast = bitrateBuilder.toString();
                    }
                    // Artist, album and year are blank for this screen, so onPrepareDialog hides
                    // those sections.
                    Radio194800.this.trackArtist = "";
                    Radio194800.this.trackAlbum = "";
                    Radio194800.this.trackYear = "";
                    Radio194800.this.trackDescription = audioItem.description;
                    Radio194800.this.trackInfoScrollY = 0;
                    Radio194800.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog case 2, which copies these fields
                    // into the dialog's views.
                    Radio194800.this.showDialog(2);
                    Radio194800.this.isNewHtmlSource(audioItem.uri);
                }
            });
        }
    }

    /**
     * Picks the shuffle mode in order: the saved PLAYLIST_MODE name, then this playlist's mode,
     * then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Applies the shuffle mode to this playlist and to the service's list, which may be another
     * object, then persists it. Menu callers pass null text so no toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the next getShuffleMode call sees the new
                // value.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and this playlist and persists it as REPEAT_MODE, which
     * PLAYLIST_LOADED reads back. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml; onPrepareDialog then shows empty
     * stream info instead of querying.
     */
    private boolean isNewHtmlSource(String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * If the menu item exists its action view is expanded now and the flag is false; otherwise
     * refreshInProgress stays true for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        refreshInProgress = pending;
    }

    private void collapseRefreshAction() {
        // Collapses the refresh action view when the item exists and always clears the deferred
        // flag.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The pause button appears only when showPause is true and the service is playing this playlist. In
     * every other case the play button shows. The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Combines the caller's wish with the playlist check, e.g. showPause true while the
        // service plays another list still shows play.
        boolean isPlaying = showPause && isPlayingCurrentPlaylist();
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

    /**
     * Refreshes the title, time and buttons only when the service plays this playlist; otherwise
     * the views keep their current state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Show track title
                if (titleText == null) {
                    // Only a cleared title view triggers a new title, so the text is fetched once
                    // after playTrack or onStop.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Update time
                int time = audioService.getPosition();
                // A position of -1 shows "0:00", otherwise the formatted position.
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    // Removing before posting keeps at most one pending copy of the updater,
                    // whatever number of times this runs.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Update play/pause buttons
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private boolean canWriteSettings() {
        // On Android M (API 23) and later WRITE_SETTINGS is granted by the user at runtime;
        // earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is a RingtoneManager type (1, 2 or 4). Checks run in order: external storage mounted,
     * playlist present, valid index, not a live stream, then telephony for ringtones only. Each
     * failure shows its own toast; success starts SetRingtoneService.
     */
    private void startSetRingtone(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) item = playlist.getItem(pos);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Context context = this;
                        // getSoundTypeLabel names the sound type in the message and throws for any
                        // type other than 1, 2 or 4.
                        String s = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds pass without telephony; only the ringtone
                        // type needs it.
                        if (hasTelephony() || type != 1) {
                            Context context = this;
                            Intent intent = new Intent(context, SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the type, and
                            // replies with RINGTONE_SET or ERROR broadcasts.
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Context context = this;
                            Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Context context = this;
                    Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Context context = this;
                Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Context context = this;
            String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(context, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setType is the context menu group (1 ringtone, 2 notification, 3 alarm). The pending values
     * are stored first so onRequestPermissionsResult or the dialog can resume or clear them.
     */
    private void setSoundWithPermission(int setType, int pos) {
        pendingRequest = setType;
        pendingTrackIndex = pos;
        // With storage permission already granted the sound is set at once, group 3 mapping to
        // TYPE_ALARM (4), and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (setType) {
                case 1:
                    startSetRingtone(pos, 1);
                    break;
                case 2:
                    startSetRingtone(pos, 2);
                    break;
                case 3:
                    startSetRingtone(pos, 4);
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        } else {
            // When a rationale is due, a confirm dialog explains it; OK requests the permission
            // with pendingRequest as request code, and Cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194800.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code equals setType, which onRequestPermissionsResult maps back to a
                // sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setType);
            }
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The screen returns
     * through onActivityResult with request code 50, which continues to the storage permission
     * step through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int setType, int pos) {
        pendingRequest = setType;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener, so the button constant decides; anything but
                // BUTTON_POSITIVE clears the pending values.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Builds share text from title, album, artist and year, e.g. title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". A shareable URI is appended after a space;
     * without a title the URI alone is used. The result always goes through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of album, artist or year present, the bare title is used without
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder nowPlayingTextBuilder = new StringBuilder();
                    nowPlayingTextBuilder.append(title).append(" ").append("(");
                    if (hasAlbum) {
                        nowPlayingTextBuilder.append(album);
                        if (hasArtist) {
                            nowPlayingTextBuilder.append(", ").append(artist);
                            if (hasYear) nowPlayingTextBuilder.append(", ").append(year);
                        } else {
                            if (hasYear) nowPlayingTextBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        nowPlayingTextBuilder.append(artist);
                        if (hasYear) nowPlayingTextBuilder.append(", ").append(year);
                    } else if (hasYear) {
                        nowPlayingTextBuilder.append(year);
                    }
                    nowPlayingTextBuilder.append(")");
                    nowPlayingText = nowPlayingTextBuilder.toString();
                } else {
                    nowPlayingText = title;
                }
                if (item.hasShareableUri()) {
                    StringBuilder uriTextBuilder = new StringBuilder();
                    if (nowPlayingText.length() > 0)
                        uriTextBuilder.append(nowPlayingText).append(" ");
                    uriTextBuilder.append(item.uri);
                    nowPlayingText = uriTextBuilder.toString();
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int id) {
        int res;
        switch (id) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return getString(res);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Context context = this;
        // One listener serves both buttons and tells them apart by the button constant; the cancel
        // listener covers back or tapping outside.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate for most UI updates and all audio broadcasts: true only when the service's
        // playlist is the same as this screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                Context context = this;
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getAnalyticsName() {
        String NETWORK_NAME = "Radio";

        // Gives "radio_event" from the fixed network name.
        return NETWORK_NAME.toLowerCase() + "_event";
    }

    /**
     * A color of 0xffffffff, which is also -1 as an int, means the toolbar theme's text color is
     * used; any other value is used as given. The accent is then taken from the toolbar theme, and
     * play, pause, stop, title and time are tinted.
     */
    private void applyThemeColors(int color) {
        if (color == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                textColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        // Without a toolbar theme attribute the accent stays equal to the text color.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            accentColor = ThemeUtils.getAccentColor(toolbarTheme, textColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * points the existing adapter at the current playlist, then scrolls to the saved position and
     * starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            Context context = this;
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_radio194800);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" comes from savePlaylistPosition and is 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // Kick off playback after playlist is loaded
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist, so
                // returning to a paused track of this playlist does not restart it.
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is cleared even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base activity leaves window colors alone for this screen.
        return false;
    }

    /**
     * swatchColor == -1 means no toolbar swatch, and the controls keep their background. The text
     * color in swatchTextColor is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // The swatch color paints the music controls bar; the text color goes to applyThemeColors,
        // where -1 means the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194800_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" style name to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the user now allows
        // writing settings, the flow moves on to the storage permission step with the saved type
        // and position; otherwise the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resumes from this playlist's current index, or 0 without a playlist, after
            // handing the playlist to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int start = 0;
                    if (playlist != null) start = playlist.getCurrentIndex();
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", start);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Context context = this;
                        Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Context context = this;
                        Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
                // starts from OFF, so ONE_TRACK is set and only the service and preference change.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos;
        Intent intent;
        // The item id carries the playlist position, set by onCreateItemContextMenu, and the group
        // id selects the action.
        pos = item.getItemId();
        // Once the id is not -1, every path except the inner default returns true, even when an
        // action is skipped because its flag is off.
        if (pos != -1) {
            int id = item.getGroupId();
            // Group 6 is the track info entry, handled in the else branch below.
            if (id != 6) {
                switch (id) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Each sound type first needs permission to write system settings,
                            // then storage permission; the write-settings step goes through the
                            // system screen and onActivityResult.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, pos);
                            } else {
                                requestWriteSettingsPermission(1, pos);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, pos);
                            } else {
                                requestWriteSettingsPermission(2, pos);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, pos);
                            } else {
                                requestWriteSettingsPermission(3, pos);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            int messageId;
                            intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(pos);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(audioItem);
                                    // An empty share text falls back to "listening to" with the
                                    // station name from stationIndex.
                                    if (shareText.length() == 0) {
                                        int stationId = stationIndex;
                                        String stationName = StationNames.getName(this, stationId);
                                        messageId = R.string.listening_to;
                                        shareText = getString(messageId, stationName);
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (id) {
                            case 14: // Play
                            // Groups 14 and 15 both play the chosen row.
                            case 15:
                                playTrack(pos);
                                getAnalyticsName();
                                getActivityTitleForAnalytics();
                                return true;
                            case 16: // Pause
                                // Pause and stop act only when the service plays this playlist and
                                // the chosen row is its current track.
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(pos)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;
                            case 17: // Stop
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(pos)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    // Resets the stored playback progress to 0: the current row
                                    // also has its playback stopped; any other row is reset only
                                    // when the cache service is bound. Rows are redrawn only when
                                    // something changed and an adapter exists.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(pos), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(pos), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            case 19: // Delete
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null) {
                                        // Deletes the cached file directly when bound, otherwise
                                        // through a DELETE intent to AudioCacheService.
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                        } else {
                                            Context context = getApplicationContext();
                                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            case 11: // Cache and play
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    // Only downloadable items that are not live streams can be
                                    // cached and played.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Fresh request codes keep each PendingIntent distinct, so
                                        // a new one does not reuse or replace an earlier one with
                                        // equal intents.
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playServiceIntent;
                                        playServiceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                                        playServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", pos);
                                        playServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            String playlistId = playlist.id;
                                            playServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlistId);
                                        }
                                        String prefix = Radio194800_PlaylistManager.getPrefix();
                                        playServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                        if (title != null && !title.isEmpty()) {
                                            playServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                        }
                                        // A PendingIntent that reloads this playlist travels with
                                        // the play intent, along with the playlist id and manager
                                        // prefix.
                                        Intent loadIntent = Radio194800_PlaylistManager.createLoadIntent(this, "Radio194800_playlist.json");
                                        int loadRequestCode = IdGenerator.next();
                                        PendingIntent loadIntentPI = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                                        playServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadIntentPI);
                                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                                        if (playIntent != null) {
                                            if (cacheService != null) {
                                                String uri = audioItem.uri;
                                                // The download runs with the play PendingIntent
                                                // attached, directly on the bound service or through
                                                // a DOWNLOAD intent with AUTOPLAY true.
                                                cacheService.download(uri, false, true, playIntent);
                                            } else {
                                                Context context = getApplicationContext();
                                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                                String uri = audioItem.uri;
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", uri);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(downloadIntent);
                                            }
                                            getAnalyticsName();
                                            getActivityTitleForAnalytics();
                                            return true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            // A null PendingIntent shows an error toast but still
                                            // counts as handled.
                                            return true;
                                        }
                                    }
                                }
                                break;
                            case 12: // Cache only
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            // Queues the download without auto-play, directly or
                                            // through a DOWNLOAD intent with AUTOPLAY false.
                                            cacheService.enqueueDownload(audioItem.uri);
                                        } else {
                                            Context context = getApplicationContext();
                                            Intent queueIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                            String uri = audioItem.uri;
                                            queueIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", uri);
                                            queueIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                            startService(queueIntent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs a bound cache service; with none it falls
                                // through to return true without acting.
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;
                            default:
                                // Groups not listed here go to the base activity.
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Remembers the item and shows progress dialog 3, whose onPrepareDialog
                        // starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this;
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        setToolbarTitle(R.string.Radio194800_activity_title);
        // Replaces the controls stub with the radio controls layout; if inflation returns null the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Set up button OnClickListeners
        if (playButton == null) {
            // Buttons are looked up once here, and the same fields serve updatePlayPauseButtons.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The recycler and layout manager are set up before any playlist work, since
        // refreshPlaylistAdapter needs both.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog fields, the title text and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item marks an info fetch in progress, which later keeps the playlist
            // load from using a cached copy.
            if (pendingItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get audio to be played from Intent
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreation after rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, only the flags are set; the result
        // arrives by broadcast once onStart registers the receivers, and a running expand shows
        // the refresh progress.
        if (Radio194800_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On recreation these flags come from the bundle instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194800_track_types, R.array.Radio194800_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio194800_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194800_track_types, R.array.Radio194800_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, unless the track info
                // dialog is shown or being fetched, in which case 0 is passed.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // If playlist isn't expandable, just create playlist synchronously
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the resource arrays and shown.
                expander.path = "Radio194800/radio_playlist_586937_236164_194800";
                expander = expander.withResources(this, R.array.Radio194800_track_files, R.array.Radio194800_track_titles, R.array.Radio194800_track_descriptions, R.array.Radio194800_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adParentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParentLayout);
        // Records the current rotation for this instance.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 equals 0xffffffff, so the controls take the toolbar theme's text color until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info dialog. Its view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK
            // or cancel clears showingTrackInfo so it is not restored.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                AlertDialog.Builder builder;
                Context context = this;
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog dlg = builder.create();
                dialog = dlg;
                break;
            case 3:
                // Dialog 3 is the indeterminate progress dialog shown while info is fetched.
                // Cancelling it cancels the task and removes the dialog so the next request builds
                // a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Other ids go to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is visible it is forced into the toolbar with an icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists, and a deferred expand is applied
        // now that the item exists.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) expandRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base activity's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancel any running track info task
        if (infoTask != null) {
            // Cancels a running fetch so no dialog is shown for a destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Drops the service reference; the binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays 0 for unhandled items and the shuffle entries, which are also passed to the base
        // activity.
        int handled = 0;
        switch (item.getItemId()) {
            case R.id.refresh:
                // User is requesting refresh of playlist
                savePlaylistPosition();
                // The list position is saved first so that refreshPlaylistAdapter can scroll back
                // after the expanded list arrives.
                expandPlaylist();
                getAnalyticsName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            case R.id.share:
                String customText = "";
                // Prefers the service's current track, skipping the no_track placeholder, and
                // appends a shareable URI; without a service track the playlist's current item is
                // used, and empty text falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        customText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (customText.length() > 0) customText += " ";
                        customText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    customText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (customText.length() == 0) {
                    Context context = this;
                    int id = stationIndex;
                    String stationName = StationNames.getName(context, id);
                    customText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", customText);
                startActivity(intent);
                handled = 1;
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = 1;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they go to
                // the base activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                }
        }

        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and playback state are stored on every pause, so the list can scroll back after
        // a reload or restart.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the track info dialog from the fields set by showTrackInfo; each section
            // (artist, album, year, stream, description) shows its heading, line and text only
            // when its text is non-empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            // An empty title is replaced by the track_has_no_title text.
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(trackArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(trackAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(trackYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(trackShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(trackDescription);
                            sectionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; before layout the offset would have nothing to apply to.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio194800.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }
                    break;
                }
                break;
            // Starts the info fetch for pendingItem. When the framework rebuilds dialog 3 after
            // recreation, pendingItem comes from the saved bundle, so the fetch starts again.
            case 3:
                if (pendingItem != null) {
                    AudioItem streamItem = pendingItem;
                    boolean isStream = streamItem.type.isLiveStream();
                    // Live streams are queried with StreamInfoTask unless their URL matches
                    // lastBadHtml, in which case empty info is shown at once.
                    if (isStream) {
                        String sourceUri = streamItem.uri;
                        boolean isNewSource = isNewHtmlSource(sourceUri);
                        if (isNewSource) {
                            pendingItem = streamItem;
                            Radio194800StreamInfoCallback streamCallback = new Radio194800StreamInfoCallback(this, streamItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{streamItem.uri});
                        } else {
                            showTrackInfo(streamItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = streamItem;
                        TrackInfoCallback trackCallback = new Radio194800TrackInfoCallback(this, streamItem);
                        // Assets are read from an AssetFileDescriptor under the playlist folder,
                        // e.g. folder "songs" and uri "a.mp3" open "songs/a.mp3"; other items are
                        // fetched by URI with RemoteInfoTask.
                        boolean isLocal = streamItem.isAsset();
                        if (isLocal) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                            infoTask = assetTask;
                            try {
                                String assetPath = streamItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(assetFolder).append("/").append(assetPath);
                                    assetPath = sb.toString();
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removed.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{streamItem.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // Without a pending item the progress dialog is removed. The removal is posted
                    // so it runs after showDialog finishes.
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. The manager status decides: EXPANDED expands
        // again, SAVED reloads with a one-day maximum age of 86,400,000 ms.
        if (playlistExpandable) {
            // Refreshes ads together with the playlist.
            AdManager.refresh();
            PlaylistStatus status = Radio194800_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the base class builds the retained object; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the item whose track info is being fetched, if any
        if (pendingItem != null) {
            // Saving the pending item lets onCreate and the restored dialog 3 start the fetch
            // again.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Save any state info related to stream info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last known value is not stored.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // These three flags let onCreate and onCreateOptionsMenu restore the refresh state without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Context context = this;
        // Reads the player type again on every start.
        playerType = PodcastPreferences.getPlayerType(context);
        // Binds with the START action and player type 3 unless a bind is already connected or
        // pending; the result arrives in onServiceConnected.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent onStintent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            onStintent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(onStintent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not bound; onServiceConnected then selects and
        // merges the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for playback state, now-playing text, position, track change and error
        // broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            // Broadcasts sent while the activity is stopped are not delivered here; onRestart and
            // onServiceConnected resynchronize instead.
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Shows current state at once when the service connection is still live from before.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            boolean isSaving = Radio194800_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaving) savePlaylist();
        }
        if (sourceTask != null) {
            sourceTask.cancel(true);
            sourceTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Stops the progress updater and drops the cached title and seek bar so they are looked up
        // again after restart.
        if (timeText != null) timeText.removeCallbacks(progressUpdater);
        titleText = null;
        progressBar = null;
        // The blink is stopped and the time left visible, so a paused screen is not left
        // half-blinked.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeText != null) timeText.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh progress and clears the deferred flag.
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row's context menu: the group id is the action and the item id is the row
        // position, which onContextItemSelected reads back. Nothing is added for an invalid
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only when the item exists; otherwise the menu gets
                // a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed) {
                // The ringtone entry needs both the flag and telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist and newPlaylist are the same object
        // here. A service without a playlist receives the new list directly without any index
        // matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, it must describe the same playlist,
                // otherwise the method returns and the service keeps its own list.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item there matches the service's current
                    // item. Otherwise the current item is looked up in the new list, first by
                    // identity, then by URI, and -1 results when neither finds it.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to this screen, but only while the service plays this
     * playlist; broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // We only process broadcasts if they apply to the current playlist
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the UI, which restarts the progress updater, shows
                        // pause and stops blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Update play/pause buttons
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the pause button and resets the
                        // progress to 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Rows are redrawn after each state change so their per-row state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; the seek bar is updated only when
                    // it has been looked up.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped and a
                // real title is displayed blanks the title instead, e.g. a late title update after
                // stopping.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Reacts to playlist manager results by installing the loaded or expanded list, or by falling
     * back to expanding when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list; a service without a playlist also counts.
                boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio194800_PlaylistManager.getCurrentPlaylist();
                // The loaded list gets the saved repeat mode (OFF when none is saved) and the
                // current shuffle mode, then is synced to the service. After that it is shown and
                // saved back.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is saved back through the manager after it is shown.
                    savePlaylist();
                    // The service is given the loaded list again when it had none or had the old
                    // one, even if syncServicePlaylist returned early.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist starts the blinking, since no Paused
                    // broadcast arrives for the new list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else {
                if ("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved list could be loaded, so it is rebuilt from resources.
                    expandPlaylist();
                    return;
                }
                if ("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                    // Expanded lists always start with repeat OFF rather than the saved
                    // REPEAT_MODE, and are not saved here because expandPlaylist asked the manager
                    // to save after expanding.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist expanded = Radio194800_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        playlist = expanded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        if (isSamePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    // The refresh progress ends whether or not an expanded list was returned.
                    collapseRefreshAction();
                } else if ("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Nothing to do
                } else if ("com.renbelix.narodnamuzika.Radio194800.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra names a PlaylistStatus constant; an unknown name makes
                    // valueOf throw. Only an expanding error needs the refresh progress collapsed.
                    String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus e = PlaylistStatus.valueOf(status);
                        switch (e) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                collapseRefreshAction();
                                break;
                        }
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {

        /**
         * Checks every playlist item against the cache service on a background thread, stopping
         * early when cancelled, and returns whether any cache record changed so onPostExecute can
         * redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;
            if (playlist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the audio service present, playback states are also synced; the else branch
                // below only checks files.
                if (audioService != null) {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem current = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.hasItem(key)) {
                                CacheItem ci = cacheService.getCacheItem(key);
                                // A record marked downloaded whose file is missing or unnamed
                                // loses its downloaded flag.
                                if (ci.downloaded) {
                                    boolean isCached = false;
                                    if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File f = new File(cacheService.getFilePath(ci.fileName));
                                        if (f.exists()) isCached = true;
                                    }
                                    if (!isCached) {
                                        cacheService.setDownloaded(key, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is repaired: an existing
                                    // file sets the flag, a missing one resets the state to NONE.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            File f = new File(cacheService.getFilePath(ci.fileName));
                                            if (f.exists()) isCached = true;
                                        }
                                        if (isCached) {
                                            cacheService.setDownloaded(key, true);
                                        } else {
                                            cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items are enqueued again only when the network allows
                                // downloads and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isOurPlaylist || !isCurrent) {
                                        cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isOurPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the audio service only the file checks on downloaded records run.
                    int n = playlist.size();
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.hasItem(key)) {
                                CacheItem ci = cacheService.getCacheItem(key);
                                if (ci.downloaded) {
                                    boolean isCached = false;
                                    if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File f = new File(cacheService.getFilePath(ci.fileName));
                                        if (f.exists()) isCached = true;
                                    }
                                    if (!isCached) {
                                        cacheService.setDownloaded(key, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            File f = new File(cacheService.getFilePath(ci.fileName));
                                            if (f.exists()) isCached = true;
                                        }
                                        if (isCached) {
                                            cacheService.setDownloaded(key, true);
                                        } else {
                                            cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = Radio194800.this.cacheService;
            }
            // The Boolean result is unboxed in onPostExecute.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // A cancelled task does not touch the list, and only a reported change triggers a
            // redraw.
            if (isCancelled()) return;
            if (dataChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
