/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * per-track context menu for track info, sharing, setting a ringtone, notification or alarm sound,
 * and cache downloads. Radio194842_PlaylistManager produces the playlist in response to LOAD,
 * EXPAND and SAVE service intents. Its results come back as local broadcasts, and
 * PlaylistManagerReceiver installs them into the playlist field, the adapter and the bound
 * AudioService. AudioServiceReceiver turns playback broadcasts into title, time and button
 * updates, but only while the service holds this activity's playlist. onStart binds both services
 * and registers the three receivers; onStop saves the playlist, unbinds the services and
 * unregisters the receivers.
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
 * Acts as the click listener for the control buttons and as the item and context-menu listener of
 * the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Radio194842
  extends AndromoActivity
  implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean firstStart = true;

  /**
   * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
   * can be reached from this activity.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  /**
   * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex, so the share actions
   * always have a station to name when no track text is available.
   */
  int stationIndex = -1;

  // Pending tone request, kept while a permission is requested
  private int pendingPermissionType = -1;  // -1 = none, 1 = ring, 2 = notification, 3 = alarm
  /**
   * Set by setToneWithPermission and requestWriteSettingsPermission. Reset to -1 on a cancel, on
   * the negative button, on a denied settings screen, after a tone is set and at the end of
   * onRequestPermissionsResult. It therefore holds a value only while a permission round trip is
   * outstanding.
   */
  private int pendingPermissionTrack = -1; // track to set as tone

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  // Toast
  private Toast toast = null;

  // Control colors
  private int textColor = 0xDFFFFFFF;
  /**
   * Both colors are recomputed by applyToolbarColors from the toolbar theme or from a swatch
   * handed in by onToolbarSwatchReady.
   */
  private int tintColor = 0xDFFFFFFF;

  // Media control buttons
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Cleared in playTrack and onStop. syncPlayerUi writes the now-playing title only when this
   * reference is null, so clearing it forces the next sync to refresh the title.
   */
  private TextView trackTitleView;
  /**
   * Looked up lazily by setTimeText. Also used as the host for posting progressUpdater and as the
   * view that blinkTimer shows and hides.
   */
  private TextView timeCurrentView;
  /**
   * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop clears it; while it
   * is null, progress goes to the time text alone.
   */
  private SeekBar seekBar;

  // Stream title
  private String statusText;

  // Background color
  private int swatchColor;

  // UI handler
  private final Handler uiHandler =
    new Handler();

  // Load playlist receiver
  private PlaylistManagerReceiver playlistManagerReceiver;

  // Set ringtone/notification/alarm sound receiver
  private SetRingtoneReceiver setRingtoneReceiver;

  // Recycler view
  protected RecyclerView recyclerView;
  /**
   * Kept so savePlaylistPosition can read the first fully visible row, and so
   * refreshPlaylistAdapter can scroll back to it.
   */
  protected LinearLayoutManager layoutManager;

  // Context menu switches
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * shareMenuVisible decides whether onCreateOptionsMenu keeps the action-bar share item. The four
   * flags above decide which context-menu entries are added, and onContextItemSelected checks them
   * again before acting.
   */
  private boolean shareMenuVisible = true;

  // Current playlist
  private Playlist playlist;

  // Audio service
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set to true just before bindService so onStart does not bind twice while a connection is
   * pending; onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private int lastRotation = -1;
  /**
   * Read from the "AutoPlayTrack" intent extra only on a fresh start. onServiceConnected or
   * refreshPlaylistAdapter uses it once, whichever runs with both a playlist and a service, and
   * then resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When true and no explicit track is pending, track 0 is played once service and playlist are
   * both present; onCreate starts it at false.
   */
  private boolean autoPlayPending;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, IBinder binder) {
      // The service object is taken from the binder's reference; every later step in this callback
      // checks it for null before use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      hasTimeDisplay();
      // Brings the title, time and buttons in line with whatever the service is already playing,
      // if that is this activity's playlist.
      syncPlayerUi();

      // Update play and pause button(s)
      if (audioService != null && isPlayingCurrentPlaylist()) {

        AudioService.PlaybackState state = audioService.getState();

        // A paused service at connect time makes the time display blink, the same as the Paused
        // broadcast does.
        if (state == AudioService.PlaybackState.Paused) {

          // Animate time display
          if (blinkTimer != null)
            blinkTimer.start();
        }
      }

      // Copy up-to-date playlist from service
      if (playlist != null && audioService != null) {
        Playlist sPlaylist = audioService.getPlaylist();

        // If the service has no playlist, it receives this one. If the service holds the same
        // playlist, its copy is adopted here, so the current index and playback state kept by the
        // service win over the freshly loaded list. A different playlist in the service is left
        // alone.
        if (sPlaylist == null || sPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // isCachingEnabled is the constant false, so auto start is turned off here.
          audioService.setAutoStart(isCachingEnabled());
        } else if (playlist.isSamePlaylist(sPlaylist)) {
          playlist = sPlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(isCachingEnabled());
          isCachingEnabled();
          // The adapter is pointed at the service's copy so list highlighting follows the
          // service's current track.
          final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(sPlaylist);
        }
        isCachingEnabled();

        // A pending auto-play waits for the service connection when the playlist arrived first; an
        // explicit track index takes priority over the generic "play track 0" request.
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
    public final void onServiceDisconnected(final ComponentName componentName) {
      serviceBound = false;
    }
  };

  // Audio cache service
  private AudioCacheService audioCacheService;
  private CacheLoader nowPlaying;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, IBinder binder) {
      // The cache service comes from the same binder pattern as the audio service; it is used
      // directly by the context-menu download, delete and rewind actions.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // Tell service name of this activity's cache file
      audioCacheService.setCurrentFile("audio_cache.dat");
      // Runs right after the current file name is set, before anything else asks the cache service
      // for data.
      audioCacheService.mergeAndDeleteCache("Radio194842_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
      // Losing the cache service also drops nowPlaying, so nothing keeps working with it after
      // disconnect.
      cacheBound = false;
      nowPlaying = null;
      isCachingEnabled();
    }
  };

  private boolean cacheBound;

  // Syncs local settings with values in cache
  private CacheSyncTask cacheTask;

  /**
   * Self-rescheduling progress loop: each run reads the service position, shows it, and posts
   * itself again after 1000 ms only while the service reports playing. A paused or stopped service
   * therefore ends the loop by itself.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {

        // Show playback position
        int time;

        if (seekBar != null) {
          time = audioService.getPosition();
          // A position of -1 is shown as "0:00" instead of being formatted.
          if (time != -1) {
            seekBar.setProgress(time);
            setTimeText(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(time);
            setTimeText("0:00");
          }

          // Keep updating while playing
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);

        } else {

          // This branch runs when no seek bar was found, which is the normal case because only the
          // Stopped broadcast looks one up.
          hasTimeDisplay();
          time = audioService.getPosition();
          if (time != -1) {
            setTimeText(TimeFormatter.format(time));
          } else {
            setTimeText("0:00");
          }

          // Keep updating while playing
          if (audioService.isPlaying())
            timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Each tick flips blinkVisible and applies it to the time view, giving an on/off blink while
   * paused; callers stop it and force the view visible when playback resumes or stops.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
  private boolean blinkVisible = false;

  // Track info dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable in
   * onSaveInstanceState and restored in onCreate, and clearing it is how a finished or cancelled
   * fetch is marked.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True from the moment showTrackInfo opens dialog 2 until that dialog is dismissed with OK or
   * cancelled; it decides whether onSaveInstanceState captures the scroll position.
   */
  boolean showingTrackInfo;
  /**
   * URI of the last live stream whose metadata came back null. isNewHtml refuses to query it
   * again, and it survives recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * Inflated once by onCreateDialog(2) and filled in by onPrepareDialog each time the dialog is
   * shown.
   */
  View trackInfoView;

  // Possible new playlist version
  private boolean needRefresh;
  /**
   * Computed by Playlist.isExpandable from the track type and file arrays. It controls saving in
   * onStop, reloading in onRestart and the load path in onCreate.
   */
  private boolean playlistExpandable;

  // Refresh control
  private boolean refreshSpinning;

  // refresh item
  private MenuItem refreshItem;

  // Did we survive configuration change?
  private boolean retainedInstance;

  // Local broadcasts
  private LocalBroadcastManager localBroadcastManager;

  private static boolean hasSeekBar() {
    return false;
  }

  private static boolean hasTimeDisplay() {
    return true;
  }

  private static boolean hasTitleDisplay() {
    return true;
  }

  /**
   * Always false; where its value is used, as in setAutoStart, it turns automatic start off.
   */
  private static boolean isCachingEnabled() {
    return false;
  }

  /**
   * Fallback repeat mode when no valid REPEAT_MODE is stored. PLAYLIST_EXPANDED also applies it
   * directly, so an expanded playlist starts with repeat off.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999" gives
   * "Song (A, 1999)". A shareable URI is then appended after a space. An item without a title
   * falls back to its URI, and a null item to an empty name. The result is always wrapped in the
   * listening_to string.
   */
  private String describeNowPlaying(AudioItem item) {

    String names = "";

    if (item != null &&
        item.title != null &&
        item.title.length() > 0) {

      names = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;

      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      if ( hasArtist ||
           hasAlbum ||
           hasYear) {

        names += " (";

        // Artist, album and year are joined with ", " in that order, skipping empty ones, and the
        // whole group is only added when at least one is present.
        if (hasArtist) {
          names += artist;
          if (hasAlbum)
            names += ", " + album;
          if (hasYear)
            names += ", " + year;
        } else if (hasAlbum) {
          names += album;
          if (hasYear)
            names += ", " + year;
        } else if (hasYear)
          names += year;

        names += ")";
      }

      // Only items that report a shareable URI get their link added, so local asset paths stay out
      // of the shared text.
      if (item.hasShareableUri()) {
        if (names.length() > 0)
          names += " ";
        names += item.uri;
      }

    } else if (item != null &&
            item.uri != null &&
            item.uri.length() > 0) {
      names = item.uri;
    }

    // Because of this wrapping, the returned text is never empty unless the listening_to format
    // itself is.
    return getString(R.string.listening_to, names);
  }

  // ----------------------------------------------------
  // Request permission methods
  // ----------------------------------------------------

  // Ask the user to allow changing system settings
  // (To set a ringtone and/or notification sound)
  private void requestWriteSettingsPermission(final int type, final int track) {

    // Remember this for later when the permission request has been granted
    pendingPermissionType = type;
    pendingPermissionTrack = track;

    // showPermissionRationale attaches this single listener to both buttons, so the switch tells
    // them apart by the which argument.
    showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                  // Open the system screen to allow changing settings
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the write-settings screen for this app instead of the
                  // general list.
                  intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                  // Request code 50 is the value onActivityResult checks to resume setting the
                  // tone after the user returns; the pending type and track are deliberately left
                  // in place on this path.
                  Radio194842.this.startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  // Set the tone once storage write permission is available
  // (To save audio to external storage so it can be set as a ringtone and/or alarm)
  private void setToneWithPermission(final int type, final int track) {

    // Stored again here because this method is also the re-entry point from onActivityResult, and
    // the storage permission request that may follow needs them.
    pendingPermissionType = type;
    pendingPermissionTrack = track;

    final int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Writing the tone file needs external storage permission in addition to the settings
    // permission checked by the caller.
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is the tone type (1, 2 or 3), so onRequestPermissionsResult
                  // can map the result straight back to ringtone, notification or alarm.
                  ActivityCompat.requestPermissions(Radio194842.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          });

      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
      // Without the permission, the tone is set later by onRequestPermissionsResult; nothing more
      // happens here.
      return;

    } else {

      // Tone types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
      // value sets nothing but still clears the pending request.
      switch(type) {
        case 1:
          setRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  // Load saved playlist, if not older than the given age
  private void loadPlaylist(final long maxAgeMillis) {
    // Asks the playlist manager service to read the saved JSON playlist, accepting it only if
    // younger than maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    // broadcast, and the latter falls back to expanding from resources. Example: 86400000 = 24 ×
    // 60 × 60 × 1000, one day; 0 demands a fresh copy.
    final Intent playlistIntent =
      new Intent("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.LOAD", null,
        this, Radio194842_PlaylistManager.class);
    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio194842_playlist.json");
    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(playlistIntent);
  }

  /**
   * The mode is applied to the local playlist and to the service's playlist object separately,
   * since they may be different instances.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    final SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Persisted under PLAYLIST_MODE in the shared app preferences; getPlaylistShuffleMode
        // reads this key first, so the stored choice wins over any playlist's own mode.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Menu callers pass null to change the mode silently; the toolbar indicator passes a message
    // to confirm the change.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (audioService != null) {
      // The service gets the mode through its own setter rather than through a playlist field,
      // because its playlist may not be this activity's.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    final SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Persisted as the enum name; getSavedRepeatMode turns it back with valueOf and falls back
        // on unknown names.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showPermissionRationale(final String message,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves OK and Cancel, and the cancel listener covers dismissal by
    // back or outside touch, so each way out clears or continues the pending request.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(R.string.ok, clickListener)
      .setNegativeButton(R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  // ----------------------------------------------------
  // Play/pause button(s)
  // ----------------------------------------------------

  // Update play and pause button(s)
  private void updatePlayPauseButtons(final boolean animate) {

    // Pause shows only when the caller says playback is active and the service holds this
    // playlist. Example: a service playing another activity's playlist still leaves the play
    // button visible here.
    boolean isPlaying = animate && isPlayingCurrentPlaylist();

    // Buttons are found lazily because the controls come from a ViewStub that may fail to inflate;
    // every later step tolerates null.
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

  // ----------------------------------------------------
  // Track info dialog
  // ----------------------------------------------------

  private boolean isNewHtml(final String html) {
    // Null is never "new", and a URI equal to lastBadHtml is rejected, so a stream whose metadata
    // failed once is not queried again.
    return html != null && !html.equals(lastBadHtml);
  }

  // True if the cache service has the named file on disk
  private boolean hasCachedFile(final String fileName) {
    // Short-circuits to false without a bound cache service or with an empty name, so the File
    // check only runs on a real path from the service.
    return audioCacheService != null &&
      fileName != null &&
      fileName.length() > 0 &&
      new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {

    // The task and pending item are cleared at once so a later cancel of the progress dialog finds
    // nothing left to cancel.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null)
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {

          // Progress dialog
          removeDialog(3);

          String info;

          // StreamInfo.empty() is compared by reference. It gets the same plain title and empty
          // info as null.
          if (trackInfo != null &&
              trackInfo != StreamInfo.empty()) {

            final String s = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
              // Example: item title "Radio" with stream song "Tune" gives "Radio", two line
              // separators, then "Tune".
              trackInfoTitle = item.title + s + s + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A non-zero status reads as online; the listener counts and bitrate follow, one per
            // line.
            info = getString(trackInfo.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline);

            info += s;
            info += getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners);

            info += s;
            info += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);

            info += s;
            info += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

            info += s;
            info += getString(R.string.metadata_bitrate, trackInfo.bitrate);

          } else {
            trackInfoTitle = item.title;
            info = "";
          }

          // Artist, album and year are blanked so onPrepareDialog hides those rows; the item's
          // description is shown as is.
          trackInfoShoutcast = info;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new info dialog always starts scrolled to the top; only a restored one keeps the
          // saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // Track info dialog
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
  }

  // Point the service at the new playlist, keeping its current track
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Hands a newly loaded playlist to the service without losing its place. When the service's
    // playlist is neither identical to the old local one nor the same list as the new one, the
    // method returns and the service is untouched.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is kept only if it still points at the item the service is
          // playing. Otherwise the new playlist is searched for that item, first by item and then
          // by URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range is not applied, leaving the new playlist's own current
          // index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so the list shows the track as playing or paused right
        // after the swap.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // ----------------------------------------------------
  // Toasts
  // ----------------------------------------------------

  // Show a quick message
  private void showToast(final String message) {

    // Empty or null messages are dropped. One Toast instance is reused and only its text changes
    // between messages.
    if (message == null || message.length() <= 0)
      return;

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  // Show progress
  private void setTimeText(String time) {
    // The view is fetched on first use; when it is absent the time is silently not shown.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  // Set title text
  private void setTrackTitle(final String text) {
    // statusText is kept even when the view is missing, because onSaveInstanceState stores it and
    // onCreate restores the title from it.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  // Apply color to control area
  private void applyToolbarColors(final int swatch) {

    // Theme colors
    if (swatch == -1) {
      // A swatch of -1 means "use the toolbar theme's text color"; any other value is used as the
      // text color directly.
      int th = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (th != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, th));
      }
    } else {
      textColor = swatch;
    }

    // The tint starts as the text color and is replaced by the theme's accent color when a toolbar
    // theme is found.
    tintColor = textColor;
    int th = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (th != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, th), textColor);
    }

    // SRC_IN recolors the button icons entirely with the text color while keeping their shapes.
    final ImageView playImg = (ImageView)findViewById(R.id.play);
    if (playImg != null) {
        playImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseImg = (ImageView)findViewById(R.id.pause);
    if (pauseImg != null) {
        pauseImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleTxt = (TextView)findViewById(R.id.track_title);
    if (titleTxt != null) {
        titleTxt.setTextColor(textColor);
    }

    final TextView timeCurLbl = (TextView)findViewById(R.id.time_current);
    if (timeCurLbl != null) {
        timeCurLbl.setTextColor(textColor);
    }

    final ImageView stopImg = (ImageView)findViewById(R.id.stop);
    if (stopImg != null) {
        stopImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid item, not a live
   * stream, and telephony when a ringtone is asked for. Each failure shows a long toast and stops.
   * The work then goes to SetRingtoneService, whose results come back as the broadcasts registered
   * in onStart.
   */
  private void setRingtoneOfType(int track, int type) {

    final String externalStorageState = Environment.getExternalStorageState();

    if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

      // Get current playlist
      Playlist playlist = this.playlist;
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      // Get selected audio item
      AudioItem audioItem = null;
      if (playlist.isValidIndex(track)) {
        audioItem = playlist.getItem(track);
      }
      if (audioItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      // Make sure live streams are excluded
      if (audioItem.type.isLiveStream()) {
        // A live stream has no file that could be copied as a tone, so it is refused with the
        // type's name in the message.
        Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
        return;
      }

      // No ringtone on devices without telephony
      if (!hasTelephony() &&
          type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      // Start intent service to do the work
      final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

      // The item is passed along with the playlist's folder so the service can find asset-based
      // tracks.
      ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
      ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

      startService(ringtoneIntent);

    } else {
      final String msg =
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by setRingtoneOfType have names; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private void playTrack(final int i) {

    // The local current index moves even when the service is not bound yet, so the list reflects
    // the choice right away.
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }

    // The item is fetched from the adapter, so nothing plays before refreshPlaylistAdapter has
    // created one.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem audioItem =
      (adapter != null) ?
      adapter.getItem(i) :
      null;

    if (audioItem == null) {
      return;
    }

    // Start service to play music in background
    if (audioService != null) {

      // The service receives this playlist before the play intent, so the TRACK_INDEX extra refers
      // to this list.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", i);

      startService(intent);

      // Clearing the title view makes the next syncPlayerUi write the new now-playing text.
      trackTitleView = null;
      // If the service is not bound yet, the same play intent is used to bind it, and
      // onServiceConnected then runs syncPlayerUi; otherwise the UI is synced now.
      if (!serviceBound) {

        serviceBinding = true;

        // Make sure we are bound to the service
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlayerUi();
      }
    }
  }

  private static String getAnalyticsEventName() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  // ----------------------------------------------------
  // Implementation of abstract method from parent class
  // ----------------------------------------------------
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // ----------------------------------------------------
  // Asks the playlist manager to expand the playlist from
  // resources and save it in JSON format.
  // ----------------------------------------------------
  private void loadPlaylistFromResources() {

    // Rebuilds the playlist from the resource arrays through the manager. The expander builds a
    // playlist that is parked in the manager's static slot. An EXPAND intent with the resource ids
    // then asks the manager to expand and save it. The PLAYLIST_EXPANDED broadcast later installs
    // the result and stops the spinner.
    final Intent playlistIntent =
      new Intent("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio194842_PlaylistManager.class);

    final Playlist.PlaylistExpander playlistExpander =
      new Playlist.PlaylistExpander(this);

    playlistExpander.path = "Radio194842/radio_playlist_586937_236164_194842";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = getPlaylistShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();

    final Playlist play = playlistExpander.build();
    // The manager reads this static playlist when it handles the intent, so it must be set before
    // startService.
    Radio194842_PlaylistManager.setCurrentPlaylist(play);

    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio194842_track_files);

    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio194842_track_titles);

    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio194842_track_descriptions);

    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio194842_track_types);

    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio194842_playlist.json");

    // Saving right after expanding writes the same JSON file that loadPlaylist reads, so the next
    // load finds the expanded copy.
    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(playlistIntent);

    // Start refresh animation
    updateRefreshAction();
  }

  private void refreshPlaylistAdapter() {

    // Nothing to show before onCreate has set up the RecyclerView.
    if (recyclerView == null)
      return;

    // Create or update the list adapter
    if (recyclerView.getAdapter() == null) {
      // The adapter is created once with this activity as context, click listener and context-menu
      // listener; later calls only swap in the new playlist.
      final PlaylistAdapter adapter =
        new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio194842);
      recyclerView.setAdapter(adapter);
    } else {
      final PlaylistAdapter adapter =
        (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore list index
    final SharedPreferences settings = getPreferences(MODE_PRIVATE);
    // Scrolls back to the row saved by savePlaylistPosition under "listIndex", or to row 0 when
    // nothing was saved.
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Start requested track, if any
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play only starts when the service is stopped, or paused on a different playlist.
        // Example: a service paused on this same playlist does not restart, and the requested
        // index is simply dropped.
        if (audioService.isStopped() ||
           (audioService.isPaused() &&
           !playingSame)) {
          playTrack(autoPlayTrack);
        }
        // The explicit request is consumed whether or not it played, so it can never fire twice.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() &&
           !playingSame)) {
          playTrack(0);
        }
      }
      // Reached after either auto-play branch, so the generic request is also consumed once
      // service and playlist were both present.
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAppPreferences() {
    // Shuffle and repeat modes are stored here, while the list position uses getPreferences, a
    // file belonging to this activity alone.
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence: a valid stored PLAYLIST_MODE, then the local playlist's mode, then the service's
   * mode, then SEQUENTIAL. Example: a stored "SHUFFLE" wins even when the playlist says
   * SEQUENTIAL, while an unknown stored name falls through to the next source.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences preferences = getAppPreferences();
    final String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (stored != null) {
      try {
        shuffleMode = Playlist.ShuffleMode.valueOf(stored);
      } catch (IllegalArgumentException e) {
        shuffleMode = null;
      }
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Reads REPEAT_MODE back from the app preferences; a missing or unknown name yields
   * getRepeatMode's default.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    final SharedPreferences preferences = getAppPreferences();
    final String stored = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
    if (stored != null) {
      try {
        return Playlist.RepeatMode.valueOf(stored);
      } catch (IllegalArgumentException e) {
        // Unknown name: use the default below
      }
    }
    return getRepeatMode();
  }

  /**
   * Stores the list scroll position and, when there is a playlist, its playback state name and
   * current index in this activity's own preferences.
   */
  private void savePlaylistPosition() {

    if (layoutManager == null)
      return;

    // Save list index
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    // When no row is fully visible, for example when a single row is taller than the screen,
    // position 0 is stored.
    if (listIndex == RecyclerView.NO_POSITION) {
      listIndex = 0;
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings == null)
      return;
    final SharedPreferences.Editor editor =
      settings.edit();
    if (editor == null)
      return;

    editor.putInt("listIndex", listIndex);
    if (playlist != null) {
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    // commit writes synchronously, so the values are on disk before onPause returns.
    editor.commit();
  }

  /**
   * Means "the service holds this playlist", not that audio is actually playing; the service can
   * be paused or stopped on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the track index as its item id. onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int i) {

    // Rows outside the playlist get no menu at all.
    if (playlist == null || !playlist.isValidIndex(i))
      return;

    final AudioItem audioItem = playlist.getItem(i);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, i, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // No ringtone on devices without telephony
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(4, i, 0, R.string.audio_context_menu_share);
    }
  }

  private boolean canWriteSettings() {
    // From Android 6.0 the system settings permission must be granted explicitly; earlier versions
    // grant it at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private boolean hasTelephony() {
    final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE disables
    // ringtones.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view as the spinner. When the menu item does not exist yet,
   * refreshSpinning records the request, and onCreateOptionsMenu starts the spinner once the item
   * is found.
   */
  private void updateRefreshAction() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    refreshSpinning = refreshItem == null;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    // Cleared here so a later onCreateOptionsMenu, or a saved state, does not restart the spinner.
    refreshSpinning = false;
  }

  private void syncPlayerUi() {

    // Nothing is synced while the service plays another playlist, leaving that playlist's state
    // out of this screen.
    if (audioService == null ||
        !isPlayingCurrentPlaylist()) {
      return;
    }

    if (audioService.hasCurrentTrack()) {

      // The title is written only when the view reference was cleared, so a title already set by a
      // broadcast is not overwritten on every sync.
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int time = audioService.getPosition();
      if (time != -1) {
        setTimeText(TimeFormatter.format(time));
      } else {
        setTimeText("0:00");
      }

      // Show dynamic progress of current music playing
      if (audioService.isPlaying() &&
          timeCurrentView != null) {
          // Removing pending callbacks first keeps a single progress loop running, however often
          // this is called.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
      }
    } else {
      // A service holding this playlist without a current track shows "0:00".
      setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Hands the current playlist to the manager through its static slot, then asks it to save to the
   * JSON file; the slot must be filled before the intent is sent.
   */
  private void savePlaylist() {

    // Save playlist
    final Intent playlistIntent =
        new Intent("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.SAVE", null,
            this, Radio194842_PlaylistManager.class);
    playlistIntent.putExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
        "Radio194842_playlist.json");
    Radio194842_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  // ----------------------------------------------------
  // Implementation of interface methods
  // ----------------------------------------------------
  @Override
  public final void onItemClick(final int i) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (i < 0) return;
    playTrack(i);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio194842_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The class names come from a string array resource, which the parent class uses for its
    // navigation checks.
    final String[] s = getResources().getStringArray(R.array.activity_000_classes);
    return s;
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  /**
   * Code 50 marks a return from the write-settings screen started by
   * requestWriteSettingsPermission. If the permission is now granted, the pending tone request
   * goes through setToneWithPermission, which may still ask for storage permission.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

    // Returning from the system settings permission screen
    if(requestCode == 50) {

      if(canWriteSettings()) {
        // Permission has been granted
        if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          // Set the tone here
          setToneWithPermission(pendingPermissionType, pendingPermissionTrack);
        }

      } else {
        // Declining on the settings screen drops the pending request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    // Call superclass
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands this playlist to the service and plays its current index,
   * or 0 without a playlist. Pause and stop go straight to the service. Previous and next go to
   * the service only while it holds this playlist; otherwise they move the local cursor and redraw
   * the list.
   */
  @Override
  public void onClick(final View view) {

    if (view == null) {
      return;
    }

    // Click events
    final int id = view.getId();
    final Intent playIntent;
    final Intent intent;
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Index 0 is the fallback when there is no playlist; the PLAYER_TYPE extra matches the
        // value set on the service just above.
        int index = 0;
        if (playlist != null) {
          index = playlist.getCurrentIndex();
        }
        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent =
          new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent =
          new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        intent =
          new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Without this playlist in the service, previous and next only change the highlighted
        // track, and nothing starts playing.
        playlist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        intent =
          new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The toggle reads the effective mode from getPlaylistShuffleMode, so a stored preference
      // decides the direction.
      if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle starts from
      // OFF.
      switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * The menu item id carries the track index set in onCreateItemContextMenu, and the group id
   * selects the action; an id of -1 is not a track and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {

    // Get selected track from the menu context
    final int track = item.getItemId();
    if (track == -1) {
      return super.onContextItemSelected(item);
    }

    // Test grouped options
    switch(item.getGroupId()) {

      // Show track info
      case 6: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Track info is fetched in two steps: the pending item is stored and progress dialog 3
            // is shown, and onPrepareDialog then starts the fetch for that item.
            pendingTrackInfoItem = audioItem;
            // Progress dialog
            showDialog(3);
          }
        }
        break;
      }

      // Set ringtone
      case 1:

        // Must check in case hidden
        if (!ringtoneEnabled) {
          break;
        }

        // With the settings permission, the tone is set right away, subject to the storage check;
        // without it, the user is first sent to the settings screen.
        if(canWriteSettings()) {
          setToneWithPermission(1, track);
        } else {
          requestWriteSettingsPermission(1, track);
        }
        break;

      // Set notification
      case 2:

        // Must check in case hidden
        if (!notificationEnabled) {
          break;
        }

        if(canWriteSettings()) {
          setToneWithPermission(2, track);
        } else {
          requestWriteSettingsPermission(2, track);
        }
        break;

      // Set alarm
      case 3:

        // Must check in case hidden
        if (!alarmEnabled) {
          break;
        }

        if(canWriteSettings()) {
          setToneWithPermission(3, track);
        } else {
          requestWriteSettingsPermission(3, track);
        }
        break;

      // Share selected track with other apps
      case 4: {

        // Must check in case hidden
        if (!shareEnabled) {
          break;
        }

        final Intent shareIntent;

        // Create the intent
        if (playlist != null) {
          final AudioItem selectedItem = playlist.getItem(track);
          if (selectedItem != null) {

            // describeNowPlaying gives the selected track's title, details and link; the
            // station-name fallback below is used only if that text is empty.
            String names = describeNowPlaying(selectedItem);

            if (names.length() == 0) {
              names = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            shareIntent =
              new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, names);

          } else {
            shareIntent = null;
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          shareIntent = null;
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        // Share intent
        if (shareIntent != null) {
          startActivity(shareIntent);
        }

        break;
      }

      // Download selected track, then play it
      case 11: {

        // Make sure we have a playlist
        if (playlist == null) {
          break;
        }

        // Get selected audio item
        final AudioItem audioItem = playlist.getItem(track);

        // Make sure this is a remote item
        if (audioItem == null ||
            !audioItem.isDownloadable() ||
            audioItem.type.isLiveStream()) {
          break;
        }

        // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
        // handed to the cache download. It carries the track index, playlist id, manager prefix,
        // title and a pending LOAD intent to restore this playlist. Each PendingIntent gets a
        // fresh IdGenerator request code so it is not matched with an earlier one.
        final int startPlayRequest = IdGenerator.next();
        final Playlist currentPlaylist = playlist;
        final String title = audioItem.title;

        final Intent playIntent =
          new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
          this, AudioService.class);

        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

        if (currentPlaylist != null) {
          playIntent.putExtra(
            "com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
            currentPlaylist.id);
        }

        playIntent.putExtra(
          "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
          Radio194842_PlaylistManager.getPrefix());

        if (title != null &&
            !title.isEmpty()) {
          playIntent.putExtra(
            "com.renbelix.narodnamuzika.extra.TITLE",
            title);
        }

        // Create intent to restore playlist
        final Intent loadIntent =
          Radio194842_PlaylistManager.createLoadIntent(this, "Radio194842_playlist.json");

        // The playlist load intent travels as its own PendingIntent, giving the audio service a
        // way to restore the playlist from the JSON file before playing.
        playIntent.putExtra(
          "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

        // Create pending intent
        final PendingIntent autoPlayIntent =
          PendingIntent.getService(this, startPlayRequest, playIntent, 0);

        if (autoPlayIntent != null) {

          // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it with
          // the URI, the auto-play flag and the pending play intent.
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
          } else {

            // Start cache service
            final Intent cacheIntent =
              new Intent(
                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);

            cacheIntent.putExtra(
              "com.renbelix.narodnamuzika.extra.FROM_URI",
              audioItem.uri);

            cacheIntent.putExtra(
              "com.renbelix.narodnamuzika.extra.AUTOPLAY",
              true);

            cacheIntent.putExtra(
              "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
              autoPlayIntent);

            startService(cacheIntent);
          }
        } else {
          // A null PendingIntent ends the action with an error toast before any download starts.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          break;
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }

      // Download selected track without playing it
      case 12: {

        // Make sure we have a playlist
        if (playlist == null) {
          break;
        }

        // Get selected audio item
        final AudioItem audioItem = playlist.getItem(track);

        // Make sure this is a remote item
        if (audioItem == null ||
            !audioItem.isDownloadable() ||
            audioItem.type.isLiveStream()) {
          break;
        }

        final Intent downloadIntent;

        // Queues the download without auto-play, either through the bound service or through a
        // DOWNLOAD intent with AUTOPLAY false.
        if (audioCacheService != null) {
          audioCacheService.enqueueDownload(audioItem.uri);
        } else {
          // Start cache service
          downloadIntent =
            new Intent(
              "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
              null,
              getApplicationContext(),
              AudioCacheService.class
            );

          downloadIntent.putExtra(
            "com.renbelix.narodnamuzika.extra.FROM_URI",
            audioItem.uri);

          downloadIntent.putExtra(
            "com.renbelix.narodnamuzika.extra.AUTOPLAY",
            false);

          startService(downloadIntent);
        }
        break;
      }

      // Start download
      case 13: {

        // Calls cancelDownload for the item's URI; this action needs a bound cache service and
        // does nothing without one.
        if (playlist == null ||
            audioCacheService == null) {
          break;
        }

        // Get selected audio item
        final AudioItem audioItem = playlist.getItem(track);
        if (audioItem == null) {
          break;
        }

        audioCacheService.cancelDownload(audioItem.uri);

        break;
      }

      // Play selected track
      case 14:
      case 15:

        playTrack(track);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause selected track
      case 16:

        // Pause only acts when the service holds this playlist and the chosen track is its current
        // one, so pausing another row does nothing.
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(track)) {

          audioService.playerType = 3;
          audioService.setAutoStart(false);

          final Intent pauseIntent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      // Stop selected track
      case 17:

        // Stop has the same guard as pause: same playlist and same current track.
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(track)) {

          audioService.playerType = 3;
          audioService.setAutoStart(false);

          final Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      // Rewind selected track
      case 18:

        if (audioService != null &&
            playlist != null) {

          boolean gotCache = false;

          // For the track now playing, playback is stopped first; in both branches the cached
          // progress for the track's URI is set to 0, and the list is redrawn when anything was
          // reset.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(track)) {

            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Rewind
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(track),
                0);
            }
            gotCache = true;
          } else if (audioCacheService != null) {
              audioCacheService.setProgress(
                playlist.getUri(track),
                0);
            gotCache = true;
          }

          if (gotCache) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Delete download
      case 19: {

        // Make sure we have a playlist
        if (playlist == null) {
          break;
        }

        // Get selected audio item
        final AudioItem audioItem = playlist.getItem(track);
        if (audioItem == null) {
          break;
        }

        final Intent deleteIntent;

        // Deletes the cached file through the bound service, or through a DELETE intent that
        // starts the cache service.
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(audioItem.uri);
        } else {
          // Start cache service
          deleteIntent =
            new Intent(
              "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
              null,
              getApplicationContext(),
              AudioCacheService.class
            );

          deleteIntent.putExtra(
            "com.renbelix.narodnamuzika.extra.FROM_URI",
            audioItem.uri);

          startService(deleteIntent);
        }
        break;
      }

      default:
          // Group ids this activity does not handle go to the superclass.
          return super.onContextItemSelected(item);
    }
    return true;
  }

  // ----------------------------------------------------
  // Activity lifecycle event handlers
  // ----------------------------------------------------
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Call superclass
    super.onCreate(savedInstanceState);

    // Local broadcasts
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // The controls layout is inflated into the ViewStub before any button is looked up, since the
    // buttons live inside it.
    setToolbarTitle(R.string.Radio194842_activity_title);

    // Show audio controls
    final ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout instead of an override.
      playerStub.setInflatedId(View.NO_ID);
      if (playerStub.inflate() == null) {
        playerStub.setVisibility(View.GONE);
      }
    }

    // Click events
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

    // Populate list
    final RecyclerView mRecyclerView =
      (RecyclerView) findViewById(R.id.recycler);
    recyclerView = mRecyclerView;
    // Rows do not change the RecyclerView's size, so it can skip full relayouts when the adapter
    // changes.
    mRecyclerView.setHasFixedSize(true);
    layoutManager =
      new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(layoutManager);

    // -1 marks stationIndex as unset. It is replaced by the default index from StationNames, which
    // later picks the station name for share text.
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }

    // Restore track info
    boolean gettingTrackInfo = false;
    // Track info state, the title text and the refresh flags come back from the saved bundle under
    // the keys written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = pendingTrackInfoItem != null;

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

      // Restore "needs refresh" animation
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Intent
    final Intent intent = getIntent();
    // Intent extras are read only on a fresh start, so a rotation does not replay an auto-play
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Load playlist
    if (!Radio194842_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable playlist is loaded asynchronously through the manager; a plain one is built
      // right away from the resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio194842_track_types, R.array.Radio194842_track_files);

      // If the playlist is expandable, load it
      if (playlistExpandable) {

        // An expandable playlist can change, so the refresh action is offered.
        needRefresh = true;

        // Read playlist, fresh if track info is involved
        loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);

      } else {
        // Build playlist from resource arrays
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The expander is fed the four resource arrays directly, so no manager round trip or
        // broadcast is involved on this path.
        expander.path = "Radio194842/radio_playlist_586937_236164_194842";
        final Playlist.PlaylistExpander loaded = expander.withResources(
          this,
          R.array.Radio194842_track_files,
          R.array.Radio194842_track_titles,
          R.array.Radio194842_track_descriptions,
          R.array.Radio194842_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getPlaylistShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.ownerClassName = getClass().getName();

        playlist = loaded.build();

        // Create the adapter
        refreshPlaylistAdapter();
      }
    } else {

      // The manager is already busy and its broadcast will deliver the playlist; the flags are
      // only recomputed on a fresh start, since a restored bundle already has them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio194842_track_types, R.array.Radio194842_track_files);
        needRefresh = playlistExpandable;
      }

      // Show progress
      if (Radio194842_PlaylistManager.isExpanding(this)) {
        // Shows the spinner while an expansion from an earlier instance is still running.
        updateRefreshAction();
      }
    }

    // Only allow media volume to be set
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Start ad banner
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Orientation
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // The current rotation is kept in lastRotation.
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Set color from theme
    applyToolbarColors(-1);
  }

  /**
   * Managed dialogs: 2 is the track info dialog built on trackInfoView, 3 is an indeterminate
   * progress dialog whose cancel stops the running info task. Content is filled each time in
   * onPrepareDialog.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(final int id) {

    final Dialog dialog;

    switch (id) {

      // Track info
      case 2:

        // Load custom dialog
        trackInfoView = LayoutInflater
            .from(this)
            .inflate(R.layout.audio_track_info, null);

        dialog =
          new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  // Dismissing the info dialog in either way clears showingTrackInfo, so its
                  // scroll position is no longer saved.
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
          .create();
        break;

      // Getting track info
      case 3: {
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(final DialogInterface dialog) {

            // Cancel task
            if (trackInfoTask != null) {
              // Cancelling only acts while a task exists; the task is interrupted and its pending
              // item cleared, so the dialog can be rebuilt fresh next time.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });

        dialog = progDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Create base menu
    final MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Set the action bar share button
    if (shareMenuVisible) {
      // Shown as an action when shareMenuVisible is true; otherwise the share item is removed from
      // the inflated menu.
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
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

    // Refresh action, if playlist is updatable
    if (needRefresh) {
      // The item is captured here because updateRefreshAction and stopRefreshAnimation need it. A
      // spin requested before the menu existed starts now.
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        updateRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Calls the parent class's overload with the inflater, which finishes building the menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    // Reloads the content ad banner after the parent's delayed ad handling.
    super.onDelayedAdLoad();

    // Start ad banner
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {

    // Cancels a running info task so it does not deliver a result to a destroyed activity, and
    // drops the pending item and the service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    // Call superclass
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    // Handle item selection
    boolean handled;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    // Repeat items apply only when a playlist exists and are handled here. Shuffle items change
    // the mode but leave handled false, so the superclass also sees them.
    switch (item.getItemId()) {

      // Repeat modes
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      // Shuffle modes
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;

      // Stop playback
      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      // Go to track that is now playing
      case R.id.goto_current_track:
        // Going to the current track only shows a toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Share intent
      case R.id.share:

        String names = "";

        // Share text prefers the service's now-playing text unless it is the no_track placeholder,
        // then adds the current item's link. Without a current track in the service, the local
        // playlist's current item is described instead.
        if (audioService != null &&
            audioService.hasCurrentTrack()) {

          String trackName = audioService.getNowPlayingText();
          if (trackName != null &&
              trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track))) {
            names = getString(R.string.listening_to, trackName);
          }

          // Add the track link
          final AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null &&
              audioItem.hasShareableUri()) {
            if (names.length() > 0) {
              names += " ";
            }
            names += audioItem.uri;
          }
        } else if (playlist != null &&
                 playlist.getCurrentIndex() != -1) {
          names = describeNowPlaying(playlist.getCurrentItem());
        }

        // Falls back to the station name chosen by stationIndex.
        if (names.length() == 0) {
          // Falls back to the station name chosen by stationIndex.
          names = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, names);
        startActivity(shareIntent);

        handled = true;
        break;

      // Refresh playlist
      case R.id.refresh:
        // The scroll position is saved before the rebuild so refreshPlaylistAdapter can restore it
        // once PLAYLIST_EXPANDED arrives.
        savePlaylistPosition();
        loadPlaylistFromResources();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Default
      default:
        handled = false;
        break;
    }

    // Unhandled items go to the superclass, and false is returned only when it does not handle
    // them either.
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    // Saving the position here covers both leaving the screen and a configuration change.
    super.onPause();

    // Save list index
    savePlaylistPosition();

    retainedInstance = false;
  }

  /**
   * Fills the dialogs each time they are shown. Dialog 2 shows each of artist, album, year, stream
   * info and description only when its text is non-empty. Dialog 3 starts the fetch that ends in
   * showTrackInfo, using a stream, asset or remote info task depending on the item.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void onPrepareDialog(final int id, final Dialog aDialog) {

    // Call superclass first
    super.onPrepareDialog(id, aDialog);

    switch (id) {

      // Track info
      case 2: {
        // Nothing is filled unless showTrackInfo set the flag, for example when the framework
        // restores the dialog without fresh data.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty title is replaced by the track_has_no_title string.
          titleView.setText(
            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle :
            getString(R.string.track_has_no_title));
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

        // Heading, divider and text are shown or hidden together, so an empty field leaves no
        // stray label.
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

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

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
            final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // earlier would be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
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

        break;
      }

      // Getting track info
      case 3: {

        final AudioItem audioItem = pendingTrackInfoItem;
        // Without a pending item there is nothing to fetch; removal of the progress dialog is
        // posted because the dialog is still being shown.
        if (audioItem == null) {
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
          }
          break;
        }

        if (audioItem.type.isLiveStream()) {

          // A live stream is queried for stream metadata only when its URI is not the last one
          // that failed; a failed stream shows the plain title at once.
          if (isNewHtml(audioItem.uri)) {
            // Remember track to cancel info for
            pendingTrackInfoItem = audioItem;

            final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(final StreamInfo trackInfo) {
                if (trackInfo == null) {
                  // Don't ask this page again
                  lastBadHtml = audioItem.uri;
                  showTrackInfo(audioItem, StreamInfo.empty());
                } else {
                  showTrackInfo(audioItem, trackInfo);
                }
              }
            };

            // Start stream metadata task
            final StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, StreamInfo.empty());
          }
          break;
        }

        // Remember track to cancel info for
        pendingTrackInfoItem = audioItem;

        // For files the fetched info is not used; the dialog is built from the item's own fields.
        final TrackInfoTask.Listener infoTaskHandler = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(final StreamInfo info) {
            // The dialog is built from the item's own fields.
            showTrackInfo(audioItem, null);
          }
        };

        // An asset path is prefixed with the playlist folder when there is one. Example: folder
        // "music" and uri "a.mp3" open "music/a.mp3".
        if (audioItem.isAsset()) {
          final AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskHandler);
          trackInfoTask = assetInfoTask;
          try {
            String fileUrl = audioItem.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            if (audioFolder != null && !"".equals(audioFolder)) {
              fileUrl = audioFolder + "/" + fileUrl;
            }
            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileUrl)});
          } catch (IOException e) {
            // If the asset cannot be opened, the task and pending item are cleared and the
            // progress dialog is removed, so the screen is not left waiting.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                }
              });
            }
          }
          break;
        }

        // Start task
        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoTaskHandler);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{audioItem.uri});
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Call superclass
    return super.onPrepareOptionsMenu(menu);
  }

  // Receive permission request result callbacks
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {

    // Request codes 1, 2 and 3 are the tone types passed to requestPermissions, and the track
    // comes from pendingPermissionTrack. A denial or an empty result sets nothing.
    switch (requestCode) {

      case 1: {
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 &&
           grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 &&
           grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // End pending permission request
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist can change while the activity is stopped. An EXPANDED status
    // rebuilds it from resources, and a SAVED status reloads the saved copy with the one-day age
    // limit.
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Radio194842_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        loadPlaylistFromResources();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    // Call superclass
    super.onResume();
  }

  // For preserving during configuration changes like screen rotations
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainedInstance turns true here and is cleared again in onPause.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // Save instance variables
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    // Always call the superclass first
    super.onSaveInstanceState(savedInstanceState);

    // Save track info status
    if (pendingTrackInfoItem != null) {
      // The pending item is saved only while a fetch is running, and onCreate treats its presence
      // as "getting track info".
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    // Written under "LastBad7Html", the same key onCreate reads back.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // last known trackInfoScrollY is kept.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Save "needs refresh" animation
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Binds the audio service with a START action and the cache service, unless already bound or
    // binding. Each of the three receivers is registered once, guarded by null. onStop unregisters
    // them and clears the fields, so start and stop stay paired.
    playbackMode = PodcastPreferences.getPlayerType(this);

    // Bind audio service
    if (!serviceBound && !serviceBinding) {

      // Marked before binding so a second onStart before the connection arrives does not bind
      // again.
      serviceBinding = true;

      final Intent startIntent =
        new Intent(
          "com.renbelix.narodnamuzika.audio.action.START",
          null,
          this,
          AudioService.class);

      startIntent.putExtra(
        "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
        3);

      bindService(
        startIntent,
        audioConnection,
        Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Create the receiver
    if (audioServiceReceiver == null) {
      // Audio broadcasts go through LocalBroadcastManager, so only senders inside this app reach
      // the receiver.
      IntentFilter intentFilter =
          new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      // Request audio broadcasts
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver,
            intentFilter);
      }
    }

    // Create the receiver
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      // Request ringtone broadcasts
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver,
            intentFilter);
      }
    }

    // Create the receiver
    if (playlistManagerReceiver == null) {
      // Actions from the playlist manager: loaded, not loaded, saved, expanded and error;
      // PlaylistManagerReceiver handles each.
      IntentFilter intentFilter =
        new IntentFilter("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      // Request broadcasts
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver,
            intentFilter);
      }
    }

    // If there's an audio item playing when we start, update ui
    syncPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save playlist, unless the playlist manager is already busy with it
    if (playlistExpandable && !Radio194842_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel cache sync task
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind audio service
    if (serviceBound) {
      // Both bind flags are reset, so the next onStart binds again.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Remove audio broadcastReceiver
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Remove ringtone broadcastReceiver
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Remove playlist broadcastReceiver
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Stops the progress loop and the blink, leaving the time view visible for the next start.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    // With the title view and seek bar cleared, the next sync looks them up again and refreshes
    // the title.
    trackTitleView = null;
    seekBar = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }

    // Stop spinner
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int ignoreSwatch, int toolbarSwatch) {
    // The first swatch, unless -1, colors the controls' background. The second goes to
    // applyToolbarColors, where -1 again means "use the theme".
    if (ignoreSwatch != -1) {
      swatchColor = ignoreSwatch;
      LinearLayout musicControls =
          (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
          musicControls.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarColors(toolbarSwatch);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // The audio_main layout holds the RecyclerView, the controls ViewStub and the ad layout that
    // onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  // Set ringtone broadcast handler
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
      String action = intent.getAction();

      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Playlist manager broadcast handler
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Worked out before the playlist is replaced: true when the service has no playlist or
        // holds the same one as the old local list, so it should follow the new one.
        boolean playing = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded playlist gets the saved repeat mode and the effective shuffle mode before it
        // reaches the service.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist p = Radio194842_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          // The manager leaves the loaded playlist in its static slot; this receiver takes it from
          // there.
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Load up-to-date ui
          refreshPlaylistAdapter();

          // Save loaded playlist
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          hasSeekBar();
          hasTimeDisplay();
          syncPlayerUi();
          // A paused service on this playlist makes the time blink, the same as after a fresh
          // connection.
          if (audioService != null &&
              isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {

            // Animate time display
            if (blinkTimer != null)
              blinkTimer.start();
          }
          isCachingEnabled();
        }
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // Unable to load playlist: expand it from resources
        loadPlaylistFromResources();
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same check as for a loaded playlist, but an expanded playlist gets the default repeat
        // mode instead of the saved one.
        boolean playing = audioService != null &&
          (audioService.getPlaylist() == null ||
           audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist p = Radio194842_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCachingEnabled();
        }

        // Stop animating
        stopRefreshAnimation();
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once saved
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the status extra tells the error kinds apart; without it the broadcast is ignored.
        final String statusStr = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusStr == null) {
          return;
        }

        // valueOf needs the exact enum name. An expansion error stops the spinner, while save and
        // load errors change nothing here.
        switch(PlaylistStatus.valueOf(statusStr)) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
              stopRefreshAnimation();
            break;

          default:
            break;
        }
      }
    }
  }

  // Audio service broadcast handler
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
    }

    @Override
    public final void onReceive (Context context, Intent intent) {
      // Every playback broadcast is ignored while the service plays another playlist, so this
      // screen never shows someone else's track.
      final String action = intent.getAction();

      // Ignore broadcasts if we're not the current playlist
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

        // Preparing clears the time and stops the blink. Stopped resets progress and clears the
        // title. Playing restarts the progress loop through syncPlayerUi. Paused starts the blink.
        // After any state the list is redrawn so the row icons match.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:

          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);

          // Stop blinking
          if (blinkTimer != null &&
              timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }

          // Temporarily clear progress
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");

          break;

          case Stopped:

          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");

          updatePlayPauseButtons(false);

          // Stop blinking
          if (blinkTimer != null &&
              timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }

          // A stop clears the title, unless the no_track placeholder is showing, which stays.
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

          // Start playing: continue progress updates
          case Playing:

          hasSeekBar();
          hasTimeDisplay();
          syncPlayerUi();

          updatePlayPauseButtons(true);

          // Stop blinking
          if (blinkTimer != null &&
              timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;

          // Pause: blink the time display
          case Paused:

          updatePlayPauseButtons(false);
          if (blinkTimer != null) {
            blinkTimer.start();
          }
          break;

          default:
            break;
        }

        // Reset icons
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

        // The broadcast's SEEK_POSITION drives both the seek bar, when there is one, and the
        // formatted time text.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
            "com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String text = TimeFormatter.format(seekPosition);
          setTimeText(text);
        } else {
          hasTimeDisplay();
          int seekPosition = intent.getIntExtra(
            "com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          String text = TimeFormatter.format(seekPosition);
          setTimeText(text);
        }
      } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        hasTitleDisplay();

        // Display current track
        String text =
          intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. When the service is stopped and a real
        // title is showing, the new text is replaced by "". Example: stopped while showing "Song
        // A" clears the title.
        if (text == null ||
            text.length() == 0) {
            text = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
        }
        setTrackTitle(text);
      } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {

        // Display error
        final String msg =
          intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        // Error messages replace the title; a broadcast without a message changes nothing.
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  // Audio cache service broadcast handler
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
    }

    @Override
    public final void onReceive (Context context, Intent intent) {
      isCachingEnabled();
    }
  }

  // Mirrors the cache service's status for the tracks of the
  // current playlist.
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through this reference.
     */
    Radio194842 radio;

    @Override
    protected final Object doInBackground(Object[] params) {

      // Mirrors cache records against reality for each track. A record whose file is missing loses
      // its downloaded flag. Queued items are started while downloads are allowed. Stale PLAYING
      // or STREAMING records are set to STOPPED, and the current track gets its live state. The
      // return value reports whether anything changed.
      final Playlist playlist = radio.playlist;
      boolean updated = false;

      // With no playlist or no cache service there is nothing to check, and false is returned.
      if (playlist != null &&
          radio.audioCacheService != null) {

        // Connectivity is sampled once per run.

        final boolean downloadAllowed =
          NetworkState.isDownloadAllowed();

        if (radio.audioService != null) {

          final boolean playingSameTrackList =
            radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

          // AudioItem.empty() stands in for the current item when the service plays another list,
          // so no track here counts as the one playing.
          final AudioItem currentItem =
            playingSameTrackList ?
            radio.audioService.getCurrentItem() :
            AudioItem.empty();

          final int trackCount =
            radio.playlist.size();

          // The loop checks isCancelled on every track, so onStop's cancel ends the work partway.
          for (int index = 0;
               index < trackCount && !isCancelled();
               index++) {

            final AudioItem trackItem =
              radio.playlist.getItem(index);
            if (trackItem == null) {
              continue;
            }

            final String trackUri =
              trackItem.uri;

            // Is this the track being played?
            final boolean currentItemPlaying =
              trackItem.isSameAs(currentItem);

            // Tracks without a cache record are skipped for file checks but can still get a play
            // state below.
            if (radio.audioCacheService.hasItem(trackUri)) {

              final CacheItem cacheItem =
                radio.audioCacheService.getCacheItem(trackUri);

              // A track marked downloaded whose file is missing is marked not downloaded.
              if (cacheItem.downloaded) {
                // File location is gone: update model
                if (!radio.hasCachedFile(cacheItem.fileName)) {
                  radio.audioCacheService.setDownloaded(trackUri, false);
                  updated = true;
                }
              } else if (cacheItem.state ==
                  CacheItem.CacheState.DOWNLOADED) {

                // A DOWNLOADED state without the downloaded flag gets the flag when the file is
                // present. Otherwise its state is reset to NONE.
                if (radio.hasCachedFile(cacheItem.fileName)) {
                  radio.audioCacheService.setDownloaded(trackUri, true);
                } else {
                  radio.audioCacheService.setStatus(
                    trackUri,
                    CacheItem.CacheState.NONE);
                }
                updated = true;
              }

              final CacheItem.CacheState currentState =
                cacheItem.state;

              // Queued items are started only while downloads are allowed, and only when they are remote and not
              // live. A PLAYING or STREAMING state left on a track that is no longer current is
              // set to STOPPED.
              if (downloadAllowed &&
                  currentState == CacheItem.CacheState.QUEUED) {
                // Start downloading queued item
                if (trackItem.isDownloadable() &&
                    !trackItem.type.isLiveStream()) {
                  radio.audioCacheService.enqueueDownload(trackItem.uri);
                }
              } else if ((currentState == CacheItem.CacheState.PLAYING ||
                          currentState == CacheItem.CacheState.STREAMING) &&
                         (!playingSameTrackList ||
                          !currentItemPlaying)) {
                // Not playing any more
                radio.audioCacheService.setStatus(
                  trackUri,
                  CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }

            // Example: the service playing a streamed source → STREAMING; playing a file →
            // PLAYING; paused → PAUSED; any other state leaves the record as is.
            if (playingSameTrackList &&
                currentItemPlaying) {

              final CacheItem.CacheState playState;
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!radio.audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              radio.audioCacheService.setStatus(trackUri, playState);
              updated = true;
            }
          }
        } else {

          // Without the audio service only the file consistency checks run, since no play state is
          // known.
          final int trackCount =
            radio.playlist.size();

          for (int index = 0;
               index < trackCount && !isCancelled();
               index++) {

            final AudioItem trackItem =
              radio.playlist.getItem(index);
            if (trackItem == null) {
              continue;
            }

            final String trackUri =
              trackItem.uri;

            if (radio.audioCacheService.hasItem(trackUri)) {

              final CacheItem cacheItem =
                radio.audioCacheService.getCacheItem(trackUri);

              if (cacheItem.downloaded) {
                if (radio.hasCachedFile(cacheItem.fileName)) {
                  continue;
                }
                radio.audioCacheService.setDownloaded(trackUri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (radio.hasCachedFile(cacheItem.fileName)) {
                  radio.audioCacheService.setDownloaded(trackUri, true);
                } else {
                  radio.audioCacheService.setStatus(
                    trackUri,
                    CacheItem.CacheState.NONE);
                }
              }
              // Reached only when a record was corrected; the continue statements above skip
              // tracks that were already consistent.
              updated = true;
            }
          }
        }
      } else if (radio.playlist != null) {
        final AudioCacheService cacheService = radio.audioCacheService;
      }

      // Boxed result for onPostExecute, which needs an Object.
      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // onPostExecute runs on the main thread, so the adapter can be told to redraw here, and only
      // when something changed and the task was not cancelled.
      final Boolean updated = (Boolean) result;

      // Update display if anything changed
      if (!isCancelled() &&
          updated &&
          radio.recyclerView != null) {
        RecyclerView.Adapter adapter =
          radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
