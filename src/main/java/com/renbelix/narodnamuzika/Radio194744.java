/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService keeps records of downloaded copies of tracks. onStart binds both
 * services and registers three local broadcast receivers; onStop saves the list when needed,
 * unbinds the services and unregisters the receivers. The `playlist` field is either built
 * straight from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Radio194744_PlaylistManager, whose broadcasts replace it and hand it to the audio service.
 * Buttons, options and context menu items send intents to the audio service, and its state
 * broadcasts drive the title, time text, play/pause buttons and a blinking paused time. Track
 * details are fetched by background tasks into fields that managed dialogs display, and these
 * fields are carried across recreation in the saved state bundle.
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
 * Acts as the click listener for the player buttons and as the item and context menu listener for
 * its PlaylistAdapter, so row taps and row menus arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio194744 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context menu group IDs, while the track position travels as the menu item ID. The ringtone,
   * notification and alarm values also serve as permission request codes, so
   * onRequestPermissionsResult can tell which sound type was asked for.
   */
  private static final int MENU_CTXT_TRACK_INFO = 6;
  private static final int MENU_CTXT_SET_RINGTONE = 1;
  private static final int MENU_CTXT_SET_NOTIFICATION = 2;
  private static final int MENU_CTXT_SET_ALARM = 3;
  private static final int MENU_CTXT_SHARE = 4;
  private static final int MENU_CTXT_PLAY_OFFLINE = 11;
  private static final int MENU_CTXT_MAKE_AVAILABLE_OFFLINE = 12;
  private static final int MENU_CTXT_CANCEL_DOWNLOAD = 13;
  private static final int MENU_CTXT_PLAY = 14;
  private static final int MENU_CTXT_PLAY_AUTO = 15;
  private static final int MENU_CTXT_PAUSE = 16;
  private static final int MENU_CTXT_STOP = 17;
  private static final int MENU_CTXT_REMOVE = 18;
  private static final int MENU_CTXT_DELETE = 19;

  /**
   * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog: the first shows the
   * collected details, and the second is the progress dialog whose preparation starts the fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Shared by every instance; isParentReachable asks it whether the parent activity can be
   * reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean sEnabled = true;
  /**
   * Set from the swatch's dark colour in onToolbarSwatchReady and used as the control panel
   * background.
   */
  private int toolbarColor;
  /**
   * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; it is later passed
   * to StationNames.getName to name the station when share text would otherwise be empty.
   */
  int accentColor = -1;
  /**
   * The menu group and track position of a ringtone request that is waiting on a permission dialog
   * or on the system settings screen. A value of -1 in either field means nothing is pending, and
   * each outcome path resets both fields.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  /**
   * Tint for the player icons and text, replaced by applyThemeColors; currentThemeColor holds the
   * accent derived from it.
   */
  private int currentColor = 0xdfffffff;
  private int currentThemeColor = 0xdfffffff;
  private int rotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
   * once and then reset, so later adapter updates or reconnections don't start it again.
   */
  private int autoPlayTrack = -1;
  /**
   * Last text passed to setTrackTitle. It is kept even when the view is missing and is saved in
   * the bundle so onCreate can put it back.
   */
  private String statusText;
  private View trackInfoView;
  /**
   * Contents of the track info dialog. They are written by showTrackInfo or by the asset fallback
   * in onPrepareDialog, read when that dialog is prepared, and saved to and restored from the
   * instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. A non-null value at save time makes onCreate treat the
   * info dialog as still wanted.
   */
  AudioItem pendingTrackItem;
  /**
   * The running details fetch, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream's details are fetched only when its uri differs from this value; otherwise empty
   * info is shown at once.
   */
  volatile String lastBadHtml;
  /**
   * True while the details dialog is meant to be visible. Its OK and cancel handlers clear it, and
   * it decides whether the scroll offset is saved.
   */
  boolean showingTrackInfo;
  /**
   * Whether the resource arrays describe a list that the playlist manager must expand. It is
   * restored from the bundle so onRestart and onStop still know after recreation.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainedForConfigChange;
  /**
   * These flags decide which context menu entries onCreateItemContextMenu adds and which
   * selections onContextItemSelected acts on; showShareMenu does the same for the share action in
   * the options menu.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareMenu = true;
  /**
   * Cancelled in onStop so a pending cache sync doesn't report into a stopped activity.
   */
  private CacheSyncTask cacheTask;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, and used to post dialog changes from the track
   * info callbacks.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Menu item whose expanded action view serves as the refresh indicator. It is null until
   * onCreateOptionsMenu runs, and also when the refresh action is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
   * indicator later; it is also saved in the bundle.
   */
  private boolean refreshInProgress;
  /**
   * Whether the refresh action belongs in the options menu; it is set for expandable lists.
   */
  private boolean needRefreshAction;
  /**
   * Set in onServiceConnected from the binder's service reference and cleared in onDestroy; most
   * methods test it for null before use.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared in onStop along with serviceBound. onStart skips
   * binding while either flag is set.
   */
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Once connected, reconciles the two playlists. If the service already holds a non-empty copy of
   * this same list, the activity adopts the service's instance so both share one current index and
   * state; otherwise the service is given the activity's list.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; get() may yield null, which the later
      // checks allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the list check, so a service already playing this list shows
      // its title, time and buttons immediately.
      refreshPlaybackUi();
      if (audioService != null && isPlaylistActive()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            // The same player type value is written wherever this activity hands a list to the
            // service, together with auto start switched off.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else {
          // Service had no active list, so set it to our current list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // A requested launch track takes priority over autoPlayPending, which starts from the
        // first track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          // Make sure this only happens once.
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
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio194744_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // playerControls is dropped together with the cache connection.
      playerControls = null;
    }
  };
  /**
   * Each tick of the timer flips the time view between visible and invisible, which makes the
   * paused position blink. stopBlinking halts the timer and forces the view visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * The activity's list. It may be swapped for the service's instance in onServiceConnected or
   * replaced by playlist manager broadcasts.
   */
  private Playlist playlist;
  private CacheLoader playerControls;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Builds the "listening to" text for sharing an item.
   * @param item The item to be shared.
   * @return The text to be shared.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (details)", where details joins artist, album and year with ", " and skips
    // missing parts. For example, title "Song", artist "A", year "1999" and no album gives "Song
    // (A, 1999)". A shareable uri is appended after a space, an item with no title falls back to
    // its uri, and the result is wrapped in the listening_to string.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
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
        if (item.hasShareableUri()) {
          // The title is non-empty in this branch, so the uri always follows a space.
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else {
          text = title;
        }
      }
      else {
        String source = item.uri;
        if (source != null && source.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Just like ActivityCompat.requestPermissions(), but only requests permission
   * if necessary - if you have permission, sets ringtone immediately.
   * @param requestCode The request code appropriate to indicate the type of ringtone requested.
   * @param pos The position in <code>playlist</code> of the item to be used for setting ringtone.
   */
  private void requestSetRingtone(int requestCode, int pos) {
    // Save these so the request can be carried out if/when we get permission.
    pendingRequestCode = requestCode;
    pendingRequestArg = pos;
    // Storage permission is checked first. When the system says a rationale is due, a confirm
    // dialog asks before the request; otherwise the request goes straight out. In both cases the
    // answer arrives in onRequestPermissionsResult under the menu group code.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the saved pendingRequestCode rather than the parameter, because the
                    // dialog answers after this method has returned.
                    ActivityCompat.requestPermissions(Radio194744.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining or dismissing the rationale abandons the request.
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else {
      // Has permission
      switch (requestCode) {
        // When permission is already granted, the sound is set at once and the pending fields are
        // cleared, since no callback will follow.
        case MENU_CTXT_SET_RINGTONE:
          setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
          break;

        case MENU_CTXT_SET_NOTIFICATION:
          setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case MENU_CTXT_SET_ALARM:
          setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Hands an incoming list to the service after carrying over the service's current track. It
   * returns early, leaving the service untouched, when the service's list is neither the
   * activity's current instance nor the same playlist as the incoming one. Nothing happens when
   * the service or the incoming list is null.
   */
  private void setPlaylist(Playlist incoming) {
    if (audioService != null && incoming != null) {
      Playlist svcList = audioService.getPlaylist();
      if (svcList != null) {
        Playlist.prepare();
        // The index is transferred only when the service holds a different instance; if it already
        // holds `playlist` itself, only the playback state is copied.
        if (!svcList.isIdentical(playlist)) {
          if (!svcList.isSamePlaylist(incoming)) {
            return;
          }
          // The service's own index is reused if its item at that index still matches the
          // service's current item. Otherwise the current item is searched for in the incoming
          // list, first exactly and then by uri.
          final int svcIndex = svcList.getCurrentIndex();
          int playlistIndex = -1;
          if (svcIndex != -1 && AudioItem.areSame(svcList.getItem(svcIndex),
              audioService.getCurrentItem())) {
            // The selection index from the current list is still valid,
            // so use that.
            playlistIndex = svcIndex;
          }
          else {
            // Try to find the current track in the incoming list.
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              int incomingIndex = incoming.indexOf(currentItem);
              if (incomingIndex != -1) {
                playlistIndex = incomingIndex;
              }
              else {
                // Couldn't find an exact match, so try to match by source.
                playlistIndex = incoming.indexOfUri(currentItem.uri);
              }
            }
          }
          // A search that found nothing leaves -1, which isValidIndex rejects, so the incoming
          // list keeps its own index.
          if (incoming.isValidIndex(playlistIndex)) {
            incoming.setCurrentIndex(playlistIndex);
          }
        }
        // Copying the service's state lets the adapter and savePlaybackState see whether the list
        // is playing or paused.
        incoming.playbackState = audioService.getState();
      }
      audioService.setPlaylist(incoming);
      audioService.playerType = 3;
    }
  }

  /**
   * Asks the playlist manager to read the saved list file if it is no older than maxAge
   * milliseconds. The reply comes back to PlaylistManagerReceiver as a LOADED or NOT_LOADED
   * broadcast. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, one day.
   */
  private void loadPlaylist(long maxAge) {
    // Just load the playlist, without expanding anything.
    Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.action.LOAD", null,
        this, Radio194744_PlaylistManager.class);
    loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194744_playlist.json");
    loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    // Called from a track info task's listener. The fields are cleared at once so
    // onSaveInstanceState no longer saves a finished fetch, and the dialog work is posted to the
    // handler's thread.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Removing the progress dialog first leaves only the details dialog on screen.
          removeDialog(DIALOG_GET_TRACK_INFO);
          String shoutcastStatus;
          // An info object identical to StreamInfo.empty() is treated like no info. Only the item
          // title is shown and the stream status section stays hidden.
          if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A stream song title goes under the item title after an empty line, as in "Station",
            // blank, "Artist - Song"; an empty song title leaves just the item title.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // The status block lists online or offline, then current and unique listeners, peak,
            // maximum and bitrate, one per line. Any non-zero status counts as online.
            shoutcastStatus = getString(info.status != 0?
                R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            shoutcastStatus = "";
          }
          // Artist, album and year are blanked, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcastStatus;
          // A new dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          trackInfoDescription = item.description;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtmlPage(item.uri);
        }
      });
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel, so callers tell the buttons apart by the constant
    // they receive; back or an outside touch goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private boolean isFileAvailable(String fileName) {
    // False while the cache service is unbound or the name is empty; otherwise checks that a file
    // exists at the path the cache service gives for the name.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewHtmlPage(String itemSource) {
    // True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
    return (itemSource != null && !itemSource.equals(lastBadHtml));
  }

  private void showToast(String msg) {
    // Null or empty messages are skipped. One Toast is created on first use and reused, with its
    // text replaced before each show.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void applyThemeColors(int themeColor) {
    // Works out the control colour and applies it. A value of -1 means the toolbar theme's text
    // colour; if the theme has no toolbar_theme attribute, currentColor keeps its previous value.
    // The accent for currentThemeColor is then derived from the chosen colour.
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
        themeColor = ThemeUtils.getTextColor(toolbarThemeContext);
        currentColor = themeColor;
      }
    }
    else {
      currentColor = themeColor;
    }
    currentThemeColor = currentColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
      currentThemeColor = ThemeUtils.getAccentColor(toolbarThemeContext, currentColor);
    }

    // Player controls
    ImageView ibv = (ImageView) findViewById(R.id.play);
    // Play, pause, stop and the two text views are tinted; each may be absent from the inflated
    // controls, hence the null checks.
    if (ibv != null) {
      ibv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    ibv = (ImageView) findViewById(R.id.pause);
    if (ibv != null) {
      ibv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(currentColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(currentColor);
    }
    ibv = (ImageView) findViewById(R.id.stop);
    if (ibv != null) {
      ibv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets a track in the playlist as the phone's ringtone, notification sound, or alarm sound.
   * @param pos The index of the track to be used.
   * @param type A built-in constant from <code>RingtoneManager</code> indicating the type to be set.
   */
  private void setRingtoneFromItem(int pos, int type) {
    // Checks run in this order: mounted external storage, a loaded list, a valid item, not a live
    // stream, and for ringtones a phone radio. The first failure shows a long toast and stops; on
    // success SetRingtoneService receives the item, the list folder and the type.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem ai = null;
      if (playlist != null) {
        if (playlist.isValidIndex(pos)) {
          ai = playlist.getItem(pos);
        }
        if (ai != null) {
          if (ai.type.isLiveStream()) {
            Toast.makeText(Radio194744.this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones are refused on devices without a phone radio, while notification and alarm
          // sounds are still allowed.
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio194744.this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent ringtoneIntent = new Intent(Radio194744.this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", ai);
          ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
          startService(ringtoneIntent);
        }
        else {
          Toast.makeText(Radio194744.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Radio194744.this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(Radio194744.this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    // Names the sound type for toast messages. Any type other than the three RingtoneManager
    // constants throws IllegalArgumentException, so callers pass only those.
    switch(type) {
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

  private void savePlaybackState() {
    // Writes the first fully visible row to this activity's preferences as "listIndex", plus the
    // list's playback state name and current index. The row is 0 when no row is fully visible, as
    // with an empty list. updatePlaylistAdapter reads listIndex back to restore the scroll
    // position.
    if (layoutManager != null) {
      int visibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visibleTrack == -1) {
        visibleTrack = 0;
      }
      // getPreferences(Context.MODE_PRIVATE) is this activity's own preference file.
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", visibleTrack);
          if (playlist != null) {
            String playerStateStr = playlist.playbackState.name();
            edit.putString("playerState", playerStateStr);
            int currentTrackIndex = playlist.getCurrentIndex();
            edit.putInt("currentTrack", currentTrackIndex);
          }
          // commit writes synchronously, so the values are stored before a refresh or pause
          // carries on.
          edit.commit();
        }
      }
    }
  }

  /**
   * Checks if the audio service is currently using this activity's playlist.
   * @return <code>true</code> if the service's playlist is the activity's playlist,
   * or <code>false</code> if not.
   */
  private boolean isPlaylistActive() {
    // The activity's list counts as active when isSamePlaylist matches it with the service's list,
    // which need not be the same instance. With no service or no list it is never active.
    if (audioService != null && playlist != null) {
      Playlist svcList = audioService.getPlaylist();
      boolean isCurrentPlaylist = playlist.isSamePlaylist(svcList);
      if (isCurrentPlaylist) {
        return true;
      }
    }
    return false;
  }

  /**
   * Selects a track in the playlist and asks the audio service to play it.
   * @param trackIndex A zero-based index of the track to be played.
   */
  private void playTrack(int trackIndex) {
    // The index is set on the activity's list, but the item is looked up through the adapter, so
    // recyclerView must already have been set in onCreate. With no item or no service nothing is
    // played.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    int selectedTrackIndex = trackIndex;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem ai = null;
    if (adapter != null) {
      ai = adapter.getItem(selectedTrackIndex);
    }
    if (ai != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      // The play request carries the track index; the service class comes from the bound instance.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
          selectedTrackIndex);
      startService(playIntent);
      // Clearing the cached title view makes refreshPlaybackUi look the view up again and write
      // the service's now playing text, which it skips while a view is cached.
      trackTitleView = null;
      // Without a connection the same intent is bound, and onServiceConnected refreshes the UI
      // when the bind completes.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is stored even if the view cannot be found, so the text can still be saved and
    // restored.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // Order of precedence: the saved "PLAYLIST_MODE" preference, then the activity's list, then
    // the service, and finally SEQUENTIAL.
    final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode modeResult = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
    if (modeResult == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      modeResult = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return modeResult;
  }

  private static String getAnalyticsEventName() {
    // Produces "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void refreshPlaylistFromManager() {
    // Starts a full rebuild. A fresh list description with the resource path, automatic expansion,
    // the saved shuffle mode and repeat OFF is handed to the manager through setCurrentPlaylist,
    // then EXPAND is sent with the four resource arrays and a request to save when done. The reply
    // is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh indicator runs until then.
    Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio194744_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio194744/radio_playlist_586937_236164_194744";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = this.getClass().getName();
    Radio194744_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio194744_track_files);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio194744_track_titles);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio194744_track_descriptions);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio194744_track_types);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194744_playlist.json");
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  private void updatePlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as its listeners; later calls only
    // give the existing adapter the new list.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194744));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the scroll position stored by savePlaybackState.
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto play starts only when the service is stopped, or paused on another list, so playback of
    // this list that the service is already running isn't restarted. For example, a launch with
    // AutoPlayTrack 2 while the service plays this list leaves playback alone but still clears
    // autoPlayTrack.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSvcList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSvcList)) {
          playTrack(autoPlayTrack);
        }
        // Make sure this only happens once
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isSvcList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSvcList)) {
          playTrack(0);
        }
      }
      else {
        // With nothing pending, autoPlayPending is left as it is.
        return;
      }
      // Either request is spent once checked, whether or not it played.
      autoPlayPending = false;
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    // Applies the mode to the service and to the activity's list, then stores it under
    // "REPEAT_MODE" in the shared preferences file; the PLAYLIST_LOADED handler reads it back for
    // the next loaded list.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // Save as a remembered preference
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    // Sets the shuffle mode on the activity's list and on the service's list, which may be the
    // same instance, then stores it as "PLAYLIST_MODE" for getPlaylistMode.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist svcList = null;
    if (audioService != null) {
      svcList = audioService.getPlaylist();
    }
    if (svcList != null) {
      svcList.shuffleMode = shuffleMode;
    }
    // Save as a remembered preference
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file, separate from the getPreferences store that savePlaybackState
    // uses; the repeat and shuffle modes live here.
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  private void savePlaylist() {
    // Publishes the list through setCurrentPlaylist, then sends SAVE with the same file name that
    // loadPlaylist reads.
    Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.action.SAVE", null,
        this, Radio194744_PlaylistManager.class);
    saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194744_playlist.json");
    Radio194744_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
    // out.
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    // Below VERSION_CODES.M, writing system settings needs no runtime grant, so true is returned
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettingsPermission(final int requestCode, final int pos) {
    // Saves the request, then on OK opens the system screen that grants this package the write
    // settings permission, with request code 50. onActivityResult resumes the request when the
    // user returns.
    pendingRequestCode = requestCode;
    pendingRequestArg = pos;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The result is handled in onActivityResult().
                Intent writeSettingsIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                startActivityForResult(writeSettingsIntent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
  }

  private void startRefreshAnimation() {
    // If the refresh item isn't available yet, start once it is.
    if (refreshMenuItem != null) {
      // Expanding the item's action view is what shows the refresh indicator, and the deferred
      // flag is cleared once it runs.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    }
    else {
      refreshInProgress = true;
    }
  }

  private void stopRefreshAnimation() {
    // Collapses the indicator and clears the deferred flag, so a later menu build doesn't restart
    // it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  private void refreshPlaybackUi() {
    // Does nothing unless the service holds this activity's list. The title is written only when
    // no title view is cached, and the time shows "0:00" when the position is -1 or there is no
    // current track. While playing, the progress updater is rescheduled one second out.
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText((position != -1? TimeFormatter.format(position) : "0:00"));
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing the updater first keeps at most one pending, however often this runs.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Polls the service once a second while it plays, writing the position to the seek bar if one is
   * cached and to the time text. It stops rescheduling itself once playback stops, and a position
   * of -1 shows as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) { // zero is valid, but -1 is error/unknown
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Check to see if we need to respawn this thread
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          position = audioService.getPosition();
          if (position != -1) { // zero is valid, but -1 is error/unknown
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          // Check to see if we need to respawn this thread
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void setTimeText(String timeText) {
    // Looks up the time view lazily and caches it; onStop does not clear this cache.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void startBlinking() {
    // Called when this list is paused, from a state broadcast, a fresh connection or a loaded
    // list.
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Needs the time view to exist; the view is set visible so blinking never leaves the time
    // hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // Resets the seek bar and time text to zero, as used when the service reports Stopped.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while the service is playing this activity's list; in every
    // other case the play button shows, so exactly one of the two is visible when both exist.
    boolean isPlaylistActive = (playing && isPlaylistActive());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaylistActive) {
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
      if (isPlaylistActive) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the action as group ID and the track position as item ID, which
    // onContextItemSelected reads back. An invalid position produces no entries; the track info
    // entry needs a real item, and the ringtone entry also needs a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem ai = playlist.getItem(position);
      if (ai != null) {
        menu.setHeaderTitle(ai.title);
        menu.add(MENU_CTXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && hasPhoneService()) {
        menu.add(MENU_CTXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(MENU_CTXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(MENU_CTXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(MENU_CTXT_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio194744_activity_title);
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
    // Class names of parent activities, read from the activity_000_classes array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared checker whether the parent is reachable, passing "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from requestWriteSettingsPermission. If settings can now be written, the saved
    // request runs through requestSetRingtone, which may go on to ask for storage permission; if
    // not, the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Returning from successful permissions acquisition
        if (pendingRequestCode != -1 && pendingRequestArg != -1) {
          requestSetRingtone(pendingRequestCode, pendingRequestArg);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    // Clicks from the play, pause, stop, previous, next, shuffle and repeat views end up here;
    // unknown IDs do nothing.
    if (v == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          // Play hands the activity's list to the service first, so the button starts this list
          // even if the service held another one. The current index is sent, or 0 when there is no
          // list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                  (playlist != null? playlist.getCurrentIndex() : 0));
          playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          startService(playIntent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.prev:
        // While the service holds this list, previous and next go to the service. Otherwise only
        // the local selection moves and the rows are redrawn, and a toast appears when there is no
        // list.
        if (isPlaylistActive()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        if (isPlaylistActive()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(nextIntent);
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
        break;

      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
        // SEQUENTIAL.
        Playlist.ShuffleMode currentShuffle = getPlaylistMode();
        if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode
        // counts as OFF, so the first tap gives ONE_TRACK.
        Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null)
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (currentRepeat) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item ID carries the track position set in onCreateItemContextMenu, and the group ID
    // carries the action.
    final int pos = item.getItemId();
    // An item ID of -1 doesn't refer to a track.
    if (pos != -1) {
      if (item.getGroupId() != MENU_CTXT_TRACK_INFO) {
        Intent playIntent = null;
        switch (item.getGroupId()) {
          case MENU_CTXT_SET_RINGTONE:
            // Sound requests need the write settings permission first. Once that is held,
            // requestSetRingtone checks storage permission, so one track may pass through two
            // permission prompts.
            if (canSetRingtone) {
              // Make sure we either have WRITE_SETTINGS permission, or request it
              if (canWriteSettings()) {
                requestSetRingtone(MENU_CTXT_SET_RINGTONE, pos);
              }
              else {
                requestWriteSettingsPermission(MENU_CTXT_SET_RINGTONE, pos);
              }
            }
            break;

          case MENU_CTXT_SET_NOTIFICATION:
            if (canSetNotificationSound) {
              // Make sure we either have WRITE_SETTINGS permission, or request it
              if (canWriteSettings()) {
                requestSetRingtone(MENU_CTXT_SET_NOTIFICATION, pos);
              }
              else {
                requestWriteSettingsPermission(MENU_CTXT_SET_NOTIFICATION, pos);
              }
            }
            break;

          case MENU_CTXT_SET_ALARM:
            if (canSetAlarmSound) {
              // Make sure we either have WRITE_SETTINGS permission, or request it
              if (canWriteSettings()) {
                requestSetRingtone(MENU_CTXT_SET_ALARM, pos);
              }
              else {
                requestWriteSettingsPermission(MENU_CTXT_SET_ALARM, pos);
              }
            }
            break;

          case MENU_CTXT_SHARE:
            if (canShare) {
              AudioItem ai = null;
              if (playlist != null) {
                ai = playlist.getItem(pos);
                if (ai != null) {
                  // Share text comes from the chosen track through buildNowPlayingText, with the
                  // station name as fallback, and is sent as plain text through ACTION_SEND.
                  String nowPlaying = buildNowPlayingText(ai);
                  if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                        com.renbelix.narodnamuzika.StationNames.getName(this, accentColor));
                  }
                  playIntent = new Intent(Intent.ACTION_SEND);
                  playIntent.setType("text/plain");
                  playIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                }
                else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (playIntent != null) {
                startActivity(playIntent);
              }
            }
            break;

          case MENU_CTXT_PLAY:
          case MENU_CTXT_PLAY_AUTO:
            playTrack(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

          case MENU_CTXT_PAUSE:
            if (audioService != null && playlist != null) {
              // Pause and stop act only when the service is on this list and the chosen row is its
              // current track.
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                playIntent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
                startService(playIntent);
              }
            }
            break;

          case MENU_CTXT_STOP:
            if (audioService != null && playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                playIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
                startService(playIntent);
              }
            }
            break;

          case MENU_CTXT_REMOVE:
            if (audioService != null && playlist != null) {
              boolean changed = false;
              // Removing the current track stops playback. In either case the stored progress for
              // the track's uri is reset to 0 through the cache service, and the rows are redrawn
              // if anything changed.
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(pos), 0);
                }
                changed = true;
              }
              else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(pos), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;

          case MENU_CTXT_PLAY_OFFLINE:
            if (playlist != null) {
              AudioItem ai = playlist.getItem(pos);
              if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                // Builds a pending intent that plays this track on the service, carrying its
                // index, the list ID, the manager prefix and the title, plus a nested pending
                // intent that reloads the saved list. It goes to the cache download as its
                // autoplay intent. Each pending intent gets its own request code from IdGenerator,
                // so none is merged with an earlier one.
                int offlineRequestCode = IdGenerator.next();
                Playlist pl = playlist;
                String title = ai.title;
                Intent playOfflineIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                    null, this, AudioService.class);
                playOfflineIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", pos);
                playOfflineIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (pl != null) {
                  playOfflineIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", pl.id);
                }
                playOfflineIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio194744_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                  playOfflineIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                }
                Intent loadIntent = Radio194744_PlaylistManager.createLoadIntent(this, "Radio194744_playlist.json");
                playOfflineIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playOfflinePendingIntent = PendingIntent.getService(this,
                    offlineRequestCode, playOfflineIntent, 0);
                if (playOfflinePendingIntent != null) {
                  // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
                  // with the uri, autoplay true and the pending intent starts the service.
                  if (audioCacheService != null) {
                    audioCacheService.download(ai.uri, false, true, playOfflinePendingIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", ai.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                        playOfflinePendingIntent);
                    startService(downloadIntent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
            break;

          case MENU_CTXT_MAKE_AVAILABLE_OFFLINE:
            if (playlist != null) {
              AudioItem ai = playlist.getItem(pos);
              // Only downloadable, non-live items can be queued. As with offline play, the bound
              // service is used when available, and otherwise a DOWNLOAD intent with autoplay
              // false.
              if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(ai.uri);
                }
                else {
                  Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", ai.uri);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;

          case MENU_CTXT_CANCEL_DOWNLOAD:
            // Cancelling requires a bound cache service, while deleting falls back to a DELETE
            // intent.
            if (playlist != null && audioCacheService != null) {
              AudioItem ai = playlist.getItem(pos);
              if (ai != null) {
                audioCacheService.cancelDownload(ai.uri);
              }
            }
            break;

          case MENU_CTXT_DELETE:
            if (playlist != null) {
              AudioItem ai = playlist.getItem(pos);
              if (ai != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(ai.uri);
                }
                else {
                  playIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", ai.uri);
                  startService(playIntent);
                }
              }
            }
            break;

          default:
            return super.onContextItemSelected(item);
        }
      }
      else if (playlist != null) {
        // For track info, the item is stored as pending and the progress dialog is shown; its
        // preparation in onPrepareDialog starts the fetch.
        AudioItem ai = playlist.getItem(pos);
        if (ai != null) {
          ai.type.isLiveStream();
          pendingTrackItem = ai;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }
    }
    else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The local broadcast manager must exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio194744_activity_title);
    // The control stub is filled with radio_controls. View.NO_ID makes the inflated root keep the
    // id from that layout instead of taking an override.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.radio_controls);
      controls.setInflatedId(View.NO_ID);
      View inflated = controls.inflate();
      if (inflated == null) {
        controls.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up after inflation because they live in the inflated controls.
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
    // recyclerView is used without a null check, so the layout must provide R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only the -1 starting value is replaced.
    if (accentColor == -1) {
      accentColor = com.renbelix.narodnamuzika.StationNames.getDefaultIndex(this);
    }
    boolean wasShowingTrackInfo;
    if (savedInstanceState != null) {
      // Restore everything that has to do with the track info dialogs.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A fetch that was still running also counts as showing, so the playlist age limit below is
      // relaxed for it too.
      wasShowingTrackInfo = showingTrackInfo;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        wasShowingTrackInfo = true;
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
        // Restores the title text before the service reconnects.
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      wasShowingTrackInfo = false;
    }
    final Intent intent = getIntent();
    // The launch extra is read only on a fresh start, so recreation after rotation doesn't play
    // the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // autoPlayPending starts false on each creation.
    autoPlayPending = false;
    // When the manager is idle, an expandable list is loaded from its saved file, and any other
    // list is built from the resource arrays at once. When the manager is busy, its pending
    // broadcast will deliver the list; here the refresh flags are set on a fresh start, and the
    // indicator starts if the manager is expanding.
    if (!Radio194744_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio194744_track_types, R.array.Radio194744_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Accept any saved playlist age when the track info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
      }
      else {
        // Build the playlist directly from the resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194744/radio_playlist_586937_236164_194744";
        builder = builder.withResources(this,
            R.array.Radio194744_track_files, R.array.Radio194744_track_titles,
            R.array.Radio194744_track_descriptions, R.array.Radio194744_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The directly built list goes straight to the adapter; the service receives it when the
        // connection is made.
        playlist = builder.build();
        updatePlaylistAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio194744_track_types, R.array.Radio194744_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio194744_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Make hardware volume rocker control audio stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    com.renbelix.narodnamuzika.AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Records the display rotation at creation.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch colour.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
        // views and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
            null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        return dialog;

      case DIALOG_GET_TRACK_INFO:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch and removes the dialog; with no
        // task running it is only cancelled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share action is pinned to the bar with an icon, or removed when sharing is turned off.
    if (showShareMenu) {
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

    // The refresh action stays only when needRefreshAction is set, and a refresh started before
    // the menu existed begins its indicator now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same container that onCreate filled.
    com.renbelix.narodnamuzika.AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels an unfinished fetch, then drops the pending item and the service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This entry answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // Saving first stores the scroll position and state, which updatePlaylistAdapter uses to
        // restore the view after the expanded list arrives.
        savePlaybackState();
        refreshPlaylistFromManager();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.share: {
        // Share what's playing now, or else the selected track, or else the station.
        String nowPlaying = "";
        // Share text comes first from the service's current track, skipping the no_track
        // placeholder but still adding a shareable uri. Next it comes from the activity's current
        // item, and when both give nothing, from the station name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem resolved = audioService.getCurrentItem();
          if (resolved != null && resolved.hasShareableUri()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += resolved.uri;
          }
        }
        else if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            AudioItem ai = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(ai);
          }
        }
        if (nowPlaying.length() == 0) {
          nowPlaying += getString(R.string.listening_to,
              com.renbelix.narodnamuzika.StationNames.getName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The mode is changed, and the item is also passed on to super because handled stays
        // false.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        // Without a list, the repeat entries are left to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;

      default:
        handled = false;
        break;
    }
    // Items not fully handled here go to the base class.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    // Saving on every pause keeps the stored scroll row and playback state current for the next
    // start.
    super.onPause();
    // Always save the user's current playback state, if possible.
    savePlaybackState();
    // Reset here and set in onRetainCustomNonConfigurationInstance.
    retainedForConfigChange = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Fills the details view from the trackInfo fields each time the dialog is shown.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Runs only while the dialog is meant to show and its view exists. Each section's heading,
        // divider and text are shown when its text is non-empty and hidden otherwise, and an empty
        // title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // The saved scroll offset is applied in a posted runnable, which runs after the
              // newly set description has been laid out.
              final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                      scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GET_TRACK_INFO: {
        // Starts the fetch for the pending item. Live streams use StreamInfoTask unless their uri
        // equals lastBadHtml, in which case empty info is shown at once; bundled assets use
        // AssetInfoTask on an asset descriptor; other items use RemoteInfoTask on the uri. Each
        // task reports to showTrackInfo through its listener.
        final AudioItem ai = pendingTrackItem;
        if (ai != null) {
          if (ai.type.isLiveStream()) {
            if (isNewHtmlPage(ai.uri)) {
              pendingTrackItem = ai;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamInfo incomingMetaInfo) {
                  showTrackInfo(ai, incomingMetaInfo);
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { ai.uri });
            }
            else {
              showTrackInfo(ai, StreamInfo.empty());
            }
          }
          else {
            pendingTrackItem = ai;
            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(StreamInfo incomingMetaInfo) {
                showTrackInfo(ai, incomingMetaInfo);
              }
            };
            if (ai.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              AssetFileDescriptor afd = null;
              try {
                String fileName = ai.uri;
                // The list folder is prefixed to the asset name, so folder "audio" and uri "a.mp3"
                // open "audio/a.mp3"; with no folder the uri is opened as it is.
                String folderName = (playlist != null ? playlist.folder : null);
                if (folderName != null && !"".equals(folderName)) {
                  fileName = folderName + '/' + fileName;
                }
                afd = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException e) {
                // If the asset cannot be opened, the dialog falls back to the item's own title and
                // description with the other sections empty.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      // Fallback: show what the item itself has.
                      removeDialog(DIALOG_GET_TRACK_INFO);
                      trackInfoTitle = ai.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = ai.description;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[] { ai.uri });
            }
          }
        }
        else {
          // With no pending item, the progress dialog is simply removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes here are the menu group values passed by requestSetRingtone, and other
    // codes go to super. An empty result array counts as a denial.
    switch (requestCode) {
      case MENU_CTXT_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case MENU_CTXT_SET_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case MENU_CTXT_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared in every case, so a later return from the settings screen
    // cannot replay it.
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed on restart. An EXPANDED status triggers a new expansion,
    // a SAVED status reloads the file with a one-day age limit, and any other status leaves the
    // current list.
    if (playlistExpandable) {
      AdManager.refresh();
      boolean refreshPlaylist = false;
      boolean loadPlaylist = false;
      PlaylistStatus status = Radio194744_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist = true;
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist = true;
      }
      if (refreshPlaylist) {
        refreshPlaylistFromManager();
      }
      else if (loadPlaylist) {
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
    // Marks that the instance is being kept across a configuration change; onPause resets the
    // flag.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Saves what onCreate restores, under the same keys.
    super.onSaveInstanceState(bundle);
    // Save the pending TrackInfo so we can pick it up again.
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    // If the track info dialog is showing, we still need to capture the
    // text and, of course, include whether we're showing it in the first place.
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog shows. Otherwise no offset is written, and
    // onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // Save the individual pieces of TrackInfo as well
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    // If the progress animation is running, then we need to restore that as well.
    bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);

    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reads the stored player type setting.
    playerType = PodcastPreferences.getPlayerType(this);
    // If not already bound to the service, connect to it.
    if (!serviceBound && !serviceBinding) {
      // The bind uses the START action and a player type extra, and serviceBinding stays set until
      // onStop.
      serviceBinding = true;
      Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
          this, AudioService.class);
      bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound separately; its connection selects the cache file to use.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when none is registered yet. All of them go
    // through LocalBroadcastManager, so they receive only broadcasts sent inside this app.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Acts only if audioService is already set; on a first start the refresh comes from
    // onServiceConnected.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves an expandable list on stop unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio194744_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // Dropping the cached title and seek bar views makes the next start look them up again.
    trackTitleView = null;
    seekBar = null;
    stopBlinking();
    // The bound and binding flags are reset together, so onStart binds again next time.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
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
    // Stopping the indicator also clears refreshInProgress.
    stopRefreshAnimation();
  }

  /**
   * Applies the toolbar swatch colours to the player controls.
   * @param primaryDark the background colour for the control panel, or -1 for none
   * @param primaryLight the colour for the control icons and text
   */
  @Override
  protected void onToolbarSwatchReady(int primaryDark, int primaryLight) {
    // A value of -1 means no dark colour, which leaves the background unchanged.
    if (primaryDark != -1) {
      toolbarColor = primaryDark;
      // If currently instantiated, also set the control panel colour directly
      LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlPanel != null) {
        controlPanel.setBackgroundColor(toolbarColor);
      }
    }
    // primaryLight may be -1, in which case applyThemeColors takes the toolbar theme's text
    // colour.
    applyThemeColors(primaryLight);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Supplies the audio_main layout as the activity's content.
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // A loaded list replaces the activity's list and takes the saved repeat mode and the current
      // shuffle mode. It is then reconciled with the service through setPlaylist, shown in the
      // adapter, and written back to the file.
      if ("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced: the service counts as using this list when it has
        // no list or holds the same playlist as the old one.
        boolean isSvcList =
            (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Every loaded list gets the saved repeat mode (OFF when none is saved) and shuffle taken
        // from getPlaylistMode.
        final String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
        Playlist.RepeatMode repeatMode = (savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio194744_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylist(playlist);
          updatePlaylistAdapter();
          savePlaylist();
          // In that case the service is also given the new instance, even if setPlaylist returned
          // early.
          if (isSvcList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused service on this list makes the time blink, as onServiceConnected does.
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There is no saved playlist, so expand it from the resources.
        refreshPlaylistFromManager();
      }
      else if ("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expansion follows the load path but resets repeat to OFF and skips savePlaylist, because
        // the EXPAND request asked the manager to save after expanding.
        boolean isSvcList =
            (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expanded = Radio194744_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylist(playlist);
          updatePlaylistAdapter();
          if (isSvcList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh indicator stops whether or not an expanded list was available.
        stopRefreshAnimation();
      }
      else if ("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.renbelix.narodnamuzika.Radio194744.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Error broadcasts name a PlaylistStatus. Only an expansion failure stops the refresh
        // indicator, matching refreshPlaylistFromManager, which is where the indicator was
        // started.
        String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_SAVING:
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

  /**
   * Registered in onStart for the service's state, text, position, track and error broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Only messages about this activity's playlist matter.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        // The state arrives as an enum name and is parsed with valueOf.
        String newStateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateStr);
        switch (newState) {
          // Stopped resets progress and shows play; the title is cleared unless it already shows
          // the no_track placeholder.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Paused shows play and starts the blinking time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          // Preparing shows pause, takes the service's now playing text as the title and resets
          // the time to "0:00".
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // Playing refreshes the whole UI, which also schedules the one-second updater.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so the per-row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0 and shows as zero time.
          int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setTimeText(TimeFormatter.format(seekPos));
        }
        else {
          int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. If the service is stopped and the title
        // isn't already the placeholder, the title is cleared instead; for example, Stopped with
        // title "Song" and new text "Song" gives an empty title.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        // Error messages replace the title, and a missing message leaves the title as it is.
        String msg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Background pass that reconciles each cache record of the list with the files on disk and with
   * the service's playback. The activity field must be set before execute, and nothing runs
   * without a list and a bound cache service. The result is true when any record changed, and
   * onPostExecute then redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio194744 activity;

    @Override
    protected final Object doInBackground(Object[] unused) {
      boolean result = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        // Whether queued downloads may be resumed now.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // The service's current item when it plays this list, otherwise AudioItem.empty(); it is
          // used to find the playing row.
          AudioItem xselected = (isCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
          final int length = activity.playlist.size();
          for (int i = 0; i < length; i++) {
            // Cancellation is checked before each item, so the cancel in onStop ends the loop
            // between items.
            if (isCancelled()) {
              break;
            }
            AudioItem ai = activity.playlist.getItem(i);
            if (ai != null) {
              final String key = ai.uri;
              boolean isPlaying = ai.isSameAs(xselected);
              // Update cached item status
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                // A cached record whose file check fails is marked uncached.
                if (cacheItem.downloaded) {
                  // A record marked downloaded whose file is missing is set back to not
                  // downloaded.
                  boolean fileExists = activity.isFileAvailable(cacheItem.fileName);
                  if (!fileExists) {
                    activity.audioCacheService.setDownloaded(key, false);
                    if (!result) {
                      result = true;
                    }
                  }
                }
                else {
                  // A DOWNLOADED state without the flag is repaired: the flag is set if the file
                  // exists, and otherwise the state goes back to NONE.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = activity.isFileAvailable(cacheItem.fileName);
                    if (fileExists) {
                      activity.audioCacheService.setDownloaded(key, true);
                    }
                    else {
                      activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                    }
                    if (!result) {
                      result = true;
                    }
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Re-queue tracks that are still marked as queued.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  // Still-queued tracks are queued again only when downloads are allowed and the
                  // track is downloadable and not live.
                  if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(ai.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) {
                  // Tracks that are no longer playing are reset to stopped.
                  if (!isCurrentPlaylist || !isPlaying) {
                    // A record left in PLAYING or STREAMING for a track that isn't the service's
                    // current one on this list becomes STOPPED.
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                    if (!result) {
                      result = true;
                    }
                  }
                }
              }
              // Refresh active track state
              if (isCurrentPlaylist && isPlaying) {
                // The current track's record follows the service: STREAMING or PLAYING while it
                // plays, PAUSED while paused, and unchanged otherwise.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(key,
                        CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setStatus(key,
                        CacheItem.CacheState.PLAYING);
                  }
                  if (!result) {
                    result = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(key,
                      CacheItem.CacheState.PAUSED);
                  if (!result) {
                    result = true;
                  }
                }
              }
            }
          }
        }
        else {
          // Without the audio service only the file checks run, and playing states are left alone.
          final int length = activity.playlist.size();
          for (int i = 0; i < length; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem ai = activity.playlist.getItem(i);
            if (ai != null) {
              final String key = ai.uri;
              // Update cached item status
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                if (cacheItem.downloaded) {
                  boolean fileExists = activity.isFileAvailable(cacheItem.fileName);
                  if (!fileExists) {
                    activity.audioCacheService.setDownloaded(key, false);
                    if (!result) {
                      result = true;
                    }
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = activity.isFileAvailable(cacheItem.fileName);
                    if (fileExists) {
                      activity.audioCacheService.setDownloaded(key, true);
                    }
                    else {
                      activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                    }
                    if (!result) {
                      result = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object param) {
      Boolean result = (Boolean) param;
      // Rows are redrawn only when the pass changed something, wasn't cancelled, and the list view
      // still exists.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
