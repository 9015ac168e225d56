/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for locally cached files. The playlist is either
 * built directly from resource arrays in onCreate or, when it is expandable, requested from a
 * playlist manager service whose load, expand and error broadcasts reach PlaylistManagerReceiver.
 * That receiver installs the playlist, syncs it with the audio service and refreshes the adapter.
 * Buttons and menus send play, pause, stop, previous and next intents to the audio service, and
 * AudioServiceReceiver turns its state, position and now-playing broadcasts into title, time and
 * play/pause updates. onStart binds both services and registers the receivers, onStop saves the
 * playlist, unbinds and unregisters, and instance state carries the track info dialog and refresh
 * progress across recreation.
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

public class Radio194810
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean allowPlaylistLoad = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour last reported by onToolbarSwatchReady; it is also painted onto the music
   * controls bar.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it and onCreate can put it back; the Stopped and now-playing
   * handlers compare it with the no_track string.
   */
  private String statusText;
  /**
   * Set when the bind to the audio service completes and cleared in onDestroy, so it is null
   * before the first connection and every use checks it.
   */
  private AudioService audioService;
  /**
   * Receiver for audio service broadcasts; non-null only between registration in onStart and
   * unregistration in onStop, and the null check in onStart keeps it from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * True between a completed cache service bind and its disconnect or unbind; onStart binds again
   * only while this is false.
   */
  private boolean cacheBound;
  /**
   * Bound cache service, used for cached file paths, downloads, progress resets and deletions.
   * When it is null, the context menu actions send intents to AudioCacheService instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background reconciliation of cache records; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * View inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is saved in instance state, reset to 0
   * when new info is shown, and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text shown in the track info dialog (dialog id 2). fillTrackInfo writes it, onPrepareDialog
   * reads it, and onSaveInstanceState carries it across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line stream status block built by fillTrackInfo; it stays empty when no stream metadata
   * is available, and the shoutcast rows are then hidden.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched while the progress dialog (id 3) is up. It is saved as a
   * parcelable, so a recreated activity marks track info as being restored, and it is cleared once
   * info is shown or the fetch is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch task for pendingTrackItem; cancelling the progress dialog or destroying the
   * activity cancels it.
   */
  TrackInfoTask pendingTrackTask;
  /**
   * A live-stream URI equal to this value skips the metadata fetch and shows empty info (see
   * isNewHtml). It is saved and restored with instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe an expandable playlist. In that case the playlist comes
   * through the playlist manager service, onStop saves it, and onRestart may reload or expand it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to start once both the playlist and the service exist; onCreate sets
   * it false, and it is cleared after it is acted on.
   */
  private boolean playFirstOnStart;
  private boolean retainingInstance;
  /**
   * Playlist list; onCreate creates it with a LinearLayoutManager, and updateAdapter attaches or
   * refreshes its PlaylistAdapter.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, present only when needsRefresh was true as the options menu was built;
   * its expanded action view shows refresh progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * True while refresh progress should be visible but the menu item does not exist yet;
   * onCreateOptionsMenu starts the progress when it sees this flag.
   */
  private boolean progressRunning;
  /**
   * Decides whether the options menu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean needsRefresh;
  /**
   * True while the track info dialog is open; its OK and cancel handlers clear it, and it is saved
   * so a recreated screen knows the dialog was up.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate picks StationNames' default index; the share text falls back to that
   * station's name.
   */
  int stationIndex = -1;
  /**
   * Pending ringtone request kept while permission dialogs or the system settings screen are open:
   * type 1, 2 or 3 (the context menu group) and the track index. -1 in both means nothing is
   * pending.
   */
  private int permissionRequestType = -1;
  private int permissionRequestTrack = -1;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint colours for the controls; applyToolbarColors replaces them from the toolbar theme or
   * swatch.
   */
  private int controlColor = -536870913;
  private int controlSecondaryColor = -536870913;
  /**
   * serviceBound is true after the audio service connects; serviceBinding is true from the bind
   * call until onStop, so onStart and playTrack do not bind a second time while one is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the context menu: they decide which ringtone, notification, alarm and share items
   * are added and whether a selected item acts. With these values only track info and share
   * appear.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the blink: the next tick shows the time view when true and hides it when false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread; task callbacks post dialog work through it so
   * that work runs on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
   * the service connection or by updateAdapter, whichever first has both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the audio service. On connect it shares one playlist between the activity and
   * the service and then carries out any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds a reference to the service; the get() result may be null, which is why
      // the uses below check audioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Bring buttons and time up to date with whatever the service is already doing, and resume
      // blinking if it is paused on this playlist.
      isTimeDisplayEnabled();
      refreshPlaybackUi();
      if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service playlist is adopted only when it is the same playlist as ours, so its
        // current index and state survive. A service with no playlist or an empty one receives
        // ours instead. A non-empty, different playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // From here on the activity and the service share one Playlist object, so later
            // changes to shuffle, repeat or index are seen by both.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(isCacheEnabled());
        }
        isCacheEnabled();
        // A pending auto-play index takes precedence over playFirstOnStart, and both are cleared
        // so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnStart = false;
          return;
        }
        if (playFirstOnStart)
        {
          playTrack(0);
          playFirstOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service; on connect it selects the cache file and merges this
   * station's older cache file into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // The shared cache file has to be selected before the station-specific file is merged into
      // it and deleted.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio194810_cache.dat");
      isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Dropping the observer with the binding means a stale service is not watched after a
      // disconnect.
      cacheBound = false;
      cacheObserver = null;
      isCacheEnabled();
    }
  };
  // Toggles the time display on and off while playback is paused.
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips between View.VISIBLE (0) and View.INVISIBLE (4). INVISIBLE keeps the
      // layout space, so the controls do not shift while the time blinks.
      if (currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (blinkVisible)
        {
          view = currentTimeView;
          visibility = 0;
        }
        else
        {
          view = currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Once-a-second position ticker. It reposts itself only while the service reports playing, so it
   * stops on its own after pause or stop. A position of -1 means unknown and is shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          // With a seek bar the ticker updates both bar and text and reposts on the bar;
          // isSeekBarEnabled returns false, so the path below normally runs and reposts on the
          // time view.
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Radio194810.this.progressRunnable, 1000L);
          }
          return;
        }
        isTimeDisplayEnabled();
        // Example: a position of -1 shows "0:00"; any other value goes through TimeFormatter.
        int position = audioService.getPosition();
        if (position != -1)
        {
          setCurrentTimeText(formatTime(position));
        }
        else
        {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
          currentTimeView.postDelayed(Radio194810.this.progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for a track: the title with available artist, album and year in
   * parentheses, then the URI if the item has a shareable one, all placed into the listening_to
   * string. Example: title "Song", artist "A", album empty, year "1990" gives "Song (A, 1990)".
   * Album and year only gives "Song (B, 1990)". With no title, only the URI is used, and a null
   * item wraps an empty string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesised part is added only when at least one detail is non-empty, so a bare
        // title never ends in "()".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Example: "Song" with a shareable URI u becomes "Song u". An empty title would give just
        // u, with no leading space.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Completes a ringtone request once storage write permission is held. The context menu type is
   * used as the permission request code, so onRequestPermissionsResult can map it back. Type 1, 2
   * or 3 becomes ringtone type 1, 2 or 4 for setRingtoneFromPlaylist.
   */
  private void checkStoragePermissionThenSetRingtone(int type, int track)
  {
    // The type and track are stored first so that every path (rationale dialog, system permission
    // prompt or immediate success) can finish or clear the same pending request.
    permissionRequestType = type;
    permissionRequestTrack = track;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When Android asks for a rationale, the explanation dialog is shown first. OK requests the
      // permission, and cancel or dismissal clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              permissionRequestType = -1;
              permissionRequestTrack = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The stored type is reused as the request code; it equals the type argument set
              // above.
              ActivityCompat.requestPermissions(Radio194810.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestType);
              return;
            default:
              permissionRequestType = -1;
              permissionRequestTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestType = -1;
            permissionRequestTrack = -1;
          }
        });
        return;
      }
      // No rationale needed: ask directly. The result arrives in onRequestPermissionsResult, which
      // clears the pending fields.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch (type)
    {
    case 1:
      setRingtoneFromPlaylist(track, 1);
      break;
    case 2:
      setRingtoneFromPlaylist(track, 2);
      break;
    case 3:
      setRingtoneFromPlaylist(track, 4);
      break;
    default:
      break;
    }
    // The permission was already granted, so the request is finished here and cleared.
    permissionRequestType = -1;
    permissionRequestTrack = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
   * PlaylistManagerReceiver.
   */
  private void loadPlaylistService(long maxAge)
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.LOAD", null, this, Radio194810_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194810_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Finishes a track info fetch. Clearing the pending fields first keeps onSaveInstanceState from
   * storing a finished fetch. The dialog work is posted to the main-thread handler because the
   * task callback may arrive while another dialog is being prepared.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo metadata)
  {
    pendingTrackTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (id 3) is removed before the info dialog (id 2) opens, and the
          // scroll offset is reset so new info starts at the top.
          removeDialog(3);
          fillTrackInfo(track, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's playlist (these may be
   * the same object). It is stored under "PLAYLIST_MODE" in the player preferences, where
   * getPlaylistMode reads it first, and an optional toast follows.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Applies a repeat mode through the service's setter and on the local playlist. It is stored
   * under "REPEAT_MODE", which PlaylistManagerReceiver reads back when a playlist is loaded.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * StreamInfo is compared by reference, so only the instance returned by
   * StreamInfo.empty() counts as no metadata. With metadata, the title becomes the track
   * title, a blank line and then the stream's song title, for example "Station", blank line,
   * "Song".
   */
  private void fillTrackInfo(AudioItem track, StreamInfo metadata)
  {
    // The status block has five lines joined by the platform line separator: online or offline,
    // current and unique listeners, peak, maximum and bitrate. A non-zero status counts as online.
    String shoutcast;
    if (metadata != null && metadata != StreamInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + metadata.getSongTitle() : track.title;
      shoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = track.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always blanked here, so onPrepareDialog hides those rows and only
    // the title, stream status and description can appear.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument; the
   * cancel listener covers back and outside taps, which trigger neither button.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only while playing and while the service holds this playlist; otherwise play is
   * shown. The hidden one is GONE, so only one of the two takes space.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlaybackActive();
    // Buttons are looked up lazily because the controls come from a ViewStub; a null lookup leaves
    // the field null, and the next call tries again.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  // Feature switches fixed for this station.
  private static boolean isSeekBarEnabled()
  {
    return false;
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise the service
   * maps the name to a path, and that file must exist on disk.
   */
  private boolean cachedFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null URI other than lastBadHtml; while lastBadHtml is null, every non-null
   * URI counts as new.
   */
  private boolean isNewHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * Asks for the system write-settings permission, which is granted only on a settings screen. OK
   * opens that screen with request code 50 and keeps the pending type and track for
   * onActivityResult; cancel clears them.
   */
  private void requestWriteSettingsPermission(int type, int track)
  {
    permissionRequestType = type;
    permissionRequestTrack = track;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          permissionRequestType = -1;
          permissionRequestTrack = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI takes the settings screen straight to this app's entry.
          intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
          Radio194810.this.startActivityForResult(intent, 50);
          return;
        default:
          permissionRequestType = -1;
          permissionRequestTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestType = -1;
        permissionRequestTrack = -1;
      }
    });
  }

  /**
   * Hands a newly loaded or expanded playlist to the service and keeps the service's position. If
   * the service holds a different instance of the same playlist, the current index is carried
   * over; if it holds a different playlist, nothing changes. The service's playback state is also
   * copied.
   */
  private static void syncPlaylistWithService(Radio194810 activity, Playlist newPlaylist)
  {
    if (activity.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds the activity's own instance, no index needs carrying, and
        // only the state copy and the hand-over below run.
        if (!servicePlaylist.isIdentical((Object) activity.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's index is kept when its item there is still the current item. Otherwise
          // the current item is searched for in the new list, first as an object and then by URI.
          // Example: service index 3 pointing at the playing item keeps 3; an index of -1 with the
          // playing item at 5 in the new list gives 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
          {
            AudioItem current = activity.audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that stayed -1 or falls outside the new list leaves the new playlist's own
          // current index untouched.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = activity.audioService.getState();
      }
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
   * Null or empty messages show nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isTimeDisplayEnabled()
  {
    return true;
  }

  /**
   * Tints the play, pause and stop icons and the title and time texts. -1 means no colour was
   * supplied, and the toolbar theme's text colour is used instead. If that theme attribute is
   * missing, controlColor keeps its previous value. The secondary colour is the theme accent,
   * falling back to controlColor.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        controlColor = color;
      }
    }
    else
    {
      controlColor = color;
    }
    controlSecondaryColor = controlColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
      playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(controlColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(controlColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null)
    {
      stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the track is not a live stream, and that a ringtone (type 1) is not requested on a
   * device without telephony. It then hands the item, its folder and the type to
   * SetRingtoneService. Each failed check shows a long toast and stops.
   */
  private void setRingtoneFromPlaylist(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem track;
        if (playlist.isValidIndex(index))
        {
          track = playlist.getItem(index);
        }
        else
        {
          track = null;
        }
        if (track != null)
        {
          if (track.type.isLiveStream())
          {
            // getRingtoneTypeName gives the toast the kind of sound, so the type must be 1, 2 or 4
            // here or that call throws.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * The time view is looked up lazily and cached. onStop does not clear this cache, while the
   * title view and seek bar are cleared there.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private static boolean isNowPlayingEnabled()
  {
    return true;
  }

  /**
   * Starts a track by index. The index is set on the activity's playlist first so the service
   * receives it with the playlist. An adapter row must exist for the index and the service must be
   * present; otherwise nothing happens.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // Auto-start is turned off before the play intent, and the index travels as an extra for the
      // service to start from.
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi write the new now-playing text,
      // because that method sets the title only while this field is null.
      trackTitleView = null;
      // When the service is not bound yet, the bind is started with the same intent, and
      // onServiceConnected refreshes the UI once it completes.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Lazy lookup like the other views; onStop clears the cached title view so it is looked up again
   * after a restart.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  private static boolean isCacheEnabled()
  {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
   * other value, including the context menu type 3, throws IllegalArgumentException, so callers
   * pass the mapped type.
   */
  private String getRingtoneTypeName(int type)
  {
    int nameId;
    if (type != 4)
    {
      switch (type)
      {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Evaluates to "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Starts a full rebuild of the playlist. The manager service receives a new playlist built from
   * the station path with automatic expansion and the current shuffle mode, plus the resource
   * array ids, and saves to JSON afterwards. The result arrives as PLAYLIST_EXPANDED, and refresh
   * progress runs until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194810_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio194810/radio_playlist_586937_236164_194810";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    // The manager reads the playlist from this static slot, so it must be set before startService
    // delivers the EXPAND intent.
    Radio194810_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194810_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194810_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194810_track_descriptions);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194810_track_types);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194810_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Attaches an adapter on first use or gives the existing one the current playlist, scrolls back
   * to the saved "listIndex", and then runs any pending auto-play. Returns early when the list
   * view does not exist yet.
   */
  private void updateAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194810));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      // The list position comes from the activity-private preferences that savePlaybackState
      // writes, and defaults to the top (0).
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Precedence is stopped OR (paused AND another playlist): auto-play does not interrupt
        // playback of this playlist or any playback that is running.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(autoPlayTrack);
        }
        // The auto-play index is cleared even when no track was started, so it cannot fire later.
        autoPlayTrack = -1;
      }
      else
      {
        if (!playFirstOnStart)
        {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      playFirstOnStart = false;
    }
  }

  /**
   * Player preferences are a named file, separate from getPreferences, which savePlaybackState
   * uses for list position and state.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Chooses the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, the playlist's
   * mode, the service's mode, and finally SEQUENTIAL. A saved name that is not a ShuffleMode
   * constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row ("listIndex", with -1 turned into 0) and, when a playlist
   * exists, its playback state name and current index. It does nothing until the layout manager
   * exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is playing this screen's playlist; broadcasts and UI refreshes are
   * ignored otherwise, so playback started elsewhere does not change this screen.
   */
  private boolean isPlaybackActive()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void stopBlinking()
  {
    if (blinkHelper != null && currentTimeView != null)
    {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so only newer releases need
   * the runtime check.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE blocks setting a ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows refresh progress by expanding the refresh action view when the menu item exists;
   * otherwise progressRunning remembers to do it in onCreateOptionsMenu.
   */
  private void updateRefreshAction()
  {
    boolean startLater;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    }
    else
    {
      // The menu is not created yet; start the progress once it is.
      startLater = true;
    }
    progressRunning = startLater;
  }

  /**
   * Puts the seek bar, when present, and the time text back to zero after playback stops.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Collapses the refresh action view and clears the pending flag, so a menu rebuilt later does
   * not restart the progress.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRunning = false;
  }

  /**
   * Syncs title, time and play/pause buttons with the service, but only when the service is
   * playing this playlist. While playing, the ticker is removed before it is posted, so only one
   * once-a-second loop runs.
   */
  private void refreshPlaybackUi()
  {
    if (audioService != null && isPlaybackActive())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        // Example: a position of -1 shows "0:00"; other values are formatted by TimeFormatter.
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
   * intent is sent. The result comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.SAVE", null, this, Radio194810_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194810_playlist.json");
    Radio194810_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkHelper != null)
    {
      blinkHelper.start();
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as a row with no adapter position, are ignored.
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one track. The menu item id is the track index, and the group
   * id selects the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share. An invalid index yields an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem track = playlist.getItem(index);
      if (track != null)
      {
        menu.setHeaderTitle(track.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone needs telephony, the same check setRingtoneFromPlaylist repeats before starting
      // the service.
      if (ringtoneAllowed && hasTelephony())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio194810_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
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

  /**
   * Request 50 returns from the system write-settings screen. If the permission was granted and a
   * request is pending, the flow continues with the storage check; otherwise the pending request
   * is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequestType != -1 && permissionRequestTrack != -1)
        {
          checkStoragePermissionThenSetRingtone(permissionRequestType, permissionRequestTrack);
        }
      }
      else
      {
        permissionRequestType = -1;
        permissionRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play, pause and stop go to the service as intents. Previous and
   * next go to the service only while it is playing this playlist; otherwise they move the local
   * playlist cursor and redraw the rows. The shuffle button toggles the mode, and the repeat
   * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The current playlist is given to the service before the play intent, so pressing play
          // starts this station even after another playlist was playing.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The playlist's current index, which can be -1, is sent as is; without a playlist,
          // index 0 is sent.
          intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlaybackActive())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlaybackActive())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Without a playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  /**
   * Handles long-press menu choices; the item id is the track index and -1 goes to the superclass.
   * Group 6 opens the track info progress dialog. Groups 1 to 3 need write-settings and then
   * storage permission before the ringtone is set. Group 4 shares the track. Groups 11 to 19 cover
   * cache and playback actions, using the bound cache service when there is one and
   * AudioCacheService intents otherwise.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        groups:
        switch (groupId)
        {
        case 1:
          // Without the write-settings permission the request goes through the settings screen
          // first; onActivityResult resumes it with the same type and track.
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSetRingtone(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSetRingtone(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSetRingtone(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (shareAllowed)
          {
            int messageId;
            if (playlist != null)
            {
              AudioItem track = playlist.getItem(itemId);
              if (track != null)
              {
                String text = getNowPlayingText(track);
                // The station name is the fallback share text when the track text is empty.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                messageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              messageId = R.string.error_no_playlist;
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default:
          switch (groupId)
          {
          // Group 11 downloads a downloadable, non-live track and plays it when the download
          // finishes. The play intent names the playlist, its manager prefix, the title and a
          // PendingIntent that reloads the playlist from JSON, so playback can start even if this
          // screen is gone.
          case 11:
            if (playlist != null)
            {
              AudioItem track = playlist.getItem(itemId);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream())
              {
                // A fresh request code keeps this PendingIntent separate from earlier ones:
                // PendingIntent matching ignores extras, and with flags 0 a match would keep
                // another track's index.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = track.title;
                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194810_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                {
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                }
                Intent loadIntent = Radio194810_PlaylistManager.createLoadIntent(this, "Radio194810_playlist.json");
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(track.uri, false, true, service);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break groups;
          // Group 12 queues a download without auto-play; group 13 cancels one and needs the bound
          // cache service.
          case 12:
            if (playlist != null)
            {
              AudioItem track = playlist.getItem(itemId);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.enqueueDownload(track.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          case 13:
            if (playlist != null && audioCacheService != null)
            {
              AudioItem track = playlist.getItem(itemId);
              if (track != null)
              {
                audioCacheService.cancelDownload(track.uri);
                return true;
              }
            }
            break groups;
          case 14:
          // Groups 14 and 15 play the chosen track; groups 16 and 17 pause or stop only when that
          // track is the current one in the service's copy of this playlist.
          case 15:
            playTrack(itemId);
            break;
          case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
              return true;
            }
            break groups;
          case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
              return true;
            }
            break groups;
          // Group 18 restarts a track from zero. If it is the current track, playback also stops.
          // Otherwise only the stored cache progress is reset, and that needs the bound cache
          // service. Rows are redrawn when something changed.
          case 18:
            if (audioService != null && playlist != null)
            {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                audioService.stopPlayback();
                if (audioCacheService != null)
                {
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);
                }
                changed = true;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          // Group 19 deletes the cached file for the track, directly or through a DELETE intent to
          // the cache service.
          case 19:
            if (playlist != null)
            {
              AudioItem track = playlist.getItem(itemId);
              if (track != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.deleteCachedFile(track.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default:
            return super.onContextItemSelected(item);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (playlist != null)
      {
        // Showing dialog 3 starts the fetch: onPrepareDialog reads pendingTrackItem and launches
        // the matching task.
        AudioItem track = playlist.getItem(itemId);
        if (track != null)
        {
          track.type.isLiveStream();
          pendingTrackItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the screen: inflates the controls stub, wires the buttons, builds the list, restores
   * saved dialog, title and refresh state, and reads the auto-play extra on a fresh start. It then
   * obtains the playlist: a request to the manager service when the playlist is expandable, a
   * playlist built from resources otherwise, or nothing new when the manager is already loading or
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio194810_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID leaves the inflated layout's own id in place.
      stub.setInflatedId(View.NO_ID);
      // A stub that fails to inflate is hidden so no empty space remains.
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // stationIndex starts at -1, so this always runs on creation.
    if (stationIndex == -1)
    {
      stationIndex = StationNames.getDefaultIndex(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending track means a fetch was running; treating that as track info being
      // restored makes the playlist load below pass a max age of 0.
      if (pendingTrackItem != null)
      {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreation does not restart a track.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnStart = false;
    // Busy manager: an earlier instance already started a load or expand, and its broadcast will
    // deliver the playlist, so none is requested here.
    if (!Radio194810_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio194810_track_types, R.array.Radio194810_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        // 86400000 ms is 24 hours. A max age of 0 is passed instead while the track info dialog is
        // open or being restored.
        loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A playlist that cannot be expanded is built synchronously from the four resource arrays,
        // so the adapter can be filled at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194810/radio_playlist_586937_236164_194810";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio194810_track_files, R.array.Radio194810_track_titles, R.array.Radio194810_track_descriptions, R.array.Radio194810_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        updateAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // On a fresh start during a busy manager, the expandable flag is recomputed and also
        // decides whether the refresh item appears; after recreation both flags come from instance
        // state.
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194810_track_types, R.array.Radio194810_track_files);
      }
      if (Radio194810_PlaylistManager.isExpanding(this))
      {
        updateRefreshAction();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }
    applyToolbarColors(-1);
  }

  /**
   * Creates the two managed dialogs. Id 2 is the track info dialog, whose view is kept for
   * onPrepareDialog. Id 3 is an indeterminate progress dialog; cancelling it cancels the pending
   * fetch and removes the dialog, so it is created again next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Clearing the flag on OK or cancel stops a recreated screen from reopening the dialog.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (pendingTrackTask != null)
          {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the options menu. The share item is always shown as an action with its icon, or
   * removed when disabled. The refresh item is kept only when needsRefresh is true, and refresh
   * progress that was waiting for it starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needsRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning)
      {
        updateRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The superclass variant takes the inflater and menu; the last argument is false here.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the fetch stops a callback from trying to show a dialog on a destroyed activity.
    if (pendingTrackTask != null)
    {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles options items. Refresh saves the list position and rebuilds the playlist. Repeat items
   * need a playlist. Share builds text from the service's now-playing text and shareable URI, or
   * from the playlist's current item, with the station name as the fallback. Stop sends the stop
   * intent. Items not handled here go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      if (audioService != null && audioService.hasCurrentTrack())
      {
        String nowPlaying = audioService.getNowPlayingText();
        // The service's placeholder no_track text is not shared as a title, although a shareable
        // URI can still be appended.
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
        {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.hasShareableUri())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = getNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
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
    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Fills a managed dialog each time it is shown. For id 2 each section (artist, album, year,
   * stream status, description) is shown when its text is non-empty and GONE otherwise. For id 3
   * the fetch for pendingTrackItem is started according to the track type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          // An empty title is replaced by the track_has_no_title string.
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll offset is applied in a posted runnable, after layout has measured the
              // content; scrolling earlier would be clamped to the empty view's height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Live streams use StreamInfoTask unless the URI equals lastBadHtml, which gives empty info
      // at once. Assets use AssetInfoTask with a file descriptor. Everything else uses
      // RemoteInfoTask. Each listener ends in showTrackInfo.
      final AudioItem track = pendingTrackItem;
      if (track != null)
      {
        if (track.type.isLiveStream())
        {
          if (isNewHtml(track.uri))
          {
            pendingTrackItem = track;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(StreamInfo metadata)
              {
                showTrackInfo(track, metadata);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            pendingTrackTask = streamTask;
            streamTask.execute(new String[] { track.uri });
            return;
          }
          showTrackInfo(track, StreamInfo.empty());
          return;
        }
        pendingTrackItem = track;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(StreamInfo metadata)
          {
            showTrackInfo(track, metadata);
          }
        };
        if (track.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          pendingTrackTask = assetTask;
          try
          {
            String uri = track.uri;
            String folder = playlist != null ? playlist.folder : null;
            // A folder that is null or empty leaves the URI as the asset path. Example: folder "a"
            // and URI "b.mp3" open "a/b.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, empty info is shown so the progress dialog does not
            // stay up.
            e.printStackTrace();
            pendingTrackTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(track, StreamInfo.empty());
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        pendingTrackTask = remoteTask;
        remoteTask.execute(new String[] { track.uri });
        return;
      }
      // With no pending track, the progress dialog is removed straight away instead of waiting for
      // a fetch that never started.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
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

  /**
   * Request codes 1 to 3 are the context menu types, mapped to ringtone types 1, 2 and 4 with the
   * stored track. The pending request is cleared whether or not the permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneFromPlaylist(permissionRequestTrack, 1);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneFromPlaylist(permissionRequestTrack, 2);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneFromPlaylist(permissionRequestTrack, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequestType = -1;
    permissionRequestTrack = -1;
  }

  /**
   * On return to the screen an expandable playlist is refreshed from the manager's last status:
   * EXPANDED re-runs the expansion, SAVED loads from JSON with a one-day max age, and any other
   * status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio194810_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistService(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated with a retained instance; onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the keys onCreate reads back. The dialog's scroll position is read live from its scroll
   * view only while the info dialog is showing; otherwise the last stored trackInfoScrollY is not
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds once per start, and serviceBinding blocks a second bind while one is pending.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Starts a bind to the audio service and the cache service, and registers receivers for audio
    // service, ringtone and playlist manager broadcasts. Each step is guarded so a second start
    // does not duplicate it. refreshPlaybackUi at the end covers a service that is already
    // connected.
    playbackMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // A START intent with player type 3 is used for the bind; BIND_AUTO_CREATE creates the
      // service when it is not running.
      Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers,
   * stops the ticker and blinking, hides refresh progress, and drops the cached title and seek bar
   * views so they are looked up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio194810_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      // Both binding flags are cleared so the next onStart binds again.
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    trackTitleView = null;
    seekBar = null;
    stopBlinking();
    hideRefreshProgress();
  }

  /**
   * A background of -1 means the swatch gave none, and the controls keep their colour. The
   * foreground goes to applyToolbarColors, where -1 means it is derived from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles playlist manager results. LOADED installs the manager's playlist with the saved repeat
   * mode (OFF by default) and shuffle mode, syncs it with the service, fills the adapter, saves it
   * and refreshes the controls. NOT_LOADED starts an expansion. EXPANDED installs the playlist
   * like LOADED but with repeat OFF and hides the refresh progress. An ERROR whose status is
   * ERROR_EXPANDING also hides it.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean serviceUsesPlaylist = false;
      if (loaded)
      {
        // Checked before the playlist is replaced, against the old one: true when the service has
        // no playlist or is using this screen's playlist, and then the service receives the new
        // one too.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          serviceUsesPlaylist = true;
        }
        String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
        // A saved name that is not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio194810_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(Radio194810.this, playlist);
          updateAdapter();
          savePlaylist();
          if (serviceUsesPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekBarEnabled();
          isTimeDisplayEnabled();
          refreshPlaybackUi();
          if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
          isCacheEnabled();
        }
        return;
      }
      if ("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          serviceUsesPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio194810_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(Radio194810.this, playlist);
          updateAdapter();
          if (serviceUsesPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheEnabled();
        }
        hideRefreshProgress();
        return;
      }
      if (!"com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusExtra = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshProgress();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
    }
  }

  /**
   * Applies audio service broadcasts to the controls, but only while the service is playing this
   * playlist. STATE_CHANGED updates the title, buttons, blinking and time and redraws the rows.
   * POSITION_CHANGED updates the time. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows the
   * message in the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaybackActive())
      {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; valueOf throws on a missing or unknown
        // value.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // After a stop, a title showing a track is cleared, while the no_track placeholder is
          // left in place.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;
        case Playing:
          isSeekBarEnabled();
          isTimeDisplayEnabled();
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so the adapter can mark the playing row.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isTimeDisplayEnabled();
        int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
        setCurrentTimeText(formatTime(position));
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingEnabled();
        String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track. Text arriving while the service is stopped and
        // the title shows something other than no_track is blanked, so a stale title does not
        // return after a stop.
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
          && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles each track's cache record with its file on disk and with the
   * player state, and returns whether any record changed so onPostExecute can redraw the list. All
   * state is reached through the activity field, which must be set before execute. The loops check
   * isCancelled so onStop can end the pass early.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio194810 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        // Downloads queued earlier start only when NetworkState allows downloads.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          // When the service is playing another playlist, AudioItem.empty() is used as the playing
          // item, so no track in this list counts as playing.
          boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A cached item whose file is missing is marked
                // uncached. A DOWNLOADED item that is not yet cached becomes cached when its file
                // exists, and NONE otherwise.
                if (cacheItem.downloaded)
                {
                  if (!activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A QUEUED download starts only while downloads are allowed and only for a downloadable track
                // that is not a live stream. A PLAYING or STREAMING record on any track other than
                // the one playing becomes STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream())
                  {
                    activity.audioCacheService.enqueueDownload(track.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isPlayingTrack))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The playing track's record follows the player: STREAMING or PLAYING while it
              // plays, PAUSED while paused. Any other state (stopped or preparing) leaves the
              // record as it is.
              if (active && isPlayingTrack)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run; player states are left as they
          // are.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // The result is boxed for the raw AsyncTask signature; onPostExecute unboxes it.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled pass or an unchanged cache leaves the list as it is.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
