/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * keeps that view in step with a bound AudioService, a bound AudioCacheService and the
 * Radio195591_PlaylistManager service. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves, cancels, unbinds and unregisters them again. The playlist
 * is either built straight from resource arrays or, when expandable, requested from the manager
 * with LOAD or EXPAND intents; the result comes back as a broadcast and is pushed into the player
 * through applyPlaylistToService. Playback commands go to the service as started intents, and
 * state, position and text broadcasts drive the buttons, the time label (which blinks while
 * paused) and the title. Context menu groups drive sharing, a two-dialog track info flow,
 * permission-gated sound setting and cache downloads.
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
 * Acts as the click listener for the inflated playback controls and as the item-click and
 * context-menu listener of PlaylistAdapter; refreshList passes this activity to the adapter for
 * all three roles.
 */
public class Radio195591 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, saved under
   * "StatusText", and compared with the no_track string to decide whether a stopped player should
   * blank the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Set by audioCacheServiceConnection; onStart checks it to avoid a second bind and onStop checks
   * it before unbinding.
   */
  private boolean cacheBound;
  private CacheLoader cacheConnection;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Registered in onStart for five service actions and unregistered in onStop. Every broadcast is
   * ignored unless the service's playlist is this activity's playlist, so another screen's
   * playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to hold an exact PlaybackState constant name; a missing or
        // unknown name throws.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title, the pause button and a zeroed seek bar and time, and
          // ends any pause blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Passing true shows the pause button here because isPlayingThisPlaylist already held
            // when the receiver started.
            updatePlayPauseButtons(true);
            if (blinkHandler != null) {
              if (currentTimeView != null) {
                // The blink may have stopped halfway through with the label hidden, so the label
                // is made visible again after stopping it.
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // Reset the UI
            if (seekBar == null) {
              // onStop sets seekBar to null, so a Stopped broadcast after a restart looks the view
              // up again before resetting it.
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // Clear current track title
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing restarts the one-second progressUpdater chain through refreshPlaybackUi,
            // then forces the pause button.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkHandler != null) {
              if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            // Paused shows the play button and starts the blink that toggles the time label's
            // visibility.
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;
          default:
            break;
        }
        // Rows redraw on every state change so the adapter can show the new state on the current
        // track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        // update progress (once per second)
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0; the same position drives the seek bar and
          // the formatted time.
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
        // update now playing text
        String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // A null or empty text from the service is shown as the no_track string instead of an
        // empty title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          // When the player is already stopped and the title shows real text, incoming text is
          // replaced by an empty string. For example, a title broadcast that arrives after Stopped
          // cleared a track name leaves the title blank.
          if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
            // We're stopped and someone has set text in the field.
            // Changed text to empty string.
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
        // No action
      }
      else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        // Only a non-null error message replaces the title; a null message leaves the current
        // title.
        String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Registered in onStart for the two SetRingtoneService outcomes; both branches do nothing, so
   * the result of setting a sound is not reflected on this screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No action
      }
      else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
        // No action
      }
    }
  }
  private SetRingtoneReceiver setRingtoneReceiver;
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Handles the manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts. The loaded
   * list is taken from the static Radio195591_PlaylistManager.getCurrentPlaylist() slot, not from
   * the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so the service's list is compared with
        // the old list. A null service list counts as a match, which lets an idle service receive
        // the new list.
        boolean isPlayingThisList = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          isPlayingThisList = (serviceList == null || serviceList.isSamePlaylist(playlist));
        }
        // First get repeat mode so we can store it in the loaded list
        SharedPreferences settings = getAudioPreferences();
        // The repeat mode saved by applyRepeatMode is read back here; an absent value falls back
        // to OFF, and a stored string that is not a RepeatMode name makes valueOf throw.
        String savedRepeatMode = settings != null ? settings.getString("REPEAT_MODE", null) : null;
        Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio195591_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          // Now use the loaded list, if found
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          savePlaylist();
          // Update the service
          if (isPlayingThisList) {
            // isPlayingThisList can only be true when audioService was non-null, so this call runs
            // only while bound. It hands the list to the service even when applyPlaylistToService
            // returned early.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();

          // refreshPlaybackUi does not start the blink, so a list loaded while playback is paused
          // restarts it here.
          if (audioService != null &&
                  isPlayingThisPlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.start();
            }
          }
        }
      }
      else if ("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Failed to load a saved playlist, start a new load
        expandPlaylist();
      }
      else if ("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingThisList = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          isPlayingThisList = (serviceList == null || serviceList.isSamePlaylist(playlist));
        }
        // First get repeat mode so we can store it in the loaded list
        Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio195591_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;

          // Set newly expanded list's repeat and shuffle modes
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyPlaylistToService(playlist);

          // Now refresh the list adapter
          refreshList();

          // Update the service
          if (isPlayingThisList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh spinner stops even when no expanded list was found in the manager's slot.
        hideRefreshProgress();
      }
      else if ("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action
      }
      else if ("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING changes the
        // screen, by stopping the refresh spinner.
        String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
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
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The index of the track to auto-play
   */
  private int autoPlayTrack = -1;

  /**
   * Specifies whether to auto-play when a new playlist is available
   */
  private boolean autoPlayPending;

  /**
   * true between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean activityRetained;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner should run but the menu item does not exist yet;
   * onCreateOptionsMenu reads it and starts the spinner once the item exists. It is saved across
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it from whether the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * true while the track info dialog (id 2) is showing. onCreate reads the restored value to load
   * the saved playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;

  /**
   * Whether the playlist can be expanded from the track resources
   */
  private boolean playlistExpandable;

  /**
   * The type (1 ringtone, 2 notification, 3 alarm) and row of a context-menu sound request that is
   * waiting for a permission answer; -1 means none. The type doubles as the permission request
   * code.
   */
  private int pendingRequestType = -1;
  private int pendingRequestItem = -1;

  /**
   * Display progress once per second
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int audioProgress = audioService.getPosition();
          if (audioProgress != -1) {
            seekBar.setProgress(audioProgress);
            setTimeText(TimeFormatter.format(audioProgress));
          }
          else {
            seekBar.setProgress(audioProgress);
            setTimeText("0:00");
          }
          // reset the timer after 1000ms
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          int audioProgress = audioService.getPosition();
          if (audioProgress != -1) {
            setTimeText(TimeFormatter.format(audioProgress));
          }
          else {
            setTimeText("0:00");
          }
          // reset the timer after 1000ms
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Always OFF, so expanded lists start without repeat.
   */
  private static Playlist.RepeatMode getPlaylistRepeatMode() {
    // Used only by the PLAYLIST_EXPANDED branch; the PLAYLIST_LOADED branch restores the saved
    // REPEAT_MODE instead.
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Precedence: the saved PLAYLIST_MODE preference, then the activity's list, then the service,
   * then SEQUENTIAL. For example, with no preference, no list yet and a bound service in SHUFFLE,
   * the result is SHUFFLE. A stored name that is not a ShuffleMode makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences settings = getAudioPreferences();
    String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (playlist != null) {
        mode =  playlist.shuffleMode;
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

  /**
   * A preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
   * getPreferences, which holds this activity's scroll and playback state.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service, the activity's list and the preferences, then shows
   * the toast. Menu picks pass null, so they change the mode without a toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String modeString) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    // Store the repeat mode in the playlist
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        // The enum name is stored so the LOADED broadcast handler can turn it back into a
        // RepeatMode with valueOf; commit writes it synchronously.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (modeString != null && modeString.length() > 0) {
      toast(modeString);
    }
  }

  /**
   * The activity's list and the service's list can be different objects, so both get the mode.
   * PLAYLIST_MODE is then saved, and getPlaylistMode reads it before either list.
   */
  private void applyShuffleMode(Playlist.ShuffleMode mode, String modeString) {
    // Store the shuffle mode in the playlist
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    // Store the shuffle mode in the service's playlist
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (modeString != null && modeString.length() > 0) {
      toast(modeString);
    }
  }

  /**
   * Hands a list to the service while keeping the track the service is on. The parameter shadows
   * the field: this.playlist is the activity's list. If the service holds a different playlist the
   * method returns without handing anything over; if it holds no list, the new list goes straight
   * in.
   */
  private void applyPlaylistToService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.isIdentical(this.playlist)) {
          if (!serviceList.isSamePlaylist(playlist)) {
            return;
          }
          // Find the track the service is playing in the new list
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            }
            else {
              // With no current item the index stays -1, isValidIndex fails, and the new list
              // keeps its own current index.
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // Copying the service's state lets savePlaybackState persist the real playback state with
        // the list.
        playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * false while unbound or before a list exists; otherwise the decision is left to isSamePlaylist
   * against the service's list.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The pause button shows only when the caller reports playback and the service is playing this
   * list; otherwise play shows. Exactly one of the two buttons is visible after each call.
   */
  private void updatePlayPauseButtons(boolean forcePlaybackStatus) {
    boolean isPlaying = (forcePlaybackStatus && isPlayingThisPlaylist());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Writes to this activity's own preferences: the first fully visible row (0 when none is fully
   * visible) plus the list's playback state name and current index. Nothing is written before the
   * layout manager exists. Called from onPause and before a manual refresh.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          // Save position of list scroll
          editor.putInt("listIndex", listIndex);
          // Save position of service playback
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
   * Asks the manager to load the saved playlist file with the given max age. The answer comes back
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylistIfStale(long maxAgeMilliseconds) {
    Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.action.LOAD", null, this, Radio195591_PlaylistManager.class);
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195591_playlist.json");
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(playlistIntent);
  }

  /**
   * With a menu item present, expanding its action view shows the progress and the pending flag is
   * cleared. Without one, the flag is set so onCreateOptionsMenu can start the progress later.
   */
  private void updateRefreshAction() {
    boolean show;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      show = false;
    }
    else {
      show = true;
    }
    startProgressWhenReady = show;
  }

  /**
   * Clearing the flag as well stops a later onCreateOptionsMenu from restarting the spinner.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Creates the adapter on first use and swaps the list after that, restores the saved scroll row,
   * then handles auto-play. Auto-play here needs a bound service; otherwise onServiceConnected
   * does it.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195591));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore position of list scroll
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||: play when the service is stopped, or when it is paused on a
        // different list. For example, autoPlayTrack 2 with the service paused on another list
        // plays track 2, but a service paused on this list is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
          playTrack(autoPlayTrack);
        }
        // Reset whether or not playback started, so a later refresh does not replay the track.
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Does nothing unless this list is the service's list. The title is read from the service only
   * when the title view reference is null, which is how playTrack and onStop force a fresh title.
   */
  private void refreshPlaybackUi() {
    if (audioService == null || !isPlayingThisPlaylist()) {
      return;
    }
    if (audioService.hasCurrentTrack()) {
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int time = audioService.getPosition();
      if (time != -1) {
        setTimeText(TimeFormatter.format(time));
      }
      else {
        setTimeText("0:00");
      }
      // reset the timer after 1000ms
      if (audioService.isPlaying()) {
        if (currentTimeView != null) {
          // Removing before posting keeps a single one-second chain when this runs several times
          // in a row.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
    else {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Finds the time label on first use and again after onStop has cleared it.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static boolean defaultFlag = true;

  /**
   * The manager reads the list from its static slot when it handles the SAVE intent, so the slot
   * is filled before startService.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.action.SAVE", null, this, Radio195591_PlaylistManager.class);
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195591_playlist.json");
    Radio195591_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Static and shared by every instance; isParentReachable asks it about this activity.
   */
  private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

  private Toast toast = null;
  /**
   * A single Toast is reused so quick mode changes replace the message instead of queuing several
   * toasts.
   */
  private void toast(String message) {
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

  private int toolbarSwatch;
  /**
   * Starting colors; applyToolbarTheme replaces both once the toolbar theme or swatch is known.
   */
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;
  /**
   * -1 until onCreate asks StationNames for the default; the share actions use it for the station
   * name fallback.
   */
  int stationIndex = -1;
  /**
   * serviceBound is true once connected, while serviceBinding is set as soon as bindService is
   * called, so onStart does not bind twice during a pending connection. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Context menu groups 1 to 3 are added only when these flags are true; with these values only
   * share (group 4) and track info (group 6) appear.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionShown = true;

  /**
   * Before API 23 writing system settings needs no runtime grant, so only newer devices ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which hides
   * the ringtone menu and refuses ringtones on such devices.
   */
  private boolean hasPhone() {
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean timeBlinkVisible = false;

  /**
   * Created without a looper argument, so it posts to the thread that built the activity; dialog
   * work is posted through it.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick applies the current flag and then flips it, so the time label alternates between
   * visible and invisible while the timer runs.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * On connect: refresh the controls, restart the blink if paused, then reconcile lists. A
   * non-empty service list for the same playlist replaces the activity's list so both share one
   * object; an empty or missing one receives the activity's list. A non-empty list from another
   * playlist is left in place.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHandler != null) {
          blinkHandler.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // Covers auto-play requests made before the bind completed, when refreshList had no
        // service to play on.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared here; serviceBinding and audioService keep their values.
      serviceBound = false;
    }
  };

  /**
   * On connect, sets "audio_cache.dat" as the service's current file and passes this activity's
   * own cache file name to mergeAndDeleteCache.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio195591_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheConnection = null;
    }
  };

  /**
   * Records the request, then checks storage permission. If granted, the sound is set at once and
   * the request cleared. Otherwise a rationale dialog or a direct request follows, with the type
   * as request code. For example, type 2 without a rationale requests with code 2, and the answer
   * arrives in case 2 of onRequestPermissionsResult as TYPE_NOTIFICATION.
   */
  private void requestSoundWithPermission(int type, int item) {
    pendingRequestType = type;
    pendingRequestItem = item;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission
                        ActivityCompat.requestPermissions(Radio195591.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // Any answer other than OK clears the request, so no later result acts on
                        // it.
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                  }
                });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // A type outside 1 to 3 sets nothing, but the request is still cleared.
      switch (type) {
        case 1:
          setAsSound(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(item, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingRequestItem = -1;
    }
  }

  /**
   * Always shows a dialog. OK opens the system write-settings screen for this package with request
   * code 50, and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int type, int item) {
    pendingRequestType = type;
    pendingRequestItem = item;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Prompt the user to enable write settings access
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
              }
            });
  }

  /**
   * Both buttons share one listener and are told apart by the choice argument; the cancel listener
   * covers back presses and taps outside.
   */
  private void showPermissionDialog(String permissionText, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(permissionText)
            .setPositiveButton(R.string.ok, callback)
            .setNegativeButton(R.string.cancel, callback)
            .setOnCancelListener(cancelCallback);
    // Create the AlertDialog object and show it
    android.support.v7.app.AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The pending request is cleared after every result, including request codes handed to the
    // superclass.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingRequestItem = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the settings screen re-checks canWriteSettings itself instead of using
    // resultCode. When allowed and a request is still pending, the flow moves on to the storage
    // permission step; otherwise the request is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingRequestItem != -1) {
            requestSoundWithPermission(pendingRequestType, pendingRequestItem);
          }
        }
        else {
          pendingRequestType = -1;
          pendingRequestItem = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Names the sound type for error messages; any type other than ringtone, notification or alarm
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
   * phone when a ringtone is asked for. Each failure shows a long toast. For example, a device
   * without telephony refuses TYPE_RINGTONE but accepts TYPE_ALARM. On success SetRingtoneService
   * gets the item, the playlist folder and the type.
   */
  private void setAsSound(int item, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        // An invalid index leaves the item null, which falls through to the "could not get
        // selected item" toast.
        if (playlist.isValidIndex(item)) {
          audioItem = playlist.getItem(item);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
          }
          else {
            // Start setRingtoneService
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
            return;
          }
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(ringtoneType)),
                      Toast.LENGTH_LONG).show();
      return;
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the text can still be saved and
   * shown after recreation.
   */
  private void setTrackTitle(String text) {
    // Remember the last text that was passed so we can revert back to it
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The list's current index moves first, even if nothing is then sent. The item comes from the
   * adapter, so recyclerView must already be set by onCreate. Playback starts only with an item
   * and a service: the list goes to the service and a play intent carries the row as TRACK_INDEX.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the reference makes refreshPlaybackUi fetch the new track's title from the
      // service.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // Not bound yet: the play intent itself is used to bind, and onServiceConnected refreshes
        // the controls when the bind completes.
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * false while the cache service is unbound or the name is null or empty; otherwise checks the
   * file system at the path the service reports.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Matches cache entries with the files on disk and with the player's state on a worker thread,
   * reading the activity's fields through activity, which must be set before execute. It returns
   * whether anything changed, and onPostExecute redraws the list. onStop cancels it, and the loops
   * check isCancelled before each row.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio195591 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentList = activity.playlist;
      boolean playlistDirty = false;
      if (currentList != null && activity.audioCacheService != null) {
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is compared instead, so no row
          // counts as the playing track.
          AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int fileCount = activity.playlist.size();
          playlistDirty = false;
          for (int i = 0; i < fileCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String targetUrl = item.uri;
              boolean isPlayingTrack = item.isSameAs(playingItem);
              if (activity.audioCacheService.hasItem(targetUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(targetUrl);
                // An entry flagged as downloaded whose file is absent loses the flag.
                if (cacheItem.downloaded) {
                  // If the file is not cached, mark it
                  if (!activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(targetUrl, false);
                    playlistDirty = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Item is marked as downloaded, check cached file
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(targetUrl, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(targetUrl, CacheItem.CacheState.NONE);
                  }
                  // Both outcomes change the entry, so the list needs a redraw.
                  playlistDirty = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are handed to the download queue again only while downloads are allowed, and only
                // when the item is downloadable and not a live stream.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  // Queued item must have not had a chance to download yet
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!isPlaying || !isPlayingTrack)) {
                  // Clear the "playing" status of items the service isn't playing
                  activity.audioCacheService.setStatus(targetUrl, CacheItem.CacheState.STOPPED);
                  playlistDirty = true;
                }
              }
              // The playing row mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused. In any other state the row is skipped, so its entry is not changed.
              // For example, a service paused on row 3 marks row 3 PAUSED.
              if (isPlaying && isPlayingTrack) {
                // Always show the currently-playing item with the service's state
                CacheItem.CacheState playingState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playingState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    playingState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playingState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(targetUrl, playingState);
                playlistDirty = true;
              }
            }
          }
        }
        else {
          // No audio service
          int fileCount = activity.playlist.size();
          playlistDirty = false;
          for (int i = 0; i < fileCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String targetUrl = item.uri;
              if (activity.audioCacheService.hasItem(targetUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(targetUrl);
                if (cacheItem.downloaded) {
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    // An entry whose file is present needs no change and does not mark the list
                    // dirty.
                    continue;
                  }
                  // The file is not cached, mark it
                  activity.audioCacheService.setDownloaded(targetUrl, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(targetUrl, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(targetUrl, CacheItem.CacheState.NONE);
                  }
                }
                playlistDirty = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(playlistDirty);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean playlistDirty = (Boolean)result;
      if (!isCancelled() && playlistDirty && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private Radio195591.CacheSyncTask cacheSyncTask;
  /**
   * Created in onCreateDialog for the track info dialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields are filled by showTrackInfo, saved and restored across recreation, and
   * bound into the track info dialog by onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The row whose info is being fetched: set by context group 6, used by onPrepareDialog for
   * dialog 3, and cleared by showTrackInfo or a cancel. Saved as a Parcelable so a recreated
   * activity resumes the fetch.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running fetch; cancelled in onDestroy or when the progress dialog is cancelled.
   */
  TrackInfoTask trackInfoTask;

  private static String getEventName() {
    String eventName = "onClick";
    eventName = "Radio".toLowerCase() + "_event";
    return eventName;
  }

  /**
   * Builds "title (artist, album, year)" using only the non-empty parts, comma-separated, then
   * adds a space and the URI when the item's URI is shareable. For example, title A, no artist,
   * album B and year Y give "A (B, Y)". Without a title the URI alone is used. The text is wrapped
   * in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          // Append the details in brackets
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public void onItemClick(int itemId) {
    // Invoke the given item
    if (itemId < 0) {
      return;
    }
    playTrack(itemId);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
    // Add a context menu to the item
    if (playlist != null && playlist.isValidIndex(itemId)) {
      AudioItem item = playlist.getItem(itemId);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasPhone()) {
        menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, itemId, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String activityType = "Activity";
    activityType = "Radio";
    return activityType;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String activityTitle = "Activity Title";
    activityTitle = getString(R.string.Radio195591_activity_title);
    return activityTitle;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    boolean showInList = true;
    // The second assignment decides the result: false.
    showInList = false;
    return showInList;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the static checker with the "material" key.
    return sharedState.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    boolean result = false;
    result = false;
    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio195591_activity_title);

    // Inflate playback controls
    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps whatever id its own layout gives it.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must provide this view; later code uses recyclerView without null checks.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // use this to improve performance if changes aren't content changes
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }

    boolean restoredTrackInfoDialog = false;

    // Restore data
    if (savedInstanceState != null) {
      // Keys match onSaveInstanceState. A pending track info item also counts as a restored
      // dialog, which makes the playlist load below use a max age of 0.
      restoredTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredTrackInfoDialog;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoredTrackInfoDialog = true;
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

        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Read only on first creation, so a rotation does not restart the requested track.
    if (intent != null && savedInstanceState == null) {
      // Store the index of the song to play immediately
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // With the manager idle: an expandable list asks for the saved file, while a fixed one is
    // built from the resource arrays with repeat OFF and the saved shuffle mode and shown at once.
    if (!Radio195591_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio195591_track_types, R.array.Radio195591_track_files);
      // If playlist is expandable, load the last expanded one
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed while a track info dialog is
        // showing or being restored.
        loadPlaylistIfStale(!showingTrackInfo && !restoredTrackInfoDialog ? 24 * 60 * 60 * 1000L : 0L);
      }
      // Otherwise just use the static one in the resources
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195591/radio_playlist_586937_236164_195591";
        Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                R.array.Radio195591_track_files,
                R.array.Radio195591_track_titles,
                R.array.Radio195591_track_descriptions,
                R.array.Radio195591_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getPlaylistMode();
        loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
        loadedExpander.ownerClassName = getClass().getName();
        playlist = loadedExpander.build();
        refreshList();
      }
    }
    else {
      // With the manager busy, the flags are computed only on first creation because restored
      // state already carries them. The spinner shows if an expansion is running, and the result
      // arrives once onStart registers the receiver.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio195591_track_types, R.array.Radio195591_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio195591_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up ad
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Determine current orientation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme for the toolbar theme's own text color.
    applyToolbarTheme(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int normalSwatch, int accentSwatch) {
    if (normalSwatch != -1) {
      toolbarSwatch = normalSwatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatch);
      }
    }
    applyToolbarTheme(accentSwatch);
  }

  /**
   * With -1 the text color comes from the toolbar theme attribute; if that does not resolve, the
   * previous color stays. The accent color is derived from the theme and the text color, and the
   * text color tints the buttons, the title and the time.
   */
  private void applyToolbarTheme(int textColor) {
    // If no color specified, use the color in the toolbar theme
    if (textColor == -1) {
      int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeAttr != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
        toolbarTextColor = textColor;
      }
    }
    else {
      toolbarTextColor = textColor;
    }

    // Calculate accent color for the toolbar theme
    toolbarAccentColor = toolbarTextColor;
    int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeAttr != 0) {
      toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), toolbarTextColor);
    }

    ImageView playImg = (ImageView)findViewById(R.id.play);
    if (playImg != null) {
      playImg.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImg = (ImageView)findViewById(R.id.pause);
    if (pauseImg != null) {
      pauseImg.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarTextColor);
    }
    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(toolbarTextColor);
    }
    // Re-tint the buttons
    ImageView stopImg = (ImageView)findViewById(R.id.stop);
    if (stopImg != null) {
      stopImg.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void expandPlaylist() {
    // The intent targets the application context. The manager's static slot gets a freshly built
    // list before the EXPAND intent starts, together with the resource ids, the file name and
    // SAVE_AFTER_EXPANDING. The outcome is a PLAYLIST_EXPANDED broadcast or an ERROR with
    // ERROR_EXPANDING.
    Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio195591_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio195591/radio_playlist_586937_236164_195591";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio195591_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195591_track_files);
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195591_track_titles);
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195591_track_descriptions);
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195591_track_types);
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195591_playlist.json");
    playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    updateRefreshAction();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private int rotation = -1;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Set up ad
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        return;
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return;
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return;
      }
      else if (id == R.id.prev) {
        // prev button behavior differs if this is the current playlist
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          // Only the highlighted current row changes; the service is not told.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }
      else if (id == R.id.next) {
        // next button behavior differs if this is the current playlist
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }
      else if (id == R.id.indicator_shuffle) {
        // Switch from current shuffle mode to the other one
        Playlist.ShuffleMode currentMode = getPlaylistMode();
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        return;
      }
      else if (id == R.id.indicator_repeat) {
        // Cycle to the next repeat mode
        Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        final int repeatOffResId = R.string.repeat_is_off;
        final int repeatOneResId = R.string.repeating_current_song;
        final int repeatAllResId = R.string.repeating_all_songs;

        switch (currentRepeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(repeatOneResId));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(repeatAllResId));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(repeatOffResId));
            break;
          default:
            break;
        }
        return;
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // Start the service
      Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
      // BIND_AUTO_CREATE creates the player service if it is not running; the START action carries
      // player type 3.
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register with LocalBroadcastManager
    if (audioServiceReceiver == null) {
      // Register receiver for service events
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      // The intent filter still matches broadcasts that carry no categories, because only
      // categories present on an intent must appear in the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Register with LocalBroadcastManager
    if (setRingtoneReceiver == null) {
      // Register receiver for service events
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Register with LocalBroadcastManager
    if (playlistManagerReceiver == null) {
      // Register receiver for service events
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195591.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio195591_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Load playlist unless it was just saved
        loadPlaylistIfStale(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Store current position in the playlist
    savePlaybackState();

    activityRetained = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Retain this activity
    activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save current list
    if (playlistExpandable && !Radio195591_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel cache sync task
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from service
    if (serviceBound) {
      // Both binding flags are cleared so the next onStart binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(audioCacheServiceConnection);
      cacheBound = false;
    }

    // Unregister with LocalBroadcastManager
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // Unregister with LocalBroadcastManager
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    // Unregister with LocalBroadcastManager
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (currentTimeView != null) {
      // Without this the progress chain would keep posting every second while music plays.
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // Dropped view references are looked up again by setTrackTitle and the Stopped handler after a
    // restart.
    trackTitleView = null;
    seekBar = null;
    // onServiceConnected restarts the blink if playback is still paused.
    if (blinkHandler != null) {
      blinkHandler.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    // Stop the refresh progress
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // Terminate any running info task
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Persist data
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionShown) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item = shareMenu;
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        // refreshMenuItem is set by now, so this expands the action view and clears the pending
        // flag.
        updateRefreshAction();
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String nowPlayingText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          // First get the track name from the service
          String trackName = audioService.getNowPlayingText();
          // The "no track" placeholder is never shared as a track name.
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, trackName);
          }
          // Then append the stream address, if there is one
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        // An empty share text falls back to the station name for stationIndex.
        if (nowPlayingText.length() == 0) {
          // Empty share text falls back to the station at stationIndex.
          nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }
    if (!handled) {
      // Switch failed, now check the parent
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    else {
      return true;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Invoke context menu commands
    int itemId = item.getItemId();
    if (itemId == -1) {
      // Switch failed, now check the parent
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          // Write-settings access comes first; once granted, request code 50 continues to the
          // storage permission step.
          if (canWriteSettings()) {
            requestSoundWithPermission(1, itemId);
            return true;
          }
          else {
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestSoundWithPermission(2, itemId);
            return true;
          }
          else {
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestSoundWithPermission(3, itemId);
            return true;
          }
          else {
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          // Share (Default)
          int errorResourceId = -1;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String audioName = buildNowPlayingText(audioItem);
              if (audioName.length() == 0) {
                audioName = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, audioName);
            }
            else {
              errorResourceId = R.string.error_could_not_get_selected_item;
            }
          }
          else {
            errorResourceId = R.string.error_no_playlist;
          }
          if (errorResourceId == -1) {
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          else {
            Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 6:
        // Track Info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // showDialog(3) shows the progress dialog, and onPrepareDialog then starts the fetch
            // for this pending item.
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      case 11:
        // Download and play when ready
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Create the pending intent for playing the clicked track
            int newRequestCode = IdGenerator.next();

            Playlist nowPlaying = playlist;

            final String title = audioItem.title;

            // The play intent carries the row, player type, playlist id, manager prefix and title,
            // plus a pending LOAD intent so this playlist can be reloaded when the play intent
            // runs later.
            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            if (nowPlaying != null) {
              playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", nowPlaying.id);
            }
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195591_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
            }

            // Wrap the play intent in a load intent
            Intent loadIntent = Radio195591_PlaylistManager.createLoadIntent(this, "Radio195591_playlist.json");

            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // Wrap the play intent in a pending intent
            PendingIntent pendingIntent = PendingIntent.getService(this, newRequestCode, playIntent, 0);

            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts the
            // service with the autoplay intent attached.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, pendingIntent);
            }
            else {
              // Start cache service if necessary
              intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
              intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case 12:
        // Download Media
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            }
            else {
              // Start cache service if necessary
              intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;
      case 13:
        // Cancel Download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        // Play
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the row is the current track of this list in the service;
          // any other row does nothing.
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 17:
        // Stop
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 18:
        // Cancel/Delete Streaming Cache
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The current track stops before its cached progress is reset to 0; other rows only
            // get the reset when the cache service is bound. isCurrentTrack then means "something
            // changed" and triggers a redraw.
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            isCurrentTrack = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            isCurrentTrack = true;
          }

          if (isCurrentTrack) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        // Clear Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // Deletion goes through the bound cache service, or through a DELETE intent when
              // unbound.
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            else {
              intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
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
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Hide the dialog
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // Hide the dialog
                    showingTrackInfo = false;
                  }
                })
                .create();
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Bind the stored data to the dialog
        if (showingTrackInfo && trackInfoView != null) {
          // The Title
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // The Artist
          View artistView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistView != null) {
              artistView.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          // The Album
          View albumView = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumView != null) {
              albumView.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          // The Year
          View yearView = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearView != null) {
              yearView.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          // The Shoutcast Status
          View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          // The Description
          View descriptionView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionView != null) {
              descriptionView.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Restore scroll position of scrollview
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved scroll runs after the new text has gone through layout.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // Start fetching the info for the pending item
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          // A live stream is fetched with StreamInfoTask unless its URI equals lastBadHtml, in
          // which case empty info is shown at once. Assets are read from the APK through a file
          // descriptor, and other items use RemoteInfoTask.
          if (item.type.isLiveStream()) {
            if (differsFromLastBadHtml(item.uri)) {
              pendingTrackInfoItem = item;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamInfo info) {
                  showTrackInfo(item, info);
                }
              };
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else {
            pendingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(StreamInfo info) {
                showTrackInfo(item, info);
              }
            };
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                final String audioFilename = item.uri;
                String filepath = playlist != null ? playlist.folder : null;
                // For example, folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
                // folder leaves the file name alone.
                String audioPath = filepath != null && !"".equals(filepath) ? filepath + "/" + audioFilename : audioFilename;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  // A missing asset still ends in the info dialog, with empty info, on a later
                  // message rather than inside onPrepareDialog.
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With nothing pending, for example after a recreation that finished the fetch, the
          // progress dialog is removed on the next message.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                // Hide the progress dialog
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Clears the task state at once, then on the handler's thread removes the progress dialog, fills
   * the info fields and shows dialog 2. With stream data the song title follows the item title
   * after two line separators, and the shoutcast block lists status, current and unique listeners,
   * peak, max and bitrate, one per line. Artist, album and year are cleared.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo stream) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Hide the progress dialog
          removeDialog(3);

          // Build a string to display current content info
          String nowPlayingText;
          // StreamInfo.empty() is compared by reference. Any other object is treated as real
          // stream data.
          if (stream != null && stream != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            if (stream.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + crlf + crlf + stream.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // A non-zero status shows as online and zero as offline.
            nowPlayingText = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, stream.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, stream.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, stream.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            nowPlayingText = "";
          }
          trackInfoShoutcast = nowPlayingText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Saved and restored under "LastBad7Html"; a live stream whose URI equals it skips the network
   * fetch. volatile makes writes from any thread visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * true only for a non-null URI that differs from lastBadHtml, so a null URI shows empty info
   * without a fetch.
   */
  private boolean differsFromLastBadHtml(String newHtml) {
    return (newHtml != null && !newHtml.equals(lastBadHtml));
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
