/*
 * An Android screen that lists a radio playlist and controls playback through a bound audio
 * service, with a second bound service that caches track files. onCreate builds the playlist from
 * resources or asks the playlist-manager service to load it. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them in the
 * opposite direction. The manager's results arrive as broadcasts whose receiver reads the
 * manager's static current playlist and hands it to the list and to the audio service. Play,
 * pause, stop and track changes go to the audio service as start-service intents, and the service
 * reports back through broadcasts that update the buttons, title, time text and blinking.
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

public class Radio195574 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Static, so every instance shares one checker; isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private int controlsBackgroundColor;
  private String statusText;
  private Toast toast = null;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private Playlist playlist;
  private boolean bindRequested = false;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private AudioService audioService;
  private CacheLoader cacheLoadTask;
  int stationIndex = -1;
  /**
   * -1 in both means no request is in flight. The type is 1, 2 or 3 (ringtone, notification,
   * alarm), the same numbers used as context-menu group ids and as permission request codes, so a
   * permission or settings result can resume the request from these two fields.
   */
  private int pendingRingtoneType = -1, pendingRingtoneTrack = -1;
  private View trackInfoView;
  /**
   * Stored in the saved-instance bundle so a recreated activity can restore where the track info
   * dialog was scrolled.
   */
  int trackInfoScrollY;
  /**
   * Text for the track info dialog (id 2), filled by fillTrackInfo and read by onPrepareDialog;
   * all six are kept in the saved-instance bundle so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
  /**
   * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
   * fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched while progress dialog 3 is up; saved as
   * "GettingTrackInfo" so onCreate can tell that a fetch was under way.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask infoTask;
  /**
   * isNewHtml compares a live-stream URI with this value; a matching URI skips the network fetch
   * and shows empty stream info instead.
   */
  volatile String lastBadHtml;

  /**
   * True when the playlist goes through the playlist-manager service (load, expand, save); false
   * when onCreate builds it straight from the resource arrays.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configChanging;
  private PlayerType playerType = PlayerType.STREAM;

  private SeekBar seekBar;
  private TextView currentTimeView, trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;
  private boolean serviceBound = false;
  /**
   * These flags decide which context-menu entries are added and whether their handlers act; with
   * these starting values only the share entry is enabled.
   */
  private boolean ringtoneAllowed = false, notificationSoundAllowed = false,
      alarmSoundAllowed = false, shareAllowed = true, shareMenuEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so task callbacks use it to run dialog changes
   * on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
   * once, by whichever of onServiceConnected or refreshPlaylistView finds both the service and the
   * playlist ready, and is then reset.
   */
  private int autoPlayTrack = -1;
  /**
   * ARGB values with alpha 0xDF, used as the default tint until applyToolbarTheme replaces them
   * from the toolbar theme.
   */
  private int textColor = 0xDFFFFFFF, accentTextColor = 0xDFFFFFFF;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder and its serviceRef is dereferenced; the checks below
      // treat a null result as no service.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;
      // Does nothing unless the service's playlist matches this screen's, so another screen's
      // playback leaves these controls alone.
      refreshPlaybackUi();
      if (audioService != null && isPlaylistActive()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      // Three cases: the service has no playlist, so it gets this one; it holds an equivalent
      // playlist, so this screen adopts the service's instance and points the adapter at it,
      // sharing one current index and state; or it plays something else, which is left untouched.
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
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(servicePlaylist);
        }
        // An explicit track wins over autoPlayPending; both are cleared so the start happens once.
        // With autoPlayTrack 5, playTrack(5) runs and both flags reset.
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
    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheBound = true;
      // The cache file is chosen before the screen-specific file name is handed to
      // mergeAndDeleteCache.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Radio195574_cache.dat");
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The load task refers to the service that just went away, so it is dropped.
      cacheLoadTask = null;
    }
  };

  /**
   * Each tick flips the time text between visible and invisible, which marks the paused state;
   * stopBlinking leaves it visible.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Runs about once a second while playing: it reads the position in milliseconds from the
   * service, shows it, and reposts itself only while the service reports playing, so pause or stop
   * ends the chain. A position of -1 means none is known and is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int msecs = audioService.getPosition();
        if (msecs != -1) {
          seekBar.setProgress(msecs);
          setCurrentTimeText(TimeFormatter.format(msecs));
        } else {
          seekBar.setProgress(msecs);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      } else {
        int msecs = audioService.getPosition();
        if (msecs != -1) {
          setCurrentTimeText(TimeFormatter.format(msecs));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(this, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text as the title followed by the non-empty album, artist and year in brackets,
   * then the URI when it is shareable. For title "Song", no album, artist "Ana" and year "1999"
   * this gives "Song (Ana, 1999)". An item with no title falls back to its URI, and the result is
   * always wrapped in the listening_to string.
   */
  private String describeItem(final AudioItem audioItem) {
    String result = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String pAlbumString = audioItem.album;
        String pArtistString = audioItem.artist;
        String pYearString = audioItem.year;
        boolean pAlbum = pAlbumString != null && pAlbumString.length() > 0;
        boolean pArtist = pArtistString != null && pArtistString.length() > 0;
        boolean pYear = pYearString != null && pYearString.length() > 0;
        if (pAlbum || pArtist || pYear) {
          String details = title + " (";
          if (pAlbum) {
            details += pAlbumString;
            if (pArtist) {
              details += ", " + pArtistString;
            }
            if (pYear) {
              details += ", " + pYearString;
            }
          } else if (pArtist) {
            details += pArtistString;
            if (pYear) {
              details += ", " + pYearString;
            }
          } else if (pYear) {
            details += pYearString;
          }
          title = details + ")";
        }
        if (audioItem.hasShareableUri()) {
          result = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          result = title;
        }
      } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        result = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Records the request first so the permission dialog or the system permission result can pick it
   * up later. Without storage permission it either shows a rationale dialog or asks the system
   * directly, using the ringtone type as the request code that onRequestPermissionsResult switches
   * on; with permission it maps 1, 2 or 3 to the RingtoneManager type.
   */
  private void requestSetSound(int ringtoneType, int pos) {
    pendingRingtoneType = ringtoneType;
    pendingRingtoneTrack = pos;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            // The positive button asks the system using pendingRingtoneType as the request code;
            // any other button clears the pending request, as does cancelling the dialog.
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat
                    .requestPermissions(
                        Radio195574.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // fall through
              default:
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
          }
        };
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            onClickListener,
            onCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      return;
    }
    // A type outside 1 to 3 sets nothing, but the pending request is still cleared below.
    switch (ringtoneType) {
      case 1:
        setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(pos, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRingtoneType = -1;
    pendingRingtoneTrack = -1;
  }

  /**
   * Asks the playlist-manager service to load the saved JSON file if it is younger than maxAge
   * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.LOAD",
        null, this, Radio195574_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195574"
        + "_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called by an info task's listener. The task fields are cleared at once, and the dialog work is
   * posted to the handler so it runs on the handler's thread: the progress dialog is removed, the
   * text fields filled, the scroll position reset and the track info dialog shown.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo metadata) {
    infoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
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
   * Applies the shuffle mode to this playlist and to the service's playlist, which may be the same
   * object, then stores the mode name under PLAYLIST_MODE, where getPlaylistMode reads it first.
   * commit writes synchronously. The options menu passes null text, so no toast appears.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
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
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Same pattern as setPlaylistMode for repeat: service, local playlist, then REPEAT_MODE in the
   * audio preferences, which the PLAYLIST_LOADED handler reads back. Expanded playlists are reset
   * to OFF instead.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Metadata other than StreamInfo.empty() (compared by reference) adds the current song under the
   * station title after two line separators, and builds a block of five lines: online or offline
   * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
   * always blank, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem track, StreamInfo metadata) {
    String shoutcast;
    if (metadata != null && metadata != StreamInfo.empty()) {
      String nl = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? track.title + nl + nl + metadata.getSongTitle() : track.title;
      shoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(nl)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(nl)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(nl)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(nl)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = track.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * Both buttons share one listener, which tells them apart by the button argument; the cancel
   * listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * The pause button shows only when the service is playing this screen's playlist, and the play
   * button shows in every other case. The buttons are looked up on first use and kept.
   */
  private void updateControls(boolean isPlaying) {
    boolean isCurrent = isPlaying && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton
          .setVisibility(isCurrent ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise it checks for the
   * file at the path the cache service gives. CacheSyncTask calls it off the main thread.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Null is never new; any other string is new unless it equals lastBadHtml, so with lastBadHtml
   * null every non-null URI counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * From API 23, changing system sounds needs the user to grant WRITE_SETTINGS in the system
   * settings screen. The positive button opens that screen for this package with request code 50,
   * and onActivityResult checks the grant and resumes through requestSetSound with the pending
   * values.
   */
  private void requestWriteSettings(int ringtoneType, int pos) {
    pendingRingtoneType = ringtoneType;
    pendingRingtoneTrack = pos;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // fall through
              default:
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
          }
        });
  }

  /**
   * Hands the given playlist to the audio service, keeping the current track
   * when the service is already playing from an equivalent playlist.
   */
  private void applyPlaylistToService(Playlist latestPlaylist) {
    if (audioService != null && latestPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The service's playlist is compared by identity with the field, which callers have just
        // set to latestPlaylist. For an equivalent but different object the current track is
        // carried over; for an unrelated playlist the method returns and the service keeps its
        // own.
        if (!servicePlaylist.isIdentical((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(latestPlaylist)) {
            return;
          }
          // Keeps the service's index if its item matches what the service is playing; otherwise
          // the playing item is looked up in the new list, first as an item and then by URI. If
          // the service's index is -1 while it plays X, and X sits at 2 in the new list, the index
          // becomes 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = latestPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = latestPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index not found in the new list leaves that list's own current index unchanged.
          if (latestPlaylist.isValidIndex(index)) {
            latestPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so list rows show the right play or
        // pause state.
        latestPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(latestPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the old text instead of queuing another toast.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * -1 means no explicit color: the text color then comes from the toolbar theme attribute, or
   * stays as it was if the theme does not resolve. The accent color is derived from the same theme
   * with the text color passed in, and the text color tints play, pause, stop, the title and the
   * time text.
   */
  private void applyToolbarTheme(int toolbarColor) {
    if (toolbarColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.textColor = toolbarColor;
    }
    accentTextColor = this.textColor;
    int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      accentTextColor = ThemeUtils.getAccentColor(
          ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
    }
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(this.textColor);
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(this.textColor);
    iv = (ImageView) findViewById(R.id.stop);
    if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
   * phone hardware when a ringtone is asked for; each failure shows a long toast and stops.
   * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
   * type, and reports back through broadcasts to SetRingtoneReceiver.
   */
  private void setRingtone(int pos, int type) {
    if (!("mounted".equals(Environment.getExternalStorageState()))) {
      String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    boolean isAudioItem = playlist.isValidIndex(pos);
    final AudioItem audioItem = isAudioItem ? playlist.getItem(pos) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The local playlist moves to the index first so the service gets a playlist already positioned
   * there. No adapter item or no service means nothing plays, although the index has still moved.
   * The play intent goes through startService, so playback is not tied to this screen's binding.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoStart(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
    startService(intent);

    // Clearing the cached title view makes refreshPlaybackUi fetch it again and set the
    // now-playing text, since it sets the title only while this view is null.
    trackTitleView = null;
    // Unbound means the connection callback will refresh the UI; bindRequested stops onStart from
    // binding a second time.
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  private void setTrackTitle(String text) {
    // Kept so it can be saved in the instance bundle and compared against the no_track text by the
    // broadcast handlers.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getSoundTypeLabel(int type) {
    String result;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds a fresh playlist description from the asset path and the four resource arrays, places
   * it in the manager's static current-playlist slot, and asks the manager to expand it and save
   * the result to the JSON file. The answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh
   * animation starts now or as soon as the menu exists.
   */
  private void expandPlaylist() {
    String filename = "Radio195574_playlist.json";
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio195574_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio195574/radio_playlist_586937_236164_195574";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio195574_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio195574_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio195574_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio195574_track_descriptions);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio195574_track_types);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAnimation();
  }

  /**
   * The first call creates the adapter, with this activity as click and context-menu listener;
   * later calls only swap in the playlist. The scroll position is restored, and then a pending
   * auto-play runs only when the service is stopped, or is paused on another playlist, so current
   * playback is never interrupted.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio195574);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    restoreSavedPosition();

    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {
      Playlist service_playlist = audioService.getPlaylist();
      boolean isInPlaylist = playlist.isSamePlaylist(service_playlist);
      if (audioService.isStopped() || (audioService.isPaused() && !isInPlaylist)) {
        playTrack(autoPlayTrack);
      }
      // The requested track is dropped whether or not it started, so a later refresh cannot start
      // it unexpectedly.
      autoPlayTrack = -1;
    } else if (autoPlayPending) {
      Playlist service_playlist = audioService.getPlaylist();
      boolean isInPlaylist = playlist.isSamePlaylist(service_playlist);
      if (audioService.isStopped() || (audioService.isPaused() && !isInPlaylist)) {
        playTrack(0);
      }
    } else {
      return;
    }
    autoPlayPending = false;
  }

  private void restoreSavedPosition() {
    // Per-activity preferences; "listIndex" is written by savePlaybackState, and the default 0
    // scrolls to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Shuffle and repeat choices live in this named file, apart from the per-activity preferences
   * that hold the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Order of precedence: the saved name, then the playlist's mode, then the service's mode, then
   * SEQUENTIAL. A saved name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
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

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is saved; NO_POSITION, for an empty list or one with no fully
      // visible row, becomes 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistActive() {
    // isSamePlaylist tests equivalence, not identity, so a reloaded copy of the same playlist
    // still counts as active. Most UI updates are gated on this so another screen's playback
    // leaves these controls alone.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      // The timer may stop while the text is hidden, so it is forced visible.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    boolean result;
    // Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  private boolean hasPhoneService() {
    boolean result;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
    // devices without a phone radio, returns false.
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Expanding the refresh item's action view serves as the busy indicator. Before the menu exists
   * the request is kept in startProgressWhenReady, which onCreateOptionsMenu checks and the
   * instance bundle saves.
   */
  private void updateRefreshAnimation() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Runs only when this playlist is active. Any earlier progress callback is removed before
   * posting a new one, so only one once-a-second chain runs.
   */
  private void refreshPlaybackUi() {
    if (audioService == null || !isPlaylistActive()) {
      return;
    }
    if (audioService.hasCurrentTrack()) {
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int posn = audioService.getPosition();
      String position = posn != -1 ? TimeFormatter.format(posn) : "0:00";
      setCurrentTimeText(position);
      if (audioService.isPlaying() && currentTimeView != null) {
        currentTimeView.removeCallbacks(progressUpdater);
        currentTimeView.postDelayed(progressUpdater, 1000L);
      }
    } else {
      setCurrentTimeText("0:00");
    }
    updateControls(audioService.isPlaying());
  }

  /**
   * The manager takes the playlist from its static slot, not from the intent, so the slot is set
   * before the service starts.
   */
  private void savePlaylist() {
    final String filename = "Radio195574" + "_playlist.json";
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.SAVE",
        null, this, Radio195574_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    Radio195574_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  @Override
  public final void onItemClick(int pos) {
    // -1 is RecyclerView.NO_POSITION, passed for rows that are no longer bound.
    if (pos < 0) {
      return;
    }
    playTrack(pos);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the row position; onContextItemSelected
   * reads both back. Track info (group 6) needs a non-null item, ringtone (1) also needs phone
   * hardware, and groups 2 to 4 follow the flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio195574_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettings uses. If the grant now holds, the pending
    // request resumes through requestSetSound, which may still ask for storage permission;
    // otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
          requestSetSound(pendingRingtoneType, pendingRingtoneTrack);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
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

    switch (view.getId()) {
      // Play sends the playlist's current index, or 0 with no playlist, plus the player type, so
      // the service restarts on the right track.
      case R.id.play:
        if (audioService == null) {
          return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int track = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventPrefix();
        getActivityTitleForAnalytics();
        break;
      case R.id.pause:
        if (audioService == null) {
          return;
        }
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
        break;
      case R.id.stop:
        if (audioService == null) {
          return;
        }
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        break;
      case R.id.prev:
        // When the service is playing this playlist, previous and next go to it; otherwise only
        // the local current index moves and the list is redrawn, so the highlighted row changes
        // without starting playback.
        if (isPlaylistActive()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        break;
      case R.id.next:
        if (isPlaylistActive()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
          playlist.next(reason);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        break;
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
        // with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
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
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result;
    // The item id is the row position set in onCreateItemContextMenu; -1 or an unknown group goes
    // to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      Intent share_intent = null;

      switch (item.getGroupId()) {
        case 1:
          if (ringtoneAllowed) {
            // With the settings grant the sound is set at once; without it the user is first sent
            // to the system settings screen, and onActivityResult resumes the request.
            if (canWriteSettings()) {
              requestSetSound(1, position);
            } else {
              requestWriteSettings(1, position);
            }
          }
          result = true;
          break;
        case 2:
          if (notificationSoundAllowed) {
            if (canWriteSettings()) {
              requestSetSound(2, position);
            } else {
              requestWriteSettings(2, position);
            }
          }
          result = true;
          break;
        case 3:
          if (alarmSoundAllowed) {
            if (canWriteSettings()) {
              requestSetSound(3, position);
            } else {
              requestWriteSettings(3, position);
            }
          }
          result = true;
          break;
        case 4:
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String msg = describeItem(audioItem);
                // Falls back to the station name when the item yields no text.
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, StationNames
                      .getName(this, stationIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                share_intent = sendIntent;
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (share_intent != null) {
              startActivity(share_intent);
            }
          }
          result = true;
          break;
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is recorded before showDialog(3) because onPrepareDialog for the progress
              // dialog reads it to pick and start the info task.
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          result = true;
          break;
        }
        case 14:
        case 15: {
          playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          result = true;
          break;
        }
        // Builds a PendingIntent that starts AudioService playing this row, carrying the playlist
        // id, the manager prefix, the title and a second PendingIntent that reloads the playlist
        // JSON, so the track can be played after the download without this screen. Each
        // PendingIntent gets its own request code from IdGenerator, so one does not replace
        // another.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              int requestCode = IdGenerator.next();
              Playlist thePlaylist = playlist;
              String theTitle = audioItem.title;
              Intent pending_intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                  this, AudioService.class);
              pending_intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
              pending_intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
              if (thePlaylist != null) {
                pending_intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thePlaylist.id);
              }
              pending_intent.putExtra(
                  "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio195574_PlaylistManager.getPrefix());
              if (theTitle != null && !theTitle.isEmpty()) {
                pending_intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", theTitle);
              }
              Intent loadIntent = Radio195574_PlaylistManager.createLoadIntent(this, "Radio195574_playlist.json");
              pending_intent
                  .putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                  pending_intent, 0);
              if (pendingIntent != null) {
                // The bound cache service is called directly; unbound, the same request goes
                // through a DOWNLOAD intent with the autoplay extras.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false,
                      true, pendingIntent);
                } else {
                  Intent service_intent = new Intent(
                      "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  service_intent.putExtra(
                      "com.renbelix.narodnamuzika.extra.FROM_URI",
                      audioItem.uri);
                  service_intent.putExtra(
                      "com.renbelix.narodnamuzika.extra.AUTOPLAY",
                      true);
                  service_intent.putExtra(
                      "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(service_intent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          result = true;
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Queues the download without autoplay, through the bound service or through a
              // DOWNLOAD intent.
              if (cacheService != null) {
                cacheService.enqueueDownload(audioItem.uri);
              } else {
                Intent service_intent = new Intent(
                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                service_intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.FROM_URI",
                    audioItem.uri);
                service_intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                startService(service_intent);
              }
            }
          }
          result = true;
          break;
        case 13:
          // Cancelling needs the bound cache service; unbound, nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          result = true;
          break;
        case 16:
          if (audioService != null && playlist != null) {
            // Pause and stop act only when the chosen row is the current track of this playlist in
            // the service; any other row is ignored.
            boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isThis) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent intent = new Intent(
                  audioService.getPauseAction(), null, this, audioService
                  .getClass());
              startService(intent);
            }
          }
          result = true;
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
            if (isThis) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent intent = new Intent(
                  audioService.getStopAction(), null, this, audioService
                  .getClass());
              startService(intent);
            }
          }
          result = true;
          break;
        case 18:
          if (audioService != null && playlist != null) {
            // Resets the stored progress of the row to 0, first stopping playback if that row is
            // the one playing. With no cache service a playing row is still stopped, and the list
            // redraws whenever anything changed.
            boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean changed = false;
            if (isThis) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deletes the cached file directly or, unbound, through a DELETE intent to the cache
              // service.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent service_intent = new Intent(
                    "com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                service_intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.FROM_URI",
                    audioItem.uri);
                startService(service_intent);
              }
            }
          }
          result = true;
          break;
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio195574_activity_title);

    // The controls layout is inflated into the stub before the buttons are looked up, since they
    // live in it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated layout's own root id in place instead of giving it the stub's
      // id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // stationIndex starts at -1 and is filled once from StationNames.getDefaultIndex. The share fallback
    // passes it to StationNames.getName.
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }

    boolean started = false;
    // Restoring from the bundle: a non-null pending item means an info fetch was under way, which
    // lowers the playlist's maximum age below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      started = pendingTrackInfoItem != null;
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
    // The launch extra is read only on a fresh start, so recreation does not repeat an auto-play.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If the manager is already loading or expanding, its broadcast will deliver the playlist once
    // onStart registers the receiver, so only the flags and animation are restored. Otherwise an
    // expandable playlist is loaded from file, and a fixed one is built from resources and shown
    // at once.
    if (!Radio195574_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio195574_track_types,
          R.array.Radio195574_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 forces a fresh load when the track info dialog was up or being
        // fetched; otherwise a saved file up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is
        // accepted.
        long maxAge = showingTrackInfo || started ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195574/radio_playlist_586937_236164_195574";
        Playlist.PlaylistExpander loaded = expander
            .withResources(this, R.array.Radio195574_track_files, R.array.Radio195574_track_titles,
            R.array.Radio195574_track_descriptions, R.array.Radio195574_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio195574_track_types,
            R.array.Radio195574_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio195574_PlaylistManager.isExpanding(this)) {
        updateRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adFrame);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes text colors from the theme; onToolbarSwatchReady calls this again with a swatch
    // color.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog 3 is
   * the indeterminate progress shown while info is fetched; cancelling it cancels the task and
   * removes the dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a
   * new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is always shown in the toolbar when enabled and removed otherwise.
    if (shareMenuEnabled) {
      MenuItem mi = menu.findItem(R.id.share);
      if (mi != null) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (mi != null) {
          mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          mi.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists and cached for the animation; a start
    // deferred by updateRefreshAnimation happens here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The info task is cancelled so its listener does not post dialog work after the screen is
    // destroyed.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so restoreSavedPosition returns to it
        // when the new list arrives.
        savePlaybackState();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.share:
        String msg = "";
        // Uses the service's now-playing text, ignored when it equals the no_track text, plus the
        // current item's shareable URI; with no current track in the service it describes the
        // playlist's current item, and with nothing at all it names the station.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          msg = describeItem(playlist.getCurrentItem());
        }

        if (msg.length() == 0) {
          msg =
              getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(sendIntent);
        result = true;
        break;
      // The shuffle items leave result false, as do the repeat items with no playlist, so those
      // items also go to the superclass, whose answer is returned.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
        result = true;
        break;
    }

    if (!result) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and playback state are written each time the screen leaves the foreground.
    savePlaybackState();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the track info view from the stored fields, hiding sections with empty text. The saved
    // scroll offset is applied in a post so it runs after layout, and only when the description
    // section is shown.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            trackInfoShoutcast);
        if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
            trackInfoDescription)) {
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == 3) {
      // Chooses how to fetch info for the pending item: a live stream uses StreamInfoTask unless
      // its URI matches lastBadHtml, which shows empty stream info at once; an asset uses
      // AssetInfoTask on a descriptor opened from the assets; anything else uses RemoteInfoTask on
      // the URI. Every task reports through showTrackInfo.
      final AudioItem track = pendingTrackInfoItem;
      if (track != null) {
        if (track.type.isLiveStream()) {
          if (isNewHtml(track.uri)) {
            pendingTrackInfoItem = track;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(StreamInfo metadata) {
                showTrackInfo(track, metadata);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            infoTask = streamTask;
            streamTask.execute(new String[]{track.uri});
            return;
          }
          showTrackInfo(track, StreamInfo.empty());
          return;
        }
        pendingTrackInfoItem = track;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(StreamInfo metadata) {
            showTrackInfo(track, metadata);
          }
        };
        if (track.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;
          try {
            String fileName = track.uri;
            String folderName = playlist != null ? playlist.folder : null;
            // An asset path is the playlist folder plus the file name, or the file name alone when
            // there is no folder.
            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException ioex) {
            ioex.printStackTrace();
            infoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        infoTask = remoteTask;
        remoteTask.execute(new String[]{track.uri});
        return;
      }
      // No pending item means there is nothing to fetch, for example after recreation, so the
      // progress dialog is removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Shows or hides one heading/line/text group of the track info dialog.
   * Returns true when the text view was filled in.
   */
  private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
    // Heading, divider line and text share one visibility; a hidden text keeps its old contents.
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    boolean hasValue = value != null && value.length() > 0;
    int visibility = hasValue ? View.VISIBLE : View.GONE;
    if (heading != null) {
      heading.setVisibility(visibility);
    }
    if (line != null) {
      line.setVisibility(visibility);
    }
    if (text != null) {
      if (hasValue) {
        text.setText(value);
      }
      text.setVisibility(visibility);
    }
    return hasValue && text != null;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    // Codes 1 to 3 are the ringtone types requestSetSound used as request codes. An empty result
    // array, as when the request is interrupted, or a denial sets nothing, and the pending request
    // is cleared in every case, including codes passed to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          break;
        }
        setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          break;
        }
        setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          break;
        }
        setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingRingtoneTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists are refreshed on return: EXPANDED status expands again, SAVED
    // reloads with a 24-hour maximum age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio195574_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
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
    // Set when the activity is being recreated for a configuration change and cleared again in
    // onPause.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    // The "LastBad7Html" key has to match the one onCreate reads.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is shown; otherwise no
    // offset is saved, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Read on each start so a changed preference applies on return.
    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested stops a second bind while one from playTrack is still pending; onStop resets
    // both flags.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if missing; onStop unregisters and nulls them, so every
    // start registers exactly one of each. LocalBroadcastManager delivers only broadcasts sent
    // inside this app process.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Does nothing until the audio service connects; the connection callback repeats it.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves the playlist file unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio195574_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      // Resetting bindRequested lets the next onStart bind again.
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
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

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // Cached views are dropped, so later lookups fetch them again from the layout.
    trackTitleView = null;
    seekBar = null;
    // onServiceConnected restarts the blink if playback is still paused.
    stopBlinking();
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
    // -1 means the swatch has no background color, and the controls keep theirs.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarTheme(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean autoPlay = false;
      // autoPlay is decided before the field is replaced: the service has no playlist, or holds
      // one equivalent to the old list. After the handover the list is refreshed, which may
      // auto-play, and saved, and then with autoPlay the service gets the new list directly even
      // when applyPlaylistToService returned early.
      if ("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        autoPlay = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
        Playlist.RepeatMode newRepeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode newShuffle = getPlaylistMode();
        // The manager hands the playlist over through its static current-playlist slot, not
        // through the intent. A null slot leaves the field untouched. Repeat mode is the saved one
        // (OFF when none is saved) and shuffle mode is re-read.
        Playlist result = Radio195574_PlaylistManager.getCurrentPlaylist();
        if (result != null) {
          playlist = result;
          playlist.repeatMode = newRepeat;
          playlist.shuffleMode = newShuffle;
          applyPlaylistToService(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused track of this playlist resumes blinking, since the refresh does not set it.
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved file, so the playlist is expanded from its sources.
        expandPlaylist();
      } else if ("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        autoPlay = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        // An expanded playlist starts with repeat OFF instead of the saved mode. It is not saved
        // here because the expand intent already asked the manager to save.
        Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode newShuffle = getPlaylistMode();
        Playlist result = Radio195574_PlaylistManager.getCurrentPlaylist();
        if (result != null) {
          playlist = result;
          playlist.repeatMode = newRepeat;
          playlist.shuffleMode = newShuffle;
          applyPlaylistToService(playlist);
          refreshPlaylistView();
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent
            .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only an expanding error stops the refresh animation; saving and loading errors leave
          // the screen as it is.
          switch (PlaylistStatus.valueOf(status)) {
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
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts from playback of another playlist are ignored, so this screen shows only its
      // own playlist's state.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        // Preparing shows the pause button and a zeroed time; Stopped resets progress and clears
        // the title unless it already shows the no_track text; Playing refreshes and restarts the
        // once-a-second updater; Paused shows the play button and starts blinking. Every state
        // then redraws the list so row indicators match.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updateControls(false);
            stopBlinking();
            if (statusText != null) {
              String msg = getString(R.string.no_track);
              if (!statusText.equals(msg)) {
                setTrackTitle("");
              }
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updateControls(true);
            stopBlinking();
            break;
          case Paused:
            updateControls(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is in milliseconds; a missing extra counts as 0.
          int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. Non-empty text from a stopped service is blanked
        // unless the title currently shows the no_track text.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState()
              == AudioService.PlaybackState.Stopped) {
            if (statusText != null) {
              String msg = getString(R.string.no_track);
              if (!statusText.equals(msg)) {
                text = "";
              }
            }
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with the files on disk and with the live playback state
   * for every track of the playlist, off the main thread, reading the activity through the
   * activity field, which must be set before execute. It returns whether any record changed, and
   * onPostExecute redraws the list only then and only if not cancelled. onStop cancels it, and the
   * loop checks isCancelled before each track.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio195574 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // isCurrent is only acted on together with isThis, so when the service plays another
          // playlist its value does not change the outcome.
          AudioItem currentItem = isThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numTracks = activity.playlist.size();
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              // A track marked downloaded loses the mark when its file
              // is gone. A record in DOWNLOADED state without the mark is promoted when the file
              // exists, and otherwise reset to NONE.
              if (cacheItem.downloaded) {
                if (!activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // When downloads are allowed, QUEUED records of downloadable, non-live tracks are
              // queued again; a PLAYING or STREAMING record for any track other than the one the
              // service is playing from this playlist becomes STOPPED.
              if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.cacheService.enqueueDownload(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING) && (!isThis || !isCurrent)) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused, and unchanged when stopped.
            if (isThis && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // With no audio service only the downloaded flags are reconciled, and no playback states
          // are touched.
          int numTracks = activity.playlist.size();
          for (int i = 0; i < numTracks && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                if (activity.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setDownloaded(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changedBoxed = (Boolean) result;
      if (!isCancelled() && changedBoxed.booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
