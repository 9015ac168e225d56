/*
 * Lists a radio playlist in a RecyclerView and drives its playback by sending intents to
 * AudioService, which this activity binds to in onStart and unbinds from in onStop, together with
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded or
 * expanded by Radio195530_PlaylistManager. The manager receives the playlist through its static
 * current-playlist setter and reports back by local broadcast to PlaylistManagerReceiver.
 * AudioServiceReceiver turns the service's state, position and title broadcasts into control
 * updates, but only while the service holds this playlist. Context-menu actions cover track info
 * dialogs, sharing, downloads and setting a track as a system sound. Setting a sound goes through
 * a write-settings screen and a storage permission request, carried across callbacks by the
 * pending permission fields.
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
 * An activity that lists the radio playlist and controls its playback through the AudioService.
 */
public class Radio195530 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Path given to every PlaylistExpander built here, both in expandPlaylist and in the
   * non-expandable branch of onCreate.
   */
  private static final String KEY = "Radio195530/radio_playlist_586937_236164_195530";
  /**
   * File name the playlist manager is told to save to, load from and save after expanding; also
   * passed to createLoadIntent when building a download-and-play request.
   */
  private final static String SAVE_FILENAME = "Radio195530_playlist.json";

  /**
   * Assigned to audioService.playerType and sent as the PLAYER_TYPE extra on the start and play
   * intents, so the service sees the same value from every entry point.
   */
  private static final int PLAYER_TYPE_RADIO = 3;

  /**
   * The three sound request codes double as switch keys in setAsSoundWithPermission and
   * onRequestPermissionsResult and are kept in pendingPermissionRequest, so each one must map to
   * exactly one RingtoneManager type.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
  /**
   * Activity-result code for the system modify-settings screen, matched in onActivityResult; it
   * differs from the permission request codes, which travel through a different callback.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * onContextItemSelected switches on these group ids while the menu item id carries the playlist
   * position; onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and
   * share groups.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_AFTER = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

  /**
   * Ids for showDialog; onCreateDialog builds the dialog and onPrepareDialog fills it, or for the
   * progress dialog starts the metadata fetch.
   */
  private static final int DIALOG_ID_TRACK_INFO = 2;
  private static final int DIALOG_ID_GET_TRACK_INFO = 3;

  /**
   * -1 means unset; onCreate replaces it with the default station index, whose name becomes the
   * fallback share text.
   */
  int stationIndex = -1;

  /**
   * Carry the request code and playlist position across the permission dialog, the settings screen
   * and the permission callback; -1 in either means nothing is pending, and every outcome path
   * resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionAction = -1;

  /**
   * Replaced in onStart with the value read from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen.
   */
  private Toast toast = null;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Starting values only; applyThemeColors overwrites both from the toolbar theme or from the
   * toolbar swatch.
   */
  private int textColor = 0xDFFFFFFF; // bright theme text color
  private int contrastColor = 0xDFFFFFFF; // bright theme text color
  /**
   * Set by audioServiceConnection once bound and cleared in onDestroy; every control path checks
   * it for null before sending intents.
   */
  private AudioService audioService;
  /**
   * serviceBound becomes true only in onServiceConnected, while bindRequested marks a bind already
   * issued, so onStart and playTrack do not bind twice; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set by cacheServiceConnection; download, progress-reset and file-existence checks fall back to
   * service intents or to false while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Gate the context-menu entries: with these values only the share entry is added besides track
   * info.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Toggled by the timeBlinker runnable on each tick so the time label alternates between visible
   * and invisible while paused.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it from task callbacks
   * run there, where dialogs may be shown and removed.
   */
  private final Handler handler = new Handler();

  /**
   * Inflated in onCreateDialog and read by onPrepareDialog to fill the fields, and by
   * onSaveInstanceState to capture the scroll offset.
   */
  View trackInfoView;
  /**
   * Offset restored by a posted scroll after the description is filled; reset to 0 whenever new
   * track info is shown.
   */
  int trackInfoScrollY;
  /**
   * Data shown by the track info dialog; saved in onSaveInstanceState and restored in onCreate so
   * an open dialog can be refilled after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched while the progress dialog is up; saved as a parcelable so
   * a recreated activity loads its playlist with no age limit.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata came back null or empty; isNewBadHtml compares
   * against it so that stream is not fetched again. Volatile makes writes from one thread visible
   * to readers on another.
   */
  volatile String lastBadHtml;

  /**
   * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
   * string when playback stops.
   */
  String statusText;

  /**
   * Set to true in onCreate if the playlist is expandable and needs refreshing from resources.
   */
  private boolean playlistExpandable;

  /**
   * When set, refreshPlaylistView or the service connection starts track 0 once both playlist and
   * service are present.
   */
  private boolean autoPlayPending;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask playlistTask;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  private int displayRotation = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Track index from the AutoPlayTrack extra on a fresh start; -1 means none. Consumed by
   * refreshPlaylistView or by onServiceConnected, whichever runs with both playlist and service
   * present.
   */
  private int autoPlayTrack = -1;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and hideRefreshAction
   * skip the action view while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress should appear once the menu item exists; saved across
   * recreation.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
   * playlists.
   */
  private boolean refreshAvailable;
  /**
   * True while the track info dialog is meant to be open; the OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheBinding;
  /**
   * Looked up lazily; onStop drops seekBar and trackTitleView so they are found again and
   * refreshPlayerState rewrites the title.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private static boolean enabledFlag = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Toolbar colour from the last swatch callback, painted onto the controls bar.
   */
  private int toolbarColor;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio195530_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Return the analytics event name string
   *
   * @return the event name string
   */
  private static String getEventName() {
    // Builds "radio" plus "_event", giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Expand the playlist and save it.
   */
  private void expandPlaylist() {
    // Asks the playlist manager service to expand the playlist; the result comes back as a
    // PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.action.EXPAND", // action
        null, // URI
        getApplicationContext(), // context
        Radio195530_PlaylistManager.class); // component
    // An expander with no resources, automatic mode, the current shuffle mode and repeat off,
    // handed to the manager through its static setter before the service is started.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = KEY;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio195530_PlaylistManager.setCurrentPlaylist(expander.build());
    // Resource ids of the track files, titles, descriptions and types the manager expands from.
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio195530_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio195530_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio195530_track_descriptions);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio195530_track_types);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
    // Requests a save once expansion finishes, so the PLAYLIST_EXPANDED handler does not save
    // again.
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows progress until the expanded or expand-error broadcast, or onStop, hides it.
    showRefreshAction();
  }

  /**
   * Update the playlist adapter, restore the list position and start any pending auto-play.
   */
  private void refreshPlaylistView() {
    // Called from onCreate and from the playlist broadcasts, possibly before the list view exists.
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter with this activity as click and context-menu listener;
    // later calls only swap the playlist, so the adapter instance stays.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195530));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // listIndex is written by savePlaybackState and defaults to the first row.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play needs both a playlist and a bound service; otherwise the request stays for
    // onServiceConnected.
    if (playlist == null || audioService == null) {
      return;
    }

    // A requested track starts only if the service is stopped, or paused on another playlist.
    // Either way the request is consumed by resetting it to -1.
    if (autoPlayTrack >= 0) {
      // True when the service already holds this playlist. For autoPlayTrack 2 with the service
      // stopped, track 2 plays; if the service is paused on this same playlist, nothing starts,
      // but the request is still dropped.
      boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (autoPlayPending) {
      boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
        playTrack(0);
      }
    } else {
      // No auto-play request, so autoPlayPending is already false and there is nothing to clear.
      return;
    }
    autoPlayPending = false;
  }

  /**
   * Get AudioActivity-specific playback preferences.
   *
   * @return the SharedPreferences object
   */
  private SharedPreferences getPlaybackPreferences() {
    // Playback preferences are stored under a name shared with other audio activities, so shuffle
    // and repeat choices carry across them.
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Get the playlist mode.
   *
   * @return a Playlist.ShuffleMode value
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // Precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
    // SEQUENTIAL. With nothing saved, no playlist and a bound service in SHUFFLE, the result is
    // SHUFFLE. valueOf throws if the stored text is not a ShuffleMode name; setShuffleMode stores
    // name().
    SharedPreferences preferences = getPlaybackPreferences();
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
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
   * Save the current list index and current Playlist state.
   */
  private void savePlaybackState() {
    // Called from onPause and before a refresh; without a layout manager nothing is written.
    if (layoutManager != null) {
      // First fully visible row; -1 when no row is fully visible, for example on an empty list,
      // which is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          // Playback state and current index are stored only when a playlist exists; listIndex is
          // written in any case.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity stops.
          editor.commit();
        }
      }
    }
  }

  /**
   * Ticks once per second while the service reports playing, updating the seek bar and time label,
   * and stops rescheduling itself once playback stops. A position of -1 means none and shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(getTimeLabel(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Without a seek bar only the label is updated, and the next tick is posted on the label
          // view.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(getTimeLabel(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Get whether the current playlist is playing.
   *
   * @return true if the current playlist is playing, false otherwise
   */
  private boolean isPlaylistPlaying() {
    // Only compares playlists, not whether audio is running: true while the service holds this
    // playlist even when stopped or paused. Receivers and controls use it to ignore other
    // playlists.
    return (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Get whether the app may modify system settings.
   *
   * @return true if the app can write system settings
   */
  private boolean canWriteSettings() {
    // On Android 6.0 and later writing system settings needs the user's grant, checked with
    // Settings.System.canWrite; earlier versions have no such runtime check here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Get whether a phone is available.
   *
   * @return true if there is no telephony service or it has a phone type, false otherwise
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager
        = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // With no telephony manager a phone is assumed; PHONE_TYPE_NONE means no voice radio, which
    // hides the ringtone entry and refuses ringtones.
    if (telephonyManager == null) {
      return true;
    }
    return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu item exists, its action view is expanded to show progress; otherwise the flag is
   * kept so onCreateOptionsMenu shows progress once the menu is built.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  /**
   * Clears the flag either way, so a menu created later shows no progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * Refresh the player state: enable/disable controls according to playback state, start the player
   * track position updater.
   */
  private void refreshPlayerState() {
    // Does nothing unless the service is bound and holds this playlist.
    if (audioService == null || !isPlaylistPlaying()) {
      return;
    }

    if (audioService.hasCurrentTrack()) {
      // Only sets the title after trackTitleView was dropped by playTrack or onStop, so a title
      // received by broadcast is not overwritten on every refresh.
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int position = audioService.getPosition();
      setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

      // Removing before posting keeps a single updater chain running even when this is called
      // repeatedly.
      if (audioService.isPlaying() && timeCurrentView != null) {
        timeCurrentView.removeCallbacks(progressUpdater);
        timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
    } else {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Save the playlist. This serializes the state of the list of AudioItems to a file.
   */
  private void savePlaylist() {
    Intent intent;

    // Asks the manager to write the playlist to SAVE_FILENAME; the playlist travels through the
    // static setter, so it must be set before the service starts.
    intent = new Intent("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.action.SAVE", // action
        null, // URI
        this, // context
        Radio195530_PlaylistManager.class); // component
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
    Radio195530_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds share text for an item. Title "Song", album "A", year "1999", no artist gives "Song (A,
   * 1999)"; with a shareable uri a space and the uri are appended. With no title the uri alone is
   * used. The result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String string = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // Parentheses are added only when at least one of album, artist or year is present, joined
        // by comma and space in that order.
        if (haveAlbum || haveArtist || haveYear) {
          String metadata = "";
          metadata += title;
          metadata += " (";

          if (haveAlbum) {
            metadata += album;
            if (haveArtist) {
              metadata += ", " + artist;
            }
            if (haveYear) {
              metadata += ", " + year;
            }
          } else {
            if (haveArtist) {
              metadata += artist;
              if (haveYear) {
                metadata += ", " + year;
              }
            } else if (haveYear) {
              metadata += year;
            }
          }
          metadata += ")";
          title = metadata;
        }
        string = title;
        if (item.hasShareableUri()) {
          if (string.length() > 0) {
            string += " ";
          }
          string += item.uri;
        }
      } else {
        String displayUrl = item.uri;
        if (displayUrl != null && displayUrl.length() > 0) {
          string = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, string);
  }

  /**
   * Check for permission before setting a audio as the ringtone, notification sound,
   * or alarm sound.
   *
   * @param requestCode request code to request the permission
   * @param position the position of the audio item in the playlist
   */
  private void setAsSoundWithPermission(int requestCode, int position) {
    // Stored before the check so onRequestPermissionsResult and the rationale dialog know which
    // sound and which position to act on.
    pendingPermissionRequest = requestCode;
    pendingPermissionAction = position;
    // Writing the sound file needs external storage write access.
    int permissionState = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Already granted: act at once and clear the pending request, since no callback will follow.
    if (permissionState == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case REQUEST_PERMISSION_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_PERMISSION_NOTIFICATION_SOUND:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_PERMISSION_ALARM_SOUND:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionAction = -1;
      return;
    }

    // Explain why the permission is needed before asking again
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Negative and cancel drop the pending request; positive asks again using the stored code.
      showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionRequest = -1;
              pendingPermissionAction = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The result arrives in onRequestPermissionsResult.
              ActivityCompat.requestPermissions(Radio195530.this, new String[] {
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, pendingPermissionRequest);
              break;
            default:
              pendingPermissionRequest = -1;
              pendingPermissionAction = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingPermissionAction = -1;
        }
      });
    } else {
      // No rationale is due, so the system dialog is shown directly; onRequestPermissionsResult
      // finishes the action and clears the pending fields.
      ActivityCompat.requestPermissions(this, new String[] {
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, requestCode);
    }
  }

  /**
   * Show a permission explanation dialog to the user.
   *
   * @param message the message to show
   * @param onClickListener the listener to respond to clicks on the positive and negative button
   * @param onCancelListener the listener to respond to the dialog being cancelled
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    // The same click listener serves both buttons, which tell them apart by the button id passed
    // as which.
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    Dialog dialog = builder
        .setMessage(message)
        .setPositiveButton(R.string.ok, onClickListener)
        .setNegativeButton(R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create();
    dialog.show();
  }

  /**
   * Sets the preferences for the current play mode. Updates playlist shuffle mode, updates saved
   * preferences, and optionally shows a toast.
   *
   * @param shuffleMode a Playlist.ShuffleMode value
   * @param message the message to show in the toast, or null if no toast should be shown
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The activity's playlist and the service's playlist are updated separately because they may
    // be different objects; the local variable shadows the field.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    // Stored under PLAYLIST_MODE, which getPlaylistMode reads first.
    SharedPreferences preferences = getPlaybackPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu selections pass null, so only the shuffle indicator shows a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the repeat mode. Updates the player repeat mode, the playlist repeat mode, the preferences,
   * and optionally shows a toast.
   *
   * @param repeatMode a Playlist.RepeatMode value
   * @param message the message to show in the toast, or null if no toast should be shown
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service, the playlist and the REPEAT_MODE preference are all updated; a later
    // PLAYLIST_LOADED broadcast reapplies the saved value.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPlaybackPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the local receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio195530_activity_title);

    // The stub becomes the radio controls; NO_ID leaves the inflated root with the id from its own
    // layout.
    ViewStub cacheControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (cacheControlsStub != null) {
      cacheControlsStub.setLayoutResource(R.layout.radio_controls);
      cacheControlsStub.setInflatedId(View.NO_ID);
      View cacheControls = cacheControlsStub.inflate();
      if (cacheControls == null) {
        cacheControlsStub.setVisibility(View.GONE);
      }
    }

    // Play, pause and stop are handled by onClick in this activity.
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

    // Fixed size lets RecyclerView skip relayout when adapter contents change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }
    // Set when a metadata fetch was under way at save time; it forces a load with no age limit.
    boolean needStartService = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needStartService = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Puts the last status text back into the title view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Extras are read only on a fresh start, so a recreated activity does not replay the auto-play
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is not busy: an expandable playlist is loaded by the manager and returned
    // by broadcast, while a fixed one is built here from resource arrays and shown at once.
    if (!Radio195530_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio195530_track_types, R.array.Radio195530_track_files);

      // If expandable the manager loads the playlist. Otherwise we set our playlist directly.
      if (playlistExpandable) {
        refreshAvailable = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 when the track info dialog is showing or
        // a fetch was pending.
        long maxAgeMillis = showingTrackInfo || needStartService ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = KEY;
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Radio195530_track_files, R.array.Radio195530_track_titles,
            R.array.Radio195530_track_descriptions, R.array.Radio195530_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is already loading or expanding; its broadcast will deliver the playlist. On
      // recreation the flags came from the bundle, so they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio195530_track_types, R.array.Radio195530_track_files);
      }

      // Show refresh progress if manager is expanding.
      if (Radio195530_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors read the text colour from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Ask the playlist manager to load the saved playlist.
   *
   * @param maxAgeMillis playlist maximum age in milliseconds
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The manager loads SAVE_FILENAME unless it is older than maxAgeMillis;
    // PlaylistManagerReceiver takes PLAYLIST_LOADED, and answers PLAYLIST_NOT_LOADED by expanding
    // from resources.
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.action.LOAD", // action
        null, // URI
        this, // context
        Radio195530_PlaylistManager.class); // component
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Runs each time the activity leaves the foreground, so the list position survives the process
    // being killed.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed. An EXPANDED status expands again, and that
    // expansion also saves; a SAVED status reloads with the one-day limit (86,400,000 ms). Other
    // statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio195530_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only while a fetch is under way; onCreate treats its presence as needing a playlist
    // load with no age limit.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only from a live dialog; otherwise nothing is written and
    // onCreate falls back to 0.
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
    // Refresh flags are kept so the recreated menu shows the same refresh item and progress.
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshAvailable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * False while the cache service is unbound or the name is empty; otherwise resolves the cache
   * path and checks that the file exists.
   */
  private boolean hasLocalFile(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getFilePath(filename)).exists();
  }

  /**
   * True for a non-null uri other than the last failed one. With lastBadHtml "x", "y" is new and
   * "x" is not; a null uri is never new.
   */
  private boolean isNewBadHtml(String url) {
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Requests permission to write settings. Shows a permission explanation dialog and opens the
   * system "modify settings" screen; the pending action is retried in onActivityResult.
   *
   * @param requestCode a special code to recognize the request
   * @param position the position of the item in the playlist
   */
  private void requestWriteSettingsPermission(final int requestCode, int position) {
    // Stored so onActivityResult can resume the same sound action once settings may be written.
    pendingPermissionRequest = requestCode;
    pendingPermissionAction = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri opens the modify-settings page for this app.
            Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_PERMISSION:
        // The result code is ignored; the setting is checked again. If allowed, the stored action
        // continues through setAsSoundWithPermission, which may still need storage permission;
        // otherwise the pending fields are cleared.
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
            setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionAction);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionAction = -1;
        }
        break;
    }
    // Every result, including other request codes, also reaches the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_ID_TRACK_INFO:
        // The view is kept in a field for onPrepareDialog; OK and cancel both clear
        // showingTrackInfo so the dialog is not filled again after recreation.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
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
      // Cancelling stops the fetch, drops the pending item and removes the dialog, so the next
      // show creates it afresh; all of this happens only while a task exists.
      case DIALOG_ID_GET_TRACK_INFO: {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;
                removeDialog(DIALOG_ID_GET_TRACK_INFO);
              }
            }
          });
          return progressDialog;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, trackInfoShoutcast, description) shows its heading,
    // divider and text only when its text is non-empty, and hides all three otherwise.
    if (id == DIALOG_ID_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title falls back to the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the saved scroll position once laid out
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_ID_GET_TRACK_INFO) {
      // Preparing the progress dialog starts the fetch, so each showDialog for it starts a new
      // fetch for the pending item.
      final AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        // Live streams get stream metadata. A uri that has not failed before is fetched; a null or
        // empty result records the uri so the next request skips straight to the item's own data.
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            pendingItem = audioItem;
            StreamInfoTask shoutcastTask = new StreamInfoTask(
                new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(StreamInfo metadata) {
                    if (metadata == null || metadata == StreamInfo.empty()) {
                      lastBadHtml = audioItem.uri;
                    }
                    showTrackInfo(audioItem, metadata);
                  }
                });
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] {audioItem.uri});
            return;
          }
          // This stream failed last time, so the dialog opens with the item data only.
          showTrackInfo(audioItem, StreamInfo.empty());
          return;
        }
        pendingItem = audioItem;
        // For files and remote tracks, tag values fill the dialog, with the item title used when
        // the tag title is empty; the progress dialog is removed before the info dialog is shown.
        TrackInfoCallback listener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo tags) {
            final String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
            trackInfoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_ID_GET_TRACK_INFO);
            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_ID_TRACK_INFO);
          }
        };
        // Assets are opened from the playlist folder when one is set: folder "music" and uri
        // "a.mp3" give "music/a.mp3".
        if (audioItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String url = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // If the asset cannot be opened, the dialog shows the item data alone; the swap is
            // posted so it runs after the current dialog preparation returns.
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_ID_GET_TRACK_INFO);
                  applyTrackInfo(audioItem, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_ID_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        // Any other item is fetched by uri with RemoteInfoTask.
        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[] {audioItem.uri});
        return;
      }
      // No pending item, for example after a restore without one: the progress dialog is just
      // removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_ID_GET_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Show the track info dialog for an item once its metadata is known.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
    // Task state is cleared at once, while the dialog swap is posted to the main thread, where
    // dialogs may be changed.
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_ID_GET_TRACK_INFO);
          applyTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fill the track info fields from an item and its stream metadata.
   */
  private void applyTrackInfo(AudioItem item, StreamInfo metadata) {
    String shoutcast;
    // With real metadata whose song title is "Tune", the title becomes the item title, a blank
    // line, then "Tune". The trackInfoShoutcast text lists online or offline (from a non-zero
    // status), listeners, peak, maximum and bitrate on separate lines.
    if (metadata != null && metadata != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, metadata.currentListeners,
              metadata.uniqueListeners) + lineSeparator
          + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
          + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
          + getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      // Without metadata the title is the item's and the empty text hides that section.
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Empty strings hide the artist, album and year sections for stream items.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing is enabled the share item stays on the toolbar with the share icon; otherwise
    // it is removed.
    if (shareMenuEnabled) {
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
    // The refresh item is kept only for expandable playlists; a refresh requested before the menu
    // existed now shows its progress.
    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshAction();
      }
    } else {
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
    boolean success = false;
    // Cases that leave success false (the shuffle items and any unknown id) are also passed to the
    // superclass.
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        success = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        success = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat mode changes only while a playlist exists; without one the selection falls
        // through to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          success = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          success = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          success = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        success = true;
        break;
      case R.id.share:
        // Share text comes from the service's now-playing text (unless it is the no_track
        // placeholder) plus a shareable uri, else from the playlist's current item, else from the
        // station name.
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) { // use current track
          shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              StationNames.getName(this, stationIndex));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(share);
        success = true;
        break;
      case R.id.refresh:
        // The list position is saved before the playlist is replaced by a fresh expansion.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        success = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopPlayback = new Intent(audioService.getStopAction(), //
              null, this, audioService.getClass());
          startService(stopPlayback);
        }
        success = true;
        break;
    }
    if (!success) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu item id holds the row position so onContextItemSelected can recover it; the group
    // id names the action.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    // Item ids here are playlist positions; -1 marks an item that did not come from this menu.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case CONTEXT_MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The pending item is stored before showDialog, because preparing the progress dialog
            // reads it and starts the fetch.
            pendingItem = audioItem;
            showDialog(DIALOG_ID_GET_TRACK_INFO);
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_RINGTONE:
        // Without write-settings access, the settings screen comes first and the storage
        // permission follows in onActivityResult; with it, the storage check runs at once.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_ALARM_SOUND:
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_SHARE:
        if (shareAllowed) {
          intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // If the description is empty, the station name is used.
              String shareText = describeItem(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    StationNames.getName(this, stationIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_PLAY:
      case CONTEXT_MENU_GROUP_PLAY_AFTER:
        // Both play and play-after start the chosen track immediately.
        playTrack(position);
        break;
      case CONTEXT_MENU_GROUP_PAUSE:
        // Pause and stop apply only when this row is the service's current track in this playlist.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoStart(false);
          Intent pausePlayback = new Intent(audioService.getPauseAction(), //
              null, this, audioService.getClass());
          startService(pausePlayback);
          return true;
        }
        return true;
      case CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoStart(false);
          Intent stopPlayback = new Intent(audioService.getStopAction(), //
              null, this, audioService.getClass());
          startService(stopPlayback);
          return true;
        }
        return true;
      case CONTEXT_MENU_GROUP_RESET_PROGRESS:
        // The stored progress for the uri is reset to 0; playback is stopped first when this row
        // is playing. The list is redrawn only if something changed.
        if (audioService != null && playlist != null) {
          boolean shouldRefresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            shouldRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            shouldRefresh = true;
          }
          if (shouldRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Only downloadable, non-live items. The download is given a PendingIntent that plays
          // the track once it arrives. It carries the index, player type, playlist id, manager
          // prefix, optional title and a nested PendingIntent to reload the saved playlist.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a new request code from IdGenerator, because PendingIntents
            // with equal intents and the same code would be shared and their extras not replaced.
            int requestCode = IdGenerator.next();
            Playlist notifyPlaylist = playlist;
            String itemTitle = audioItem.title;
            intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            if (notifyPlaylist != null) {
              intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", notifyPlaylist.id);
            }
            String actionPrefix = Radio195530_PlaylistManager.getPrefix();
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
            if (itemTitle != null && !itemTitle.isEmpty()) {
              intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
            }
            Intent loadIntent = Radio195530_PlaylistManager.createLoadIntent(this, SAVE_FILENAME);
            int loadCode = IdGenerator.next();
            PendingIntent loadPending
                = PendingIntent.getService(this, loadCode, loadIntent, 0);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPending);
            PendingIntent playback = PendingIntent.getService(this,
                requestCode, intent, 0);
            if (playback != null) {
              // A bound cache service starts the download directly; otherwise a DOWNLOAD intent
              // with autoplay and the playback PendingIntent asks the cache service to do it.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playback);
              } else {
                Context context = getApplicationContext();
                Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", //
                    null, context, AudioCacheService.class);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playback);
                startService(serviceIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, //
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // Only this branch and the play branches break out to the analytics calls below; every
            // other case returns.
            break;
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Queues the file without autoplay, directly or by DOWNLOAD intent.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Context context = getApplicationContext();
              intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                  context, AudioCacheService.class);
              intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; without it the selection is ignored.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deletes the cached file directly, or with a DELETE intent when the service is
            // unbound.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Context context = getApplicationContext();
              intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                  context, AudioCacheService.class);
              intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    // Hands this playlist to the service and plays its current index, or 0 without a playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;

        Intent playSameTrack = new Intent(audioService.getPlayAction(), //
            null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        playSameTrack.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
        playSameTrack.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
        startService(playSameTrack);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pausePlayback = new Intent(audioService.getPauseAction(), //
            null, this, audioService.getClass());
        startService(pausePlayback);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopPlayback = new Intent(audioService.getStopAction(), //
            null, this, audioService.getClass());
        startService(stopPlayback);
      }
    } else if (id == R.id.prev) {
      // When the service is not on this playlist, previous and next only move the local current
      // index and redraw; otherwise the service changes tracks.
      if (!isPlaylistPlaying()) {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else {
        Intent prev = new Intent(audioService.getPreviousAction(), //
            null, this, audioService.getClass());
        startService(prev);
      }
    } else if (id == R.id.next) {
      if (!isPlaylistPlaying()) {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else {
        Intent nextIntent = new Intent(audioService.getNextAction(), //
            null, this, audioService.getClass());
        startService(nextIntent);
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it starts from
      // OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
              R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
              R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Select a track in the playlist and ask the service to play it.
   *
   * @param position the position of the track in the playlist
   */
  private void playTrack(int position) {
    // The index moves even if the service is absent, so the list shows the selection.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // A request starts only when the adapter has an item at the position and the service exists;
    // autoplay on start is switched off.
    if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null
        && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_RADIO;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the title view lets refreshPlayerState write the new now-playing title.
      trackTitleView = null;
      // If the service is not yet bound, the play intent also binds it, and onServiceConnected
      // refreshes the controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerState();
    }
  }

  private void applyThemeColors(int toolbarContrastColor) {
    // -1 reads the text colour from the toolbar theme; any other value is used as given. The
    // accent colour of that theme, derived from the text colour, becomes contrastColor.
    if (toolbarContrastColor == -1) {
      int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeAttribute != 0) {
        Context themeStyle = ThemeUtils.getThemedContext(this, themeAttribute);
        textColor = ThemeUtils.getTextColor(themeStyle);
      }
    } else {
      textColor = toolbarContrastColor;
    }
    contrastColor = textColor;
    int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeAttribute != 0) {
      Context themeStyle = ThemeUtils.getThemedContext(this, themeAttribute);
      contrastColor = ThemeUtils.getAccentColor(themeStyle, textColor);
    }
    // Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
    // their colour; the title and time text take the same colour.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    // -1 means no swatch colour; otherwise the controls bar is painted to match the toolbar before
    // the text colour is applied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Update UI for service playback state change.
   *
   * @param status a String service playback state
   */
  private void updatePlayer(String status) {
    // The string must be a PlaybackState name; valueOf throws for any other value, including null.
    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
    switch (state) {
      case Stopped:
        // Stopped resets the seek bar and time, shows play, stops blinking and blanks the title
        // unless it is the no_track placeholder.
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          seekBar.setProgress(0);
        }
        setTimeText("0:00");
        updatePlayPauseButtons(false);
        if (timeBlinker != null && timeCurrentView != null) {
          timeBlinker.stop();
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
          setTrackTitle("");
        }
        break;
      case Preparing:
        if (audioService != null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        updatePlayPauseButtons(true);
        if (timeBlinker != null && timeCurrentView != null) {
          timeBlinker.stop();
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
          seekBar.setProgress(0);
        }
        setTimeText("0:00");
        break;
      case Playing: {
          // Playing refreshes position and title, restarts the updater and stops any blinking left
          // from a pause.
          refreshPlayerState(); // this calls updatePlayPauseButtons
          updatePlayPauseButtons(true);
          if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
        }
        break;
      // Paused starts blinking the time label.
      case Paused:
        updatePlayPauseButtons(false);
        if (timeBlinker != null) {
          timeBlinker.start();
        }
        break;
      default:
        break;
    }
    // Every state change redraws the list so rows can show the new state.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", //
          null, this, AudioService.class);
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound on each start while unbound, and unbound in onStop.
    if (!cacheBound) {
      bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered once per start; onStop unregisters and nulls them, so
    // this pairing keeps registrations from doubling.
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date if the service was already connected.
    refreshPlayerState();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on each stop unless the manager is already saving or
    // expanding.
    if (playlistExpandable && !Radio195530_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (playlistTask != null) {
      playlistTask.cancel(true);
      playlistTask = null;
    }

    // Unbind from Service
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheServiceConnection);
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
    // Stops the position updater and, if blinking, stops it and leaves the time visible.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;
    if (timeBlinker != null) {
      timeBlinker.stop();
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }

    // Collapses the refresh action before the activity stops.
    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // Cancels any metadata fetch so its result does not arrive after the activity is gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  private static String getTimeLabel(int millis) {
    return TimeFormatter.format(millis);
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and reused, so a rapid second message replaces
      // the first.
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
   * Each tick flips the time label between visible and invisible; start and stop are called from
   * the pause and stop paths.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  private void setTimeText(String string) {
    // The label view is looked up once and kept.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(string);
    }
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service instance, read with get(); the result may be
      // null.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // apply state and position
      refreshPlayerState();

      // A paused service on this playlist starts the blinking time at once.
      if (audioService != null && isPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        // blink the time while paused
        if (timeBlinker != null) {
          timeBlinker.start();
        }
      }

      // If the service has no playlist or an empty one, it takes this one. If it holds the same
      // playlist, this activity adopts the service's instance so indices and state match, and the
      // adapter switches to it.
      if (playlist != null && audioService != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        if (playlistFromService == null || playlistFromService.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(playlistFromService)) {
          playlist = playlistFromService;
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoStart(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlistFromService);
          }
        }

        // Pending auto-play requests are consumed once the service is connected.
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // Sets the shared cache file, then folds this activity's own cache file into it.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio195530_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // An empty grant array means the request was interrupted and is treated as a denial; the
    // pending fields are cleared whatever the outcome.
    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE:
        if (grantResults.length > 0 //
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_PERMISSION_NOTIFICATION_SOUND:
        if (grantResults.length > 0 //
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_PERMISSION_ALARM_SOUND:
        if (grantResults.length > 0 //
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionAction = -1;
  }

  /**
   * Set the Playlist item at position as the ringtone, notification sound, or alarm sound.
   *
   * @param position the position of the playlist item
   * @param sound the RingtoneManager.TYPE_... value
   */
  private void setAsSound(int position, int sound) {
    // Setting a sound requires mounted external storage, a valid index, a non-live item and, for
    // ringtones, a phone; each failure shows a toast naming the sound type.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!isPhoneAvailable()) {
          if (sound == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
        }
        // SetRingtoneService gets the item, the playlist folder and the sound type; it reports
        // through the RINGTONE_SET and ERROR broadcasts.
        Intent ringtone = new Intent(this, SetRingtoneService.class);
        ringtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", sound);
        startService(ringtone);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Get the descriptive name string for a RingtoneManager sound type
   *
   * @param sound the RingtoneManager.TYPE_... value
   * @return a descriptive name string
   */
  private String getSoundTypeName(int sound) {
    int stringId;
    // Only ringtone, notification and alarm types are accepted; any other value throws.
    switch (sound) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + sound);
    }
    return getString(stringId);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing and the service holds this playlist; a playing service on
    // another playlist leaves play visible here.
    boolean playlistPlaying = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playlistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playlistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String string) {
    // Stores the text for instance state and comparisons, then writes it to the lazily found title
    // view.
    statusText = string;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(string);
    }
  }

  /**
   * Receive special broadcasts related to Playlist management.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // isPlaying is computed before the field is replaced: true when the service is bound and has
      // no playlist or the same playlist.
      String action = intent.getAction();
      boolean isPlaying;
      if ("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        isPlaying = (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist)));

        // A loaded playlist starts with the saved repeat mode (off when none is saved) and the
        // shuffle mode from getPlaylistMode, whatever was stored with it.
        SharedPreferences preferences = getPlaybackPreferences();
        // A loaded playlist takes the saved repeat mode (OFF when none is saved) and the shuffle
        // mode from getPlaylistMode, replacing whatever was stored with it.
        String savedRepeat = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist playlistFromService = Radio195530_PlaylistManager.getCurrentPlaylist();
        if (playlistFromService != null) {
          playlist = playlistFromService;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service gets the new playlist with its index carried over, the view is refreshed
          // and the playlist is saved again.
          applyPlaylistToService(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }

          refreshPlayerState();

          if (audioService != null && isPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            // blink the time while paused
            if (timeBlinker != null) {
              timeBlinker.start();
            }
          }
        }
      } else if ("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        isPlaying = (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist)));

        // A freshly expanded playlist starts with repeat off; it is not saved here because the
        // expand request asked the manager to save.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist playlistFromService = Radio195530_PlaylistManager.getCurrentPlaylist();
        if (playlistFromService != null) {
          playlist = playlistFromService;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshPlaylistView();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }
        }
        hideRefreshAction();
      } else if (!"com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.renbelix.narodnamuzika.Radio195530.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error hides the refresh progress; saving and loading errors have no
        // visible effect. valueOf throws if the status text is not a PlaylistStatus name.
        String statusFromBroadcast = intent.getStringExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusFromBroadcast != null) {
          PlaylistStatus receivedStatus;
          receivedStatus = PlaylistStatus.valueOf(statusFromBroadcast);
          switch (receivedStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            default:
              break;
          }
        }
      }
    }

    /**
     * Carry the current track index and playback state over to a new playlist and hand it to the
     * service.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
      // Nothing happens without a bound service. A service with no playlist simply receives the
      // new one; a service on a different playlist keeps its own.
      if (audioService != null && newPlaylist != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        if (playlistFromService != null) {
          Playlist.prepare();
          // When the service's playlist is a different instance of the same playlist, its current
          // index is reused if that slot still holds the service's current item. Otherwise the
          // item is searched in the new playlist by identity, then by uri.
          if (!playlistFromService.isIdentical(playlist)) {
            if (!playlistFromService.isSamePlaylist(newPlaylist)) {
              return;
            }

            int currentIndex = playlistFromService.getCurrentIndex();
            if (currentIndex == -1 //
                || !AudioItem.areSame(playlistFromService.getItem(currentIndex),
                audioService.getCurrentItem())) {
              // Find the current track in the new playlist by item, then by url.
              AudioItem currentAudio = audioService.getCurrentItem();
              if (currentAudio != null) {
                currentIndex = newPlaylist.indexOf(currentAudio);
                if (currentIndex == -1) {
                  currentIndex = newPlaylist.indexOfUri(currentAudio.uri);
                }
              } else {
                currentIndex = -1;
              }
            }
            // An index that is not valid in the new playlist, including -1, leaves its current
            // index unchanged.
            if (newPlaylist.isValidIndex(currentIndex)) {
              newPlaylist.setCurrentIndex(currentIndex);
            }
          }
          // The service's playback state is copied so the list rows reflect it.
          newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_RADIO;
      }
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored unless the service holds this playlist.
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        updatePlayer(playbackStateString);
      } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        int position;
        if (seekBar != null) {
          // Missing positions read as 0 and show 0:00.
          position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(getTimeLabel(position));
        } else {
          position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          setTimeText(getTimeLabel(position));
        }
      } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // An empty title shows the no_track placeholder; while stopped, a real title is blanked
        // unless the current text is already the placeholder.
        if (title != null && title.length() != 0) {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
          && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        // An error message, if present, replaces the title.
        String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles cache entries with local files and playback state in the background; the activity
   * field must be set before execute, since doInBackground reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio195530 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed = false;
      // Needs a playlist and a bound cache service; the loop checks isCancelled between items so a
      // cancel in onStop ends it early.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        AudioItem playlistItem;
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item is used, so no row counts as
          // current.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          boolean isSameItem;
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }
            String url = playlistItem.uri;
            isSameItem = playlistItem.isSameAs(currentItem);
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem item = activity.audioCacheService.getCacheItem(url);

              // Check if a pinned cached item's local file still exists
              if (item.downloaded) {
                boolean accessible = activity.hasLocalFile(item.fileName);
                if (!accessible) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                boolean accessible = activity.hasLocalFile(item.fileName);
                if (accessible) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = item.state;
              // Queued items are enqueued again only while downloads are allowed, and only if cacheable and not
              // live.
              if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                  activity.audioCacheService.enqueueDownload(playlistItem.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING)
                  && (!isCurrentPlaylist || !isSameItem)) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The service's current item gets STREAMING, PLAYING or PAUSED from the service state;
            // a stopped service leaves it unchanged.
            if (isCurrentPlaylist && isSameItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only the file checks run.
          AudioItem item;
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

              // Check if a pinned cached item's local file still exists
              if (cacheItem.downloaded) {
                boolean accessible = activity.hasLocalFile(cacheItem.fileName);
                if (!accessible) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean accessible = activity.hasLocalFile(cacheItem.fileName);
                if (accessible) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Reports whether any entry changed so onPostExecute knows whether to redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws the list only if the task was not cancelled and something changed.
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
