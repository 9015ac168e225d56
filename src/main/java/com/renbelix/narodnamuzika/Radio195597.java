/*
 * Runs the radio playlist screen: it shows the tracks in a RecyclerView, drives playback through
 * the bound AudioService, and reflects the player's state in the control bar. onStart binds the
 * audio and cache services and registers three local broadcast receivers, and onStop undoes all of
 * it. The playlist is either built at once from string-array resources or loaded and expanded by
 * Radio195597_PlaylistManager, whose results come back as broadcasts. Player state arrives by
 * broadcast and by a one-second position poll. The context menu leads to track info, sharing,
 * cache actions, and a two-step permission flow that hands a track to SetRingtoneService.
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
 * The radio main screen activity. This activity shows the playlist and offers playlist management
 * options.
 */
public class Radio195597 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean sEnabled = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether the "material"
   * parent can be reached.
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

  /**
   * -1 means no station chosen yet; onCreate replaces it with StationNames' default index. It
   * names the station in share texts when there is nothing better to say.
   */
  int stationIndex = -1;

  // Pending ringtone, notification or alarm sound request after a permission request
  private int pendingPermissionType = -1;
  /**
   * Holds the playlist position for the pending request. Every path that finishes, declines or
   * cancels a request sets both values back to -1, and onActivityResult resumes a request only
   * when neither is -1.
   */
  private int pendingPermissionValue = -1;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private LocalBroadcastManager localBroadcastManager;
  private Toast toast = null;
  /**
   * applyThemeColors replaces this with the toolbar text color or the swatch foreground; if the
   * theme has no toolbar attribute and no swatch arrives, the initial value stays.
   */
  private int themeColor = -536870913;
  private int themeTintColor = -536870913;
  /**
   * serviceBound becomes true when onServiceConnected runs. serviceBinding is set as soon as
   * bindService is called, so that onStart does not bind twice before the connection arrives.
   * onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
   * checks them again before acting. No code in this class changes them after initialization.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;

  /**
   * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; otherwise it
   * removes the item.
   */
  private boolean shareMenuVisible = true;

  /**
   * The track-info dialog's content and scroll offset are kept in fields so that
   * onSaveInstanceState can store them and onCreate can restore them; onPrepareDialog fills the
   * dialog from them.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Stream address whose metadata could not be read; it is not queried again
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist that must be expanded; such a playlist is
   * loaded or expanded by the playlist manager service instead of being built inline. onRestart
   * and onStop act on this flag.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is played as soon as both the playlist and the service exist (see
   * onServiceConnected and refreshPlaylistView); both places clear it once they act.
   */
  private boolean autoPlayRequested;
  private boolean retainingInstance;
  /**
   * Non-null only while the refresh item is in the options menu; updateRefreshAnimation and
   * stopRefreshAnimation act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh progress must be shown once the menu exists, because expansion can
   * start before onCreateOptionsMenu runs.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
   * expandable.
   */
  private boolean refreshNeeded;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it, and onStop unregisters it and clears the field.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Views are looked up lazily by the methods that use them. onStop and playTrack clear
   * trackTitleView, and onStop clears seekBar, so that they are looked up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;

  /**
   * Set by cacheConnectionListener. Cache actions in the context menu fall back to sending intents
   * to AudioCacheService whenever this is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask syncTask;
  private CacheLoader cacheConnection;

  /**
   * The playlist shown in the list. onServiceConnected can replace it with the service's own copy,
   * and the playlist manager's broadcasts can replace it with a loaded or expanded one.
   */
  private Playlist playlist;

  private boolean blinkOn = false;
  /**
   * Created on the thread that builds the activity; info-task callbacks post dialog work through
   * it so that the work runs there and after the current callback returns.
   */
  private final Handler handler = new Handler();

  /**
   * Inflated by onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and
   * onSaveInstanceState to reach its child views.
   */
  private View trackInfoView;
  TrackInfoTask infoTask;
  /**
   * The item whose info is being fetched. It is saved across recreation, so a restored activity
   * reopens the progress dialog and fetches again.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * Managed dialog ids used with showDialog, removeDialog and onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * The first three codes are used as runtime permission request codes and as
   * pendingPermissionType values. REQUEST_WRITE_SETTINGS is the request code for the system
   * write-settings screen.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // RecyclerView and its layout manager
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
   * onServiceConnected and refreshPlaylistView runs first with a service and a playlist consumes
   * it and sets it back to -1.
   */
  private int autoPlayTrack = -1;
  private int toolbarColor;
  /**
   * The last text passed to setTrackTitle. It is saved with the instance state, and the Stopped
   * handling compares it with the no_track placeholder.
   */
  private String statusText;

  /**
   * Receives the AudioService when binding completes, reconciles its playlist with this activity's
   * playlist, and then starts any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        // The binder carries a reference to the service itself; the later null checks on
        // audioService guard against that reference being empty.
        audioService = (AudioService)serviceBinder.serviceRef.get();
        serviceBound = true;

        // Runs before the playlists are reconciled, so the screen first shows whatever the service
        // is doing if it already plays this playlist.
        syncPlayerState();

        // If we are returning from a paused state, start the blinking indicator
        if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null)
            blinker.start();
        }

        // If the service has no playlist, give it ours; if it has the same one, take over the service's copy
        if (playlist != null && audioService != null) {
          Playlist oldPlaylist = audioService.getPlaylist();
          // An empty or absent service playlist goes to the else branch. A non-empty playlist that
          // is a different one is left alone, so the service keeps its other playlist playing.
          if (oldPlaylist != null && oldPlaylist.size() != 0) {
            if (playlist.isSamePlaylist(oldPlaylist)) {
              // Adopting the service's instance keeps the current index and playback state that
              // the service is working with, instead of overwriting them with this activity's
              // freshly built copy.
              playlist = oldPlaylist;
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (playlistAdapter != null)
                playlistAdapter.setPlaylist(oldPlaylist);
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
          }

          // An explicit track index takes precedence; the return skips the generic first-track
          // auto-play below.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayRequested = false;
            return;
          }
          if (autoPlayRequested) {
            playTrack(0);
            autoPlayRequested = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        serviceBound = false;
      }
  };

  /**
   * Receives the AudioCacheService when binding completes and points it at the shared cache file.
   */
  private ServiceConnection cacheConnectionListener = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
        cacheBound = true;

        audioCacheService.setCurrentFile("audio_cache.dat");
        // Called after setCurrentFile, with this activity's own cache file name.
        audioCacheService.mergeAndDeleteCache("Radio195597_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        // cacheConnection is cleared together with the flag when the service goes away.
        cacheConnection = null;
      }
  };

  /**
   * Each tick flips the current-time view between visible and invisible, so that the time flashes
   * while playback is paused. Whoever stops the blinker sets the view back to VISIBLE.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    });

  /**
   * Polls the service for the playback position, shows it, and re-posts itself every 1000 ms while
   * the service reports isPlaying, so the loop ends by itself when playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          // Request the audio service to give us the player position
          if (seekBar != null) {
            int position = audioService.getPosition();
            // A position of -1 means the service has none, so the timer shows 0:00 instead of
            // formatting it.
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }

            // Refresh the seek bar after one second
            if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000L);
          } else {
            // No seek bar (streaming), just update the timer
            int position = audioService.getPosition();
            if (position != -1)
              setCurrentTime(TimeFormatter.format(position));
            else
              setCurrentTime("0:00");

            // Refresh the timer after one second
            if (audioService.isPlaying())
              currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };

  /**
   * Builds the screen and then decides how to obtain the playlist: restore state, read the launch
   * extras, and then either build the playlist inline or ask the playlist manager to load it.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio195597_activity_title);

    // Inflate the music controls into their stub
    ViewStub mciStub = (ViewStub)findViewById(R.id.music_controls);
    if (mciStub != null) {
      // Setting the inflated id to NO_ID lets the inflated control bar keep the id from its own
      // layout. If inflation yields nothing, the stub is hidden.
      mciStub.setLayoutResource(R.layout.radio_controls);
      mciStub.setInflatedId(View.NO_ID);
      View mciView = mciStub.inflate();
      if (mciView == null)
        mciStub.setVisibility(View.GONE);
    }

    // The button fields are null on a fresh activity, so they are looked up here; their clicks go
    // to onClick.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // Create RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The list's size does not depend on its contents, which lets RecyclerView skip relayout when
    // items change.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);

    // Showing or fetching track info when the activity was recreated
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // trackInfoPending is true when the info dialog was open or a fetch was still running; it
      // changes the age limit used to load the playlist below.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    // Read the arguments passed to this activity, if any
    Intent args = getIntent();
    if (args != null && savedInstanceState == null) {
      // Read only on a fresh launch. After recreation savedInstanceState is non-null, so a
      // rotation does not restart the track.
      autoPlayTrack = args.getIntExtra("AutoPlayTrack", -1);
      args.getBooleanExtra("fromNotification", false);
    }
    autoPlayRequested = false;

    // Unless the playlist manager is busy, load the saved playlist or build it from the resources
    if (!Radio195597_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio195597_track_types, R.array.Radio195597_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. While the info
        // dialog is showing or being fetched, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A playlist that needs no expansion is built synchronously from the four string-array
        // resources, with repeat off and the saved shuffle mode. ownerClassName ties it to this
        // activity.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195597/radio_playlist_586937_236164_195597";
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio195597_track_files, R.array.Radio195597_track_titles,
                                                          R.array.Radio195597_track_descriptions, R.array.Radio195597_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    } else {

      // If we are expanding the playlist, show the refresh progress
      if (savedInstanceState == null) {
        // On a fresh start the flags are computed here; after recreation the values restored from
        // the bundle are kept.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195597_track_types, R.array.Radio195597_track_files);
      }
      // Only an expansion, not a load, shows the refresh progress.
      if (Radio195597_PlaylistManager.isExpanding(this))
        updateRefreshAnimation();
    }

    // The hardware volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Detect rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // lastRotation stays -1 when no display is returned.
    if (display != null)
      lastRotation = display.getRotation();

    // -1 tells applyThemeColors to take the color from the toolbar theme, because no palette
    // swatch exists yet.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Cancelling the progress dialog cancels the running fetch and calls removeDialog,
              // so the next showDialog builds a fresh dialog, and onPrepareDialog starts a new
              // fetch for it.
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            }
          });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int background, int foreground) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null)
        ll.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(foreground);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem item;

    if (shareMenuVisible) {
      item = menu.findItem(R.id.share);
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

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        updateRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = true;
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    Intent serviceIntent;
    int id = item.getItemId();
    switch (id) {

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.repeat_mode_off:
        if (!(playlist != null)) {
          handled = false;
          break;
        }
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        break;

      case R.id.repeat_mode_single:
        if (!(playlist != null)) {
          handled = false;
          break;
        }
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        break;

      case R.id.repeat_mode_all:
        if (!(playlist != null)) {
          handled = false;
          break;
        }
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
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

      case R.id.share: {
          // Share what is playing, or the current track of the playlist
          String msg = "";
          // Example: if the service reports "Song A" and its item has a shareable URI, the message
          // is the listening_to text for "Song A", a space, and then the URI. The no_track
          // placeholder text is never quoted.
          if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
              msg = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
              if (msg.length() > 0)
                msg += " ";
              msg += audioItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = getListeningText(playlist.getCurrentItem());
          }

          // When nothing describes a track, the station name fills the listening_to text.
          if (msg.length() == 0) {
            msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
          }

          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
          startActivity(sendIntent);
        }
        break;

      case R.id.refresh: {
          // The list position is saved before the playlist is rebuilt, so refreshPlaylistView can
          // scroll back to it once the expanded playlist arrives.
          savePlaylistState();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

      default:
        handled = false;
    }

    if (!handled && !super.onOptionsItemSelected(item))
      return false;

    return true;
  }

  /**
   * When the playlist is expandable, the activity acts on the manager's last recorded status.
   * EXPANDED triggers a new expansion, and SAVED reloads with the 24-hour age limit. Other
   * statuses cause no action.
   */
  @Override protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio195597_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds the services and registers the receivers that onStop releases. syncPlayerState at the
   * end does nothing until audioService has been set.
   */
  @Override protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The START action and the player type extra go with the bind intent; BIND_AUTO_CREATE creates
    // the service if it is not running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // Bind to the audio service
      Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                                        this, AudioService.class);

      serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start; the null checks keep a second onStart from
    // registering a duplicate.
    if (!cacheBound) {
      bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnectionListener, Context.BIND_AUTO_CREATE);
    }

    // Register for broadcasts from the audio service
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    syncPlayerState();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the list position, state and current track each time the activity leaves the
   * foreground.
   */
  @Override protected void onPause() {
    super.onPause();

    savePlaylistState();
    retainingInstance = false;
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read under the same name in onCreate, so keys must be changed in
   * both places together.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the
    // offset stays as it was.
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

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Releases in reverse what onStart acquired. The expandable playlist is saved first, unless the
   * manager is busy saving or expanding it.
   */
  @Override protected void onStop() {
    super.onStop();

    // Save the expandable playlist unless the playlist manager is busy with it
    if (playlistExpandable && !Radio195597_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnectionListener);
      cacheBound = false;
    }

    // Unregister the broadcast listeners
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

    // Stops the position poll posted on the time view, and leaves the time visible in case the
    // blinker had hidden it.
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressUpdater);

    // Dropping the cached views makes setTrackTitle and the Stopped handling look them up again
    // after the next start.
    trackTitleView = null;
    seekBar = null;
    if (blinker != null) {
      blinker.stop();
      if (currentTimeView != null)
        currentTimeView.setVisibility(View.VISIBLE);
    }
    stopRefreshAnimation();
  }

  /**
   * Cancels a running info fetch and clears the fetch and service references before the superclass
   * tears the activity down.
   */
  @Override protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog it fills the sections. For the
   * progress dialog it starts the fetch whose callback, showTrackInfo, replaces the progress
   * dialog with the info dialog.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      // Skipped after OK or cancel cleared showingTrackInfo, or before the view exists.
      if (!showingTrackInfo || trackInfoView == null)
        return;

      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

      // If artist information is present, show it
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // If album information is present, show it
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // If year information is present, show it
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // If Shoutcast information is present, show it
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      // If description information is present, show it
      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // Restoring the scroll offset is posted so that it runs after the new text has been laid
          // out; scrolling earlier would be limited by the old content height.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
        }
      } else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (textView != null)
          textView.setVisibility(View.GONE);
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        // For live streams the metadata is fetched from the stream's URI, unless that URI is the
        // one recorded in lastBadHtml. A null result records the URI there, so the next request
        // shows empty info at once.
        if (audioItem.type.isLiveStream()) {

          // Stream metadata is only queried if the address did not fail before
          if (isDifferentFromLastBad(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                @Override
                public final void onTrackInfo(StreamInfo currentTrackInfo) {
                  if (currentTrackInfo == null)
                    lastBadHtml = audioItem.uri;
                  showTrackInfo(audioItem, currentTrackInfo);
                }
              };
            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            infoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, StreamInfo.empty());
          return;
        }

        pendingTrackInfoItem = audioItem;
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public final void onTrackInfo(StreamInfo currentTrackInfo) {
              showTrackInfo(audioItem, currentTrackInfo);
            }
          };
        // Asset tracks are opened from the APK assets. Example: folder "radio" and URI "a.mp3"
        // open "radio/a.mp3"; with an empty folder the URI is used as it is.
        if (audioItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
          infoTask = assetInfoTask;
          try {

            // Get the asset file descriptor of the track
            String filePrefix = audioItem.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            // If both folder and audio file name have been specified, separate them with '/'
            if (audioFolder != null && !"".equals(audioFolder))
              filePrefix = audioFolder + "/" + filePrefix;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePrefix) });
            return;
          } catch(IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    showTrackInfo(audioItem, null);
                  }
                });
            }
            return;
          }
        }
        // Anything else is fetched from its URI as a remote file.
        RemoteInfoTask fileInfoTask = new RemoteInfoTask(callback);
        infoTask = fileInfoTask;
        fileInfoTask.execute(new String[] { audioItem.uri });
        return;
      }
      // With no item to look up, the progress dialog is removed in a posted runnable so that the
      // current show call finishes first.
      if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          });
      }
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Asks the playlist manager to load the saved playlist if it is not older than the given age.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.action.LOAD", null, this,
                                   Radio195597_PlaylistManager.class);
    loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195597_playlist.json");
    loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Continues a storage-permission request made by applySoundWithPermission. Request codes 1, 2
   * and 3 map to sound types 1, 2 and 4 for startSetRingtone. The pending values are cleared
   * afterwards for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPermissionValue, 1);
        }
        break;
      case REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPermissionValue, 2);
        }
        break;
      case REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPermissionValue, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionType = -1;
    pendingPermissionValue = -1;
  }

  /**
   * Returning from the system write-settings screen: if the grant now exists, the flow continues
   * to the storage-permission step with the remembered request; otherwise the request is dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
          applySoundWithPermission(pendingPermissionType, pendingPermissionValue);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Receives the broadcasts of the audio service about state, position, text and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        // Ignore any Intent from the audio service, since it's not playing this playlist
        return;
      }

      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(playerStateName)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            break;

          // Stopping resets the seek bar and timer and shows the play button. It clears the title
          // unless the title is the no_track placeholder.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // syncPlayerState also restarts the one-second position poll.
            syncPlayerState();
            updatePlayPauseButtons(true);

            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);

            if (blinker != null) {
              blinker.start();
            }
            break;

          default:
            break;
        }

        // Rows are rebound so the list can show the new state of the current track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          // The seek bar and the timer both use the broadcast position; a missing extra counts as
          // 0.
          int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          // No seek bar (streaming), just update the timer
          int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no_track placeholder. While stopped, a text that arrives when
        // a real title is showing is replaced by an empty string, which matches the blank title
        // that Stopped leaves.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Called when the SetRingtoneService broadcasts a state change message.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Called when the PlaylistManager broadcasts a state change message.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service's playlist with the
        // old one. It is true when the service has no playlist or the same one.
        boolean serviceHasOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        SharedPreferences pref = getAudioPreferences();
        String savedRepeatMode = pref != null ? pref.getString("REPEAT_MODE", null) : null;
        // The repeat mode saved by setRepeatMode is applied, with OFF when none was saved.
        Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio195597_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Saving right after loading writes the playlist back through the manager with the modes
          // just applied.
          savePlaylist();
          if (serviceHasOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlayerState();
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null)
              blinker.start();
          }
        }
      } else if ("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved playlist could not be loaded, so expand it
        expandPlaylist();
      } else if ("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceHasOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio195597_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (serviceHasOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
      } else if ("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (errorText != null) {
          // valueOf throws if the status text is not a PlaylistStatus name. Only ERROR_EXPANDING
          // has a visible effect, which is ending the refresh progress.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorText);
          switch (errorStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Hands the new playlist to the audio service, keeping the track that the service is on.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        // The playlist field compared here is the one both callers have just set to newPlaylist.
        if (!oldPlaylist.isIdentical((Object)playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = oldPlaylist.getCurrentIndex();
          // The service's own index is trusted only while it still points at the item the service
          // is playing. Otherwise the item is searched in the new playlist, first as an item and
          // then by URI. Example: the current item moved from 5 to 7 after a refresh, and indexOf
          // finds 7.
          if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem songToFind = audioService.getCurrentItem();
            if (songToFind != null) {
              index = newPlaylist.indexOf(songToFind);
              if (index == -1)
                index = newPlaylist.indexOfUri(songToFind.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes over the service's playback state whenever the service already
        // had a playlist.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Syncs the visual state of the player with the current playback state.
   */
  private void syncPlayerState() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasCurrentTrack()) {
        // The title is refreshed only when the cached title view was dropped, which happens in
        // onStop and playTrack.
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing before posting keeps a single poll chain running even if this method runs
          // repeatedly.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Shows the pause button while this playlist is playing, otherwise the play button.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // The pause button is shown only when playback is running and the service is on this playlist;
    // in every other case the play button is shown.
    boolean showPause = playing && isPlaylistActive();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  /**
   * Handles the control-bar buttons. Transport buttons go to the service as start intents.
   * Previous and next move the local cursor when the service is not on this playlist. The
   * indicators toggle shuffle or cycle the repeat mode.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      Intent serviceIntent;
      RecyclerView.Adapter adapter;
      switch(v.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service starts at the playlist's current index, or at 0 when there is no
            // playlist.
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;

        case R.id.prev:
          if (isPlaylistActive()) {
            serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
            break;
          }

          if (!(playlist != null)) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
          }

          // Without an active service playlist, previous and next only move the local cursor; rows
          // are rebound so that the highlighted track follows.
          playlist.previous();
          adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();

          break;

        case R.id.next:
          if (isPlaylistActive()) {
            serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
            break;
          }

          if (!(playlist != null)) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
          }

          playlist.next(Playlist.AdvanceReason.MANUAL);
          adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();

          break;

        case R.id.indicator_shuffle:

          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows
          // a toast.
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

            default:
              break;
          }

          break;
      }
    }
  }

  /**
   * Called when user clicks a track to play.
   *
   * @param index the playlist position of the track to play
   */
  @Override public final void onItemClick(int index) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (index < 0)
      return;

    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Called when user long-clicks a list item to show a context menu.
   *
   * @param menu the context menu to create; this method adds the track options
   * @param trackId the playlist position of the selected track
   */
  @Override public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
    if (playlist != null && playlist.isValidIndex(trackId)) {
      AudioItem audioItem = playlist.getItem(trackId);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && hasPhoneService())
        menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed)
        menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundAllowed)
        menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, trackId, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Called when user selects a context menu option.
   *
   * @param item one of the radio playlist context menu options
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    // An uninitialized ID is passed back to the superclass
    if (itemId == -1)
      return super.onContextItemSelected(item);

    Intent serviceIntent;
    AudioItem selectedItem;
    switch (item.getGroupId()) {
      case 6:
        if (playlist != null) {
          selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();

            pendingTrackInfoItem = selectedItem;
            // The fetch itself starts in onPrepareDialog once the progress dialog is shown.
            showDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
        break;

      case 11:
        // Downloads a cacheable, non-stream track and plays it afterwards. The PLAY intent carries
        // the index, playlist id, manager prefix, title and a pending load intent for this
        // playlist file. It is wrapped in a PendingIntent that the cache service fires when the
        // download is done.
        if (playlist != null && (selectedItem = playlist.getItem(itemId)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
          // A fresh request code per PendingIntent keeps the system from treating this intent as
          // equal to an earlier one with the same code and reusing it.
          int requestCode = IdGenerator.next();

          Playlist currentPlaylist = playlist;
          String itemTitle = selectedItem.title;

          serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
          serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
          serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null)
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
          serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195597_PlaylistManager.getPrefix());
          if (itemTitle != null && !itemTitle.isEmpty())
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);

          Intent intentToLoadPlaylist = Radio195597_PlaylistManager.createLoadIntent(this, "Radio195597_playlist.json");
          serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intentToLoadPlaylist, 0));

          PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
          if (pendingPlayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            break;
          }

          // The track is played once the cache service has downloaded it
          if (audioCacheService != null)
            audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
          else {
            serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlayIntent);
            startService(serviceIntent);
          }

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      // Sound assignment takes two grants: the system write-settings grant first, then the storage
      // permission in applySoundWithPermission. The flag check repeats the menu's check.
      case 1:
        if (!ringtoneAllowed) break;
        if (canWriteSettings())
          applySoundWithPermission(REQUEST_RINGTONE, itemId);
        else
          requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
        break;

      case 2:
        if (!notificationSoundAllowed) break;
        if (canWriteSettings())
          applySoundWithPermission(REQUEST_NOTIFICATION_SOUND, itemId);
        else
          requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
        break;

      case 3:
        if (!alarmSoundAllowed) break;
        if (canWriteSettings())
          applySoundWithPermission(REQUEST_ALARM_SOUND, itemId);
        else
          requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
        break;

      case 4: {
          if (!shareAllowed) break;
          Intent sendIntent = null;
          if (playlist != null) {
            selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              // An item that yields an empty text falls back to the station name; a missing item
              // or playlist shows an error toast and sends nothing.
              String msg = getListeningText(selectedItem);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;

      case 12:
        // Queues a download without auto-play for downloadable non-stream tracks, through the
        // bound service or through an intent.
        if (playlist != null && (selectedItem = playlist.getItem(itemId)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
          if (audioCacheService != null)
            audioCacheService.enqueueDownload(selectedItem.uri);
          else {
            serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
            startService(serviceIntent);
          }
        }
        break;

      case 13:
        // Cancelling a download needs a bound cache service; otherwise nothing happens.
        if (!(playlist != null && audioCacheService != null))
          break;
        selectedItem = playlist.getItem(itemId);
        if (selectedItem != null)
          audioCacheService.cancelDownload(selectedItem.uri);
        break;

      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause and stop apply only when the row is the current track of the playlist the service
        // is playing.
        if (!(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
          break;
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
        break;

      case 17:
        if (!(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
          break;
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
        break;

      case 18: {
          if (!(audioService != null && playlist != null))
            break;
          // Restarting the current track stops playback and resets its saved position to 0. For
          // any other track the saved position is reset, which needs the bound cache service. Rows
          // are rebound when a position was reset.
          boolean positionReset = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            // Restart the current track
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();

            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            positionReset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            positionReset = true;
          }

          if (positionReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      case 19:
        if (!(playlist != null))
          break;
        selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {

          // Start deleting the file
          if (audioCacheService != null)
            audioCacheService.deleteCachedFile(selectedItem.uri);
          else {
            serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
            startService(serviceIntent);
          }
        }

        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Attaches or refreshes the adapter, scrolls to the saved position, and then consumes any
   * pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;

    // The first call creates the adapter with this activity as context and as both listeners;
    // later calls swap the playlist into it.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195597));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }

    // Scroll back to the saved list position
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    if (pref != null) {
      int listIndex = pref.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play happens when the service is stopped, or when it is paused on another playlist
        // (the && binds tighter). Example: paused on this playlist means no auto-play, but
        // autoPlayTrack is still reset to -1.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        // When nothing was requested, the method returns without touching the flags.
        if (!autoPlayRequested)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(0);
      }
      autoPlayRequested = false;
    }
  }

  /**
   * The playlist goes to the manager through its static setter before the SAVE intent starts the
   * service, so it is in place when the action runs.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.action.SAVE", null, this,
                                   Radio195597_PlaylistManager.class);
    saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195597_playlist.json");
    Radio195597_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Saves the list position, player state and current track in the preferences.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
        firstVisible = 0;

      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Starts the playlist manager to expand the playlist and shows the refresh progress.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195597.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Radio195597_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio195597/radio_playlist_586937_236164_195597";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio195597_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195597_track_files);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195597_track_titles);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195597_track_descriptions);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195597_track_types);
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195597_playlist.json");
    expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshAnimation();
  }

  /**
   * Shows the refresh progress on the refresh item when it exists; otherwise it sets
   * progressWhenReady so that onCreateOptionsMenu shows it.
   */
  private void updateRefreshAnimation() {

    // If the refresh button does not exist yet, show the progress when it is created
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  /**
   * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, which the
   * PLAYLIST_LOADED handler reads back. Menu callers pass null and show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences pref = getAudioPreferences();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * Updates both this playlist and the service's playlist object, and stores the mode under
   * PLAYLIST_MODE for getShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;

    SharedPreferences pref = getAudioPreferences();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * The shared preference file holding the REPEAT_MODE and PLAYLIST_MODE keys.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins, and valueOf throws on an unknown name. Without a saved mode it
   * falls back to the playlist's mode, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences pref = getAudioPreferences();
    String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * @return true if the cached file of the given name exists
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A task that runs in the background to sync the cache with the current playlist
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio195597 activity;

    @Override protected final Object doInBackground(Object []notUsed) {
      Playlist currentPlaylist = activity.playlist;
      boolean updateUI = false;

      // Does nothing without a playlist and a bound cache service; the loop checks isCancelled on
      // each step so that onStop can end it early.
      if (currentPlaylist != null && activity.audioCacheService != null) {

        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          // When the service plays another playlist, an empty item stands in for the current track
          // so that no row matches it.
          AudioItem audioItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistLength = activity.playlist.size();
          for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;

            String filePath = item.uri;
            boolean isNowPlaying = item.isSameAs(audioItem);

            if (activity.audioCacheService.hasItem(filePath)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);

              // A downloaded item whose file is missing is marked as not downloaded
              if (cacheItem.downloaded) {
                if (!activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(filePath, false);
                  updateUI = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cachedFileExists(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(filePath, true);
                else
                  activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);

                updateUI = true;
              }

              CacheItem.CacheState status = cacheItem.state;
              // Queued downloads are resubmitted when NetworkState allows downloads and the item
              // is downloadable and not a live stream.
              if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  activity.audioCacheService.enqueueDownload(item.uri);
              } else if ((status == CacheItem.CacheState.PLAYING ||
                          status == CacheItem.CacheState.STREAMING) &&
                         (!matchingPlaylist || !isNowPlaying)) {
                // This track is marked active but is not playing, so mark it stopped
                activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                updateUI = true;
              }
            }

            // The current track's record is set to STREAMING, PLAYING or PAUSED to match the
            // service.
            if (matchingPlaylist && isNowPlaying) {
              // Mark the active track as playing, paused, or streaming
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming())
                  activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                else
                  activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                updateUI = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                updateUI = true;
              }
            }
          }
        }

        // Without the audio service only the downloaded states are checked
        else {
          int playlistLength = activity.playlist.size();
          for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;

            String filePath = item.uri;
            if (activity.audioCacheService.hasItem(filePath)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
              if (cacheItem.downloaded) {
                if (!activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(filePath, false);
                  updateUI = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cachedFileExists(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(filePath, true);
                else
                  activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);

                updateUI = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(updateUI);
    }

    @Override protected final void onCancelled() {
    }

    /**
     * Rows are rebound only when some record changed and the task was not cancelled.
     */
    @Override protected final void onPostExecute(Object objectUpdateUI) {
      Boolean updateUI = (Boolean)objectUpdateUI;
      if (!isCancelled() && updateUI && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Builds a share text. Example: title "Song", artist "A", no album, year "1990" gives "Song (A,
   * 1990)", followed by a space and the URI when it is shareable. Without a title the URI alone is
   * used. The result is always wrapped in the listening_to string, even when it is empty.
   */
  private String getListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String songText = item.title;
      if (songText != null && songText.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          songText += " (";
          if (hasArtist) {
            songText += artist;
            if (hasAlbum)
              songText += ", " + album;
            if (hasYear)
              songText += ", " + year;
          } else if (hasAlbum) {
            songText += album;
            if (hasYear)
              songText += ", " + year;
          } else if (hasYear) {
            songText += year;
          }
          songText += ")";
        }

        if (item.hasShareableUri()) {
          if (songText.length() > 0)
            songText += " ";
          songText += item.uri;
        }
        text = songText;
      } else {
        String stationUrl = item.uri;
        if (stationUrl != null && stationUrl.length() > 0)
          text = item.uri;
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * statusText is stored even when the view is missing, so the text survives into the saved state.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  /**
   * -1 means the color is taken from the toolbar theme's text color; any other value is the
   * palette foreground. Play, pause and stop icons get an SRC_IN filter, and the title and time
   * texts get the same color.
   */
  private void applyThemeColors(int foreground) {
    if (foreground == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    } else {
      themeColor = foreground;
    }

    themeTintColor = themeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);

    ImageView play = (ImageView)(findViewById(R.id.play));
    if (play != null)
      play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)(findViewById(R.id.pause));
    if (pause != null)
      pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)(findViewById(R.id.track_title));
    if (trackTitle != null)
      trackTitle.setTextColor(themeColor);
    TextView currentTime = (TextView)(findViewById(R.id.time_current));
    if (currentTime != null)
      currentTime.setTextColor(themeColor);
    ImageView stop = (ImageView)(findViewById(R.id.stop));
    if (stop != null)
      stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * A single Toast is reused, so rapid messages replace each other instead of queueing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Second step of sound assignment: it needs the storage permission. The request is remembered so
   * that onRequestPermissionsResult can finish it, and the request code doubles as the permission
   * request code. When the permission is already granted, codes 1, 2 and 3 start types 1, 2 and 4.
   */
  private void applySoundWithPermission(int requestCode, int position) {
    pendingPermissionType = requestCode;
    pendingPermissionValue = position;

    // If we don't have permission and we need to ask for it, ask for it
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for an explanation, a confirm dialog asks first; declining or
      // cancelling it drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Radio195597.this,
                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingPermissionType = -1;
                                  pendingPermissionValue = -1;
                                  break;
                              }
                            }
                          }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                              pendingPermissionType = -1;
                              pendingPermissionValue = -1;
                            }
                          });
      } else {

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_RINGTONE:
          startSetRingtone(position, 1);
          break;
        case REQUEST_NOTIFICATION_SOUND:
          startSetRingtone(position, 2);
          break;
        case REQUEST_ALARM_SOUND:
          startSetRingtone(position, 4);
          break;
        default:
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionValue = -1;
    }
  }

  /**
   * The same click handler serves both buttons and tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
    new android.support.v7.app.AlertDialog.Builder(Radio195597.this)
      .setMessage(message)
      .setPositiveButton(R.string.ok, clickHandler)
      .setNegativeButton(R.string.cancel, clickHandler)
      .setOnCancelListener(cancelHandler)
      .create()
      .show();
  }

  /**
   * First step of sound assignment: it opens the system screen that manages this package's
   * write-settings grant. The answer comes back to onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingPermissionType = requestCode;
    pendingPermissionValue = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingPermissionType = -1;
                              pendingPermissionValue = -1;
                              break;
                          }
                        }
                      }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                          pendingPermissionType = -1;
                          pendingPermissionValue = -1;
                        }
                      });
  }

  /**
   * A null URI counts as not different, so streams without a URI are never queried.
   */
  private boolean isDifferentFromLastBad(String newHtml) {
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

  /**
   * Turns fetched metadata into the info dialog. It is posted to the handler so that the dialog is
   * removed and shown there, after the calling callback returns.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo currentTrackInfo) {
    infoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(GETTING_TRACK_INFO_DIALOG);

            // The shared empty instance is compared by reference, so it produces the same
            // title-only view as a null result.
            if (currentTrackInfo != null && currentTrackInfo != StreamInfo.empty()) {
              // If we have a valid track info, show it

              String lineSeparator = System.getProperty("line.separator");

              // Example: item title "Station" and song title "Tune" give "Station", two line
              // separators, then "Tune"; an empty song title leaves just "Station".
              trackInfoTitle = (currentTrackInfo.getSongTitle().length() > 0) ? (audioItem.title + lineSeparator + lineSeparator + currentTrackInfo.getSongTitle()) : audioItem.title;

              // A non-zero status reads as online; the listener counts and bitrate fill the
              // Shoutcast section.
              int statusId = (currentTrackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
              trackInfoShoutcast = getString(statusId) + lineSeparator +
                getString(R.string.metadata_current_listeners, currentTrackInfo.currentListeners, currentTrackInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, currentTrackInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, currentTrackInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, currentTrackInfo.bitrate);
            } else {
              trackInfoTitle = audioItem.title;
              trackInfoShoutcast = "";
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);

            isDifferentFromLastBad(audioItem.uri);
          }
        });
    }
  }

  /**
   * Hands the playlist to the audio service and starts playing the track at the given position.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
    if (audioItem == null)
      return;

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the title view makes syncPlayerState show the new track's title.
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same intent, and onServiceConnected
      // then syncs the screen.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else
        syncPlayerState();
    }
  }

  /**
   * Hands the chosen track to SetRingtoneService as ringtone (1), notification (2) or alarm (4).
   * It needs mounted external storage and a track that is not a live stream, and a ringtone also
   * needs a phone. Each failed check shows a toast.
   */
  private void startSetRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (hasPhoneService() || ringtoneType != 1) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps sound type 1 to the ringtone name, 2 to the notification-sound name and 4 to the
   * alarm-sound name; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int nameId;
    if (ringtoneType != 4) {
      switch (ringtoneType) {
        case 1:
          nameId = R.string.ringtone;
          break;
        case 2:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Before API 23 there is no per-app write-settings grant to check, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as having phone service; otherwise any phone type other than
   * NONE does.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override public String [] getParentClassNamesArray () {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable () {
    return parentResolver.isReachable(this, "material");
  }

  @Override protected String getActivityTypeForAnalytics () {
    return "Radio";
  }

  @Override protected String getActivityTitleForAnalytics () {
    return getString(R.string.Radio195597_activity_title);
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * True when the service is bound and holds the same playlist as this activity. Receivers, button
   * updates and transport actions depend on it.
   */
  private boolean isPlaylistActive () {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The content ad is loaded again after the superclass's delayed-ad handling.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
}
