/*
 * Shows a radio playlist in a list with play, pause and stop controls, and keeps that list, the
 * bound AudioService and the bound AudioCacheService in agreement. onStart binds both services and
 * registers local receivers for player, ringtone and playlist-manager broadcasts, and onStop saves
 * the playlist and undoes all of that. The playlist is either built straight from track resources
 * in onCreate or loaded and expanded by Radio195569_PlaylistManager, whose broadcasts install it
 * through PlaylistManagerReceiver and adoptServicePlaylist. Track info takes a fixed path: a
 * context-menu choice sets pendingTrackItem and opens the progress dialog, onPrepareDialog starts
 * a fetch task, and showTrackInfo fills the trackInfo fields before opening the info dialog.
 * Setting a ringtone first needs system write-settings access, then storage permission, and the
 * request code and row index are carried across those steps in shared fields.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons, the row-click listener and the row
 * context-menu builder for PlaylistAdapter, so all three kinds of user input arrive at methods of
 * this activity.
 */
public class Radio195569 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;

  /**
   * One checker is shared by every instance of the screen; isParentReachable asks it whether the
   * parent screen can be reached from here.
   */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  /**
   * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; share texts fall back
   * to the station name looked up with this index when there is nothing else to say.
   */
  int stationIndex = -1;
  /**
   * Set only when onToolbarSwatchReady gets a vibrant color other than -1; it is also painted onto
   * the music controls background.
   */
  private int toolbarColor;
  /**
   * Starts as a translucent white in ARGB form (alpha 0xDF) and is replaced by applyToolbarColors
   * with either the swatch accent or the toolbar theme's text color.
   */
  private int accentColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
   * onServiceConnected and refreshList first has both a playlist and a service plays it and resets
   * it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When set without an explicit track, the first track (index 0) is played once the service and
   * the playlist are both available; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and which actions
   * onContextItemSelected will carry out, so a disabled action is refused even if its menu group
   * id arrives.
   */
  private boolean shareAllowed = true;
  private boolean ringtoneAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean shareMenuVisible = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the track resources must be expanded by the playlist manager rather than built in
   * place; it decides whether onStop saves the playlist and whether onRestart reloads it, and it
   * survives recreation through the saved state.
   */
  private boolean playlistExpandable;
  private Playlist playlist;

  /**
   * Alternates on each blinker tick so the current-time text shows and hides in turn.
   */
  private boolean blinkState = false;

  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView titleView;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
   * restored, and compared with the no_track string before blanking the title.
   */
  private String statusText;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * serviceBound becomes true only in onServiceConnected, while serviceBinding is raised as soon
   * as bindService is requested; onStart checks both so a second bind is not issued while one is
   * still pending, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Dropped when the cache service disconnects so no operation is held for a service that is gone.
   */
  private CacheLoader pendingCacheOp;

  /**
   * Remembers that the refresh spinner should run but the refresh menu item did not exist yet;
   * onCreateOptionsMenu starts the spinner later when this is set.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and saved across recreation.
   */
  private boolean needRefresh;
  private MenuItem refreshMenuItem;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playbackSource = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a quick run of mode messages replaces the shown text
   * instead of stacking new toasts.
   */
  private Toast toast = null;

  // Toggles the visibility of the current time while playback is paused
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The time view is found lazily by setCurrentTime, so the blinker does nothing until it has
      // been looked up.
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipped after use, so with the initial false the first tick hides the time, the second
        // shows it, and so on.
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder handed back by the cache service is unwrapped through ServiceBinder's
      // serviceRef, so the service must return that binder type in this process or the cast fails.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected first, and only then is this screen's own cache file
      // merged into the cache and deleted.
      audioCacheService.setCurrentFile("audio_cache.dat");
      // Merge the activity's cache file into the cache
      audioCacheService.mergeAndDeleteCache("Radio195569_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // On disconnect the bound flag drops and any pending cache operation is discarded, so later
      // code falls back to sending intents to the cache service.
      cacheBound = false;
      pendingCacheOp = null;
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The player binder is unwrapped the same way as the cache binder, through ServiceBinder's
      // serviceRef.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Brings the title, time and buttons up to date as soon as a service reference exists, since
      // refreshPlaybackUi does nothing without one.
      refreshPlaybackUi();

      // If the audio service is paused, start the progress blinker
      if (audioService != null && isPlaybackActive()) {
        // A paused player at bind time restarts the blinking time display, which onStop had
        // stopped.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) progressBlinker.start();
        }
      }

      // Reconciles the two playlists: if the service already holds a playlist that isSamePlaylist
      // accepts, this screen switches to the service's instance so both share one current index
      // and state; if the service has none or an empty one, it receives this screen's playlist.
      if (playlist != null && audioService != null) {
        // If the audio service has a playlist, get it
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Replacing the local reference and the adapter's playlist makes row highlighting
            // follow the service's own copy from now on.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // The audio service does not have a playlist; give it our playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // An explicit auto-play index wins over the pending flag: with AutoPlayTrack 2, track 2
        // plays and both markers are cleared; with only the flag set, track 0 plays.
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
    public void onServiceDisconnected(final ComponentName name) {
      // Only the bound flag is cleared; the audioService reference is kept until onDestroy sets it
      // to null.
      serviceBound = false;
    }
  };

  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);

      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Moves the local playlist's cursor first, then plays only when the adapter has an item at that
   * index and a service is bound; with no service the cursor still moves but nothing starts.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

    if (item != null && audioService != null) {
      // The playlist is pushed to the service on every play so the TRACK_INDEX extra refers to the
      // same list the service holds.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      // The action and the target class come from the bound service itself, so the intent always
      // reaches the running player implementation.
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);

      // startService is used so playback keeps running after this screen unbinds in onStop.
      startService(intent);
      // Clearing the cached title view makes the next refreshPlaybackUi look it up again and write
      // the service's now-playing text, because that method only sets the title when the view
      // reference is null.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null) return;

    if (playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      // Items with data get their title as the header and a track-info entry; a row with no item
      // gets a generic header and no info entry.
      if (item != null) {
        menu.setHeaderTitle(item.title);

        // "Get Track Info"
        menu.add(CONTEXT_MENU_GET_TRACK_INFO_ID, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices that have a phone radio, because setRingtone
      // refuses ringtones without telephony.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundAllowed) {
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundAllowed) {
        menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE_LINK_ID, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  private boolean hasTelephony() {
    // Starts as true, so a device that returns no TelephonyManager counts as having telephony;
    // only a reported phone type of NONE makes it false.
    boolean retval = true;

    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        retval = false;
      }
    }

    return retval;
  }

  private boolean isPlaybackActive() {
    // True only when both the service and this playlist exist and the service's playlist counts as
    // the same list; broadcasts, button states and the time display are all gated by this.
    boolean retval = false;

    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(servicePlaylist)) {
        retval = true;
      }
    }

    return retval;
  }

  private void setTrackTitle( String title ) {
    // The text is stored before the view check, so a title set while the layout is missing still
    // reaches onSaveInstanceState.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) titleView.setText( statusText);
  }

  private void setCurrentTime( String time) {
    // Looked up once and cached; onStop does not clear this reference, unlike the title view and
    // the seek bar.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void refreshPlaybackUi() {
    // Nothing is updated when the service is playing some other playlist, so this screen never
    // shows another playlist's progress.
    if (audioService != null && isPlaybackActive()) {
      if (audioService.hasCurrentTrack()) {
        // The title is only written when the cached view was cleared, by onStop or playTrack;
        // otherwise title changes arrive through the NOW_PLAYING_TEXT_CHANGED broadcast.
        if (titleView == null) setTrackTitle( audioService.getNowPlayingText());
        // Initialize the current time
        int currentPosition = audioService.getPosition();
        // A position of -1 from the service means no position is known, and the display falls back
        // to "0:00".
        if (currentPosition != -1) {
          setCurrentTime(TimeFormatter.format(currentPosition));
        } else {
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          // Removing before posting keeps at most one progress update queued, so repeated
          // refreshes do not speed up the one-second tick.
          if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
          if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTime("0:00");
      }

      // Runs even without a current track, so the play and pause buttons always match the service
      // state while this playlist is active.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private Runnable progressUpdater = new Runnable() {
    // Runs once a second while the service reports playing and stops rescheduling itself as soon
    // as it does not, so a pause or stop ends the loop without any explicit cancel.
    @Override
    public void run() {
      if (audioService != null) {
        // If there is no seek bar, update the current time.
        // Otherwise, update the seek bar
        if (seekBar == null) {
          // Without a seek bar only the time text changes; positions are in the units
          // TimeFormatter.format expects from audioService.getPosition.
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) setCurrentTime(TimeFormatter.format(currentPosition));
          else setCurrentTime("0:00");

          // Update only while playback is active
          if (audioService.isPlaying()) {
            // The reschedule is posted on the same view whose callbacks refreshPlaybackUi and
            // onStop remove.
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        } else {
          // With a seek bar, the bar and the time text are both set from one position reading, so
          // they cannot disagree.
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }

          // Update only while playback is active
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast while the service is on a different playlist, so stray state from
     * another screen never reaches these controls.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!isPlaybackActive()) return;

      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold the exact name of a PlaybackState constant, because
        // Enum.valueOf throws for an unknown or null name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Preparing shows the pause button at once, ends any blinking and resets progress to
          // zero before audio actually starts.
          case Preparing:
            if (audioService!= null) setTrackTitle( audioService.getNowPlayingText());
            updatePlayPauseButtons(true);

            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          // Stopped resets progress, shows play, and blanks the title unless it already reads as
          // the no_track text; the seek bar is looked up here if it was not cached yet.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);

            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle( "");
            }
            break;

          // Playing refreshes everything, which also restarts the one-second progress loop, and
          // makes sure the time is steadily visible.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);

            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused only flips the buttons and starts blinking; the progress loop ends by itself
          // because isPlaying is now false.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) progressBlinker.start();
            break;

          default:
            // ignore
            break;
        }

        // Every state change redraws all rows so each row's play-state indicator matches the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

        // Both branches show the broadcast position, falling back to 0 when the extra is missing;
        // only the seek bar update depends on the bar existing.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          final int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }

      } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // If there was a new Now Playing text, show it. Otherwise, show the "No track" string
        final String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        String newTrackTitle;

        // Non-empty text is shown unless the service is stopped and the title is not already
        // no_track, in which case it is blanked; for example, text "Song" while stopped with title
        // "Old" gives an empty title, and empty text always gives no_track.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          newTrackTitle = nowPlayingText;
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              newTrackTitle = "";
            }
          }
        } else {
          newTrackTitle = getString(R.string.no_track);
        }
        setTrackTitle( newTrackTitle);

      } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        // A service error message replaces the track title; a broadcast without a message changes
        // nothing.
        final String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

        if (message != null) setTrackTitle(message);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when the service is playing this screen's playlist; otherwise
    // play shows, so isPlaying true while the service is on another list still leaves play
    // visible.
    boolean trulyPlaying = isPlaying && isPlaybackActive();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (trulyPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (trulyPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * True while the track-info dialog is up; cleared by its OK button or by cancel, saved across
   * recreation, and read by onPrepareDialog before it fills the dialog.
   */
  boolean showingTrackInfo;
  /**
   * These strings are what onPrepareDialog shows; showTrackInfo fills them, and
   * onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the description area, captured on save and re-applied once the restored
   * dialog has been laid out.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * Item whose info is being fetched; it is saved as a parcelable so a recreated screen still
   * knows which item the progress dialog belongs to, and it is cleared on success, error or
   * cancel.
   */
  AudioItem pendingTrackItem;
  /**
   * Task currently fetching info, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  TrackInfoTask activeTask;
  /**
   * Compared against a stream URI by isNewHtml; a match skips the station-info fetch and shows the
   * item without station data. It is also saved and restored with the instance state.
   */
  volatile String lastFailedHtml;
  /**
   * Created on the thread that builds the activity, so results that arrive on task threads are
   * posted here to touch dialogs and toasts.
   */
  private final Handler handler = new Handler();

  private String describeItem(AudioItem item) {
    // Builds share text of the form title (album, artist, year) followed by a shareable URI,
    // wrapped in the listening_to string; for example title "A", artist "B", year "1999" and no
    // album give "A (B, 1999)".
    String description = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesis is only added when at least one of album, artist and year is non-empty,
        // and the parts are joined with ", " in that fixed order.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;
            if (hasArtist) title += ", " + artist;
            if (hasYear) title += (", " + year);
          } else if (hasArtist) {
            title += "" + artist;
            if (hasYear) title += (", " + year);
          } else if (hasYear) {
            title += "" + year;
          }

          title += ")";
        }

        // The URI follows the title after one space, and only when the item reports it as
        // shareable.
        if (item.hasShareableUri()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }

        description = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) description = item.uri;
      }
    }

    return getString(R.string.listening_to, description);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case PROGRESS_DIALOG:
        // An indeterminate spinner; the fetch it waits for is started in onPrepareDialog, not
        // here.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the task and removes the dialog outright, so the next showDialog
            // builds a new one and onPrepareDialog starts a fresh fetch.
            if (activeTask != null) {
              activeTask.cancel(true);
              activeTask = null;
              pendingTrackItem = null;

              removeDialog(PROGRESS_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      // The view is filled only when showingTrackInfo is set, which showTrackInfo and restored
      // state both ensure before the dialog is shown.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView tv;

          tv = ((TextView) trackInfoView.findViewById(R.id.title_text));
          if (tv != null) {
            // An empty or missing title falls back to the track_has_no_title text instead of an
            // empty line.
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // Each optional section has a heading, a divider line and a text view that are shown or
          // hidden together, so a missing value leaves no empty heading behind.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          tv = ((TextView) trackInfoView.findViewById(R.id.artist_text));
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          tv = ((TextView) trackInfoView.findViewById(R.id.album_text));
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          tv = ((TextView) trackInfoView.findViewById(R.id.year_text));
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          tv = ((TextView) trackInfoView.findViewById(R.id.description_text));
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after layout, when the description has its height
              // and the saved offset can be reached.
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
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == PROGRESS_DIALOG) {
      // Use the pending item, if there is one
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams get the station info; assets and other tracks get their metadata.
        if (item.type.isLiveStream()) {
          // Live stream
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            Downloader.DownloadListener client = new Downloader.DownloadListener() {
              // Both callbacks may run off the UI thread: onResult goes through showTrackInfo,
              // which posts to the handler, and onError clears the fetch state and posts the
              // dialog removal and toast.
              @Override
              public void onResult(final StreamInfo streamInfo) {
                showTrackInfo(item, streamInfo);
              }

              @Override
              public void onError(final String url, final int code) {
                activeTask = null;
                pendingTrackItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(PROGRESS_DIALOG);
                      Toast.makeText(Radio195569.this,
                          getString(R.string.error_unable_to_get_station_info, url),
                          Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };

            // The task is stored before it starts so cancel and onDestroy can reach it at any
            // point while it runs.
            StreamInfoTask task = new StreamInfoTask(client);
            activeTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          // Remember the pending item -- it is needed when the metadata is loaded
          pendingTrackItem = item;

          TrackInfoTask.Listener client = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(final StreamInfo info) {
              showTrackInfo(item, info);
            }

            // Error path: the fetch state is cleared first, then the dialog removal and the toast
            // naming the URL are posted to the UI thread.
            public void error(final String url) {
              activeTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    Toast.makeText(Radio195569.this,
                        getString(R.string.error_unable_to_get_track_info, url),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          };

          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(client);
            activeTask = task;
            try {
              String url = item.uri;
              String audioFolder = playlist != null ? playlist.folder : null;
              // The asset path is the playlist folder joined with the item URI when a folder is
              // set, for example folder "music" and URI "a.mp3" give "music/a.mp3"; otherwise the
              // URI is used as it is.
              String assetPath = audioFolder != null && !"".equals(audioFolder)
                  ? audioFolder + "/" + url : url;
              AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{fileDescriptor});
            } catch (IOException e) {
              e.printStackTrace();

              activeTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    Toast.makeText(Radio195569.this,
                        getString(R.string.error_unable_to_open_asset, item.uri),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(client);
            activeTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // Without a pending item there is nothing to fetch, so the spinner is removed; posting
        // lets the current showDialog call finish first.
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
  }

  @Override
  protected void onDestroy() {
    // Cancel the track info task
    if (activeTask != null) {
      activeTask.cancel(true);
      activeTask = null;
    }

    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  private boolean isNewHtml(String html) {
    // True for any non-null URI that differs from lastFailedHtml; a null URI counts as not new.
    return html != null && !html.equals(lastFailedHtml);
  }


  /**
   * May be called from a task thread: the fetch state is cleared at once and all dialog work is
   * posted to the handler.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
    activeTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_DIALOG);

          String description, showTitle;

          // Station info for an Internet radio stream, if there is any
          if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            showTitle = item.title;
            if (trackInfo.getSongTitle().length() > 0) {
              showTitle += newLine + newLine + trackInfo.getSongTitle();
            }

            // Any non-zero status reads as online; the following lines show current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            description = getString(trackInfo.status != 0?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                newLine +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                newLine +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                newLine +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            description = "";
            showTitle = item.title;
          }

          // Artist, album and year are blanked so only the title, station and description sections
          // appear, since this path gives no tag data for them.
          trackInfoTitle = showTitle;
          trackInfoShoutcast = description;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // The flag is raised before showDialog so onPrepareDialog fills the view instead of
          // leaving it as it was.
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio195569_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // Return true if this activity does its own custom window color.
    return false;
  }

  private static String buildEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isToolbarEnabled() {
    // Tells whether the toolbar should be used or not
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Possible parent screens come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // The parent check runs through the shared helper with the "material" key.
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int vibrant, int accent) {
    if (vibrant != -1) {
      toolbarColor = vibrant;

      // Give the music controls section the background color
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(accent);
  }

  private void applyToolbarColors(int newColor) {
    // The accent comes from the argument, or for -1 from the toolbar theme's text color when that
    // theme attribute resolves; if it does not resolve, the previous accent stays.
    if (newColor == -1) {
      // Get accent color
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      accentColor = newColor;
    }

    // Get the tint color
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView iv;
    iv = (ImageView) findViewById(R.id.play);
    // SRC_IN keeps each icon's shape and replaces its color with the accent, so the play, pause
    // and stop glyphs and both text views share one color.
    if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView tv;
    tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(accentColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(accentColor);

    iv = (ImageView) findViewById(R.id.stop);
    if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        // Play sends the playlist's current index, or 0 without a playlist, to the bound service;
        // with no service bound the tap does nothing.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause and stop only send the service's own action intents; the UI follows through the
        // STATE_CHANGED broadcast.
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service while it plays this playlist; otherwise only the
        // local cursor moves and rows are redrawn, and without a playlist a toast explains it.
        if (isPlaybackActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaybackActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes only: SEQUENTIAL becomes SHUFFLE and any other
        // mode becomes SEQUENTIAL.
        ShuffleMode newShuffleMode = getPlaylistMode() == ShuffleMode.SEQUENTIAL ?
            ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;

        setShuffleMode(newShuffleMode, newShuffleMode == ShuffleMode.SHUFFLE
            ? getString(R.string.audio_shuffle_is_on)
            : getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        RepeatMode newRepeatMode;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
        // from OFF, so the first tap picks ONE_TRACK.
        RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

        switch (repeatMode) {
          case OFF:
            newRepeatMode = RepeatMode.ONE_TRACK;
            setRepeatMode(newRepeatMode,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            newRepeatMode = RepeatMode.ALL_TRACKS;
            setRepeatMode(newRepeatMode,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            newRepeatMode = RepeatMode.OFF;
            setRepeatMode(newRepeatMode,
                getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  private void showToast(final String text) {
    // Null or empty text is ignored; otherwise the one shared toast gets the new text and is shown
    // again.
    if (text != null && text.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Stores the mode on both the local and the service playlist so either one survives alone, then
   * persists it under PLAYLIST_MODE, where getPlaylistMode reads it first.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    // Store the mode in this playlist and in the audio service's playlist
    if (playlist != null) playlist.shuffleMode = mode;

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the saved mode is in place before any later read of
        // these preferences.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  private void setRepeatMode(RepeatMode repeatMode, String message) {
    // The service receives the mode through its setter, the local playlist through its field, and
    // REPEAT_MODE in preferences is what PLAYLIST_LOADED applies to a reloaded playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) playlist.repeatMode = repeatMode;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // If the share menu option is visible, make it an action item always
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Show or hide the refresh action item
    if (needRefresh) {
      // The refresh item is captured so showProgress and stopRefreshSpinner can expand and
      // collapse its action view.
      refreshMenuItem = menu.findItem(R.id.refresh);

      // If we should be showing our progress, then start it now
      if (refreshInProgress) showProgress();

    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    boolean handled = true;

    RepeatMode repeatMode;
    ShuffleMode shuffleMode;

    switch (itemId) {
      default:
        handled = false;
        break;

      case R.id.share:
        String message = "";

        // Share text prefers the service's now-playing text, when it is not no_track, plus its
        // item's shareable URI; else the playlist's current item via describeItem; else the
        // station name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (message.length() > 0) message += " ";
            message += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          message = describeItem(audioItem);
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_on:
        // After the mode is stored, handled is reset to false so the superclass also receives
        // these items.
        shuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      case R.id.goto_current_track:
        // This entry only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // Save the current list position
        savePreferences();
        // Start the spinner and expand the playlist.
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
    }

    if (!handled) handled = super.onOptionsItemSelected(menuItem);

    return handled;
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int index = menuItem.getItemId();
    boolean handled = true;

    if (index != -1) {
      Intent intent = null;
      int groupId = menuItem.getGroupId();

      switch (groupId) {
        case CONTEXT_MENU_RINGTONE_ID:
          // Each sound type first needs system write-settings access; with it, the flow moves to
          // the storage permission, and without it the user is sent to the settings screen first.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(PERMISSION_SET_RINGTONE_REQUEST, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_REQUEST, index);
            }
          }
          break;

        case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
          if (notificationSoundAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(PERMISSION_SET_NOTIFICATION_SOUND_REQUEST, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND_REQUEST, index);
            }
          }
          break;

        case CONTEXT_MENU_ALARM_SOUND_ID:
          if (alarmSoundAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(PERMISSION_SET_ALARM_SOUND_REQUEST, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND_REQUEST, index);
            }
          }
          break;

        case CONTEXT_MENU_SHARE_LINK_ID:
          if (shareAllowed) {
            // Sharing a row uses describeItem for that row, not the playing track, with the
            // station name as a fallback.
            if (playlist != null) {
              AudioItem podcastItem = playlist.getItem(index);
              if (podcastItem != null) {
                String shareText = describeItem(podcastItem);

                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
          break;

        case CONTEXT_MENU_PLAY_TRACK_ID:
        // Both play ids lead to the same playTrack call.
        case CONTEXT_MENU_PLAY_TRACK_2_ID:
          // Play the track
          playTrack(index);

          buildEventName();
          getActivityTitleForAnalytics();
          break;

        case CONTEXT_MENU_PAUSE_TRACK_ID:
          if (audioService != null && playlist != null) {
            // Pause and stop act only when the row is the current track of the service's playlist;
            // for any other row they do nothing.
            boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (playingItem) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;

        case CONTEXT_MENU_STOP_TRACK_ID:
          if (audioService != null && playlist != null) {
            boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (playingItem) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;

        case CONTEXT_MENU_RESET_TRACK_ID:
          if (audioService != null && playlist != null) {
            // Reset sets the saved progress of the track's URI back to zero; for the playing row
            // it also stops playback first, and rows are redrawn when a reset happened.
            boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            boolean resetOnce = false;
            if (playingItem) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              resetOnce = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              resetOnce = true;
            }
            if (resetOnce) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;

        case CONTEXT_MENU_GET_TRACK_INFO_ID:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
              // Only the item is stored here; opening the progress dialog makes onPrepareDialog
              // start the right fetch for it.
              item.type.isLiveStream();
              pendingTrackItem = item;
              showDialog(PROGRESS_DIALOG);
            }
          }
          break;

        case CONTEXT_MENU_DOWNLOAD_TRACK_ID:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            // Only downloadable, non-stream items are queued, through the bound cache service or,
            // when unbound, through a DOWNLOAD intent with AUTOPLAY false.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(item.uri);
              } else {
                final Intent cacheServiceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                startService(cacheServiceIntent);
              }
            }
          }
          break;

        case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              // Two distinct request codes from IdGenerator keep the play and load pending intents
              // from matching each other or earlier ones, since PendingIntent matching looks at
              // the request code.
              int intentId = IdGenerator.next();

              Playlist itemPlaylist = playlist;
              String itemTitle = item.title;

              // The deferred play intent carries the track index, playlist id, manager prefix and
              // optional title, plus a pending load intent for the playlist file.
              Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                  this, AudioService.class);
              playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

              if (itemPlaylist != null) {
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", itemPlaylist.id);
              }
              playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio195569_PlaylistManager.getPrefix());
              if (itemTitle != null && !itemTitle.isEmpty()) {
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
              }

              Intent loadIntent = Radio195569_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
              playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

              PendingIntent autoplay = PendingIntent.getService(this, intentId, playIntent, 0);

              // A null pending intent means the play step could not be prepared, and a toast
              // reports it instead of starting the download.
              if (autoplay != null) {
                if (audioCacheService != null) {
                  // Add this track to the download queue
                  audioCacheService.download(item.uri, false, true, autoplay);
                } else {
                  Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplay);
                  startService(downloadIntent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
          // Cancel works only through the bound cache service; with no binding it does nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        case CONTEXT_MENU_DELETE_LOCAL_TRACK_ID:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              // Delete uses the bound service when present and otherwise sends a DELETE intent
              // with the item's URI.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item.uri);
              } else {
                Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  /**
   * Background pass that brings each cache entry's downloaded flag and play state in line with the
   * files on disk and with the player; host must be set before execute, because doInBackground
   * reads everything through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio195569 host;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (host.playlist != null && host.audioCacheService != null) {
        // The network check runs once per pass, so a change during the loop does not affect this
        // pass.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (host.audioService != null) {
          // Find the item the player is on, if it is playing this playlist
          boolean playingSample = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
          AudioItem playingItem = playingSample ? host.audioService.getCurrentItem() : AudioItem.empty();

          // Update the cache state for all displayed items. If this is the currently
          // playing track (if any), check the player status.
          int count = host.playlist.size();
          for (int i = 0; i < count; i++) {
            // Cancellation is checked before each item, so a cancel stops the loop at the next
            // row.
            if (isCancelled()) break;

            AudioItem item = host.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean matchesPlayingItem = item.isSameAs(playingItem);

              // Sync the track status
              if (host.audioCacheService.hasItem(url)) {
                CacheItem ci = host.audioCacheService.getCacheItem(url);
                // A downloaded entry whose file name is empty or whose file is gone is marked not
                // downloaded, since it can no longer play from the cache.
                if (ci.downloaded) {
                  boolean fileExists = host.audioCacheService != null &&
                      !TextUtils.isEmpty(ci.fileName) &&
                      new File(host.audioCacheService.getFilePath(ci.fileName)).exists();

                  // If there is no file, the track can no longer play
                  if (!fileExists) {
                    host.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else {
                  // An entry in the DOWNLOADED state without the flag gets the flag if its file
                  // exists and is reset to NONE if it does not.
                  if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = host.audioCacheService != null &&
                        !TextUtils.isEmpty(ci.fileName) &&
                        new File(host.audioCacheService.getFilePath(ci.fileName)).exists();

                    if (fileExists) {
                      host.audioCacheService.setDownloaded(url, true);
                    } else {
                      host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }

                CacheItem.CacheState state = ci.state;
                // Entries still QUEUED are queued again only when downloads are allowed and the
                // item is downloadable and not a live stream.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    host.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  // If the track is in a playing state, but the player is not playing it, change
                  // the state to stopped.
                  if (!playingSample || !matchesPlayingItem) {
                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Sync the status of the playing track with the player status.
              if (playingSample && matchesPlayingItem) {
                if (host.audioService.isPlaying()) {
                  if (host.audioService.isStreaming()) {
                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (host.audioService.isPaused()) {
                  host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Update the cache state for all displayed items.
          int count = host.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;

            AudioItem item = host.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              // Sync the track status
              if (host.audioCacheService.hasItem(url)) {
                CacheItem ci = host.audioCacheService.getCacheItem(url);
                if (ci.downloaded) {
                  boolean fileExists = host.audioCacheService != null &&
                      !TextUtils.isEmpty(ci.fileName) &&
                      new File(host.audioCacheService.getFilePath(ci.fileName)).exists();

                  // If there is no file, the track can no longer play
                  if (!fileExists) {
                    host.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  } else {
                    continue;
                  }
                } else {
                  if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = host.audioCacheService != null &&
                        !TextUtils.isEmpty(ci.fileName) &&
                        new File(host.audioCacheService.getFilePath(ci.fileName)).exists();

                    if (fileExists) {
                      host.audioCacheService.setDownloaded(url, true);
                    } else {
                      host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else if (host.playlist != null) {
        AudioCacheService service = host.audioCacheService;
      }

      // The result is true when any entry changed, and onPostExecute redraws the rows only in that
      // case.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
      // Nothing to do
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      if (!isCancelled()) {
        // Nothing is redrawn after a cancel or when no entry changed.
        if (changed && host.recyclerView != null) {
          RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask metadataTask;
  /**
   * Request code and row index carried across permission dialogs and the settings screen; -1 means
   * nothing is pending, and every exit path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  private void requestRingtonePermission(int requestCode, final int itemIndex) {
    // Set the pending request code and item, in case it can be handled after the result
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When the platform asks for a rationale, the confirm dialog shows it first and only OK
      // leads on to the system request; Cancel or dismissing clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio195569.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Clear the pending request
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
                // Clear the pending request
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                }
              }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case PERMISSION_SET_RINGTONE_REQUEST:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_SET_NOTIFICATION_SOUND_REQUEST:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_SET_ALARM_SOUND_REQUEST:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // Clear the pending request
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Stores the pending values and asks for confirmation; OK opens the system write-settings screen
   * for this app's package, and onActivityResult picks up the flow from there.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    // Set the pending request code and item, in case it can be handled after the result
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          goToSettings.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
          startActivityForResult(goToSettings, WRITE_SETTINGS_REQUEST_CODE);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          // Clear the pending request
          pendingRequestCode = -1;
          pendingItemIndex = -1;
          break;
      }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
      // Clear the pending request
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }};

    showConfirmDialog(getString(R.string.write_settings_permission_request), l, cancelListener);
  }

  private boolean canWriteSettings() {
    // Before Android M there is no separate write-settings grant, so the answer is true.
    boolean retval = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retval = Settings.System.canWrite(this);
    }

    return retval;
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private void setRingtone(int itemIndex, int ringtoneType) {
    AudioItem item;

    // The external storage state must read "mounted"; otherwise a toast names the sound type and
    // nothing starts.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An out-of-range index counts as no item and shows the could-not-get-item toast.
        item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            // Live streams are refused for every sound type, and the ringtone type is refused on
            // devices without telephony.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // Start the service
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_SET_RINGTONE_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_SET_NOTIFICATION_SOUND_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_SET_ALARM_SOUND_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear the pending request
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the settings screen, the flow continues to the storage step only if writing is now
    // allowed and both pending values are set; otherwise they are cleared.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        // Can handle the pending operation
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          requestRingtonePermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        // Clear the pending request
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private String getRingtoneTypeName(int ringtoneType) {
    // Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
    // any other type.
    int nameResId;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameResId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(nameResId);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean configChanging;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio195569_activity_title);

    // Show the music controls
    ViewStub cc = (ViewStub)findViewById(R.id.music_controls);
    if (cc != null) {
      cc.setLayoutResource(R.layout.radio_controls);
      cc.setInflatedId(View.NO_ID);
      View inflated = cc.inflate();
      if (inflated == null) cc.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // The list must exist in the layout; the calls right after use it without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Set the layout manager and the fixed size option to improve performance
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // If we are in a restored state, restore the track info state
    boolean showTrackInfo = false;
    // stationIndex is given to StationNames as an index. -1 means it has not been set.
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }

    if (savedInstanceState != null) {
      // A restored screen that was showing or fetching track info sets showTrackInfo, which later
      // forces the playlist load to ignore cached files (max age 0).
      showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedHtml = savedInstanceState.getString("LastBad7Html");

      // Look for a pending track info
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackItem != null) {
        showTrackInfo = true;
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

      // Restore the flag that restarts the progress spinner when the menu is ready
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      // Restore the refresh menu item flag
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      // Restore the playlist expansion flag
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get the intent and check whether to auto-play a track
    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreating the screen does not replay
    // the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If the Playlist Manager is busy, wait for its broadcast.
    // Otherwise, load the playlist or build it from the track resources.
    if (!Radio195569_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio195569_track_types,
          R.array.Radio195569_track_files);

      if (playlistExpandable) {
        needRefresh = true;

        long maxAge = showingTrackInfo || showTrackInfo? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        // Build the playlist directly from the track resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195569/radio_playlist_586937_236164_195569";
        Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio195569_track_files,
            R.array.Radio195569_track_titles, R.array.Radio195569_track_descriptions,
            R.array.Radio195569_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();

        refreshList();
      }

    } else {
      // While the manager is busy, its broadcast will bring the playlist; the flags are only
      // recomputed when there is no saved state to restore them from.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio195569_track_types,
            R.array.Radio195569_track_files);
        needRefresh = playlistExpandable;
      }

      // If the Playlist Manager is expanding the playlist, get the progress spinner going
      if (Radio195569_PlaylistManager.isExpanding(this)) {
        showProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the ads
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (defaultDisplay != null) {
      // The current rotation is stored in lastRotation.
      lastRotation = defaultDisplay.getRotation();
    }

    // Start with the default theme colors.
    // The onToolbarSwatchReady will be called asynchronously.
    applyToolbarColors(-1);
  }

  private int lastRotation = -1;

  @Override
  public void onDelayedAdLoad() {
    // A delayed ad load fills the same content ad container as onCreate.
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePreferences();

    configChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio195569_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (pendingTrackItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    state.putString("LastBad7Html", lastFailedHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // last stored value is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    // Store the progress state, so it can be restored when the menu is ready
    state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    // Store the refresh menu item flag
    state.putBoolean("NeedRefreshAction", needRefresh);
    // Store the playlist expansion flag
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Store the status text
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playbackSource = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The START intent carries the player type this screen uses, and BIND_AUTO_CREATE creates
      // the service if it is not running.
      final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register the receiver to respond to service broadcasts
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Register the ringtone service broadcast receiver
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Listen for the Playlist Manager broadcasts
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Updates the controls from whatever service reference is held at this point.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist unless the Playlist Manager is already saving or expanding it
    if (playlistExpandable && !Radio195569_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel the metadata task, if it's active
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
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

    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

    // Cached views are dropped so they are looked up again, and the next refresh rewrites the
    // title.
    titleView = null;
    seekBar = null;
    // onServiceConnected restarts the blink if playback is still paused.
    if (progressBlinker != null) {
      progressBlinker.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    // Any refresh spinner is collapsed; a pending expansion result later arrives to a screen whose
    // receiver is registered again in onStart.
    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Hands the manager an empty playlist carrying the path, modes and owner through
   * setCurrentPlaylist, then asks it to expand the resource arrays into that playlist and save it;
   * the result comes back as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio195569_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio195569/radio_playlist_586937_236164_195569";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio195569_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio195569_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio195569_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio195569_track_descriptions);

    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio195569_track_types);

    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Show progress only during expansion
    showProgress();
  }

  /**
   * Asks the manager to load the saved playlist file if it is no older than maxAge; the reply is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.action.LOAD",
        null, this, Radio195569_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Installs the playlist in the list, scrolls to the saved row, then starts any pending auto-play
   * if the service is stopped, or paused on a different playlist.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    // The first call creates the adapter with this activity as all three listeners; later calls
    // only swap the playlist.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_radio195569);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Restore the list position
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    // Start the pending auto-play track, if the player is stopped or paused on another playlist
    if (playlist != null && audioService != null) {
      // An explicit auto-play index is used up whether or not it played; for example index 4 while
      // the service is playing this same playlist is discarded without interrupting it.
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;

      } else if (autoPlayPending) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      } else {
        // With nothing pending, the method ends here and skips the flag reset below.
        return;
      }

      autoPlayPending = false;
    }
  }

  private void savePreferences() {
    // The first fully visible row is stored so the list returns to the exact row; NO_POSITION
    // (-1), as with an empty list, is stored as 0.
    if (layoutManager != null) {
      // Use the completely visible position so the exact list item can be restored
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The playlist's playback state name and current index are stored with the list
            // position.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The intent carries only the file name; the playlist to write is handed to the manager through
   * setCurrentPlaylist just before the service starts.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.action.SAVE",
        null, this, Radio195569_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Radio195569_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Hands the new playlist to the audio service, keeping the service's current track if it
  // is playing a matching playlist
  private void adoptServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted when its item matches the service's current item;
          // otherwise the new list is searched by item and then by URI, for example a track moved
          // from index 3 to 5 is found at 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index not found (-1) or out of range leaves the new playlist's own current index as
          // it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state whenever the service already
        // had a playlist.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showProgress() {
    // Show the refresh progress until the expansion completes
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  private void stopRefreshSpinner() {
    // Expansion completed, so remove the spinner
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshInProgress = false;
  }

  // Permission request codes
  private static final int PERMISSION_SET_RINGTONE_REQUEST = 1;
  private static final int PERMISSION_SET_NOTIFICATION_SOUND_REQUEST = 2;
  private static final int PERMISSION_SET_ALARM_SOUND_REQUEST = 3;
  // Context menu group IDs
  private static final int CONTEXT_MENU_RINGTONE_ID = PERMISSION_SET_RINGTONE_REQUEST;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = PERMISSION_SET_NOTIFICATION_SOUND_REQUEST;
  private static final int CONTEXT_MENU_ALARM_SOUND_ID = PERMISSION_SET_ALARM_SOUND_REQUEST;
  /**
   * Every group id is distinct from the others, which onContextItemSelected relies on to choose an
   * action from the group id alone.
   */
  private static final int CONTEXT_MENU_SHARE_LINK_ID = 4;
  private static final int CONTEXT_MENU_PLAY_TRACK_ID = 14;
  private static final int CONTEXT_MENU_PLAY_TRACK_2_ID = 15;
  private static final int CONTEXT_MENU_PAUSE_TRACK_ID = 16;
  private static final int CONTEXT_MENU_STOP_TRACK_ID = 17;
  private static final int CONTEXT_MENU_RESET_TRACK_ID = 18;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_TRACK_ID = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
  private static final int CONTEXT_MENU_DELETE_LOCAL_TRACK_ID = 19;
  private static final int CONTEXT_MENU_GET_TRACK_INFO_ID = 6;
  // Dialog IDs
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PROGRESS_DIALOG = 3;
  /**
   * File name the playlist manager loads from and saves to for this screen.
   */
  private static final String PLAYLIST_FILENAME = "Radio195569_playlist.json";
  /**
   * Request code that onActivityResult matches to continue after the write-settings screen.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  /**
   * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
   * own getPreferences file, which holds the list position.
   */
  private static final String PREF_FILE = "com.renbelix.narodnamuzika.AudioActivity";

  private SharedPreferences getPrefs() {
    return getSharedPreferences( PREF_FILE, Context.MODE_PRIVATE);
  }

  private ShuffleMode getPlaylistMode() {
    // A saved name wins and must match a ShuffleMode constant; without one the mode comes from the
    // local playlist, then the service, then SEQUENTIAL.
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

    if (shuffleMode != null) return shuffleMode;

    if (playlist != null) {
      shuffleMode = playlist.shuffleMode;
    } else if (audioService != null) {
      shuffleMode = audioService.getShuffleMode();
    } else {
      shuffleMode = ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
   * goes to the service, a failed load starts an expansion, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the playlist is replaced: true when the service has no playlist or is on
        // the old one, so it should follow the new list.
        boolean playingService = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        // A loaded playlist gets the saved repeat mode, defaulting to OFF, and the saved shuffle
        // mode.
        String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
        RepeatMode repeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
        ShuffleMode shuffleMode = getPlaylistMode();

        Playlist curPlaylist = Radio195569_PlaylistManager.getCurrentPlaylist();
        if (curPlaylist != null) {
          playlist = curPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptServicePlaylist(playlist);

          refreshList();

          // Save the current playlist
          savePlaylist();

          if (playingService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Refresh the player controls
          refreshPlaybackUi();

          // If the audio service is paused, start the progress blinker
          if (audioService != null && isPlaybackActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) progressBlinker.start();
            }
          }
        }

      } else if ("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too-old file falls back to expanding from the track resources.
        expandPlaylist();

      } else if ("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingService = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        // An expanded playlist always starts with repeat OFF instead of the saved repeat mode.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getPlaylistMode();

        Playlist curPlaylist = Radio195569_PlaylistManager.getCurrentPlaylist();
        if (curPlaylist != null) {
          playlist = curPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptServicePlaylist(playlist);

          refreshList();

          if (playingService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Stop the spinner
        stopRefreshSpinner();

      } else if ("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Playlist was saved

      } else if ("com.renbelix.narodnamuzika.Radio195569.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an effect
        // here, stopping the spinner.
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;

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
}
