/*
 * Runs a station playlist screen that shows the track list, play, pause and stop controls and a
 * track-info dialog, and hands playback to a bound audio service. onStart binds the player service
 * and the cache service and registers three local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them. The playlist is either built straight from resource arrays in
 * onCreate or produced by the playlist manager service, whose LOADED and EXPANDED broadcasts
 * replace the screen's playlist and pass it to the player service. Player broadcasts then update
 * the title, elapsed time, seek bar and buttons. Context-menu actions set ringtones after
 * permission checks, share, manage cached downloads, or fetch track info on a background task
 * behind dialog 3 before showing dialog 2.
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

public class Radio194809 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it with the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is saved across recreation, and the player receiver
   * compares it with the no_track string to decide whether to blank the title when playback stops.
   */
  private String statusText;
  /**
   * Player service taken from the binder; it can be null before binding and is nulled in
   * onDestroy, so most callers check it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service connecting and disconnecting, or until onStop unbinds it;
   * onStart binds again only while it is false.
   */
  private boolean cacheConnected;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so no reconciliation runs while the screen is hidden.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset and the fields below are what the info dialog displays. They are filled by
   * applyStreamMetadata or by the tag callback in onPrepareDialog, saved in onSaveInstanceState
   * and restored in onCreate.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is saved as a parcelable, and a restored non-null value
   * makes onCreate treat a fetch as in progress.
   */
  AudioItem pendingTrack;
  /**
   * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and the
   * callbacks clear it when they finish.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose status page gave no info. While a stream's uri equals it,
   * onPrepareDialog skips the network fetch and shows the dialog with empty stream info.
   */
  volatile String lastBadPage;
  /**
   * Whether the resource arrays describe a playlist that the manager service must expand; it
   * decides between the manager path and building the list directly.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start track 0 once both the playlist and the service are present; each
   * consumer clears it.
   */
  private boolean playFirstTrackOnConnect;
  private boolean configurationChanging;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Refresh action from the options menu, or null when the menu has not been built or the refresh
   * item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh began before the menu item existed, so onCreateOptionsMenu can start the
   * progress display later.
   */
  private boolean refreshInProgress;
  /**
   * Whether the refresh menu item is kept at all; true for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is meant to be open; the dialog's OK and cancel handlers
   * clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheSession;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no station chosen yet; onCreate replaces it with the default index, and the share
   * fallbacks use it for the station name.
   */
  int stationIndex = -1;
  /**
   * -1 means no pending ringtone request. It holds 1, 2 or 3 while a permission dialog or settings
   * screen is outstanding.
   */
  private int pendingRequestCode = -1;
  /**
   * Track position for the pending ringtone request; it is -1 whenever pendingRequestCode is -1.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from podcast preferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text instead of queueing another
   * toast.
   */
  private Toast toast = null;
  /**
   * Starting value; applyToolbarColors replaces it in onCreate once the toolbar theme resolves.
   */
  private int toolbarTextColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * Set in onServiceConnected and cleared on disconnect or unbind; playTrack uses it to decide
   * whether to bind.
   */
  private boolean serviceBound = false;
  /**
   * Marks a bind request in flight so onStart does not call bindService a second time before the
   * connection arrives.
   */
  private boolean bindingService = false;
  /**
   * These four flags decide which context-menu entries appear and which selections
   * onContextItemSelected acts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the paused-time blink; each tick of timeBlinker shows or hides the time and then
   * flips it.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created with the activity, so the runnables posted from the info-task callbacks run on the
   * activity's thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation read in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Track to start from the launch intent's AutoPlayTrack extra; -1 means none. It is read only on
   * a fresh launch and is cleared once used.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the cast ties this connection to
      // ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Brings buttons, time and title in line with whatever the service was already doing before
      // this screen bound.
      refreshPlaybackUi();
      // A service already paused on this playlist makes the elapsed time blink at once, as the
      // Paused broadcast would.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // Needs both a local playlist and the service. If the service holds a non-empty list, this
      // screen adopts it when it is the same playlist and otherwise leaves both alone. If the
      // service has no list, this screen's list is handed over.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopt the service's copy when it is the same playlist
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // Player type 3 is the value this screen uses in every request, so the service treats
            // the playlist as belonging to this kind of player.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // An AutoPlayTrack from the launch intent takes precedence over starting track 0, and both
        // requests are cleared so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrackOnConnect = false;
          return;
        }
        if (playFirstTrackOnConnect) {
          playTrack(0);
          playFirstTrackOnConnect = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheConnected = true;
      // Selects the shared cache file, then folds this screen's own cache file into it through the
      // service.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio194809_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheConnected = false;
      // The cache session belongs to the service connection, so it is dropped together with it.
      cacheSession = null;
    }
  };

  // Toggles the elapsed time visibility while playback is paused
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Does nothing until the time view has been looked up, and the phase flips only when a view
      // exists.
      if (timeCurrentView != null) {
        if (timeBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Polls the service once a second. A position of -1 means the service has none, so the text
      // falls back to 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Rescheduling stops when the service reports it is not playing, so the chain ends by
          // itself on pause or stop; refreshPlaybackUi starts a new one.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar, the same update is done on the time text alone, and the time view
        // carries the next post.
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for an item and wraps it in the listening_to string. A null item, or an
   * item with neither title nor uri, leaves the wrapped text empty.
   */
  private String nowPlayingText(AudioItem item)
  {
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
        // Extra fields go in parentheses after the title, with artist before album and album
        // before year. For example title Song, artist Band and year 1975 with no album give Song
        // (Band, 1975). Album Live and year 1975 with no artist give Song (Live, 1975), and a year
        // alone gives Song (1975).
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // When the item has a shareable uri, it is appended after a single space; with an empty
        // title the uri follows with no space.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // An untitled item is shared by its uri alone.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The first argument is the request code (1 ringtone, 2 notification, 3 alarm) and the second is
   * the track position, stored in pendingTrackIndex. Both stay pending until
   * permission is granted or refused, then reset to -1.
   */
  private void setRingtoneWithPermission(int requestCode, int position)
  {
    // Stored first, because the dialog callbacks, onActivityResult and onRequestPermissionsResult
    // read them later, not the arguments.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the platform says an explanation is due, a dialog explains it first, and only its
      // positive button goes on to the system request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive button keeps the pending values, because
            // onRequestPermissionsResult needs them.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                Radio194809.this.pendingRequestCode = -1;
                Radio194809.this.pendingTrackIndex = -1;
                return;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the stored code, so the result returns to onRequestPermissionsResult under
                // 1, 2 or 3.
                ActivityCompat.requestPermissions(Radio194809.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio194809.this.pendingRequestCode);
                return;
              }
              default: {
                Radio194809.this.pendingRequestCode = -1;
                Radio194809.this.pendingTrackIndex = -1;
                return;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio194809.this.pendingRequestCode = -1;
            Radio194809.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No explanation needed: the system prompt is shown at once, and the answer arrives in
      // onRequestPermissionsResult with this request code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Storage permission is already held. Request codes map to ringtone types 1 to 1, 2 to 2 and 3
    // to 4; for example an alarm for track 5 arrives as (3, 5) and becomes
    // startSetRingtoneService(5, 4).
    switch (requestCode) {
      case 1: {
        this.startSetRingtoneService(position, 1);
        break;
      }
      case 2: {
        this.startSetRingtoneService(position, 2);
        break;
      }
      case 3: {
        this.startSetRingtoneService(position, 4);
        break;
      }
      default:
        break;
    }

    // This path finishes the request itself, so the pending values are cleared here rather than in
    // a callback.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  private void loadPlaylistIfStale(long l)
  {
    // The manager service receives the playlist's JSON file name and a maximum age in
    // milliseconds; callers pass 86400000 (24 hours) or 0.
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.LOAD", null, this, Radio194809_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194809_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // Cleared before posting, so a cancel on the progress dialog, which checks trackInfoTask, no
    // longer finds a task to cancel.
    this.trackInfoTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      // The dialog changes go through the handler. removeDialog(3) drops the progress dialog
      // before showDialog(2) opens the info dialog, which onPrepareDialog fills from the fields
      // set just before.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio194809.this.removeDialog(3);
          Radio194809.this.applyStreamMetadata(item, info);
          // A new info dialog starts at the top instead of at the offset saved for an earlier one.
          Radio194809.this.trackInfoScrollY = 0;
          Radio194809.this.showingTrackInfo = true;
          Radio194809.this.showDialog(2);
          Radio194809.this.isDifferentFromLastBadPage(item.uri);
        }
      });
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s)
  {
    if (this.playlist != null) {
      // The mode goes to both this screen's list and the service's list, because
      // syncServicePlaylist and the LOADED handler can leave the service holding a different
      // object.
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences shared = this.getAudioPreferences();
    if (shared != null) {
      SharedPreferences.Editor edit = shared.edit();
      if (edit != null) {
        // Saved by enum name; getShuffleModeSetting reads it back with valueOf, so renaming a
        // ShuffleMode constant would make old saved values throw there.
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (s != null && s.length() > 0) {
      // The menu paths pass null here, so only the shuffle button shows a toast.
      this.showToast(s);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
  {
    if (this.audioService != null) {
      // The service gets the mode through its setter, while this screen's playlist gets it by a
      // plain field write.
      this.audioService.setRepeatMode(repeatMode);
    }

    if (null != this.playlist) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences shared = this.getAudioPreferences();
    if (shared != null) {
      SharedPreferences.Editor edit = shared.edit();
      if (edit != null) {
        // Read back by name in the PLAYLIST_LOADED handler, which gives a freshly loaded list this
        // repeat mode.
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }

    if (s != null && s.length() > 0) {
      this.showToast(s);
    }
  }

  // Fills the track info fields from the stream's status page
  private void applyStreamMetadata(AudioItem item, StreamInfo info)
  {
    String shoutcastText;
    // StreamInfo.empty() is compared by identity, so only that shared instance counts as no info.
    if (info != null && info != StreamInfo.empty()) {
      // Example: item title Radio and song Tune give Radio, two line separators, then Tune; an
      // empty song title leaves just Radio.
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // The status line reads online for any non-zero status and offline for zero. It is followed
      // by listener counts, peak, maximum and bitrate, one per line.
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Stream info carries no artist, album or year, so these are blanked so the dialog does not
    // show values from an earlier track.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the which argument; dismissing
    // with back goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button appears only while the service is playing this screen's own playlist;
    // otherwise play is shown. The views are looked up lazily because the controls come from a
    // ViewStub.
    boolean showPause = playing && this.isPlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFileOnDisk(String fileName)
  {
    // Needs a bound cache service; a null or empty file name counts as not on disk.
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isDifferentFromLastBadPage(String url)
  {
    // A null url returns false, so onPrepareDialog treats it like the known bad page and skips the
    // fetch.
    return url != null && !url.equals(this.lastBadPage);
  }

  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    // Kept until onActivityResult(50) checks the setting again and resumes the ringtone request.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = position;
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            Radio194809.this.pendingRequestCode = -1;
            Radio194809.this.pendingTrackIndex = -1;
            return;
          }
          case DialogInterface.BUTTON_POSITIVE: {
            // Opens the system screen where the user can let this package write system settings;
            // its result returns under request code 50.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
            Radio194809.this.startActivityForResult(intent, 50);
            return;
          }
          default: {
            Radio194809.this.pendingRequestCode = -1;
            Radio194809.this.pendingTrackIndex = -1;
            return;
          }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio194809.this.pendingRequestCode = -1;
        Radio194809.this.pendingTrackIndex = -1;
      }
    });
  }

  // Moves the service's position to the matching track of a reloaded playlist
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Needs a service and a new list. A service with no list simply receives the new one.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Re-indexing happens only when the service's list is not identical to this screen's
        // current list. If it is not even the same playlist as the new one, the method returns and
        // the service keeps its own list.
        if (!servicePlaylist.isIdentical(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept when its item still matches the service's current item.
          // Otherwise the playing item is searched for in the new list, first by item and then by
          // uri. For example, a track found at position 4 of the reloaded list becomes its current
          // index.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
            AudioItem playingTrack = this.audioService.getCurrentItem();
            if (playingTrack != null) {
              currentTrack = newPlaylist.indexOf(playingTrack);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(playingTrack.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          // A search that finds nothing yields -1, which fails this check, so the new list keeps
          // the index it was built with.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new list takes the service's playback state, so a list swapped in during playback
        // does not report a stale state.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      // The service receives the new list with player type 3, matching the other hand-over paths.
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String text)
  {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text and then reused; empty or null messages are
      // ignored.
      if (null == this.toast) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  private void applyToolbarColors(int toolbarTextColor)
  {
    // -1 asks for the colour from the toolbar theme. If that theme attribute does not resolve, the
    // field keeps its previous value.
    if (toolbarTextColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.toolbarTextColor = toolbarTextColor;
      }
    } else {
      this.toolbarTextColor = toolbarTextColor;
    }

    // The accent colour defaults to the text colour and is replaced by the theme's accent when the
    // toolbar theme resolves.
    this.toolbarAccentColor = this.toolbarTextColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarTextColor);
    }

    ImageView playView = (ImageView) this.findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN paints the icon's shape in the text colour while keeping its transparency, and the
      // same is done for the pause and stop icons.
      playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.toolbarTextColor);
    }

    TextView timeView = (TextView) this.findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.toolbarTextColor);
    }

    ImageView stopView = (ImageView) this.findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void startSetRingtoneService(int trackIndex, int ringtoneType)
  {
    // Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    // and for a ringtone a phone radio. The first failure shows a long toast and starts no
    // service.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (null != this.playlist) {
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          audioItem = this.playlist.getItem(trackIndex);
        }
        if (null != audioItem) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only type 1, the phone ringtone, needs telephony; notification and alarm sounds pass
          // on devices without a phone radio.
          if (!this.hasPhoneService() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist's asset folder and the type; it reports
          // back through the RINGTONE_SET and ERROR broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String time)
  {
    // Looked up lazily and cached; onStop does not clear this view, so later posts and blinks
    // reuse it.
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
    }

    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(time);
    }
  }

  private void playTrack(int index)
  {
    if (this.playlist != null) {
      // The index is set even when nothing is played, so a later press of play starts from here.
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
    // Requires an adapter item at the index and a service; otherwise only the index has moved.
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);

      // The index goes in an extra, and the service is told to play through startService rather
      // than by a direct call.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
      this.startService(intent);

      // Cleared so refreshPlaybackUi, which fetches the title from the service only when this view
      // is null, shows the new track's text.
      this.trackTitleView = null;
      // First play while unbound: the same intent binds, and onServiceConnected refreshes the UI
      // when the connection arrives.
      if (!this.serviceBound) {
        this.bindingService = true;
        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      this.refreshPlaybackUi();
    }
  }

  private void setTrackTitle(String title)
  {
    // Stored before the view lookup, so the text is saved across recreation even when the view is
    // missing.
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    // Types 1, 2 and 4 have names; any other value, including request code 3, throws
    // IllegalArgumentException. startSetRingtoneService's callers pass only 1, 2 and 4.
    if (ringtoneType != 4) {
      switch (ringtoneType) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return this.getString(resId);
  }

  private static String eventName()
  {
    // Evaluates to radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist()
  {
    // Built on the application context so the request does not depend on this activity.
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194809_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio194809/radio_playlist_586937_236164_194809";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = this.getShuffleModeSetting();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    // The manager reads the playlist from this static slot, so it is set before the service is
    // started; the expander uses the saved shuffle mode and repeat OFF.
    Radio194809_PlaylistManager.setCurrentPlaylist(expander.build());

    // The manager gets resource ids for the file, title, description and type arrays, the JSON
    // file name, and a request to save after expanding.
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194809_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194809_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194809_track_descriptions);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194809_track_types);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194809_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // The refresh progress runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops
    // it.
    this.startRefreshProgress();
  }

  private void refreshPlaylistView()
  {
    if (this.trackList == null) {
      return;
    }
    // The adapter is created once with this activity as click and context-menu listener; later
    // calls only swap its playlist.
    if (this.trackList.getAdapter() == null) {
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194809));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences shared = this.getPreferences(Context.MODE_PRIVATE);
    if (shared != null) {
      // Restores the scroll position saved by savePlaybackState; 0 when none was saved.
      int savedIndex = shared.getInt("listIndex", 0);
      if (this.trackLayoutManager != null) {
        this.trackLayoutManager.scrollToPosition(savedIndex);
      }
    }

    if (null != this.playlist && null != this.audioService) {
      // Auto-play starts a track only when the service is stopped, or paused on a different
      // playlist, so it does not interrupt this list's own paused or playing track. The request is
      // cleared either way.
      if (this.autoPlayTrack >= 0) {
        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaying)) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        // With no request pending there is nothing to clear, so the method returns here.
        if (!this.playFirstTrackOnConnect) {
          return;
        }
        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaying)) {
          this.playTrack(0);
        }
      }
      this.playFirstTrackOnConnect = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences shared = this.getAudioPreferences();
    // The saved name wins; otherwise the current playlist's mode, then the service's, and
    // SEQUENTIAL when neither exists.
    String savedMode = shared != null ? shared.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (playlistMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playlistMode;
  }

  private void savePlaybackState()
  {
    if (this.trackLayoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible, so
      // refreshPlaylistView can scroll back to it.
      int completelyVisibleItemPosition = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (completelyVisibleItemPosition == -1) {
        completelyVisibleItemPosition = 0;
      }
      SharedPreferences shared = this.getPreferences(Context.MODE_PRIVATE);
      if (shared != null) {
        SharedPreferences.Editor edit = shared.edit();
        if (edit != null) {
          edit.putInt("listIndex", completelyVisibleItemPosition);
          if (this.playlist != null) {
            // State name and current index are saved next to the row, in this activity's private
            // preferences.
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist()
  {
    // Most playback UI updates depend on this test, which is true only while the service plays the
    // same playlist as this screen.
    return this.audioService != null && null != this.playlist && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private void stopTimeBlink()
  {
    // The time view is made visible again, so stopping mid-blink never leaves it hidden.
    if (this.timeBlinker != null && this.timeCurrentView != null) {
      this.timeBlinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSystemSettings()
  {
    // Before Android M, writing system settings needs no runtime grant, so the answer is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService()
  {
    // A missing telephony manager counts as having phone service; only an explicit PHONE_TYPE_NONE
    // blocks ringtones.
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Shows the refresh progress now, or once the menu item exists
  private void startRefreshProgress()
  {
    boolean pending;
    // With the menu item present, its action view is expanded at once. Otherwise refreshInProgress
    // stays true so onCreateOptionsMenu starts it later.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.refreshInProgress = pending;
  }

  private void resetSeekBar()
  {
    // Zeroes the seek bar, if found, and the time text, as the Stopped broadcast requires.
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    this.setTimeText("0:00");
  }

  private void stopRefreshProgress()
  {
    // Clears the flag even when no menu item exists, so a pending start is dropped too.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshInProgress = false;
  }

  private void refreshPlaybackUi()
  {
    // Does nothing unless the service plays this playlist. The title is fetched only when the
    // title view has not been cached, which playTrack and onStop arrange by clearing it.
    if (this.audioService != null && this.isPlayingPlaylist()) {
      if (this.audioService.hasCurrentTrack()) {
        if (null == this.trackTitleView) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int seekPosition = this.audioService.getPosition();
        this.setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

        if (this.audioService.isPlaying() && null != this.timeCurrentView) {
          // Removing before posting keeps exactly one progress chain running when this is called
          // repeatedly.
          this.timeCurrentView.removeCallbacks(this.progressUpdater);
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }

      // Buttons follow the service's playing state even when no track is current.
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    // The playlist goes through the manager's static slot before the service starts, as in
    // expandPlaylist.
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.SAVE", null, this, Radio194809_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194809_playlist.json");
    Radio194809_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void startTimeBlink()
  {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }

  @Override
  public final void onItemClick(int i)
  {
    // A negative position means no row, so nothing plays.
    if (i < 0) {
      return;
    }
    this.playTrack(i);
    Radio194809.eventName();
    this.getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    // Every entry uses the track position as its item id, and the group id selects the action: 6
    // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only when allowed and the device has a phone radio, matching the check
      // in startSetRingtoneService.
      if (ringtoneAllowed && hasPhoneService()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Radio194809_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Return from the write-settings screen started under code 50. If the grant now holds, the
    // stored ringtone request resumes with the storage check; otherwise it is dropped.
    if (requestCode == 50) {
      if (this.canWriteSystemSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (null == view) {
      return;
    }

    int id = view.getId();
    // Play hands this screen's list to the service and plays its current index, or 0 when there is
    // no playlist.
    if (id == R.id.play) {
      if (null != this.audioService) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;

        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        this.startService(intent);
        Radio194809.eventName();
        this.getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (this.isPlayingPlaylist()) {
        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (null != this.playlist) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (this.isPlayingPlaylist()) {
        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (null != this.playlist) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather
      // than the list's field.
      if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        return;
      }
      this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the list's mode,
      // or OFF with no list.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem context)
  {
    // The item id is the track position from onCreateItemContextMenu, and -1 goes to the
    // superclass.
    int position = context.getItemId();
    if (position != -1) {
      int groupId = context.getGroupId();
      if (groupId != 6) {
        Intent shareIntent = null;
        // A plain break inside the inner switch falls to the analytics lines and returns true;
        // break groups and the outer cases' breaks go to the final return true.
        groups:
        switch (groupId) {
          case 1:
            if (this.ringtoneAllowed) {
              // Each ringtone kind first needs the write-settings grant; with it, storage
              // permission is checked, and without it the settings screen is offered.
              if (this.canWriteSystemSettings()) {
                this.setRingtoneWithPermission(1, position);
                return true;
              }
              this.requestWriteSettingsPermission(1, position);
              return true;
            }
            break;
          case 2:
            if (this.notificationAllowed) {
              if (this.canWriteSystemSettings()) {
                this.setRingtoneWithPermission(2, position);
                return true;
              }
              this.requestWriteSettingsPermission(2, position);
              return true;
            }
            break;
          case 3:
            if (this.alarmAllowed) {
              if (this.canWriteSystemSettings()) {
                this.setRingtoneWithPermission(3, position);
                return true;
              }
              this.requestWriteSettingsPermission(3, position);
              return true;
            }
            break;
          case 4:
            if (this.shareAllowed) {
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                  // Shares the item's text; the station-name fallback is used when that text is
                  // empty.
                  String shareText = this.nowPlayingText(audioItem);
                  String title = shareText.length() == 0
                      ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : shareText;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", title);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                this.startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              case 11:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  // Download and play: only for downloadable items that are not live streams.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes keep this PendingIntent and the nested load intent from
                    // matching earlier ones whose intents differ only in extras.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                      playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194809_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                    }
                    // The play intent carries a PendingIntent that reloads the playlist from its
                    // JSON file, plus the playlist id and manager prefix, so the service can find
                    // the list after the download.
                    Intent playlistLoadIntent = Radio194809_PlaylistManager.createLoadIntent(this, "Radio194809_playlist.json");
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                      // A bound cache service downloads directly; otherwise the cache service is
                      // started with a DOWNLOAD intent that carries the same autoplay
                      // PendingIntent.
                      if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                      downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                      this.startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              case 12:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  // Download only: queued on the bound service, or sent as a DOWNLOAD intent with
                  // autoplay false.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.enqueueDownload(audioItem.uri);
                      return true;
                    }
                    Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                    this.startService(intent);
                    return true;
                  }
                }
                break groups;
              case 13:
                // Cancelling a download needs a bound cache service; otherwise it falls through to
                // return true with nothing done.
                if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              case 15:
                this.playTrack(position);
                break;
              case 16:
                // Pause and stop act only on the track the service is currently playing from this
                // playlist.
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
                }
                break groups;
              case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
                }
                break groups;
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  boolean handled = false;
                  // Resets the stored progress to 0. When it is the current track, playback stops
                  // first; other tracks need the cache service, and the list redraws once
                  // something changed.
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                    }
                    handled = true;
                  } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                    handled = true;
                  }
                  if (handled) {
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              case 19:
                if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (this.audioCacheService != null) {
                      this.audioCacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(context);
            }
            Radio194809.eventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
      } else if (this.playlist != null) {
        // Group 6 stores the item and opens the progress dialog; onPrepareDialog(3) starts the
        // actual fetch.
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          this.pendingTrack = audioItem;
          this.showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(context);
  }

  /**
   * Sets up the controls and list, restores saved state, and picks the playlist source: the
   * manager service for expandable lists, or a list built directly from resource arrays.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio194809_activity_title);
    // The playback controls are inflated from a ViewStub; if inflation returns null, the stub is
    // hidden.
    ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated controls keep their own layout ids.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (null != this.pauseButton) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton) this.findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
    this.trackList.setHasFixedSize(true);

    this.trackLayoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.trackLayoutManager);
    // Chosen once; the default index comes from the station names.
    if (this.stationIndex == -1) {
      this.stationIndex = StationNames.getDefaultIndex(this);
    }

    boolean gettingTrackInfo;
    if (bundle != null) {
      // A restored pending track also counts as a fetch in progress, which changes the playlist
      // load below.
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadPage = bundle.getString("LastBad7Html");
      this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (null != this.pendingTrack) {
        gettingTrackInfo = true;
      }

      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (null != this.statusText) {
        this.setTrackTitle(this.statusText);
      }

      // Restores the refresh flags so the menu built later can decide whether to keep and start
      // the refresh item.
      this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = this.getIntent();
    // The launch extras are read only on a fresh start; a recreated screen keeps the values it
    // restored.
    if (null != intent && null == bundle) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Starting track 0 is not requested here; only AutoPlayTrack can start playback from a launch.
    this.playFirstTrackOnConnect = false;
    // When the manager is not already busy, expandable lists are loaded through it, and others are
    // built at once from resources and shown.
    if (!Radio194809_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194809_track_types, R.array.Radio194809_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        // Normally a saved list up to 86400000 ms (24 hours) old is accepted; when the info dialog
        // was open or loading, 0 is passed as the maximum age.
        this.loadPlaylistIfStale(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194809/radio_playlist_586937_236164_194809";
        expander = expander.withResources(this, R.array.Radio194809_track_files, R.array.Radio194809_track_titles, R.array.Radio194809_track_descriptions, R.array.Radio194809_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModeSetting();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        this.playlist = expander.build();
        this.refreshPlaylistView();
      }
    } else {
      // The manager is already working: a fresh screen recomputes whether the list is expandable,
      // and an ongoing expansion shows the refresh progress.
      if (bundle == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194809_track_types, R.array.Radio194809_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }

      if (Radio194809_PlaylistManager.isExpanding(this)) {
        this.startRefreshProgress();
      }
    }

    // Volume keys control the music stream
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      this.displayRotation = display.getRotation();
    }

    // -1 makes the toolbar text colour come from the toolbar theme.
    this.applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while info
    // loads.
    switch (id) {
      case 2: {
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            Radio194809.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio194809.this.showingTrackInfo = false;
          }
        }).create();
      }
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog cancels the fetch and drops the pending item; after a
            // callback has cleared the task, this does nothing.
            if (Radio194809.this.trackInfoTask != null) {
              Radio194809.this.trackInfoTask.cancel(true);
              Radio194809.this.trackInfoTask = null;
              Radio194809.this.pendingTrack = null;
              Radio194809.this.removeDialog(3);
            }
          }
        });
        return progress;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is shown as an action with its icon when visible and removed otherwise.
    if (this.shareMenuVisible) {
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

    // The refresh item is kept only when a refresh is possible, and a refresh started before the
    // menu existed begins now.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshInProgress) {
        this.startRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater to the superclass variant with a false flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running fetch so its callback does not post into a destroyed activity, and drops
    // the service reference.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem option)
  {
    boolean handled;

    switch (option.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Refresh saves the list position first, then asks the manager to expand the playlist
        // again.
        this.savePlaybackState();
        this.expandPlaylist();
        Radio194809.eventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (null != this.playlist) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (null != this.playlist) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (null != this.playlist) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.share: {
        String shareText = "";
        // Share prefers the service's now-playing text, unless it is empty or equals no_track, and
        // adds the current item's uri when shareable. Without a current track, the playlist's
        // current item is used.
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, nowPlaying);
          }

          AudioItem playingTrack = this.audioService.getCurrentItem();
          if (playingTrack != null && playingTrack.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + playingTrack.uri;
          }
        } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
          shareText = this.nowPlayingText(this.playlist.getCurrentItem());
        }

        // Falls back to the station name when nothing else gave text.
        String text = shareText.length() == 0
            ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : shareText;

        Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");
        share.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(share);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle items report unhandled after changing the mode, so the superclass also sees
        // them.
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }

    if (!handled) {
      return super.onOptionsItemSelected(option);
    }

    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves list position and playback state each time the screen leaves the foreground.
    this.savePlaybackState();
    this.configurationChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dlg)
  {
    super.onPrepareDialog(id, dlg);
    // Each info section is shown only when its field is non-empty; otherwise its heading, divider
    // and text are hidden.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title string.
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
              ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
          if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
          if (artistLine != null) { artistLine.setVisibility(View.GONE); }
          if (artistText != null) { artistText.setVisibility(View.GONE); }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
          if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
          if (albumLine != null) { albumLine.setVisibility(View.GONE); }
          if (albumText != null) { albumText.setVisibility(View.GONE); }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
          if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
          if (yearLine != null) { yearLine.setVisibility(View.GONE); }
          if (yearText != null) { yearText.setVisibility(View.GONE); }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
          if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
          if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
          if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
          if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Posted so the scroll runs after the dialog's layout and restores the saved offset.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio194809.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (null != descriptionHeading) { descriptionHeading.setVisibility(View.GONE); }
          if (null != descriptionLine) { descriptionLine.setVisibility(View.GONE); }
          if (null != descriptionText) { descriptionText.setVisibility(View.GONE); }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch. Live streams read a status page unless their uri matched the
      // last bad page; other items read tags from an asset or a remote uri.
      final AudioItem pendingTrackTemp = this.pendingTrack;
      if (pendingTrackTemp != null) {
        if (pendingTrackTemp.type.isLiveStream()) {
          if (this.isDifferentFromLastBadPage(pendingTrackTemp.uri)) {
            this.pendingTrack = pendingTrackTemp;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(StreamInfo info)
              {
                // Remember a status page that could not be read
                if (info == null) {
                  Radio194809.this.lastBadPage = pendingTrackTemp.uri;
                }
                Radio194809.this.showTrackInfo(pendingTrackTemp, info);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{pendingTrackTemp.uri});
            return;
          }
          // The known bad page is not requested again; the dialog shows the title and description
          // only.
          this.showTrackInfo(pendingTrackTemp, StreamInfo.empty());
          return;
        }
        this.pendingTrack = pendingTrackTemp;
        TrackInfoCallback tagListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(final TrackInfo info)
          {
            // A null info gives null fields, and the title then falls back to the item's own
            // title.
            final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
            Radio194809.this.trackInfoTask = null;
            Radio194809.this.pendingTrack = null;
            Radio194809.this.handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                Radio194809.this.removeDialog(3);
                Radio194809.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingTrackTemp.title;
                Radio194809.this.trackInfoArtist = artist;
                Radio194809.this.trackInfoAlbum = album;
                Radio194809.this.trackInfoYear = year;
                Radio194809.this.trackInfoShoutcast = "";
                Radio194809.this.trackInfoDescription = pendingTrackTemp.description;
                Radio194809.this.trackInfoScrollY = 0;
                Radio194809.this.showingTrackInfo = true;
                Radio194809.this.showDialog(2);
              }
            });
          }
        };
        if (pendingTrackTemp.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.trackInfoTask = assetTask;
          try {
            String uri = pendingTrackTemp.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets live under the playlist's folder when one is set; for example folder a and
            // uri b.mp3 open a/b.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // An unopenable asset clears the fetch and shows the dialog with the item's basic
            // fields.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrack = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio194809.this.removeDialog(3);
                  Radio194809.this.showTrackInfo(pendingTrackTemp, null);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{pendingTrackTemp.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio194809.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The pending position is used as the track index here, and both pending values are
    // cleared afterwards whatever the outcome.
    switch (requestCode) {
      case 1: {
        // An empty grant array, as after an interrupted request, counts as denied and starts
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startSetRingtoneService(this.pendingTrackIndex, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startSetRingtoneService(this.pendingTrackIndex, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startSetRingtoneService(this.pendingTrackIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists refresh on restart: a list left expanded is expanded again, and a
    // saved one is reloaded when older than 24 hours.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio194809_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        this.loadPlaylistIfStale(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle instance)
  {
    super.onRestoreInstanceState(instance);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the configuration change; onPause resets the flag.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Saved so a recreated screen knows an info fetch was under way.
    if (this.pendingTrack != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
    }

    bundle.putString("LastBad7Html", this.lastBadPage);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog, so a reopened dialog returns to the same
    // place.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 3 unless bound or already binding; the flag is
    // cleared in onStop.
    if (!this.serviceBound && !this.bindingService) {
      this.bindingService = true;
      Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound with a plain intent and connects through cacheConnection.
    if (!cacheConnected) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // and nulls it, so repeated starts do not register twice.
    if (this.audioServiceReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      receiverFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, receiverFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
      }
    }

    // Updates the controls for the current service state when a service is already connected.
    this.refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (this.playlistExpandable && !Radio194809_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (null != this.cacheSyncTask) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding clears both flags, so the next onStart binds again.
    if (this.serviceBound) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindingService = false;
    }
    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Stops the progress chain, and nulls the cached title view and seek bar so they are looked up
    // again on return.
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopTimeBlink();
    this.stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch, and then only the text colour is applied.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean isPlaying = false;
      // isPlaying is decided before the list is replaced: true when the service has no list or
      // holds the old one.
      if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          isPlaying = true;
        }
        // A loaded list gets the saved repeat mode (OFF when none is saved) and the shuffle mode
        // from getShuffleModeSetting, replacing whatever it was saved with.
        String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
        Playlist.RepeatMode savedRepeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode savedShuffleMode = getShuffleModeSetting();
        // The list comes from the manager's static slot. The order matters: sync the service's
        // index, redraw, save, then hand the list to the service when it was playing the old one.
        Playlist newPlaylist = Radio194809_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // Starts blinking the time if the service is paused on the new list.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so it is rebuilt by expansion.
        expandPlaylist();
        return;
      }
      if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          isPlaying = true;
        }
        // Expanded lists start with repeat OFF instead of the saved repeat mode, and are not saved
        // here because the expand request already asked the manager to save.
        Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode savedShuffleMode = getShuffleModeSetting();
        Playlist newPlaylist = Radio194809_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
        return;
      }
      if (!"com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING stops the refresh progress; loading and saving errors leave the UI
        // as it is.
        String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          switch (PlaylistStatus.valueOf(statusString)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays a different playlist.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title, the pause button and a zero time; Stopped also blanks a
          // real title; Paused starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }

        // The list redraws after each state change so rows reflect the playing track.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position updates move the seek bar, when present, and the time text.
          int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When stopped, real text is blanked unless the title already
        // shows no_track.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
          && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        // A service error message replaces the title.
        String errorString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorString != null) {
          setTrackTitle(errorString);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player
  final class CacheSyncTask extends AsyncTask
  {
    Radio194809 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Needs a playlist and a bound cache service. With a player service it also fixes playing
      // states; without one it only matches downloaded flags to the files on disk.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean downloadsAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // When the service plays another list, an empty item stands in for now playing, so no
          // row matches.
          boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isNowPlaying = item.isSameAs(nowPlaying);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A downloaded flag is cleared when its file is gone; a DOWNLOADED state without
                // the flag is set or cleared to match the disk.
                if (cacheItem.downloaded) {
                  // A cached file that is missing loses its downloaded flag.
                  if (!activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are re-enqueued when the network allows downloads. PLAYING or
                // STREAMING rows that are not the current track become STOPPED.
                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isNowPlaying)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes the player's state: STREAMING or PLAYING while playing,
              // PAUSED when paused. In any other state it is left as it is.
              if (playingPlaylist && isNowPlaying) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  // Without a player service, only the downloaded flag and the DOWNLOADED state
                  // are reconciled with the disk.
                  if (activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCachedFileOnDisk(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The list redraws only when a state changed and the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
