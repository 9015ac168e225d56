/*
 * Shows a radio station's playlist as a list with play, pause and stop controls, and drives
 * playback by sending intents to a bound AudioService, while a bound AudioCacheService keeps
 * per-track cache records. When the playlist is expandable, onCreate asks
 * Radio195528_PlaylistManager to load a cached JSON file; otherwise it builds the playlist from
 * resource arrays. The manager answers through local broadcasts, and a NOT_LOADED answer triggers
 * an expansion. onStart binds both services and registers three local receivers, and onStop undoes
 * all of this, so service broadcasts only reach the UI while the activity is started. Track info,
 * ringtone, share and download actions come from a per-row context menu and the options menu.
 * Permission flows keep their target row in pending fields until the result returns.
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
 * Activity that plays a radio playlist through {@link AudioService}.
 */
public class Radio195528 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ///////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER CLASSES
    // ///////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the broadcast action. STATE_CHANGED sets the buttons, time and seek bar
         * for the new state and then redraws the list. POSITION_CHANGED moves the seek bar and
         * time. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message in the
         * title slot. TRACK_CHANGED does nothing. Broadcasts only arrive between onStart and
         * onStop, because that is when this receiver is registered.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check compares the activity's playlist with the service's using isSamePlaylist.
            // Until the service connection sets audioService, every broadcast is therefore
            // dropped.
            if (!isPlaylistPlaying()) {
                // ignore broadcasts that belong to another playlist
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing, so the sender must always put a valid state name in the extra.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is starting. The title shows its now-playing text, the pause
                    // button replaces play, any pause blink is stopped, and both the seek bar and
                    // the time reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // Stopping the blinker could leave the time view in its INVISIBLE phase,
                        // so it is set VISIBLE explicitly here and at the other stop sites.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi reads the position from the service and restarts the
                        // one-second progressUpdater chain. The blink is stopped because playback
                        // may be resuming from Paused.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinker, which flips the time
                    // view's visibility on every tick until a later state stops it.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears the seekBar field, so it is looked up again here. The
                        // lookup can still return null, so the next step stays guarded.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it currently shows something other than
                        // the 'no track' string. If the placeholder is showing, or no title was
                        // ever set, it is left as is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // do nothing
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        // do nothing
                        break;
                    }
                }
                // Every state change redraws all rows, whichever state was reported.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format and show the time. Only the seek bar move depends on the
                // field, because onStop clears seekBar. A missing extra reads as position 0, which
                // shows as 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the 'no track' string. A non-empty text that
                // arrives while the service is Stopped is shown only when the title is null or
                // shows the placeholder; otherwise the title is blanked, in line with the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // do nothing
                    }
                    else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Handles Radio195528_PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING
     * hides the refresh spinner. SAVED needs no UI work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the playlist field is replaced, so it compares
                // against the old list. It is true when the service has no playlist or is on this
                // one, and only then is the service switched to the new list.
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }
                // Repeat mode is taken from the saved mode on every load (OFF when none is saved),
                // and shuffle mode from getShuffleMode, so whatever the saved file held is
                // replaced.
                SharedPreferences prefs = getAppPreferences();
                String savedRepeat = (prefs != null)? prefs.getString(PREF_REPEAT_MODE, null) : null;
                Playlist.RepeatMode currentRepeatMode = (savedRepeat != null)? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // getCurrentPlaylist reads the static slot that the manager fills. A null result
                // leaves the old playlist, the list and the service untouched.
                Playlist p = Radio195528_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // updateAudioPlaylist runs before setupRecyclerView, so the adapter receives a
                    // list whose current index has already been matched to the service's current
                    // track.
                    updateAudioPlaylist(playlist);
                    setupRecyclerView();
                    // Saving writes the repeat and shuffle modes just applied back to the JSON
                    // file through the manager.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackUi();
                    // A paused service gets its time blink restarted after the list swap, the same
                    // step the service connection takes on bind.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no cached file to load, the playlist is rebuilt by expansion, whose result
                // comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }
                // Unlike the LOADED branch, an expanded playlist always gets repeat OFF rather
                // than the saved mode, and it is not saved here, because expandPlaylist already
                // asks the manager to save after expanding.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist p = Radio195528_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateAudioPlaylist(playlist);
                    setupRecyclerView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner is hidden even when the manager's slot held no playlist.
                hideRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the shared PlaylistManager key, not the
                // Radio195528-prefixed action names. valueOf throws if the name is not a
                // PlaylistStatus constant.
                String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(stateStr);
                    switch (error) {
                        // Only ERROR_EXPANDING needs UI work: it ends the refresh spinner that
                        // expandPlaylist started. Other statuses are ignored.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Listens for the two result actions of SetRingtoneService. Neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was set
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // setting the ringtone failed
            }
        }
    };

    // ///////////////////////////////////////////////////////////////
    // ANDROID LIFECYCLE METHODS
    // ///////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the activity. It inflates the radio controls into the stub, wires the buttons,
        // prepares the list, restores dialog and refresh state from the bundle, and then gets the
        // playlist in one of three ways: it waits on a load or expansion already running, asks the
        // manager to load, or builds the list in place from resources.
        super.onCreate(savedInstanceState);

        // The same instance registers every receiver in onStart and unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195528_activity_title);

        // setup click handlers and references to controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Swaps the stub for the radio_controls layout. If inflation yields no view, the stub
            // is hidden; the button and text lookups below are null-checked in case an id is
            // absent.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);  // keep the inflated layout's own id
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a fresh instance, so each guard only avoids a second
        // lookup. Each button that is found routes its clicks to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so it can skip relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean handledConfigChange = false;

        // stationIndex starts at -1 and is resolved once to the default station. Both share paths
        // later use its name as fallback text.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restores what onSaveInstanceState wrote, so after a configuration change the managed
        // track info dialogs can be refilled with the same text and scroll offset.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A pending track info item means the activity was recreated in the middle of a fetch.
            // The flag makes the load below pass a cache age of 0 instead of one day.
            if (pendingTrackInfoItem != null) {
                handledConfigChange = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Reapplies the last title. A null value is skipped, so the layout's own text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshAnimating records that the spinner should start once the menu exists, and
            // onCreateOptionsMenu acts on it. needRefreshAction keeps the refresh item in the
            // menu.
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_SHOW_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // check for intents
        Intent intent = getIntent();
        // Extras are read only on a fresh start, not after recreation, so a rotation does not play
        // the AutoPlayTrack index again. -1 means no auto-play; setupRecyclerView or the service
        // connection use the index and then reset it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeAutoPlay = false;

        // When the manager is already busy, no new request is started, and the activity relies on
        // the LOADED or EXPANDED broadcast. On a fresh start the expandable flag is recomputed so
        // the refresh item appears for expandable lists.
        if (Radio195528_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195528_track_types, R.array.Radio195528_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion shows the spinner; a plain load in progress does not.
            if (Radio195528_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Expandable playlists come from the manager's JSON file asynchronously. All others
            // are built synchronously from the resource arrays in the else branch.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195528_track_types, R.array.Radio195528_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, sent as the
                // MAX_AGE_MILLISECS extra.
                long playlistCachePeriod = 24 * 60 * 60 * 1000;
                // Reopening the track info dialog, or recovering from a fetch interrupted by
                // recreation, passes an age of 0 instead.
                if (showingTrackInfo || handledConfigChange) {
                    playlistCachePeriod = 0;
                }
                loadPlaylist(playlistCachePeriod);
            }
            else {
                // The expander builds the list from the parallel file, title, description and type
                // arrays, with the saved shuffle mode and repeat forced to OFF. ownerClassName
                // tags the list with this activity's class name.
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.path = "Radio195528/radio_playlist_586937_236164_195528";
                e = e.withResources(this,
                        R.array.Radio195528_track_files, R.array.Radio195528_track_titles, R.array.Radio195528_track_descriptions,
                        R.array.Radio195528_track_types);
                e.expandMode = Playlist.ExpandMode.AUTOMATIC;
                e.shuffleMode = getShuffleMode();
                e.repeatMode = Playlist.RepeatMode.OFF;
                e.ownerClassName = getClass().getName();

                // playlist must be set before setupRecyclerView, which hands it to the adapter and
                // may start auto-play with it.
                playlist = e.build();

                setupRecyclerView();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns one of the Surface.ROTATION_* constants. rotation keeps -1 when
        // there is no display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no palette color yet, so the color comes from the toolbar_theme attribute.
        // onToolbarSwatchReady calls this again with a real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible, pairing with onStop. The flags and null
        // checks keep a second onStart from binding or registering twice before onStop has run.
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a repeat onStart while the connection is
        // still pending does not bind again. The connection callback then sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and the PLAYER_TYPE extra travel with the binding intent.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service is bound so the context menu's download, delete and reset actions
            // can call it directly instead of sending intents.
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop nulls the receiver fields, so each start registers fresh ones. The filters list
        // exactly the actions that the matching onReceive methods test for.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            // An intent with no categories still matches a filter that has CATEGORY_DEFAULT,
            // because filter matching only requires the intent's categories to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls now in case the service is already bound. On a first bind, the
        // connection callback repeats this once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped, an expandable playlist is re-synced with the manager's last
        // recorded status. EXPANDED triggers a new expansion, SAVED reloads the file with a
        // one-day cache age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus s = Radio195528_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (s == PlaylistStatus.SAVED) {
                long playlistCachePeriod = 24 * 60 * 60 * 1000;
                loadPlaylist(playlistCachePeriod);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the dialog fields, the status text and the refresh
        // flags. The scroll offset is taken live from the dialog's scroll view while the dialog is
        // open.
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is stored. onCreate treats its presence as a fetch that was
        // interrupted by recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live offset overwrites trackInfoScrollY, so onPrepareDialog can scroll the
                // description back to it after recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, refreshAnimating);
        outState.putBoolean(KEY_SHOW_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row and the current track in this activity's private
        // preferences. setupRecyclerView scrolls back to that row the next time the list is set
        // up.
        savePlaybackPosition();

        retainingConfig = false;

    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves the playlist, cancels the cache task, unbinds both services,
        // unregisters the receivers, and stops the progress and blink timers.
        super.onStop();

        // The save is skipped while the manager is still saving or expanding, so a second save
        // request is not queued behind the running one.
        if (playlistExpandable && !Radio195528_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again. audioService keeps its reference
        // until onDestroy clears it.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            // Removes a pending progressUpdater post from the time view, so the one-second refresh
            // stops while the activity is hidden.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // With trackTitleView null, the next refreshPlaybackUi rewrites the title from the
        // service, and setTrackTitle looks the view up again.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Collapses the refresh spinner and clears refreshAnimating, so a later menu build does
        // not restart it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        // Cancels a running info fetch and drops the pending item, so nothing is left to resume
        // once the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    // ///////////////////////////////////////////////////////////////
    // MENU AND DIALOG METHODS
    // ///////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu, then removes the share and refresh items when they are not enabled.
        // refreshMenuItem is kept only while the refresh action is needed, so showRefreshAction
        // has an item to expand.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed (refreshAnimating true) is started now
            // that the item is available.
            if (refreshAnimating) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the base class's three-argument overload, which builds the rest
        // of the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items that set handled return true here. Every other item, including the two
        // shuffle items, also goes through the base class's handler.
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String toastStr;

        boolean handled = false;
        switch(itemId) {
            // The chosen mode is also stored in the shared preferences, so the next load or
            // expansion picks it up through getShuffleMode.
            case R.id.shuffle_mode_on: {
                // the base class gets to handle this item too
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                // the base class gets to handle this item too
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat items stay unhandled and go to the base class.
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            // Stopping is requested by sending the service its stop action through startService,
            // not by calling a method on it.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // This item only shows the 'no current track' message, whatever the playback state.
            case R.id.goto_current_track: {
                handled = true;
                toastStr = getString(R.string.no_current_track);
                Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll row first and then re-expands. The PLAYLIST_EXPANDED broadcast
            // later swaps in the new list and hides the spinner.
            case R.id.refresh: {
                handled = true;
                savePlaybackPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                handled = true;
                // The share text is taken, in order, from the service's now-playing text plus a
                // shareable uri, then from describeTrack on the activity's current item, then from
                // the station name. Example: now-playing text 'Song' with shareable uri U gives
                // the listening_to string for Song, followed by a space and U.
                String s = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    s = describeTrack(audioItem);
                }
                String shareMsg = s;
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            boolean retValue = super.onOptionsItemSelected(item);
            if (retValue) {
                return retValue;
            }
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once. onPrepareDialog fills it in every time showDialog is
        // called.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates a fresh one. With no task running, cancelling leaves the
                // pending state alone.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                pdialog.setOnCancelListener(listener);

                dialog = pdialog;
                break;
            }
            case DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title);
                b.setView(trackInfoView);

                // Both OK and cancel clear showingTrackInfo, the flag onSaveInstanceState stores
                // to decide whether the dialog is refilled after recreation.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                };
                b.setPositiveButton(R.string.ok, clickListener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                };
                b.setOnCancelListener(cancelListener);

                dialog = b.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Fills the dialog only while showingTrackInfo is set. Each section's heading, divider and
        // text are shown when its value is non-empty and set to GONE otherwise.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title falls back to the 'no title' string instead of
                    // hiding the row.
                    String s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(s);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextViewDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // fillTrackInfo leaves artist, album and year as empty strings, so on that path
                // these three sections are always hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextViewDivider != null) {
                        artistTextViewDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistTextViewDivider != null) {
                        artistTextViewDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description has a
                        // height to scroll within. It restores the offset saved across recreation,
                        // or 0 for a fresh item.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch for pendingTrackInfoItem each time the progress dialog is
                // shown. Live streams use StreamInfoTask, assets use AssetInfoTask on an opened
                // descriptor, and other uris use RemoteInfoTask. A null item posts
                // Radio195528ClearTrackInfo instead.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream is fetched only when its uri differs from lastBadHtml. For the
                        // same uri, an empty StreamInfo is shown at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio195528StreamInfoCallback infoCallback = new Radio195528StreamInfoCallback(this, item);
                            StreamInfoTask t = new StreamInfoTask(infoCallback);
                            trackInfoTask = t;
                            String[] params = new String[] { item.uri };
                            t.execute(params);
                        }
                        else {
                            StreamInfo trackInfo = StreamInfo.empty();
                            showTrackInfo(item, trackInfo);
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;

                        Radio195528RemoteInfoCallback infoCallback = new Radio195528RemoteInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(infoCallback);
                            trackInfoTask = t;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: uri 'a.mp3' with folder 'Radio' opens 'Radio/a.mp3'; a
                                // null or empty folder opens 'a.mp3'.
                                String folderName = (playlist != null)? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                AssetFileDescriptor[] params = new AssetFileDescriptor[] { fd };
                                t.execute(params);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a Radio195528TrackInfoRetry for the item is posted to the
                                // handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio195528TrackInfoRetry(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask t = new RemoteInfoTask(infoCallback);
                            trackInfoTask = t;
                            String[] params = new String[] { item.uri };
                            t.execute(params);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Radio195528ClearTrackInfo(this));
                    }
                }
                break;
            }
            default: {
                break; // nothing to do
            }
        }
    }

    // ///////////////////////////////////////////////////////////////
    // PERMISSIONS METHODS
    // ///////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone kind chosen in requestRingtone. Only a granted first
        // result proceeds, and both pending fields are reset afterwards, whatever the outcome.
        switch(requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the context menu row, stored before the permission
                    // request.
                    int trackIndex = pendingTrackIndex;
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // ///////////////////////////////////////////////////////////////
    // QUERY METHODS
    // ///////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // ///////////////////////////////////////////////////////////////
    // SOUND AND PLAYBACK CONTROL METHODS
    // ///////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {

        // Play hands the activity's playlist to the service and starts its current index. Prev and
        // next go through the service only when it is on this playlist; otherwise they only move
        // the local current index and redraw.
        Intent intent = null;
        String errMsg = null;

        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlaylistPlaying returns true only when audioService is non-null, so the service
            // calls here cannot hit a null reference.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // previous and next only move the playlist's current index; they start no
                // playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                errMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                errMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, so any value other
            // than SEQUENTIAL switches shuffle off.
            String toastStr;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastStr = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastStr = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastStr);
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist or mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastStr;
            switch(repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastStr = getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastStr = getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastStr = getString(R.string.repeat_is_off);
                    break;
                }
                default: {
                    // Any other mode leaves everything unchanged and shows no message.
                    return;
                }
            }
            setRepeatMode(repeatMode, toastStr);
        }
    }

    /**
     * Starts playback of a track.
     */
    private void playTrack(int index) {
        // Sets the playlist's current index first, then passes the playlist to the service and the
        // index in the play intent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read through the adapter. Without an adapter or an item, nothing plays.
        AudioItem item = (adapter != null)? (((PlaylistAdapter) adapter).getItem(index)) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoStart(false);
            }
            else {
                return;
            }
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);

            // trackTitleView is cleared so the following refreshPlaybackUi rewrites the title from
            // the service's now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and the connection callback
            // later refreshes the UI. When bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String eventName = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    // ///////////////////////////////////////////////////////////////
    // CONTEXT MENU METHODS
    // ///////////////////////////////////////////////////////////////

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and a GROUP_ID_* constant as its group,
        // and onContextItemSelected decodes both. Invalid positions add nothing.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone entries also need a phone radio. ringtoneAllowed, notificationAllowed and
        // alarmAllowed start false, and shareAllowed starts true.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(GROUP_ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateItemContextMenu. -1 marks items
        // added elsewhere, which go straight to the base class.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent shareIntent = null;
        Intent intent = null;
        switch (groupId) {
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Below Android M canWriteSettings is always true. On newer systems the user
                    // is first sent to the write-settings screen, and onActivityResult resumes
                    // with requestRingtone.
                    if (!canWriteSettings()) {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, playlistIndex);
                        break;
                    }
                   requestRingtone(PERMISSION_REQUEST_SET_RINGTONE, playlistIndex);
                }
                break;
            case GROUP_ID_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, playlistIndex);
                        break;
                    }
                    requestRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, playlistIndex);
                }
                break;
            case GROUP_ID_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, playlistIndex);
                        break;
                    }
                    requestRingtone(PERMISSION_REQUEST_SET_ALARM_SOUND, playlistIndex);
                }
                break;
            case GROUP_ID_SHARE_TRACK: {
                if (shareAllowed) {
                    AudioItem audioItem = null;
                    String errMsg = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errMsg = getString(R.string.error_could_not_get_selected_item);
                        }
                    }
                    else {
                        errMsg = getString(R.string.error_no_playlist);
                    }
                    if (errMsg != null) {
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            }
            case GROUP_ID_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // Setting the pending item and then showing the progress dialog makes
                        // onPrepareDialog start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(playlistIndex);
                // Live streams and items that are not downloadable are skipped.
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    break;
                }

                // Each call gets fresh request codes. PendingIntent.getService with flag 0 returns
                // an existing PendingIntent when the request code and intent match apart from
                // extras, so reused codes would merge requests that differ only in extras.
                int actionId = IdGenerator.next();
                Playlist p = playlist;
                String titleStr = trackItem.title;
                Intent notificationIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                notificationIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlistIndex);
                notificationIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                if (p != null) {
                    notificationIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);
                }
                notificationIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195528_PlaylistManager.getPrefix());
                if (titleStr != null && !titleStr.isEmpty()) {
                    notificationIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", titleStr);
                }

                // A manager load request for the playlist JSON is wrapped in a PendingIntent and
                // carried inside the play intent.
                Intent loadIntent = Radio195528_PlaylistManager.createLoadIntent(this, "Radio195528_playlist.json");
                int requestCode = IdGenerator.next();
                PendingIntent loadPending = PendingIntent.getService(this, requestCode, loadIntent, 0);
                notificationIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPending);

                PendingIntent pendingNotificationIntent = PendingIntent.getService(this, actionId, notificationIntent, 0);
                if (pendingNotificationIntent != null) {
                    // A bound cache service downloads directly. Otherwise the same request is sent
                    // as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.uri, false, true, pendingNotificationIntent);
                    }
                    else {
                        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingNotificationIntent);
                        startService(serviceIntent);
                    }
                }
                else {
                    String errorStr = getString(R.string.error_unable_to_start_audio_service);
                    Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
                    // A null PendingIntent ends the handler early with an error message.
                    return true;
                }

                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download queues the item, and the intent fallback sets
                            // AUTOPLAY to false.
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case GROUP_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case GROUP_ID_PLAY_TRACK:
            case GROUP_ID_PLAY_SELECTED_TRACK: {
                playTrack(playlistIndex);

                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case GROUP_ID_PAUSE:
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track; otherwise nothing is sent.
                if (audioService == null || playlist == null) {
                    break;
                }
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(playlistIndex)) {
                    break;
                }
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case GROUP_ID_STOP:
                if (audioService == null || playlist == null) {
                    break;
                }
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(playlistIndex)) {
                    break;
                }
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case GROUP_ID_RESET_CACHED_COPY: {
                // The list is redrawn only when a cache progress reset was made or playback was
                // stopped for the row.
                boolean updateAdapter = false;
                if (audioService != null && playlist != null) {
                    // When the row is the track being played, playback stops before the cached
                    // progress is reset to 0, so the player is not left on a reset entry.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_ID_DELETE_CACHED_COPY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class. Every group handled above returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // ///////////////////////////////////////////////////////////////
    // CUSTOM METHODS
    // ///////////////////////////////////////////////////////////////

    private void applyToolbarTheme(int toolbarColor) {
        // -1 resolves the color from the toolbar_theme attribute's text color, and any other value
        // is used as given. If the attribute is absent, the earlier toolbarThemeColor is kept. The
        // result tints the play, pause and stop icons and colors the title and time text.
        if (toolbarColor == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                toolbarThemeColor = toolbarColor;
            }
        }
        else {
            toolbarThemeColor = toolbarColor;
        }

        toolbarTextColor = toolbarThemeColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), toolbarThemeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN replaces the icon's colors with the tint and keeps its alpha, so the shape
            // stays.
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleBgColor, int toolbarColor) {
        // -1 means no swatch color: the controls background is left unchanged, but the toolbar
        // color is still applied.
        if (titleBgColor != -1) {
            toolbarSwatchColor = titleBgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty, and that case is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // getPreferences is private to this activity class and separate from the named file
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String describeTrack(AudioItem audioItem) {
        // Builds 'title (album, artist, year)', skips empty parts, adds a shareable uri after a
        // space, and wraps the result in listening_to. Example: title T, artist R, year Y and no
        // album give 'T (R, Y)'. Without a title, the uri alone is used; with neither,
        // listening_to gets an empty string.
        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }
                if (audioItem.hasShareableUri()) {
                    String fileTitle = audioItem.uri;
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += fileTitle;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Fills the track info fields from an audio item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Metadata is used only when info is non-null and is not the object that
        // StreamInfo.empty() returns.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The song title sits two line breaks below the item title. Item 'Station' with
                // song 'S' gives 'Station', a blank line, then 'S'. An empty song title keeps just
                // the item title.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline from status (non-zero means online), current
            // and unique listeners, peak listeners, max listeners, and bitrate.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hides the progress dialog and shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the pending fetch at once, then posts the dialog swap to the handler. The handler
        // was created on the main thread, so the dialog calls run there whichever thread calls
        // this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next show
                    // rebuilds it and runs a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A freshly fetched item always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null url other than lastBadHtml; null always gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE index it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if it is still in the list.
     */
    private void updateAudioPlaylist(Playlist newPlaylist) {
        // If the service's list is not identical to the activity's but is the same playlist, the
        // service's current track is looked up in the new list, first by item and then by uri, and
        // that index is set. A service list that is a different playlist makes the method return
        // without handing over the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept only when it still points at the item
                    // the service reports as current; otherwise the item is searched for in the
                    // new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Writes the mode to the activity's playlist, the service's playlist and the shared
     * preferences. getShuffleMode reads the preference first, so the stored value wins over either
     * list on the next load.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = (audioService != null)? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets repeat on the service and the activity's playlist and stores the name under
     * REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when no view is found, so onSaveInstanceState can carry
        // it across recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        // Creates the adapter once; later calls only swap its playlist. It then scrolls to the row
        // saved by savePlaybackPosition, 0 if none.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195528);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending auto-play index starts only when the service is stopped, or paused on
            // another playlist. It is reset either way, so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeAutoPlay = false;
            }
            else if (resumeAutoPlay) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    int trackToPlay = 0;
                    playTrack(trackToPlay);
                }
                resumeAutoPlay = false;
            }
        }
    }

    /**
     * Walks the playlist in the background. It checks each cache record against the file system
     * and the service's current item, and redraws the list afterwards when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Radio195528 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a network change during the loop does not affect this
                // pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // played item, so no row matches it.
                    AudioItem playItem = (playingPlaylist)? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean matchToPlayedItem = item.isSameAs(playItem);
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem c = activity.audioCacheService.getCacheItem(key);
                            // A cached flag is cleared when the record has no file name or the
                            // file is gone.
                            if (c.downloaded) {
                                boolean hasFile = false;
                                if (activity.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(c.fileName);
                                    File f = new File(filePath);
                                    if (f.exists()) {
                                        hasFile = true;
                                    }
                                }
                                if (!hasFile) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    dataChanged = true;
                                }
                            }
                            else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the downloaded flag gets the flag
                                // set if its file exists; otherwise its state resets to NONE.
                                // Either way the list needs a redraw.
                                boolean hasFile = false;
                                if (activity.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(c.fileName);
                                    File f = new File(filePath);
                                    if (f.exists()) {
                                        hasFile = true;
                                    }
                                }
                                if (hasFile) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState state = c.state;
                            // Queued items are handed to the downloader again only while
                            // downloads are allowed, and only when cacheable and not a stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current item is set back to STOPPED.
                                if (!playingPlaylist || !matchToPlayedItem) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The played row is marked STREAMING, PLAYING or PAUSED from the service's
                        // state. If the service is neither playing nor paused, the row is left as
                        // it is.
                        if (playingPlaylist && matchToPlayedItem) {
                            CacheItem.CacheState newState = null;
                            if (activity.audioService.isPlaying()) {
                                // playing
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (activity.audioService.isPaused()) {
                                    // paused
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                            }
                            activity.audioCacheService.setStatus(key, newState);
                            dataChanged = true;
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file checks run; no playing or
                    // paused marks change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem c = activity.audioCacheService.getCacheItem(key);
                            if (c.downloaded) {
                                boolean hasFile = false;
                                if (activity.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(c.fileName);
                                    File f = new File(filePath);
                                    if (f.exists()) {
                                        hasFile = true;
                                    }
                                }
                                if (!hasFile) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    dataChanged = true;
                                }
                            }
                            else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                dataChanged = true;
                                boolean hasFile = false;
                                if (activity.audioCacheService != null && c.fileName != null && c.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(c.fileName);
                                    File f = new File(filePath);
                                    if (f.exists()) {
                                        hasFile = true;
                                    }
                                }
                                if (hasFile) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when a record changed and the task was not cancelled in the
            // meantime.
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this playlist; in every other case
        // play shows, so the two are never visible together.
        boolean playingPlaylist = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettings(int requestCode, int playlistIndex) {
        // Stores the ringtone kind and row before asking, so onActivityResult can resume the flow.
        // The positive button opens the system write-settings screen for this package with request
        // code PERMISSION_REQUEST_WRITE_SETTINGS.
        pendingPermissionType = requestCode;
        pendingTrackIndex = playlistIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int btnIndex) {
                switch (btnIndex) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Declining or cancelling resets both pending fields to -1, so
                        // onActivityResult does not resume.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
                return;
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, clickListener, cancelListener);
    }

    private void requestRingtone(int permissionType, int playlistIndex) {
        // Requires WRITE_EXTERNAL_STORAGE. Without it, the method shows a rationale dialog or
        // requests the permission directly, then returns and leaves onRequestPermissionsResult to
        // finish. With it, the method calls setRingtoneFromTrack at once and clears the pending
        // fields.
        pendingPermissionType = permissionType;
        pendingTrackIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // explain why the permission is needed before asking for it
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int btnIndex) {
                        switch (btnIndex) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingPermissionType when the
                                // button is pressed, and onRequestPermissionsResult maps it back
                                // to the ringtone kind.
                                ActivityCompat.requestPermissions(Radio195528.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, clickListener, cancelListener);
            } else {
                // request permission without explanation
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
            return;
        }

        // Permission codes map to ringtone kinds: 1 to ringtone 1, 2 to notification 2, and 3 to
        // alarm 4.
        switch (permissionType) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                setRingtoneFromTrack(playlistIndex, RINGTONE_TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                setRingtoneFromTrack(playlistIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                setRingtoneFromTrack(playlistIndex, RINGTONE_TYPE_ALARM);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneFromTrack(int trackIndex, int type) {

        // Storage must be in the MEDIA_MOUNTED state. Read-only or missing storage ends with a
        // message naming the ringtone kind.
        String state = Environment.getExternalStorageState();
        boolean writeAccessNow = Environment.MEDIA_MOUNTED.equals(state);
        if (!writeAccessNow) {
            String typeStr = getRingtoneTypeLabel(type);
            String errMsg = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        String errMsg = null;
        if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex))? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (hasPhoneService() || type != RINGTONE_TYPE_RINGTONE) {
                        // The item, the playlist folder and the kind go to SetRingtoneService,
                        // whose two result actions the ringtone receiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        errMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                }
                else {
                    String typeStr = getRingtoneTypeLabel(type);
                    errMsg = getString(R.string.unable_to_set_live_stream, typeStr);
                }
            }
            else {
                errMsg = getString(R.string.error_could_not_get_selected_item);
            }
        }
        else {
            errMsg = getString(R.string.error_no_playlist);
        }

        if (errMsg != null) {
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int resId;
        // Any kind other than the three constants throws IllegalArgumentException.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is set and holds the same playlist by isSamePlaylist. It does
        // not check whether playback is active.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    private void loadPlaylist(long maxCacheAgeMillis) {
        // Asks the manager to load Radio195528_playlist.json, passing maxCacheAgeMillis as the
        // maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.LOAD", null, this, Radio195528_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195528_playlist.json");
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.SAVE", null, this, Radio195528_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195528_playlist.json");
        // The playlist goes through the manager's static slot before the SAVE intent, because the
        // intent carries only the file name.
        Radio195528_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195528_PlaylistManager.class);

	    // The expander is built without withResources; the resource array ids travel as extras in
	    // the intent instead.
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.path = "Radio195528/radio_playlist_586937_236164_195528";
	    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    expander.shuffleMode = getShuffleMode();
	    expander.repeatMode = Playlist.RepeatMode.OFF;
	    expander.ownerClassName = getClass().getName();

        Radio195528_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195528_track_files);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195528_track_titles);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195528_track_descriptions);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195528_track_types);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195528_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save.
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Starts the spinner now, or defers it until the menu exists.
        showRefreshAction();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Lookup order is the saved preference, then the activity's playlist, then the service's
        // mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
        // throw.
        Playlist.ShuffleMode s = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null)? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            s = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            }
            else if (audioService != null) {
                s = audioService.getShuffleMode();
            }
            else {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return s;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable = sParentChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detail = false;
        return detail;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean toolbar = true;
        return toolbar;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. Otherwise PHONE_TYPE_NONE
        // means there is no phone radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the permission is checked again. If it is
        // granted and a row is still pending, requestRingtone continues with the storage
        // permission; if not, the pending fields are cleared.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtone(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), WRITE_SETTINGS is granted at install, so the method returns true
        // without asking.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private void showRefreshAction() {
        // Expands the refresh action view when the menu item exists. Otherwise refreshAnimating
        // tells onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private SharedPreferences getAppPreferences() {
        // A named private preferences file holding the PLAYLIST_MODE and REPEAT_MODE names.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick mode changes replace the text instead of queueing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is on this playlist. With a current track, it shows the
        // position (0:00 for -1) and, while playing, restarts progressUpdater after one second.
        // removeCallbacks runs first so only one update chain is active.
        if (audioService != null && isPlaylistPlaying()) {
            boolean active = audioService.hasCurrentTrack();
            if (active) {
                if (trackTitleView == null) {
                    // The title is written only while trackTitleView is unset, as after onStop or
                    // playTrack. Later title changes arrive through NOW_PLAYING_TEXT_CHANGED.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeStr = (position != -1)? TimeFormatter.format(position) : "0:00";
                setTimeText(timeStr);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }


    // ///////////////////////////////////////////////////////////////
    // CONSTANTS
    // ///////////////////////////////////////////////////////////////

    // for permission requests:
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // ringtone types passed to SetRingtoneService:
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * Ringtone kinds are 1, 2 and 4, which differ from the permission codes 1, 2 and 3.
     * requestRingtone and onRequestPermissionsResult map between them.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Player type sent with play intents and set on the service's playerType field.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Context menu group ids, which onContextItemSelected switches on while the row index rides in
     * the item id.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE_TRACK = 4;
    private static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY_SELECTED_TRACK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_CACHED_COPY = 18;
    private static final int GROUP_ID_DELETE_CACHED_COPY = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_SHOW_REFRESH = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's private preferences, written by savePlaybackPosition and read by
     * setupRecyclerView.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in getAppPreferences for the shuffle and repeat mode names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean sEnabled = true;

    // ///////////////////////////////////////////////////////////////
    // VARIABLES
    // ///////////////////////////////////////////////////////////////

    int stationIndex = -1;
    /**
     * -1 means no ringtone request is pending. The request methods set these fields, and every
     * exit from the flow resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set from the binder in the connection callback; null before that and after onDestroy.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last text given to setTrackTitle. The receivers compare it with the 'no track' string.
	 */
	private String statusText;
    /**
     * The list shown and handed to the service. Manager broadcasts replace it, and on bind it
     * becomes the service's own instance when the two match.
     */
    private Playlist playlist;

    private CacheSyncTask cacheTask;
    private View trackInfoView;

    private CacheLoader cacheCallback;

    /**
     * Cached views, looked up when first needed. onStop clears trackTitleView and seekBar.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType streamingMode = PlayerType.STREAM;

    private Toast toast = null;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * True while the track info dialog is open; saved across recreation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info fetch is in progress. A non-null value on restore marks an interrupted
     * fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml; volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;

    private int toolbarSwatchColor;
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Decides between manager loading and building in place, and gates the saves in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean resumeAutoPlay;

    private boolean retainingConfig;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareMenuVisible = true;
    private boolean shareAllowed = true;

	/**
	 * needRefreshAction keeps the refresh item in the menu, and refreshAnimating asks for the
	 * spinner once the item exists.
	 */
	private boolean needRefreshAction;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    private boolean timeBlinkOn = false;
    /**
     * Created on the main thread along with the activity, so Runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, -1 when none; reset after first use.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the two playlists are reconciled. An empty service gets this list, a matching
     * service list replaces this one so both share one instance, and a different list is left
     * alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // bound to the audio service; get the service instance
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service adopts this playlist without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // The service's instance replaces the local one, and the adapter is pointed at
                    // it, so the list shows the service's current index.
                    playlist = serviceList;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(serviceList);
                    }
                }
                // Pending auto-play fires here as well, without the stopped-or-paused check that
                // setupRecyclerView applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                }
                else if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // bound to the audio cache service; get the service instance
            ServiceBinder b = (ServiceBinder)binder;
            // Selects audio_cache.dat as the current cache file, then passes Radio195528_cache.dat
            // to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between VISIBLE and INVISIBLE. The stop sites set VISIBLE
        // explicitly, because the last tick may leave the view hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((timeBlinkOn)? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position, updates the time and the seek bar when present, and reposts
            // itself every second while playing, so the chain ends once playback stops. A position
            // of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeStr = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                    }
                    setTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    String timeStr = "0:00";
                    if (position != -1) {
                        timeStr = TimeFormatter.format(position);
                    }
                    setTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
