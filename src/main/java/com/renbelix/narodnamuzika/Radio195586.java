/*
 * Shows a radio playlist screen: a RecyclerView list of stations, playback run through a bound
 * AudioService, and download and cache state kept through a bound AudioCacheService. onCreate gets
 * the playlist in one of two ways: it asks the playlist manager service to load the saved JSON
 * file (and to expand from resources if that load fails), or it builds the playlist in place from
 * resource arrays. The manager's results arrive as local broadcasts to PlaylistManagerReceiver,
 * which installs the new playlist and hands it to the audio service. Both service bindings and the
 * three local receivers are set up in onStart and removed in onStop, so receiver callbacks only
 * arrive between those calls. Ringtone actions from the context menu go through a WRITE_SETTINGS
 * grant and then a storage permission, with pendingRequestCode and pendingItemIndex carrying the
 * choice across each asynchronous step.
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

public class Radio195586 extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener
  {

  private static boolean enabledByDefault = true;

  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached, passing the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
    }

  @Override
  protected String getActivityTypeForAnalytics() { return "Radio"; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio195586_activity_title);
    }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent-class names come from a resource array, so which screens count as parents is set
    // in resources.
    return getResources().getStringArray(R.array.activity_000_classes);
    }

  /**
   * Last main color that onToolbarSwatchReady received other than -1; it is applied as the
   * background of the controls bar.
   */
  private int toolbarColor;

  /**
   * Text last passed to setTrackTitle. It is written to the saved state, and it is compared with
   * the no_track string to decide whether a stop or a stopped-state text change blanks the title.
   */
  private String statusText;

  private Radio195586.AudioServiceReceiver audioServiceReceiver;

  private Radio195586.SetRingtoneReceiver setRingtoneReceiver;

  private Radio195586.PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Stays -1 until onCreate replaces it with the default index from StationNames. The share
   * actions use it to build a fallback message from the station name.
   */
  int stationId = -1;

  /**
   * Ringtone request (1 ringtone, 2 notification sound, 3 alarm) held across the settings screen
   * and the permission dialog; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;

  /**
   * Playlist index of the item the pending request applies to; every path that drops the request
   * resets it to -1 together with pendingRequestCode.
   */
  private int pendingItemIndex = -1;

  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Cancelled and cleared in onStop; its loop checks isCancelled so the cancel ends it between
   * items.
   */
  private Radio195586.CacheSyncTask cacheTask;

  private CacheLoader cacheLoader;

  /**
   * Created on first use and reused, so each new message replaces the text of the toast already
   * showing instead of queueing more toasts.
   */
  private Toast toast = null;

  /**
   * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColors
   * overwrites it.
   */
  private int themeColor = 0xDFFFFFFF;

  /**
   * Accent variant of themeColor that applyToolbarColors takes from the toolbar theme; it equals
   * themeColor when the theme attribute does not resolve.
   */
  private int themeColorDerived = 0xDFFFFFFF;

  /**
   * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
   */
  private boolean serviceBound = false;

  /**
   * Set when bindService is called, so onStart and playTrack do not bind again before the
   * connection arrives; onStop clears it with serviceBound.
   */
  private boolean serviceBindRequested = false;

  /**
   * Tracks the cache-service binding the same way serviceBound tracks the player binding; onStart
   * binds only while it is false.
   */
  private boolean cacheBound;

  /**
   * These three flags start false and are not changed in this class. While false, the context menu
   * adds none of these entries and onContextItemSelected ignores groups 1 to 3.
   */
  private boolean ringtoneEnabled = false;

  private boolean notificationSoundEnabled = false;

  private boolean alarmSoundEnabled = false;

  private boolean shareEnabled = true;

  private boolean showShareAction = true;

  private AudioCacheService audioCacheService;

  /**
   * Item whose track info is being fetched. It is set before the waiting dialog is shown, saved
   * across recreation under "GettingTrackInfo", and cleared when the result is shown or the fetch
   * is cancelled.
   */
  AudioItem pendingTrackItem;

  /**
   * Running metadata task, kept so that cancelling the waiting dialog or destroying the activity
   * can interrupt it.
   */
  TrackInfoTask pendingTrackInfoTask;

  /**
   * Fields shown by the track-info dialog. setTrackInfo fills them and they are kept in the saved
   * state, so onPrepareDialog can rebuild the dialog after recreation.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by a
   * post in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * isNewErrorHtml compares this with a live stream's uri. When they are equal, onPrepareDialog
   * shows empty info instead of starting a request; the value persists under "LastBad7Html".
   */
  volatile String lastErrorHtml;

  /**
   * Visibility to apply on the next blink tick; it flips after each tick.
   */
  private boolean titleBlinkVisible = false;

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, which
   * is the UI thread, so task callbacks posted here run there.
   */
  private final Handler mainHandler = new Handler();

  /**
   * True when the playlist comes through the manager service (load or expand) rather than being
   * built in place; onRestart resyncs and onStop saves only in that case.
   */
  private boolean playlistIsExpandable;
  /**
   * Asks for track 0 once a playlist and a service are both present; onCreate sets it false, and
   * it is cleared after use.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configurationChanging;

  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
   * once, by onServiceConnected or refreshPlaylistAdapter, whichever first sees both a playlist
   * and a service.
   */
  private int autoPlayTrack = -1;

  private View trackInfoView;

  private Playlist playlist;

  /**
   * True while the track-info dialog should be up. It is saved so that onCreate can skip the
   * one-day maximum age on the playlist load when the dialog was open.
   */
  boolean showingTrackInfo;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  private TextView timeCurrentView;

  private SeekBar seekBar;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  private TextView trackTitleView;

  /**
   * Null until onCreateOptionsMenu finds the refresh item, and kept null when the menu has no
   * refresh action.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
   * the spinner later; it also survives recreation through the saved state.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;

  private AudioService audioService;

  /**
   * Connection to AudioService. On connect it refreshes the controls, reconciles this playlist
   * with the one the service holds, and then runs any pending auto-play.
   */
  private ServiceConnection playerServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The service comes from the binder's serviceRef; the steps below check audioService for
      // null before using it.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // This runs before the playlist hand-off, so it reflects whatever playlist the service
      // already held; refreshPlaybackUi does nothing unless that playlist is this one.
      refreshPlaybackUi();
      if (audioService != null) {
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            // blink the time to indicate the paused state
            startBlinking();
            }
          }
        }

      // Reuse the playlist retained in the service if it is the same one,
      // otherwise give this playlist to the service.

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, goes to the else branch and receives this
        // activity's playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the stations match, the activity adopts the service's instance, so the service's
          // current index and state show in the list and the service keeps its own object.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
          }
        else { // set this playlist to the audio service
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          }

        // An explicit track from the launch intent wins over autoPlayPending. Both are cleared so
        // the play happens only once per launch.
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
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its last reference, so null checks on it
      // still pass until onDestroy clears it.
      serviceBound = false;
      }
    };

  // This is the ServiceConnection used for connecting and disconnecting
  // Radio195586 from the AudioCacheService.

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder audioCacheServiceBinder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)audioCacheServiceBinder.serviceRef.get();
      cacheBound = true;

      // The current file is set before mergeAndDeleteCache runs, so the merge of this screen's
      // "Radio195586_cache.dat" happens with the shared "audio_cache.dat" already selected.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio195586_cache.dat");
      }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // cacheLoader is dropped together with the connection it depends on.
      cacheLoader = null;
      }
    };

  /**
   * BlinkTimer runs this toggle between start and stop. stopBlinking also forces the time visible,
   * because the last tick may have left it hidden.
   */
  private BlinkTimer blinkController = new BlinkTimer (
    new Runnable() {
      @Override
      public final void run() {
        if (timeCurrentView != null) {
          timeCurrentView.setVisibility (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
          // alternate the visibility state for the next call on this method
          titleBlinkVisible = !titleBlinkVisible;
          }
        }
      }
    );

  /**
   * Copies the service position into the seek bar and time text, then reposts itself after 1000 ms
   * only while the service reports playing. The loop therefore ends by itself on pause or stop,
   * and refreshPlaybackUi restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means there is none. The text falls back to 0:00, and the seek bar
          // receives the value unchanged.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText (TimeFormatter.format(position));
            }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText ("0:00");
            }
          if (audioService.isPlaying()) // loop while playing
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        else {
          // Without a seek bar, only the time text is updated and the loop reposts on
          // timeCurrentView.
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText (TimeFormatter.format(position));
            }
          else {
            setCurrentTimeText ("0:00");
            }
          if (audioService.isPlaying()) // loop while playing
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };

  private void startBlinking() {
    if (blinkController != null)
      blinkController.start();
    }

  // stop blinking and make sure the time is visible
  private void stopBlinking() {
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility (View.VISIBLE);
      }
    }

  /**
   * The seek bar is looked up again here because onStop clears the reference. If the layout has
   * none, only the time text resets.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar)findViewById (R.id.seekbar);
    if (seekBar != null) seekBar.setProgress (0);
    setCurrentTimeText ("0:00");
    }

  /**
   * Returns true only when the cache service is bound, the name is non-empty and a file exists at
   * the service's path for that name. A null or empty name returns false without touching the file
   * system.
   */
  private boolean isCachedFileAvailable (String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File (audioCacheService.getFilePath (fileName)).exists();
    }

  /**
   * A value of -1 for either color means the swatch gave none. If mainColor is -1, the controls
   * background stays as it is; if textColor is -1, applyToolbarColors falls back to the toolbar
   * theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady (int mainColor, int textColor) {
    if (mainColor != -1) {
      // set background color of the audio controls
      this.toolbarColor = mainColor;
      LinearLayout controlsLayoutView = (LinearLayout)findViewById (R.id.music_controls);
      if (controlsLayoutView != null) {
        controlsLayoutView.setBackgroundColor (toolbarColor);
        }
      }

    applyToolbarColors (textColor);
    }

  /**
   * Picks the tint in this order: the given color, else the toolbar theme's text color, else the
   * current themeColor when the theme attribute does not resolve. It applies the tint with SRC_IN
   * to the play, pause and stop icons and as the text color of the title and time.
   */
  private void applyToolbarColors (int textColor) {
    ImageView imageView;
    TextView view;

    if (textColor == -1) {
      int themeResId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        themeColor = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, themeResId));
        }
      }
    else {
      themeColor = textColor;
      }

    // themeColorDerived starts as themeColor and is replaced by the theme's accent only when the
    // toolbar theme resolves, so it always has a usable value.
    themeColorDerived = themeColor;
    int themeResId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      themeColorDerived = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, themeResId), themeColor);
      }

    imageView = (ImageView)findViewById (R.id.play);
    if (imageView != null)
      imageView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById (R.id.pause);
    if (imageView != null)
      imageView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);

    view = (TextView)findViewById (R.id.track_title);
    if (view != null)
      view.setTextColor (themeColor);

    view = (TextView)findViewById (R.id.time_current);
    if (view != null)
      view.setTextColor (themeColor);

    imageView = (ImageView)findViewById (R.id.stop);
    if (imageView != null)
      imageView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);
    }

  /**
   * The request is recorded first so that the dialog buttons and onRequestPermissionsResult can
   * find it after the asynchronous grant. With storage already granted it acts at once: code 1
   * sets a ringtone, 2 a notification sound, 3 an alarm. Any other code does nothing, but the
   * pending state is still cleared.
   */
  private void saveToStorageWithPermission (int requestCode, int itemIndex) {

    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;

    int permissionState = ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionState != PackageManager.PERMISSION_GRANTED) {
      // On the rationale path only the dialog is shown here. The positive button later requests
      // the permission using the stored request code, so that code must still be set when the
      // button is pressed.
      if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // display a rationale dialog before requesting the permission
        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
              // user wants to request the permission
              ActivityCompat.requestPermissions (
                Radio195586.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio195586.this.pendingRequestCode
                );
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // user cancelled the permission request
              Radio195586.this.pendingRequestCode = -1;
              Radio195586.this.pendingItemIndex = -1;
              break;
              }
            }
          };
        DialogInterface.OnCancelListener onCancelHandler = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel (DialogInterface dialogInterface) {
            // user cancelled the permission request
            Radio195586.this.pendingRequestCode = -1;
            Radio195586.this.pendingItemIndex = -1;
            }
          };
        showPermissionDialog (getString (R.string.file_save_permission_request),
          buttonHandler, onCancelHandler);
        }
      else {
        // No rationale is needed, so the permission is requested directly. The answer comes back
        // to onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions (this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
      }
    else {
      switch (requestCode) {
      case 1:
        setRingtone (itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone (itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone (itemIndex, RingtoneManager.TYPE_ALARM);
        break;
        }
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
      }
    }

  // Used in onCreate and onRestart.

  private void loadPlaylist (long maxAgeInMillis) {

    // request the playlist manager to attempt a load
    Intent intent = new Intent (
      "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.LOAD", null, this, Radio195586_PlaylistManager.class
      );
    // Results come back as local broadcasts to PlaylistManagerReceiver: a loaded playlist is
    // installed, and a not-loaded answer starts an expand.
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195586_playlist.json");
    // The maximum age is passed through to the manager unchanged; callers use 86400000 ms, which
    // is 24 hours, or 0.
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService (intent);
    }

  /**
   * The dialog switch is posted through mainHandler, so it runs on the UI thread whichever thread
   * the task listener calls from. The pending fields are cleared first, so onSaveInstanceState
   * stops saving the finished fetch.
   */
  private void showTrackInfo (final AudioItem item, final StreamInfo trackInfo) {

    pendingTrackInfoTask = null;
    pendingTrackItem = null;

    if (mainHandler != null) {
      mainHandler.post (
        new Runnable() {
          @Override
          public final void run() {

            // removeDialog discards the managed waiting dialog instead of hiding it, so it is not
            // restored on recreation and is built fresh the next time it is shown.
            removeDialog (DIALOG_WAITING_TRACK_INFO);

            setTrackInfo (item, trackInfo);
            // New content starts scrolled to the top, whatever offset the previous item left
            // behind.
            trackInfoScrollY = 0;

            Radio195586.this.showingTrackInfo = true;
            showDialog (DIALOG_TRACK_INFO);

            isNewErrorHtml (item.uri);
            }
          }
        );
      }
    }

  /**
   * Artist, album and year are always set to empty here, so the dialog shows only the title, the
   * station details and the item's description.
   */
  private void setTrackInfo (AudioItem item, StreamInfo trackInfo) {
    String shoutcast;
    // The shared empty StreamInfo is compared by reference and treated like null: only the item's
    // title is shown and the station block is blank. With data, the title becomes the item title,
    // a blank line, then the metadata title, such as "Station", "", "Song".
    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
      String newline = System.getProperty ("line.separator");
      if (trackInfo.getSongTitle().length() > 0)
        trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
      else
        trackInfoTitle = item.title;
      String status;
      if (trackInfo.status != 0)
        status = getString (R.string.metadata_status_online);
      else
        status = getString (R.string.metadata_status_offline);
      // The listener, peak, max and bitrate lines come from format strings, so their wording lives
      // in resources. Any nonzero status reads as online.
      String listeners = getString (R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
      String peak = getString (R.string.metadata_peak_listeners, trackInfo.peakListeners);
      String max = getString (R.string.metadata_max_listeners, trackInfo.maxListeners);
      String bitrate = getString (R.string.metadata_bitrate, trackInfo.bitrate);
      // The result is five lines joined with the platform line separator: status, listeners, peak,
      // max and bitrate.
      shoutcast = status + newline + listeners + newline + peak + newline + max + newline + bitrate;
      }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
      }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    }

  // Brings the playlist of the audio service in line with a newly loaded or
  // expanded playlist.

  private void syncWithServicePlaylist (Playlist newPlaylist) {
    // Nothing happens without a bound service and a new playlist; both are needed to compare and
    // hand over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service holds an instance that is not identical to the activity's old one and is
        // not the same list as the new one, the method returns early and the service keeps its
        // playlist. Otherwise the new playlist takes over the service's position and state.
        if (!servicePlaylist.isIdentical ((Object)playlist)) {
          if (!servicePlaylist.isSamePlaylist (newPlaylist))
            return;
          // The service's stored index is trusted only when its item matches the service's current
          // item. Otherwise the current item is looked up in the new list, first as an item and
          // then by uri; for example, a track at index 2 that moved after re-expansion is found at
          // its new index.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf (currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri (currentItem.uri);
              }
            else
              index = -1;
            }
          // An index of -1 or one outside the new list leaves the new playlist's current index as
          // it was.
          if (newPlaylist.isValidIndex (index))
            newPlaylist.setCurrentIndex (index);
          }
        newPlaylist.playbackState = audioService.getState();
        }
      // This line is also reached when the service had no playlist at all, so in that case the new
      // playlist is handed over without any index copying.
      audioService.setPlaylist (newPlaylist);
      audioService.playerType = 3;
      }
    }

  /**
   * Sets the shuffle mode on both the activity's playlist and the service's playlist, which can be
   * separate objects, then stores it under PLAYLIST_MODE so getPlaylistMode and later builds start
   * from it. commit writes synchronously on the calling thread.
   */
  private void setPlaylistMode (Playlist.ShuffleMode mode, String toastMessage) {

    if (playlist != null) playlist.shuffleMode = mode;

    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString ("PLAYLIST_MODE", mode.name());
        editor.commit();
        }
      }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast (toastMessage);
    }

  /**
   * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
   * playlist object. It is stored under REPEAT_MODE, which setCurrentPlaylistAndRefreshUi reads
   * back only after a load, not after an expand.
   */
  private void setRepeatMode (Playlist.RepeatMode mode, String toastMessage) {

    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString ("REPEAT_MODE", mode.name());
        editor.commit();
        }
      }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast (toastMessage);
    }

  /**
   * Request codes 1 to 3 match the ringtone types chosen in saveToStorageWithPermission. A denial
   * or an empty result array, which the platform sends when the request is interrupted, drops the
   * action. The pending state is cleared on every path, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone (this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone (this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone (this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult (requestCode, permissions, grantResults);
      break;
      }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
    }

  /**
   * Both buttons share one handler, which tells them apart by the whichButton value. Dismissal by
   * back or by tapping outside goes to onCancelHandler instead.
   */
  private void showPermissionDialog (String message,
                                     DialogInterface.OnClickListener buttonHandler,
                                     DialogInterface.OnCancelListener onCancelHandler) {
    new android.support.v7.app.AlertDialog.Builder (this)
      .setMessage (message)
      .setPositiveButton (R.string.ok, buttonHandler)
      .setNegativeButton (R.string.cancel, buttonHandler)
      .setOnCancelListener (onCancelHandler)
      .create()
      .show();
    }

  /**
   * The pause button shows instead of play only when asked and when the service is on this
   * playlist. Playback belonging to another screen therefore never shows a pause button here.
   */
  private void updatePlayPauseButtons (boolean show) {
    show = show && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById (R.id.play);
    if (playButton != null) {
      if (show) playButton.setVisibility (View.GONE);
      else playButton.setVisibility (View.VISIBLE);
      }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById (R.id.pause);
    if (pauseButton != null) {
      if (show) pauseButton.setVisibility (View.VISIBLE);
      else pauseButton.setVisibility (View.GONE);
      }
    }

  /**
   * Returns true for a non-null string that differs from lastErrorHtml; null input returns false.
   */
  private boolean isNewErrorHtml (String html) {
    return html != null && !html.equals (lastErrorHtml);
    }

  /**
   * WRITE_SETTINGS is not granted through the runtime permission dialog. After the rationale, the
   * positive button opens the system settings page for this package, and onActivityResult with
   * request code 50 resumes at the storage step.
   */
  private void requestWriteSettingsPermission (int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    // display a rationale dialog before opening the system settings
    DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int whichButton) {
        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
          // user wants to grant the permission
          Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData (Uri.parse ("package:com.renbelix.narodnamuzika"));
          startActivityForResult (intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          // user cancelled the permission request
          Radio195586.this.pendingRequestCode = -1;
          Radio195586.this.pendingItemIndex = -1;
          break;
          }
        }
      };
    DialogInterface.OnCancelListener onCancelHandler = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel (DialogInterface dialogInterface) {
        // user cancelled the permission request
        Radio195586.this.pendingRequestCode = -1;
        Radio195586.this.pendingItemIndex = -1;
        }
      };
    showPermissionDialog (getString (R.string.write_settings_permission_request), buttonHandler, onCancelHandler);
    }

  /**
   * Empty or null text shows nothing; otherwise the shared toast is updated and shown again.
   */
  private void showToast (String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText (text);
        toast.show();
        }
      }
    }

  /**
   * Builds the controls and the list and restores dialog and refresh state. It then obtains a
   * playlist: when the manager is idle, it either requests a load of the saved playlist or builds
   * one from resources now; when the manager is busy, it waits for the manager's broadcast.
   */
  @Override
  public void onCreate (Bundle savedInstanceState) {

    super.onCreate (savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance (this);

    setToolbarTitle (R.string.Radio195586_activity_title);

    // The controls bar is a stub inflated with radio_controls. Setting NO_ID keeps the inflated
    // root under the id from its own layout rather than assigning a new one.
    ViewStub viewStub = (ViewStub)findViewById (R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource (R.layout.radio_controls);
      viewStub.setInflatedId (View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) viewStub.setVisibility (View.GONE);
      }

    if (playButton == null) playButton = (ImageButton)findViewById (R.id.play);
    if (playButton != null)
      playButton.setOnClickListener (this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById (R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener (this);

    if (stopButton == null) stopButton = (ImageButton)findViewById (R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener (this);

    // setup the RecyclerView
    recyclerView = (RecyclerView)findViewById (R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size, so
    // data updates skip a full relayout of the view.
    recyclerView.setHasFixedSize (true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager (this);
    recyclerView.setLayoutManager (layoutManager);

    // A value of -1 means no station was chosen yet, so the default index from StationNames is
    // used.
    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex (this);
      }

    boolean trackInfoPending;

    // These keys must match those written in onSaveInstanceState; a missing string comes back null
    // and a missing int as the given default.
    if (savedInstanceState != null) {
      Bundle state = savedInstanceState;
      trackInfoPending = state.getBoolean ("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastErrorHtml = state.getString ("LastBad7Html");

      pendingTrackItem = (AudioItem)state.getParcelable ("GettingTrackInfo");
      // A fetch that was still running also counts as pending, so the playlist load below uses a
      // maximum age of 0.
      if (pendingTrackItem != null) trackInfoPending = true;

      trackInfoTitle = state.getString ("TrackInfoTitle");
      trackInfoAlbum = state.getString ("TrackInfoAlbum");
      trackInfoArtist = state.getString ("TrackInfoArtist");
      trackInfoYear = state.getString ("TrackInfoYear");
      trackInfoShoutcast = state.getString ("TrackInfoShoutcast");
      trackInfoDescription = state.getString ("TrackInfoDescription");
      trackInfoScrollY = state.getInt ("TrackInfoScrollY", 0);

      statusText = state.getString ("StatusText");
      if (statusText != null)
        setTrackTitle (statusText);

      refreshInProgress = state.getBoolean ("StartProgressWhenActionReady");

      needRefreshAction = state.getBoolean ("NeedRefreshAction");
      playlistIsExpandable = state.getBoolean ("PlaylistIsExpandable");
      }
    else {
      trackInfoPending = false;
      }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so a recreated activity does not auto-play the
    // same track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
      intent.getBooleanExtra ("fromNotification", false);
      }

    autoPlayPending = false; // do not autoPlay by default

    // When the manager is idle, isExpandable chooses between the manager path and building the
    // playlist here from the track type and file arrays.
    if (!Radio195586_PlaylistManager.isLoadingOrExpanding (this)) {
      playlistIsExpandable = Playlist.isExpandable (this, R.array.Radio195586_track_types, R.array.Radio195586_track_files);
      if (playlistIsExpandable) {
        // request a load of the saved playlist; the PlaylistManagerReceiver
        // handles the result
        needRefreshAction = true;
        // For example, a normal start loads with 86400000 ms, which is one day, while a restored
        // or pending track-info dialog forces 0.
        loadPlaylist (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
        }
      else { // create the playlist from the XML prototype
        // The in-place build runs on the UI thread from the resource arrays;
        // refreshPlaylistAdapter then shows the playlist and may start a pending auto-play.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path = "Radio195586/radio_playlist_586937_236164_195586";
        expander = expander.withResources (this,
          R.array.Radio195586_track_files,
          R.array.Radio195586_track_titles,
          R.array.Radio195586_track_descriptions,
          R.array.Radio195586_track_types
          );
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
        }
      }

    else { // the playlist manager is busy loading or expanding

      // On a fresh start while the manager is busy, expandability is computed again; after
      // recreation the flags restored from the saved state are kept.
      if (savedInstanceState == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable (this, R.array.Radio195586_track_types, R.array.Radio195586_track_files);
        }

      // show the progress spinner while the playlist is being expanded
      if (Radio195586_PlaylistManager.isExpanding (this))
        showRefreshProgress();
      }

    setVolumeControlStream (AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));

    // The rotation is read from the default display of the window service.
    Display display = ((WindowManager)getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Passing -1 makes the controls use the toolbar theme's text color until onToolbarSwatchReady
    // supplies a swatch color.
    applyToolbarColors (-1);
    }

  /**
   * IDs for the two managed dialogs; any other ID goes to super.onCreateDialog and
   * super.onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  private static final int DIALOG_WAITING_TRACK_INFO = 3;

  /**
   * Runs once per ID until removeDialog is called. The track-info view is kept in trackInfoView so
   * that onPrepareDialog and onSaveInstanceState can reach its children.
   */
  @Override
  protected Dialog onCreateDialog (final int id) {
    Dialog result = null;

    switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from (this);
      trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
      DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick (DialogInterface dialogInterface, int whichButton) {
          // Both closing paths clear showingTrackInfo, so the saved state no longer reports the
          // dialog as open.
          Radio195586.this.showingTrackInfo = false;
          }
        };
      DialogInterface.OnCancelListener onCancelHandler = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel (DialogInterface dialog) {
          Radio195586.this.showingTrackInfo = false;
          }
        };
      result = new android.support.v7.app.AlertDialog.Builder (this)
        .setTitle (R.string.track_info_dialog_title)
        .setView (trackInfoView)
        .setPositiveButton (R.string.ok, buttonHandler)
        .setOnCancelListener (onCancelHandler)
        .create();
      break;
    case DIALOG_WAITING_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog (this);
      progressDialog.setMessage (getString (R.string.getting_track_info));
      progressDialog.setIndeterminate (true);
      // Cancelling acts only while a task is running: it interrupts the task, clears the pending
      // fields and removes the dialog so it is rebuilt next time.
      progressDialog.setOnCancelListener (
        new DialogInterface.OnCancelListener() { // in case user tires of waiting
          @Override
          public final void onCancel (DialogInterface dialog) {
            if (pendingTrackInfoTask != null) {
              pendingTrackInfoTask.cancel (true); // interrupt the task if still working
              pendingTrackInfoTask = null;
              pendingTrackItem = null;
              Radio195586.this.removeDialog (DIALOG_WAITING_TRACK_INFO);
              }
            }
          }
        );
      result = progressDialog;
      break;
    default:
      result = super.onCreateDialog (id);
      }
    return result;
    }

  /**
   * Runs on every showDialog. For the info dialog it fills each section and hides the heading,
   * line and text of any section whose field is empty. For the waiting dialog it starts the lookup
   * that matches the item's type.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog (id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Fields are applied only while showingTrackInfo is set and the view exists; otherwise the
      // dialog keeps its earlier content.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById (R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            textView.setText (trackInfoTitle);
          else
            textView.setText (getString (R.string.track_has_no_title));
          }
        View heading = trackInfoView.findViewById (R.id.artist_heading);
        View line = trackInfoView.findViewById (R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById (R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility (View.VISIBLE);
          if (line != null) line.setVisibility (View.VISIBLE);
          if (textView != null) { textView.setText (trackInfoArtist); textView.setVisibility (View.VISIBLE); }
          }
        else {
          if (heading != null) heading.setVisibility (View.GONE);
          if (line != null) line.setVisibility (View.GONE);
          if (textView != null) textView.setVisibility (View.GONE);
          }
        heading = trackInfoView.findViewById (R.id.album_heading);
        line = trackInfoView.findViewById (R.id.album_line);
        textView = (TextView)trackInfoView.findViewById (R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility (View.VISIBLE);
          if (line != null) line.setVisibility (View.VISIBLE);
          if (textView != null) { textView.setText (trackInfoAlbum); textView.setVisibility (View.VISIBLE); }
          }
        else {
          if (heading != null) heading.setVisibility (View.GONE);
          if (line != null) line.setVisibility (View.GONE);
          if (textView != null) textView.setVisibility (View.GONE);
          }
        heading = trackInfoView.findViewById (R.id.year_heading);
        line = trackInfoView.findViewById (R.id.year_line);
        textView = (TextView)trackInfoView.findViewById (R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility (View.VISIBLE);
          if (line != null) line.setVisibility (View.VISIBLE);
          if (textView != null) { textView.setText (trackInfoYear); textView.setVisibility (View.VISIBLE); }
          }
        else {
          if (heading != null) heading.setVisibility (View.GONE);
          if (line != null) line.setVisibility (View.GONE);
          if (textView != null) textView.setVisibility (View.GONE);
          }
        heading = trackInfoView.findViewById (R.id.shoutcast_heading);
        line = trackInfoView.findViewById (R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility (View.VISIBLE);
          if (line != null) line.setVisibility (View.VISIBLE);
          if (textView != null) { textView.setText (trackInfoShoutcast); textView.setVisibility (View.VISIBLE); }
          }
        else {
          if (heading != null) heading.setVisibility (View.GONE);
          if (line != null) line.setVisibility (View.GONE);
          if (textView != null) textView.setVisibility (View.GONE);
          }
        heading = trackInfoView.findViewById (R.id.description_heading);
        line = trackInfoView.findViewById (R.id.description_line);
        textView = (TextView)trackInfoView.findViewById (R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility (View.VISIBLE);
          if (line != null) line.setVisibility (View.VISIBLE);
          if (textView != null) {
            textView.setText (trackInfoDescription); textView.setVisibility (View.VISIBLE);
            // The scroll is posted so it runs after layout, when the content height is known and
            // scrollTo can reach the saved offset.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
              // restore the saved scroll position
              scrollView.post (new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo (0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        else {
          if (heading != null) heading.setVisibility (View.GONE);
          if (line != null) line.setVisibility (View.GONE);
          if (textView != null) textView.setVisibility (View.GONE);
          }
        }
      break;
    // Each path ends in showTrackInfo, either through a task listener or directly, and that call
    // removes this dialog.
    case DIALOG_WAITING_TRACK_INFO: {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // A live stream is queried with StreamInfoTask unless its uri equals lastErrorHtml; in
        // that case the empty info is shown without a request.
        if (item.type.isLiveStream()) {
          if (isNewErrorHtml (item.uri)) {
            pendingTrackItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo (StreamInfo trackInfo) {
                showTrackInfo (item, trackInfo);
                }
              };
            StreamInfoTask streamTask = new StreamInfoTask (listener);
            pendingTrackInfoTask = streamTask;
            streamTask.execute (item.uri);
            }
          else {
            showTrackInfo (item, StreamInfo.empty());
            }
          }
        else {
          pendingTrackItem = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo (StreamInfo trackInfo) {
              showTrackInfo (item, trackInfo);
              }
            };
          // determine if it is an asset or a remote file
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask (listener);
            pendingTrackInfoTask = assetTask;
            try {
              // Asset paths are prefixed with the playlist folder when it is non-empty; for
              // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
              String path = item.uri;
              String assetFolder = playlist != null ? playlist.folder : null;
              if (assetFolder != null && !"".equals (assetFolder))
                path = assetFolder + "/" + path;
              assetTask.execute (getAssets().openFd (path));
              }
            catch (IOException e) {
              // A missing asset still closes the wait. The empty info is posted, so showTrackInfo
              // runs after onPrepareDialog returns instead of inside it.
              e.printStackTrace();
              pendingTrackInfoTask = null;
              pendingTrackItem = null;
              if (mainHandler != null) {
                mainHandler.post (
                  new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo (item, StreamInfo.empty());
                      }
                    }
                  );
                }
              }
            }
          else { // remote file
            RemoteInfoTask trackTask = new RemoteInfoTask (listener);
            pendingTrackInfoTask = trackTask;
            trackTask.execute (item.uri);
            }
          }
        }
      else {
        // With no item to look up, the waiting dialog is removed through a post, which runs
        // outside this preparation call.
        if (mainHandler != null) {
          mainHandler.post (
            new Runnable() {
              @Override
              public void run() {
                Radio195586.this.removeDialog (DIALOG_WAITING_TRACK_INFO);
                }
              }
            );
          }
        }
      break;
      }
      }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      }
    }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals (action)) {
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals (action);
        }
      }
    }

  /**
   * Mirrors AudioService broadcasts into the controls: play and pause buttons, time text, blinking
   * and title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {

      String action = intent.getAction();

      // This check comes before the action test, so position updates and errors about another
      // playlist are dropped as well.
      if (!isPlayingThisPlaylist()) return; // ignore messages about another playlist

      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals (action)) {
        String stateName = intent.getStringExtra ("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra ("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        // valueOf throws for an unknown or missing state name, so every STATE_CHANGED broadcast
        // must carry a valid PlaybackState name.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf (stateName);

        switch (newState) {
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons (true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons (false);
          startBlinking(); // blink the time to indicate the paused state
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons (false);
          stopBlinking();
          // A stop clears the title unless it already shows no_track, so that message stays
          // visible.
          if (statusText != null && !statusText.equals (getString (R.string.no_track)))
            setTrackTitle ("");
          break;
        case Preparing:
          if (audioService != null) // copy the text from the audio service
            setTrackTitle (audioService.getNowPlayingText());
          updatePlayPauseButtons (true);
          stopBlinking();
          if (seekBar != null) seekBar.setProgress (0);
          setCurrentTimeText ("0:00");
          break;
        default:
          // ignore other states
          break;
          }
        // After any state change the whole list is redrawn so each row can show the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        }
      else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals (action)) {
        int seekPosition;
        if (seekBar != null) {
          seekPosition = intent.getIntExtra ("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress (seekPosition);
          setCurrentTimeText (TimeFormatter.format (seekPosition));
          }
        else {
          seekPosition = intent.getIntExtra ("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          setCurrentTimeText (TimeFormatter.format (seekPosition));
          }
        }
      else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
        String text = intent.getStringExtra ("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString (R.string.no_track);
          }
        else {
          // While stopped, any new text is blanked if the title shows something other than
          // no_track, matching the clearing done on Stopped.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals (getString (R.string.no_track)))
            text = "";
          }
        setTrackTitle (text);
        }
      else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals (action)) {
        }
      else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals (action)) {
        String text = intent.getStringExtra ("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle (text);
          }
        }
      }
    }

  /**
   * Reacts to the manager's results: a successful load or expand installs the playlist, a failed
   * load starts an expand, and an expand error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * loaded is true for PLAYLIST_LOADED and false for PLAYLIST_EXPANDED. startPlayer is decided
     * before the field is replaced, so it compares the service's playlist with the old playlist.
     */
    private void setCurrentPlaylistAndRefreshUi (boolean loaded) {
      boolean startPlayer = false;
      if (audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.isSamePlaylist (playlist))
          startPlayer = true;
        }
      // Repeat mode is the saved one on a load and OFF on an expand, and shuffle comes from
      // getPlaylistMode(), so a loaded or expanded playlist does not keep the modes it was saved
      // with.
      String savedRepeat = loaded ? getPlayerPreferences().getString ("REPEAT_MODE", null) : null;
      Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf (savedRepeat) : Playlist.RepeatMode.OFF;
      Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      // The manager keeps its result in a static slot. A null result leaves the current playlist
      // and list unchanged.
      Playlist newPlaylist = Radio195586_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
        // restore the repeat and playlist modes
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        syncWithServicePlaylist (playlist);
        refreshPlaylistAdapter();

        // A loaded playlist is sent straight back to the manager through savePlaylist.
        if (loaded)
          savePlaylist();

        // startPlayer can only be true when audioService was non-null at the check above.
        if (startPlayer) {
          audioService.setPlaylist (playlist);
          audioService.playerType = 3;
          }

        // Only loads refresh the controls and blinking here; after an expand, onReceive stops the
        // refresh spinner instead.
        if (loaded) {
          refreshPlaybackUi();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // blink the time to indicate the paused state
                startBlinking();
                }
              }
            }
          }
        }
      }

    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
        setCurrentPlaylistAndRefreshUi (true);
        }
      else if ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
        // failed load -> try to expand
        expandPlaylist();
        }
      else if ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
        setCurrentPlaylistAndRefreshUi (false);
        // dismiss the refresh progress spinner
        stopRefreshProgress();
        }
      else if ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
        }
      else if ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.ERROR".equals (action)) {
        PlaylistStatus status;
        String statusString = intent.getStringExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name that is not in PlaylistStatus.
          status = PlaylistStatus.valueOf (statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              // Load and save errors change nothing on screen; only an expand error has a running
              // spinner to stop.
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
            }
          }
        }
      }
    }

  /**
   * Sets the index on the activity's playlist and takes the item at the same position from the
   * adapter. It then hands the playlist to the service and starts its play action with
   * TRACK_INDEX. Nothing happens when the adapter has no item there or the service is not
   * connected yet.
   */
  private void playTrack (int position) {

    if (playlist != null)
      playlist.setCurrentIndex (position);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem (position);

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra ("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
        startService (intent);
        // Clearing trackTitleView makes the next refreshPlaybackUi copy the service's now-playing
        // text into the title.
        trackTitleView = null;
        // bind the audio service if it is not bound yet; onServiceConnected
        // will refresh the UI
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService (intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
          }
        else
          refreshPlaybackUi();
        }
      }
    }

  /**
   * statusText is updated even when the view is missing, so the text is still saved and compared
   * later.
   */
  private void setTrackTitle (String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById (R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText (title);
    }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName (int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
      case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
      case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
      default:
        throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
      }
    return getString (resId);
    }

  /**
   * For example, "Radio" lowercased gives "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
    }

  /**
   * Puts an unexpanded prototype into the manager's static current-playlist slot, then asks the
   * manager to expand it from the resource arrays with SAVE_AFTER_EXPANDING set. The spinner
   * started here ends on PLAYLIST_EXPANDED or on an expand ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent (
      "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Radio195586_PlaylistManager.class
      );
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
    expander.path = "Radio195586/radio_playlist_586937_236164_195586";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio195586_PlaylistManager.setCurrentPlaylist (expander.build());

    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195586_track_files);
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195586_track_titles);
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195586_track_descriptions);
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195586_track_types);
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195586_playlist.json");
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService (intent);
    // show the progress spinner
    showRefreshProgress();
    }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist. It then restores
   * the saved scroll row and, when a playlist and a service are both present, carries out a
   * pending auto-play.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_radio195586);
      recyclerView.setAdapter (adapter);
      }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist (playlist);
      }

    SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
    if (preferences != null) {
      // listIndex is written by savePlaybackState; the default of 0 scrolls to the top.
      int top = preferences.getInt ("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition (top);
      }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist());
        // Auto-play happens only when it would not interrupt anything: the service is stopped, or
        // it is paused on another playlist. A service paused on this playlist keeps its track.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack (autoPlayTrack);
          }
        // The explicit track is used up even when the play was skipped, so it is not retried
        // later.
        autoPlayTrack = -1;
        }
      else {
        if (!autoPlayPending) return;
        boolean samePlaylist = playlist.isSamePlaylist (audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack (0);
          }
        }
      autoPlayPending = false;
      }
    }

  /**
   * The share item is forced into the toolbar with its icon or removed entirely. The refresh item
   * is kept only when needRefreshAction is set, and a progress request made before the menu
   * existed is replayed now.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate (R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem (R.id.share);
      if (item != null) {
        item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon (R.drawable.ic_share_black_24dp);
          }
        }
      }
    else
      menu.removeItem (R.id.share);

    // The refresh item is held in refreshMenuItem, because showRefreshProgress and
    // stopRefreshProgress need it to expand and collapse its action view.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem (R.id.refresh);
      if (refreshInProgress)
        showRefreshProgress();
      }
    else {
      refreshMenuItem = null;
      menu.removeItem (R.id.refresh);
      }

    return super.onCreateOptionsMenu (inflater, menu, false);
    }

  /**
   * Private preference file shared for the player's shuffle and repeat modes; getPlaylistMode and
   * setCurrentPlaylistAndRefreshUi read from it.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences ("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

  /**
   * A saved PLAYLIST_MODE wins. Without one, the mode comes from the activity's playlist, then the
   * service, and finally SEQUENTIAL. A stored name that is not in the enum makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {

    String savedMode = getPlayerPreferences().getString ("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf (savedMode) : null;
    if (mode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

    return mode;
    }

  /**
   * Stores the first fully visible row (0 when no row is fully visible) for
   * refreshPlaylistAdapter, and also the playlist's playback state name and current index, in this
   * activity's private preferences.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) index = 0;
    SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putInt ("listIndex", index);
    if (playlist != null) {
      editor.putString ("playerState", playlist.playbackState.name());
      editor.putInt ("currentTrack", playlist.getCurrentIndex());
      }
    editor.commit();
    }

  /**
   * Uses isSamePlaylist, so a separate instance with the same stations still counts as this
   * playlist.
   */
  private boolean isPlayingThisPlaylist() {

    boolean result = false;

    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist (servicePlaylist))
        result = true;
      }

    return result;
    }

  /**
   * Each context menu entry carries its action in the group ID and the playlist index in the item
   * ID, as added by onCreateItemContextMenu. Item ID -1 and unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected (MenuItem item) {
    Intent intent = null;

    int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected (item);

    switch (item.getGroupId()) {
    case 1: // ringtone
      if (ringtoneEnabled) {
        // Ringtone actions need WRITE_SETTINGS first and storage second. Each branch passes
        // request code 1, 2 or 3, which later selects the ringtone type.
        if (canWriteSettings()) saveToStorageWithPermission (1, itemId);
        else requestWriteSettingsPermission (1, itemId);
        }
      break;
    case 2: // notification sound
      if (notificationSoundEnabled) {
        if (canWriteSettings()) saveToStorageWithPermission (2, itemId);
        else requestWriteSettingsPermission (2, itemId);
        }
      break;
    case 3: // alarm
      if (alarmSoundEnabled) {
        if (canWriteSettings()) saveToStorageWithPermission (3, itemId);
        else requestWriteSettingsPermission (3, itemId);
        }
      break;
    case 4: // share
      if (shareEnabled) {
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem (itemId);
          if (audioItem != null) {
            String message = buildListeningToText (audioItem);
            if (message.length() == 0) message = getString (R.string.listening_to, StationNames.getName (this, stationId));
            intent = new Intent (Intent.ACTION_SEND);
            intent.setType ("text/plain");
            intent.putExtra (Intent.EXTRA_TEXT, message);
            }
          else
            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        else
          Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        if (intent != null)
          startActivity (intent);
        }
      break;
    case 6: // track info
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem (itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingTrackItem = audioItem;
          // showDialog calls onPrepareDialog, which starts the lookup for pendingTrackItem, so the
          // item must be set before this line.
          showDialog (DIALOG_WAITING_TRACK_INFO);
          }
        }
      break;
    case 11: // download and play
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem (itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // Two fresh request codes keep the play and reload PendingIntents separate, so neither
          // matches and replaces an existing PendingIntent.
          int requestCode = IdGenerator.next();
          Playlist playlist = this.playlist;
          String title = audioItem.title;
          intent = new Intent ("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra ("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
          intent.putExtra ("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          if (playlist != null)
            intent.putExtra ("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
          intent.putExtra ("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195586_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty())
            intent.putExtra ("com.renbelix.narodnamuzika.extra.TITLE", title);
          // the playlist is loaded again after the file has been downloaded
          Intent loadIntent = Radio195586_PlaylistManager.createLoadIntent (this, "Radio195586_playlist.json");
          intent.putExtra ("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService (this, requestCode, intent, 0);
          if (pendingIntent == null) {
            Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
            }
          // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
          // intent with AUTOPLAY carries the play PendingIntent to a newly started cache service.
          if (this.audioCacheService != null) {
            this.audioCacheService.download (audioItem.uri, false, true, pendingIntent);
            }
          else {
            intent = new Intent ("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra ("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
            intent.putExtra ("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
            intent.putExtra ("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
            startService (intent);
            }
          getEventName();
          getActivityTitleForAnalytics();
          }
        }
      break;
    case 12: // download
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem (itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (this.audioCacheService != null) {
            this.audioCacheService.enqueueDownload (audioItem.uri);
            }
          else {
            intent = new Intent ("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra ("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
            intent.putExtra ("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
            startService (intent);
            }
          }
        }
      break;
    case 13: // cancel download
      if (this.playlist != null && this.audioCacheService != null) {
        AudioItem audioItem = this.playlist.getItem (itemId);
        if (audioItem != null) {
          this.audioCacheService.cancelDownload (audioItem.uri);
          }
        }
      break;
    case 14: // play the indexed item
    case 15: // play the selected item
      playTrack (itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16: // pause the selected item
      if (audioService != null && playlist != null) {
        // Pause and stop act only on the row that is the service's current track on this playlist;
        // other rows are ignored.
        if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
          startService (intent);
          }
        }
      break;
    case 17: // stop the selected item
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
          startService (intent);
          }
        }
      break;
    case 18: // clear the selected item
      if (audioService != null && playlist != null) {
        boolean notify = false;
        if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          // Clearing the current track stops playback first. In both branches the cached progress
          // for the uri is reset to 0, and the list is redrawn if anything changed.
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.setProgress (playlist.getUri (itemId), 0);
            }
          notify = true;
          }
        else {
          if (audioCacheService != null) {
            audioCacheService.setProgress (playlist.getUri (itemId), 0);
            notify = true;
            }
          }
        if (notify) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          }
        }
      break;
    case 19: // delete
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem (itemId);
        if (audioItem != null) {
          // With the cache bound, the file is deleted directly; otherwise a DELETE intent starts
          // the cache service to do it.
          if (this.audioCacheService != null) {
            this.audioCacheService.deleteCachedFile (audioItem.uri);
            }
          else {
            intent = new Intent ("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra ("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
            startService (intent);
            }
          }
        }
      break;
    default:
      return super.onContextItemSelected (item);
      }

    return true;
    }

  /**
   * Builds the menu whose group IDs onContextItemSelected dispatches on, with the row index as the
   * item ID. An index outside the playlist yields an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu (ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex (itemIndex)) {
      AudioItem audioItem = playlist.getItem (itemIndex);

      if (audioItem != null) {
        menu.setHeaderTitle (audioItem.title);
        menu.add (6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
      else
        menu.setHeaderTitle (R.string.audio_context_menu_title);

      // The ringtone entry also requires a phone radio, as reported by hasTelephony.
      if (ringtoneEnabled && hasTelephony())
        menu.add (1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled)
        menu.add (2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled)
        menu.add (3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add (4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }

  @Override
  public final void onItemClick (int index) {
    // Negative indexes, such as a click on a row that no longer has a position, are ignored.
    if (index < 0) return;
    playTrack (index);
    getEventName();
    getActivityTitleForAnalytics();
    }

  /**
   * Routes the control buttons. Prev and next move only the local list when the service is on
   * another playlist, then redraw the rows.
   */
  @Override
  public void onClick (View view) {
    if (view == null) return;
    Intent intent;
    switch (view.getId()) {
    case R.id.play:
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist, the service is asked to play index 0.
        int position = (playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra ("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
        intent.putExtra ("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService (intent);

        getEventName();
        getActivityTitleForAnalytics();
        }
      break;
    case R.id.pause:
      if (audioService != null) {
        intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
        startService (intent);
        }
      break;
    case R.id.stop:
      if (audioService != null) {
        intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
        startService (intent);
        }
      break;
    case R.id.prev:
      if (isPlayingThisPlaylist()) {
        intent = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
        startService (intent);
        }
      else { // move the playlist position without the audio service
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          }
        else
          Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      break;
    case R.id.next:
      if (isPlayingThisPlaylist()) {
        intent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
        startService (intent);
        }
      else { // move the playlist position without the audio service
        if (playlist != null) {
          playlist.next (Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          }
        else
          Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      break;
    case R.id.indicator_shuffle:
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
      // preferences first.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
        }
      else {
        setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
        }
      break;
    case R.id.indicator_repeat:
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
      // starts from OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
      case OFF:
        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
        break;
      default:
        break;
        }
      break;
    default:
      break;
      }
    }

  /**
   * Items handled here return true. Unknown items, and the two shuffle items, which never set
   * isConsumed, fall through to the base class.
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {

    boolean isConsumed = false;
    Intent intent;

    switch (item.getItemId()) {
    case R.id.share:
      String message = "";
      String title;
      AudioItem audioItem;
      // The share text prefers the service's now-playing text plus its shareable uri, then the
      // playlist's current item, then the station name. For example, it can be the listening_to
      // text with the title, then a space and the uri.
      if (audioService != null && audioService.hasCurrentTrack()) {
        title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals (getString (R.string.no_track)))
          message = getString (R.string.listening_to, title);
        audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUri()) {
          if (message.length() > 0) message += " ";
          message += audioItem.uri;
          }
        }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        message = buildListeningToText (playlist.getCurrentItem());
        }
      if (message.length() == 0) message = getString (R.string.listening_to, StationNames.getName (this, stationId));
      intent = new Intent (Intent.ACTION_SEND);
      intent.setType ("text/plain");
      intent.putExtra (Intent.EXTRA_TEXT, message);
      startActivity (intent);
      isConsumed = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
        startService (intent);
        }
      isConsumed = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      isConsumed = true;
      break;
    case R.id.refresh:
      // The scroll row is saved before the refresh replaces the list.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      isConsumed = true;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode (Playlist.RepeatMode.OFF, null);
        isConsumed = true;
        }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
        isConsumed = true;
        }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
        isConsumed = true;
        }
      break;
    default:
      break;
    }

    if (isConsumed) return true;
    if (!super.onOptionsItemSelected (item)) return false;
    return true;
    }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    return super.onPrepareOptionsMenu (menu);
    }

  /**
   * Returning from the write-settings screen: if the grant now holds, the stored ringtone request
   * moves on to the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) { // request code for WRITE_SETTINGS
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
          saveToStorageWithPermission (pendingRequestCode, pendingItemIndex);
        }
      else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        }
      }
    super.onActivityResult (requestCode, resultCode, intent);
    }

  // WRITE_SETTINGS needs an explicit grant from API 23 (Marshmallow) on
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      result = Settings.System.canWrite (this);
    return result;
    }

  /**
   * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE, for
   * example on a Wi-Fi-only tablet.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      result = false;
    return result;
    }

  /**
   * Expanding the refresh item's action view shows its progress indicator.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
      refreshInProgress = false;
      }
    else
      refreshInProgress = true; // for showing the progress indicator later in onCreateOptionsMenu
    }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
    refreshInProgress = false;
    }

  /**
   * Cancelling here stops a metadata task from reaching the listener that would post a dialog to
   * this activity after it is destroyed.
   */
  @Override
  protected void onDestroy() {

    if (pendingTrackInfoTask != null) {
      pendingTrackInfoTask.cancel (true); // interrupt the task if still working
      pendingTrackInfoTask = null;
      }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
    }

  @Override
  protected void onUserLeaveHint() {
    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    }

  /**
   * Acts only for this playlist. It sets the title if none is shown, sets the time text, restarts
   * the one-second updater while playing, and switches play and pause.
   */
  private void refreshPlaybackUi() {
    if (audioService == null || !isPlayingThisPlaylist()) return;
    if (audioService.hasCurrentTrack()) {
      if (trackTitleView == null) setTrackTitle (audioService.getNowPlayingText());
      int position = audioService.getPosition();
      setCurrentTimeText (position != -1 ? TimeFormatter.format(position) : "0:00");
      // restart the time updates while playing
      if (audioService.isPlaying()) {
        // The pending callback is removed first, so only one updater loop runs; each refresh would
        // otherwise add another loop.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks (progressUpdater);
        if (timeCurrentView != null) timeCurrentView.postDelayed (progressUpdater, 1000L);
        }
      }
    else
      setCurrentTimeText ("0:00");
    updatePlayPauseButtons (audioService.isPlaying());
    }

  /**
   * The intent carries only the file name. The playlist travels through the manager's static
   * current-playlist slot, which must be set before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent (
      "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.SAVE", null, this, Radio195586_PlaylistManager.class
      );
    intent.putExtra ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195586_playlist.json");
    Radio195586_PlaylistManager.setCurrentPlaylist (this.playlist);
    startService (intent);
    }

  /**
   * The time view is looked up again after onStop and on first use; if the layout lacks it, the
   * text is dropped.
   */
  private void setCurrentTimeText (String text) {
    if (timeCurrentView == null) timeCurrentView = (TextView)findViewById (R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText (text);
    }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and for ringtones a phone radio is present. Only then does
   * SetRingtoneService receive the item, folder and type. Each failed check shows its own toast.
   */
  private void setRingtone (int itemIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex (itemIndex))
          item = playlist.getItem (itemIndex);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show();
            }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          else {
            Intent intent = new Intent (this, SetRingtoneService.class);
            intent.putExtra ("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra ("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService (intent);
            }
          }
        else
          Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      else
        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else
      Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show();
    }

  /**
   * Builds the listening_to text. Title "Song" with album "A" and year "1999" but no artist gives
   * "Song (A, 1999)", followed by a space and the uri if shareable. With no title, only the uri is
   * used; with neither, the format gets an empty string.
   */
  private String buildListeningToText (AudioItem item) {
    String albumTrackYear = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        // join title with album, track and year
        String albumText = item.album;
        String trackText = item.artist;
        String yearText = item.year;
        boolean albumPresent = albumText != null && albumText.length() > 0;
        boolean trackPresent = trackText != null && trackText.length() > 0;
        boolean yearPresent = yearText != null && yearText.length() > 0;
        if (albumPresent || trackPresent || yearPresent) {
          String details = title + " (";
          if (albumPresent) {
            details += albumText;
            if (trackPresent) details += ", " + trackText;
            if (yearPresent) details += ", " + yearText;
            }
          else if (trackPresent) {
            details += trackText;
            if (yearPresent) details += ", " + yearText;
            }
          else if (yearPresent) {
            details += yearText;
            }
          title = details + ")";
          }
        // The title is non-empty here, so a space always separates it from the uri.
        if (item.hasShareableUri())
          albumTrackYear = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          albumTrackYear = title;
        }
      else if (item.uri != null && item.uri.length() > 0) {
        albumTrackYear = item.uri;
        }
      }
    return getString (R.string.listening_to, albumTrackYear);
    }

  /**
   * Reconciles the cache entries of the current playlist with files on disk and with the audio
   * service, off the UI thread, and returns whether any entry changed. For each item: a manual
   * entry loses its downloaded mark when its file is gone. An
   * automatic DOWNLOADED entry is marked downloaded again if its file is there, otherwise reset to
   * NONE. A QUEUED entry is queued again when mobile downloads are allowed and the item is a
   * downloadable non-stream. A PLAYING or STREAMING entry the service is not on becomes STOPPED.
   * The service's own item takes STREAMING, PLAYING or PAUSED from the service.
   */
  final class CacheSyncTask extends AsyncTask {

    @Override
    protected final Object doInBackground (Object[] params) {
      Playlist currentPlaylist = playlist;
      boolean dirty = false;
      if (currentPlaylist != null && audioCacheService != null) {
        // Read once per run, so a network change during the loop does not affect the QUEUED
        // handling.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (audioService != null) {
          boolean isPlaylistCurrent = playlist.isSamePlaylist (audioService.getPlaylist());
          // When the service is on another playlist, the empty item is used as the comparison
          // target for isSameAs, and isPlaylistCurrent already keeps the run-state updates off.
          AudioItem serviceItem = (isPlaylistCurrent ? audioService.getCurrentItem() : AudioItem.empty());
          int size = playlist.size();
          // The loop checks isCancelled for each item, so the cancel(true) from onStop ends it
          // between items.
          for (int index=0; index < size && !isCancelled(); index++) {
            AudioItem item = playlist.getItem (index);
            if (item == null) continue;
            String fromUri = item.uri;
            boolean isServiceItem = item.isSameAs (serviceItem);
            if (audioCacheService.hasItem (fromUri)) {
              CacheItem itemToQuery = audioCacheService.getCacheItem (fromUri);
              if (itemToQuery.downloaded) {
                if (!isCachedFileAvailable (itemToQuery.fileName)) {
                  audioCacheService.setDownloaded (fromUri, false);
                  dirty = true;
                  }
                }
              else if (itemToQuery.state == CacheItem.CacheState.DOWNLOADED) {
                if (isCachedFileAvailable (itemToQuery.fileName))
                  audioCacheService.setDownloaded (fromUri, true);
                else
                  audioCacheService.setStatus (fromUri, CacheItem.CacheState.NONE);
                dirty = true;
                }
              CacheItem.CacheState cacheItemState = itemToQuery.state;
              if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  audioCacheService.enqueueDownload (item.uri);
                  }
                }
              else if ((cacheItemState == CacheItem.CacheState.PLAYING
                  || cacheItemState == CacheItem.CacheState.STREAMING)
                  && (!isPlaylistCurrent || !isServiceItem)) {
                // the item is no longer played by the audio service
                audioCacheService.setStatus (fromUri, CacheItem.CacheState.STOPPED);
                dirty = true;
                }
              }

            // This runs whether or not the cache has an entry for the item, so the service's
            // current item always has its run state written.
            if (isPlaylistCurrent && isServiceItem) {
              // take the run state from the audio service
              if (audioService.isPlaying()) {
                if (audioService.isStreaming())
                  audioCacheService.setStatus (fromUri, CacheItem.CacheState.STREAMING);
                else
                  audioCacheService.setStatus (fromUri, CacheItem.CacheState.PLAYING);
                dirty = true;
                }
              else {
                if (audioService.isPaused()) {
                  audioCacheService.setStatus (fromUri, CacheItem.CacheState.PAUSED);
                  dirty = true;
                  }
                }
              }
            }
          }
        else { // the audio service is not bound
          // Without the audio service, only the downloaded flags and DOWNLOADED states are
          // reconciled; run states are left as they are.
          int size = playlist.size();
          for (int index=0; index < size && !isCancelled(); index++) {
            AudioItem item = playlist.getItem (index);
            if (item == null) continue;
            String fromUri = item.uri;
            if (audioCacheService.hasItem (fromUri)) {
              CacheItem itemToQuery = audioCacheService.getCacheItem (fromUri);
              if (itemToQuery.downloaded) {
                if (isCachedFileAvailable (itemToQuery.fileName))
                  continue;
                audioCacheService.setDownloaded (fromUri, false);
                }
              else {
                if (itemToQuery.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (isCachedFileAvailable (itemToQuery.fileName))
                  audioCacheService.setDownloaded (fromUri, true);
                else
                  audioCacheService.setStatus (fromUri, CacheItem.CacheState.NONE);
                }
              // Reached only after a flag or state was changed; the continue statements skip items
              // that were already consistent.
              dirty = true;
              }
            }
          }
        }
      // Boxed so the raw AsyncTask result can carry it to onPostExecute.
      return new Boolean (dirty);
      }

    @Override
    protected final void onCancelled() {
      }

    // Runs on the UI thread.
    @Override
    protected final void onPostExecute (Object result) {
      // The list is redrawn only when something changed and the task was not cancelled.
      Boolean isDirty = (Boolean)result;
      if (!isCancelled() && isDirty && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        }
      }
    }

  /**
   * Binds both services and registers the three local receivers. Each step is guarded, so a
   * repeated onStart without onStop does not bind or register twice; onStop holds the matching
   * teardown.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType (this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // bind the audio service; onServiceConnected refreshes the UI
      Intent intent = new Intent ("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra ("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService (intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
      }
    if (!cacheBound) {
      // Flag 1 is Context.BIND_AUTO_CREATE, the same flag the player binding uses.
      bindService (new Intent ("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 1);
      }

    if (audioServiceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction ("com.renbelix.narodnamuzika.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
      }
    if (setRingtoneReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver (setRingtoneReceiver, filter);
      }
    if (playlistManagerReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction ("com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
      }

    // This uses any audioService reference still held; after a fresh bind, onServiceConnected
    // refreshes again.
    refreshPlaybackUi();
    }

  /**
   * Only expandable playlists resync here. A manager status of EXPANDED starts a new expansion,
   * SAVED reloads with a one-day maximum age, and any other status leaves the playlist alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (!playlistIsExpandable) return;

    AdManager.refresh();

    PlaylistStatus status = Radio195586_PlaylistManager.readStatus (this);
    if (status == PlaylistStatus.EXPANDED) {
      // start another expansion
      expandPlaylist();
      return;
      }
    if (status == PlaylistStatus.SAVED) {
      // start a load
      loadPlaylist (86400000L);
      }
    }

  @Override
  protected void onRestoreInstanceState (Bundle inState) {
    super.onRestoreInstanceState (inState);
    }

  @Override
  protected void onResume() {
    super.onResume();
    }

  /**
   * Saving here keeps the scroll row and playback index even if the process ends before the
   * activity is stopped.
   */
  @Override
  protected void onPause() {

    super.onPause();

    savePlaybackState();

    configurationChanging = false;
    }

  /**
   * Writes the keys that onCreate restores. The scroll offset is written only while the info
   * dialog shows; otherwise onCreate reads its default of 0.
   */
  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState (outState);

    if (pendingTrackItem != null)
      outState.putParcelable ("GettingTrackInfo", pendingTrackItem);

    outState.putString ("LastBad7Html", lastErrorHtml);

    outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById (R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    outState.putString ("TrackInfoTitle", trackInfoTitle);
    outState.putString ("TrackInfoAlbum", trackInfoAlbum);
    outState.putString ("TrackInfoArtist", trackInfoArtist);
    outState.putString ("TrackInfoYear", trackInfoYear);
    outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString ("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean ("StartProgressWhenActionReady", refreshInProgress);

    outState.putBoolean ("NeedRefreshAction", needRefreshAction);
    outState.putBoolean ("PlaylistIsExpandable", playlistIsExpandable);

    outState.putString ("StatusText", statusText);
    }

  /**
   * Set when the platform keeps state for a configuration change; the flag lives only on this
   * instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache task, unbinds both services, unregisters the receivers and stops the time
   * loop, undoing onStart.
   */
  @Override
  protected void onStop() {

    super.onStop();

    if (playlistIsExpandable && !Radio195586_PlaylistManager.isSavingOrExpanding (this)) {
      savePlaylist();
      }

    // stop the cache sync task
    if (cacheTask != null) {
      cacheTask.cancel (true);
      cacheTask = null;
      }

    if (serviceBound) {
      unbindService (playerServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
      }
    if (cacheBound) {
      unbindService (cacheServiceConnection);
      cacheBound = false;
      }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver (audioServiceReceiver);
      audioServiceReceiver = null;
      }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
      setRingtoneReceiver = null;
      }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
      playlistManagerReceiver = null;
      }
    if (timeCurrentView != null) timeCurrentView.removeCallbacks (progressUpdater);

    // clear the UI view references
    trackTitleView = null;
    // The seek bar and title views are looked up again on next use.
    seekBar = null;
    // onServiceConnected restarts the blink if playback is still paused.
    stopBlinking();

    // This also clears refreshInProgress, so the next menu creation does not replay the spinner
    // unless restored state sets the flag again.
    stopRefreshProgress();
    }

  /**
   * A delayed ad load places the content ad into contentAdLayout again.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
    }

  }
