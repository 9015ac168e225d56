/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * Playlists come either straight from resource arrays or from Radio195562_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts hand over a shared playlist that is then reconciled with the
 * service, shown and saved. Service bindings and the three local broadcast receivers are set up in
 * onStart and torn down in onStop. Track details come from background lookups that fill the
 * trackInfo fields, shown first behind progress dialog 3 and then in info dialog 2, and those
 * fields survive recreation through the saved instance state.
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

/**
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's row
 * click and context-menu listener, so list rows report their index straight back to this activity.
 */
public class Radio195562 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so every instance shares one checker; isParentReachable delegates to it with the
   * "material" tag.
   */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
  /**
   * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
   * controls bar.
   */
  private int toolbarColor;
  /**
   * Last text written to the title view by showTrackTitle, kept even when the view is missing so
   * it can be saved and restored across recreation and compared against the no_track string.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy; after an unbind it
   * can still be non-null, so callers that need an attached service also check serviceBound or
   * isPlaylistPlaying.
   */
  private AudioService audioService;
  private Radio195562.AudioServiceReceiver audioReceiver;
  private boolean cacheServiceBound;
  /**
   * Null until cacheConnection connects; several context actions fall back to starting
   * AudioCacheService with an intent while it is null.
   */
  private AudioCacheService audioCacheService;
  private Radio195562.SetRingtoneReceiver ringtoneReceiver;
  private Radio195562.PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so its background loop stops reading this activity's fields.
   */
  private Radio195562.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
   * re-applied in onPrepareDialog; reset to 0 whenever new track info is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what info dialog 2 displays; onPrepareDialog hides any section whose
   * string is null or empty, and all of them are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; non-null means a lookup is pending, which
   * onSaveInstanceState records so onCreate knows one was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose lookup returned nothing; volatile because it is written from
   * a lookup callback and read on the UI thread. A later request for the same URI skips the
   * network lookup.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that needs expanding by the playlist
   * manager; such playlists are loaded, refreshed and saved through that service instead of being
   * built in place.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once the playlist and service are both available; cleared after
   * use.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configurationChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is built or when the refresh item was removed; showRefreshProgress
   * and hideRefreshProgress act on it only when present.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made before the menu item existed, so
   * onCreateOptionsMenu can show it later.
   */
  private boolean refreshPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while info dialog 2 is meant to be visible; cleared by its OK button or cancel, and saved
   * so recreation reopens the lookup flow.
   */
  boolean showingTrackInfo;
  /**
   * The screen's playlist; may be swapped for the service's own instance in onServiceConnected, or
   * for the manager's playlist in PlaylistManagerReceiver.
   */
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheLoader pendingCacheRequest;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate replaces it with the default station index; used for the fallback share
   * text.
   */
  int stationIndex = -1;
  /**
   * ringtoneType and itemIndex carry a pending set-sound request across the permission dialogs and
   * the system settings screen; -1 in either means nothing is pending, and each completion or
   * refusal path resets both.
   */
  private int ringtoneType = -1;
  private int itemIndex = -1;
  /**
   * Overwritten from PodcastPreferences in each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyThemeColor, which then derives tintColor from it.
   */
  private int textColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives;
   * checking both in onStart prevents a second bind while the first is still in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and which of them
   * onContextItemSelected acts on; ringtone, notification and alarm start off, share starts on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Decides whether onCreateOptionsMenu keeps the share item and pins it to the toolbar.
   */
  private boolean shareMenuVisible = true;
  /**
   * Phase of the blink: which visibility the next blinker tick applies to the current-time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted from lookup callbacks
   * run on the UI thread where dialogs may be touched.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display read in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none. It wins over autoPlayPending and is cleared once acted on.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService: on connect it stores the service, refreshes the controls and
   * reconciles the service's playlist with this screen's before any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The service comes out of the binder's reference and may be null, which is why every later
      // step checks it.
      Radio195562.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Radio195562.this.serviceBound = true;
      Radio195562.this.updatePlaybackUi();
      // Resume the paused blink that onStop stopped, but only when the service holds this screen's
      // playlist.
      if ((Radio195562.this.audioService != null) && (Radio195562.this.isPlaylistPlaying()) && (Radio195562.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Radio195562.this.startBlinking();
      // Reconciliation needs both sides; with no playlist yet, PlaylistManagerReceiver does it
      // later through syncServicePlaylist.
      if ((Radio195562.this.playlist != null) && (Radio195562.this.audioService != null))
      {
        Playlist servicePlaylist = Radio195562.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the service already plays the same list, the activity adopts the service's
          // instance so both share one current index and state. A different non-empty service list
          // is left alone.
          if (Radio195562.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Radio195562.this.playlist = servicePlaylist;
            Radio195562.this.audioService.playerType = 3;
            Radio195562.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio195562.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // An empty or missing service playlist is replaced by this screen's list without
          // starting playback.
          Radio195562.this.audioService.setPlaylist(Radio195562.this.playlist);
          Radio195562.this.audioService.playerType = 3;
          Radio195562.this.audioService.setAutoStart(false);
        }
        // An explicit track from the intent takes precedence; both auto-play markers are cleared
        // so the track starts once only.
        if (Radio195562.this.autoPlayTrack >= 0)
        {
          Radio195562.this.playTrack(Radio195562.this.autoPlayTrack);
          Radio195562.this.autoPlayTrack = -1;
          Radio195562.this.autoPlayPending = false;
          return;
        }
        // Without an explicit track, a pending auto-play starts from the first track, index 0.
        if (Radio195562.this.autoPlayPending)
        {
          Radio195562.this.playTrack(0);
          Radio195562.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is cleared; audioService keeps its last reference.
      Radio195562.this.serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService; on connect it stores the service and prepares its cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // Stored before the calls below, which run on the same instance.
      Radio195562.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Radio195562.this.cacheServiceBound = true;
      // The shared cache file name is set first, then this screen's own cache file name is passed
      // to mergeAndDeleteCache.
      Radio195562.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio195562.this.audioCacheService.mergeAndDeleteCache("Radio195562_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Dropping the pending request means it cannot be replayed on a service that is no longer
      // attached.
      Radio195562.this.cacheServiceBound = false;
      Radio195562.this.pendingCacheRequest = null;
    }
  };
  /**
   * Each tick swaps the current-time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps
   * the view's space, so the controls do not shift while it blinks.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio195562.this.currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        // blinkVisible names the state to apply now, then flips for the next tick.
        if (Radio195562.this.blinkVisible)
        {
          timeView = Radio195562.this.currentTimeView;
          visibility = 0;
        }
        else
        {
          timeView = Radio195562.this.currentTimeView;
          visibility = 4;
        }
        timeView.setVisibility(visibility);
        Radio195562.this.blinkVisible = !Radio195562.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once per second while it plays: it writes the position to the seek bar, when
   * present, and to the time label, then reposts itself only if the service still reports playing,
   * so the loop ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // With no service there is nothing to read and the loop stops.
      if (Radio195562.this.audioService == null)
        return;
      if (Radio195562.this.seekBar != null)
      {
        int position = Radio195562.this.audioService.getPosition();
        // A position of -1 means the service has none; the label then shows "0:00".
        if (position != -1)
        {
          Radio195562.this.seekBar.setProgress(position);
          Radio195562.this.showCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Radio195562.this.seekBar.setProgress(position);
          Radio195562.this.showCurrentTime("0:00");
        }
        // Reposted on the seek bar; updatePlaybackUi and onStop remove callbacks from the time
        // view only.
        if (Radio195562.this.audioService.isPlaying())
          Radio195562.this.seekBar.postDelayed(Radio195562.this.progressUpdater, 1000L);
        return;
      }
      // Without a seek bar only the time label is updated, and the loop reposts on that label.
      int position = Radio195562.this.audioService.getPosition();
      if (position != -1)
        Radio195562.this.showCurrentTime(TimeFormatter.format(position));
      else
        Radio195562.this.showCurrentTime("0:00");
      if (Radio195562.this.audioService.isPlaying())
        Radio195562.this.currentTimeView.postDelayed(Radio195562.this.progressUpdater, 1000L);
    }
  };

  /**
   * Builds the "listening to" text for sharing. A titled item becomes "title (artist, album,
   * year)" with absent parts dropped, followed by a space and the URI when the item's URI is
   * shareable; an untitled item uses its URI alone. The result is wrapped in the listening_to
   * string, even when empty.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Example: title "Song", album "B", year "1999" and no artist gives "Song (B, 1999)"; only
        // a year gives "Song (1999)"; no details leave "Song" unbracketed.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // The URI is appended after a space: "Song (A, B, 1999)" with a shareable URI becomes
        // "Song (A, B, 1999) " plus the URI.
        text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          text = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once external storage write permission
   * is held. Types 1, 2 and 3 map to SetRingtoneService sound types 1, 2 and 4. The type is also
   * the permission request code, so onRequestPermissionsResult can finish the same request.
   */
  private void setSoundWithPermissionCheck(int type, int index)
  {
    this.ringtoneType = type;
    this.itemIndex = index;
    // Anything other than PERMISSION_GRANTED asks first and only sets the sound once the result
    // callback arrives.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the platform wants a rationale, a confirm dialog explains first; only its positive
      // button asks for the permission, and any other outcome drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Radio195562.this.ringtoneType = -1;
              Radio195562.this.itemIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // Reads ringtoneType rather than the captured parameter; both hold the same value
              // because it was stored on entry.
              ActivityCompat.requestPermissions(Radio195562.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio195562.this.ringtoneType);
              return;
            default:
              Radio195562.this.ringtoneType = -1;
              Radio195562.this.itemIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Radio195562.this.ringtoneType = -1;
            Radio195562.this.itemIndex = -1;
          }
        });
        return;
      }
      // The pending type and index stay set here; onRequestPermissionsResult uses itemIndex and
      // clears both.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Permission is already held, so the sound is set now; any other type value is ignored.
    switch (type)
    {
    case 1:
      startSetRingtoneService(index, 1);
      break;
    case 2:
      startSetRingtoneService(index, 2);
      break;
    case 3:
      startSetRingtoneService(index, 4);
      break;
    default:
      break;
    }
    // The request is complete, so the pending markers are reset.
    this.ringtoneType = -1;
    this.itemIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist unless it is older than maxAge
   * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.LOAD", null, this, Radio195562_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195562_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Ends a lookup and shows its result: the pending markers are cleared at once so a state save no
   * longer reports a lookup in progress, while the dialog work is posted to the UI thread.
   */
  private void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo trackInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      // Removing dialog 3 closes the progress spinner before dialog 2 opens with freshly applied
      // fields and its scroll reset to the top.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio195562.this.removeDialog(3);
          Radio195562.this.applyTrackInfo(audioItem, trackInfo);
          Radio195562.this.trackInfoScrollY = 0;
          Radio195562.this.showingTrackInfo = true;
          Radio195562.this.showDialog(2);
          Radio195562.this.isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to the screen's playlist and to the service's, then stores it under
   * PLAYLIST_MODE, which getShuffleMode reads back first. commit writes synchronously. The toast
   * appears only for a non-empty message; menu paths pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;
    // Stored in the named audio preferences file, not in the per-activity preferences used for the
    // list position.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Same pattern as setShuffleMode: the service is told through setRepeatMode, the local playlist
   * field is set, and REPEAT_MODE is persisted for PlaylistManagerReceiver to apply to the next
   * loaded playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Fills the info dialog fields for a live stream. Artist, album and year are set empty so
   * onPrepareDialog hides those sections; the description comes from the playlist item.
   */
  private void applyTrackInfo(AudioItem audioItem, StreamInfo trackInfo)
  {
    String shoutcastText;
    // The result is compared by reference with StreamInfo.empty(). Anything else is formatted as
    // stream status and listener counts.
    if ((trackInfo != null) && (trackInfo != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a song title, the station title and song are joined by a blank line: "Station X" and
      // "Now Playing" give "Station X", two line separators, then "Now Playing".
      this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
      // Builds five lines: online when status is non-zero, else offline; current and unique
      // listeners; peak listeners; maximum listeners; bitrate.
      shoutcastText = new StringBuilder()
        .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Empty rather than null, so each hidden section reads the same in onPrepareDialog.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * One click listener serves both buttons, so callers switch on which to tell OK from Cancel;
   * back or outside-tap cancellation goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows exactly one of play and pause when both buttons exist. Pause is shown only when playing
   * is true and the service holds this screen's playlist, so another list playing in the service
   * leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlaylistPlaying();
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise tests for
   * the file at the path the cache service reports. CacheSyncTask calls it from its background
   * thread.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for a non-null URL that differs from the last URL whose live-stream lookup returned
   * nothing; a null lastBadHtml makes every non-null URL new.
   */
  private boolean isNewBadHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Explains why system settings write access is needed and, on OK, opens the platform screen for
   * this package with request code 50. onActivityResult re-checks access and resumes the stored
   * request; Cancel or dismissal drops it.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    this.ringtoneType = type;
    this.itemIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Radio195562.this.ringtoneType = -1;
          Radio195562.this.itemIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          // MANAGE_WRITE_SETTINGS is the system screen where the user grants write access to
          // system settings for one app.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
          Radio195562.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio195562.this.ringtoneType = -1;
          Radio195562.this.itemIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        Radio195562.this.ringtoneType = -1;
        Radio195562.this.itemIndex = -1;
      }
    });
  }

  // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing is handed over without a service or a new list.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // At the call site this.playlist already is newPlaylist, so this asks whether the service
        // still holds a different instance. If so, the service's position is carried over; a
        // service list that is not the same playlist is left untouched.
        if (!servicePlaylist.isIdentical(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service list's index is trusted only if its item matches the service's current
          // item; otherwise the current item is looked up in the new list, first by equality and
          // then by URI.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the service's state lets the rows show playing or paused status for the
        // carried-over track.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // Reached also when the service had no playlist, so a fresh service receives the list here.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is reused, so a quick second message replaces the first instead of queueing.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Colours the play, pause and stop icons and the title and time text. A colour of -1 asks for
   * the toolbar theme's text colour; if the theme attribute is absent, textColor keeps its
   * previous value. tintColor becomes the theme's accent colour with textColor as fallback.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        this.textColor = color;
      }
    }
    else
    {
      this.textColor = color;
    }
    // tintColor starts as the text colour and is replaced only when the toolbar theme resolves.
    this.tintColor = this.textColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0)
      this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
    // SRC_IN paints each icon in the text colour while keeping its alpha shape.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.textColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(this.textColor);
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Starts SetRingtoneService for one playlist item after checking, in order: external storage is
   * mounted, a playlist exists, the index is valid, the item is not a live stream, and, for
   * ringtones only (type 1), the device has telephony. Each failed check shows a long toast and
   * returns.
   */
  private void startSetRingtoneService(int index, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem audioItem;
        if (this.playlist.isValidIndex(index))
          audioItem = this.playlist.getItem(index);
        else
          audioItem = null;
        if (audioItem != null)
        {
          // The toast names the sound type through getSoundTypeName, so soundType must be 1, 2 or
          // 4 here.
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Notification and alarm sounds pass without telephony; only ringtones need it.
          if ((!hasTelephony()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service gets the item, the playlist's asset folder and the sound type; its outcome
          // comes back as a RINGTONE_SET or ERROR broadcast.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the view up lazily; onStop leaves currentTimeView set, so the same view is reused.
   */
  private void showCurrentTime(String time)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(time);
  }

  /**
   * Moves the playlist cursor to index and, if the adapter has an item there and the service
   * exists, hands the playlist to the service and asks it to play that index. The cursor moves
   * even when playback cannot start.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The adapter is checked rather than the playlist so only rows shown in the list can start
    // playback.
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      // updatePlaybackUi writes the title only when trackTitleView is null, so clearing it forces
      // the new track's title to be shown.
      this.trackTitleView = null;
      // When not yet bound, updatePlaybackUi runs later from onServiceConnected instead. The same
      // intent both starts and binds, with BIND_AUTO_CREATE.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Stores the text before touching the view so the status survives when the view is not yet
   * found.
   */
  private void showTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = (TextView)findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound for messages; any
   * other value throws IllegalArgumentException. Menu type 3 is turned into 4 before it reaches
   * here.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Lower-cases the fixed word, giving "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Re-expands the playlist from the resource arrays through the playlist manager, saving to JSON
   * afterwards, and starts the refresh spinner. Completion arrives as PLAYLIST_EXPANDED, which
   * hides the spinner.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195562_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio195562/radio_playlist_586937_236164_195562";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // The expander's playlist is stored as the manager's current playlist before the service
    // starts, so the service works on it; repeat starts OFF and shuffle follows the saved mode.
    Radio195562_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195562_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195562_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195562_track_descriptions);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195562_track_types);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195562_playlist.json");
    // The manager saves the expanded list itself, which is why the EXPANDED handler does not call
    // savePlaylistFile.
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Shows the current playlist, creating the adapter the first time and swapping its list
   * afterwards, restores the saved scroll position, then settles any pending auto-play.
   */
  private void updatePlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio195562));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    // "listIndex" is written by saveListPosition into the same per-activity preferences.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // The auto-play track is played only when the service is stopped, or paused on a different
      // playlist; a service already playing is not interrupted. Either way the request is cleared,
      // so it is tried once.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Example: the intent asks for track 2 while the service plays another list; the service
        // is neither stopped nor paused, so nothing starts and autoPlayTrack returns to -1.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Nothing is pending, so the rest is skipped; autoPlayPending is already false.
        if (!this.autoPlayPending)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
   * getPreferences file used for the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved mode wins; without one the local playlist's mode, then the service's, then
   * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, plus the playlist's state and current track when a playlist
   * exists. Called from onPause and before a refresh so the list can scroll back after reloading.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, as with an empty list; row 0 is stored instead.
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists and holds a playlist that isSamePlaylist considers this
   * screen's; it does not look at whether audio is actually playing. Most service-driven UI
   * updates are gated on it.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Stopping restores VISIBLE so the time is not left hidden mid-blink; nothing happens before the
   * time view has been looked up.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 apps need no runtime grant to write system settings, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as telephony present.
    // Only PHONE_TYPE_NONE counts as absent.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view; without the item yet, it
   * only records the request for onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.refreshPending = pending;
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    showCurrentTime("0:00");
  }

  /**
   * The pending flag is cleared even without a menu item, so a finished refresh is not shown
   * later.
   */
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.refreshPending = false;
  }

  /**
   * Refreshes title, time and buttons, but only when the service holds this screen's playlist.
   * Without a current track the time reads "0:00".
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlaylistPlaying()))
    {
      if (this.audioService.hasCurrentTrack())
      {
        // The title is written only after trackTitleView was cleared, as playTrack and onStop do,
        // so service broadcasts are not overwritten on every refresh.
        if (this.trackTitleView == null)
          showTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getPosition();
        showCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Removing before posting keeps a single progress loop running when this is called
        // repeatedly.
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null))
        {
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        showCurrentTime("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Publishes this screen's playlist to the manager, then asks it to write the JSON file; the
   * manager reports PLAYLIST_SAVED.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.SAVE", null, this, Radio195562_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195562_playlist.json");
    Radio195562_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Negative indices from the adapter are ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0)
      return;
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id is the row index, both read back in
   * onContextItemSelected.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only when the row has an item; the sound and share entries do not
        // depend on that.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without telephony, matching the check in
      // startSetRingtoneService.
      if ((this.ringtoneEnabled) && (hasTelephony()))
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio195562_activity_title);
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
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. With access granted and a request
   * pending, the flow continues to the storage permission check; otherwise the request is dropped.
   * The superclass sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.ringtoneType != -1) && (this.itemIndex != -1))
          setSoundWithPermissionCheck(this.ringtoneType, this.itemIndex);
      }
      else
      {
        this.ringtoneType = -1;
        this.itemIndex = -1;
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
   * Handles the transport controls. Play hands the playlist to the service and plays its current
   * index; prev and next drive the service when it holds this playlist and otherwise only move the
   * local cursor; shuffle and repeat change the stored modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    // A null view returns early above, and an unknown id falls through every branch without
    // effect.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Starts at the playlist's current index, or 0 when there is no playlist.
        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // When another list occupies the service, only the local cursor moves and the rows are
      // redrawn to show it.
      if (isPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist treated as OFF.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  /**
   * Dispatches context actions. The item id is the row index and the group id the action; an item
   * id of -1 goes to the superclass. Apart from unknown groups 11 and above, which also go to the
   * superclass, every path returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      // Group 6 is handled in the else branch below; every other group goes through the switch.
      if (groupId != 6)
      {
        Intent shareIntent = null;
        boolean removed = false;
        // The label lets the download cases leave both switches at once and fall through to the
        // final return true, skipping the shared tail after the inner switch.
        groups: switch (groupId)
        {
        // Setting a sound first needs system settings write access, then storage permission; a
        // disabled feature just breaks out.
        case 1:
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermissionCheck(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (this.notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermissionCheck(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (this.alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermissionCheck(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        // Share builds the same "listening to" text as the options menu and offers it to any app
        // accepting plain text.
        case 4:
          if (this.shareEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                String text = buildNowPlayingText(audioItem);
                // An empty share text falls back to "listening to" plus the station name for
                // stationIndex.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default:
          // Groups 11 to 19 are download and per-row playback actions; unknown groups go to the
          // superclass.
          switch (groupId)
          {
          // Group 11 downloads a non-live, downloadable track and plays it when the download
          // finishes, by handing the cache service a PendingIntent that starts AudioService on
          // that track.
          case 11:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                // Fresh request codes keep each PendingIntent distinct, so a later one does not
                // replace an earlier one with matching intent data.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195562_PlaylistManager.getPrefix());
                if ((title != null) && (!title.isEmpty()))
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                Intent loadIntent = Radio195562_PlaylistManager.createLoadIntent(this, "Radio195562_playlist.json");
                // The play intent carries its own PendingIntent for reloading the playlist file,
                // so the service can rebuild the list from the saved file.
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null)
                {
                  // A bound cache service is called directly; otherwise AudioCacheService is
                  // started with the same URI and autoplay intent as extras.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break groups;
          // Group 12 queues a download without autoplay, again directly or through a start intent.
          case 12:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.enqueueDownload(audioItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          // Group 13 cancels a download only when the cache service is bound; there is no intent
          // fallback.
          case 13:
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break groups;
          // Groups 14 and 15 both play the row.
          case 14:
          case 15:
            playTrack(itemId);
            break;
          // Groups 16 and 17 pause or stop only when the row is the service's current track in
          // this playlist.
          case 16:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          // Group 18 resets the row's saved progress to 0, first stopping playback if the row is
          // the current track; rows are redrawn only when something was reset.
          case 18:
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
              {
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                this.audioService.stopPlayback();
                if (this.audioCacheService != null)
                  this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                removed = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                removed = true;
              }
              if (removed)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          // Group 19 deletes the cached file, directly or through a DELETE start intent.
          case 19:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteCachedFile(audioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default:
            return super.onContextItemSelected(menuItem);
          }
          // Reached only by inner-switch breaks: groups 14 and 15, and group 11 after a download
          // was started.
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
        // lookup that fills dialog 2.
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Inflates the controls, sets up the list, restores track info and refresh state, then builds
   * the playlist in place or starts the playlist manager, depending on whether the list needs
   * expanding and whether the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio195562_activity_title);
    // The controls come from a ViewStub swapped to the radio_controls layout.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the id declared in the inflated layout instead of replacing it with the
      // stub's.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = (ImageButton)findViewById(R.id.stop);
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Only the -1 marker is replaced.
    if (this.stationIndex == -1)
      this.stationIndex = StationNames.getDefaultIndex(this);
    boolean trackInfoPending;
    // A lookup counts as pending when the info dialog was showing or an item was being looked up;
    // this decides the playlist max age below. Keys must match those in onSaveInstanceState.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        showTrackTitle(this.statusText);
      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // Intent extras are read only on a fresh start, so recreation does not replay an auto-play
    // request.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable list is loaded from the saved file; otherwise the
    // list is built in place from the resource arrays and shown at once.
    if (!Radio195562_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195562_track_types, R.array.Radio195562_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // 86400000 ms is 24 hours; with the info dialog or a lookup carried over from the previous
        // instance, 0 is passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Same settings as expandPlaylist, but the expander reads the four resource arrays itself
        // and no service is involved.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195562/radio_playlist_586937_236164_195562";
        Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio195562_track_files, R.array.Radio195562_track_titles, R.array.Radio195562_track_descriptions, R.array.Radio195562_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
        loadedExpander.ownerClassName = getClass().getName();
        this.playlist = loadedExpander.build();
        updatePlaylistView();
      }
    }
    else
    {
      // The manager is busy and will deliver the playlist by broadcast; on a fresh start the
      // expandable and refresh flags are computed here, since no saved state supplies them.
      if (savedInstanceState == null)
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195562_track_types, R.array.Radio195562_track_files);
      if (Radio195562_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // The hardware volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Reads the default display through the window manager service.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // -1 requests the toolbar theme's text colour until onToolbarSwatchReady supplies one.
    applyThemeColor(-1);
  }

  /**
   * Dialog 2 is the track info view and dialog 3 the lookup progress spinner; onPrepareDialog
   * fills 2 and starts the lookup for 3.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll offset.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Radio195562.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Radio195562.this.showingTrackInfo = false;
        }
      }).create();
    // Indeterminate because the lookups report no progress.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling interrupts the lookup and removes the dialog so the next showDialog(3)
          // builds a fresh one.
          if (Radio195562.this.trackInfoTask != null)
          {
            Radio195562.this.trackInfoTask.cancel(true);
            Radio195562.this.trackInfoTask = null;
            Radio195562.this.trackInfoItem = null;
            Radio195562.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is pinned to the toolbar or removed; the refresh item is kept only for
   * expandable playlists, and a progress request made before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible)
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
    // refreshMenuItem is assigned before showRefreshProgress so the pending request expands the
    // item instead of being recorded again.
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshPending)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels the lookup so its callback does not post dialog work after the activity is gone.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items left unhandled are passed to the superclass; shuffle items fall into that group even
   * after changing the mode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    // Only shows the no_current_track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Position is saved before expanding so the list can scroll back once the refreshed playlist
    // is shown.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Prefers the service's now-playing text, skipping the no_track placeholder, plus the current
    // item's URI when shareable; otherwise the playlist's current item text; otherwise the station
    // name.
    case R.id.share:
      String text = "";
      // Example: now-playing text "Song" with a shareable URI gives listening_to("Song"), a space,
      // and the URI.
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    // Passes null, so no toast is shown for menu changes.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(menuItem))
        return true;
      return false;
    }
    return true;
  }

  /**
   * Saving here keeps the list position even if the process is stopped before onStop.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    this.configurationChanging = false;
  }

  /**
   * For dialog 2, fills each section and hides any with empty text. For dialog 3, starts the
   * matching lookup: stream statistics for live streams, tags from a bundled asset for asset
   * items, and remote tags for anything else.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Filled only while showingTrackInfo is set and the view exists; otherwise the dialog shows
      // what it already had.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Heading, divider line and text share one visibility, so an empty field leaves no gap.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the dialog lays out its text and the restored
            // offset can apply.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio195562.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      // No item means nothing to look up, and the spinner is removed below.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A URI whose last lookup found nothing skips the network and goes straight to the
          // dialog with empty statistics.
          if (isNewBadHtml(item.uri))
          {
            this.trackInfoItem = item;
            TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener()
            {
              @Override
              public final void onTrackInfo(StreamInfo info)
              {
                // An empty or null answer marks the URI as bad before showing whatever was found,
                // so the next request for it is answered at once.
                if ((info == null) || (info == StreamInfo.empty()))
                  Radio195562.this.lastBadHtml = item.uri;
                Radio195562.this.showTrackInfoDialog(item, info);
              }
            };
            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          // Live stream already known to return nothing: shows the title and description only.
          showTrackInfoDialog(item, StreamInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        // Shared by the asset and remote lookups; it copies the tags, clears the pending markers
        // at once and posts the dialog switch to the UI thread.
        TrackInfoCallback tagsListener = new TrackInfoCallback()
        {
          @Override
          public final void onTrackInfo(final TrackInfo info)
          {
            // Each tag is null when the lookup failed; the title then falls back to the playlist
            // item's title.
            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
            Radio195562.this.trackInfoTask = null;
            Radio195562.this.trackInfoItem = null;
            if (Radio195562.this.handler != null)
            {
              Radio195562.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio195562.this.removeDialog(3);
                  Radio195562.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                  Radio195562.this.trackInfoAlbum = album;
                  Radio195562.this.trackInfoArtist = artist;
                  Radio195562.this.trackInfoYear = year;
                  Radio195562.this.trackInfoShoutcast = "";
                  Radio195562.this.trackInfoDescription = item.description;
                  Radio195562.this.trackInfoScrollY = 0;
                  Radio195562.this.showingTrackInfo = true;
                  Radio195562.this.showDialog(2);
                }
              });
            }
          }
        };
        // Asset items are read through an AssetFileDescriptor.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
          this.trackInfoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the lookup is abandoned and the dialog shows the
            // item's own title and description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio195562.this.showTrackInfoDialog(item, StreamInfo.empty());
                }
              });
            }
            return;
          }
        }
        // Any other item is looked up remotely by its URI.
        RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // Posted so the removal runs after the current showDialog(3) call returns.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio195562.this.removeDialog(3);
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
   * Request codes 1, 2 and 3 are the sound types from setSoundWithPermissionCheck, mapped to sound
   * types 1, 2 and 4. An empty result array, as when the request is interrupted, or a denial does
   * nothing. The pending request is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtoneService(this.itemIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtoneService(this.itemIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtoneService(this.itemIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.ringtoneType = -1;
    this.itemIndex = -1;
  }

  /**
   * Only for expandable playlists: EXPANDED status re-runs the expansion, while SAVED reloads the
   * file if it is no older than 24 hours.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio195562_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves track info fields, refresh flags and the status text under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing; otherwise the last
    // stored value is written by nothing here and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services and registers the three local receivers, each only if not already done,
   * then refreshes the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamMode = PodcastPreferences.getPlayerType(this);
    // The START intent creates the service if needed; onServiceConnected finishes the setup.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache connection sets cacheServiceBound when it connects.
    if (!this.cacheServiceBound)
    {
      bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Local broadcasts stay inside this process; the receiver reacts only while the service holds
    // this screen's playlist.
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new Radio195562.AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Radio195562.SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Radio195562.PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then releases
   * everything onStart acquired and stops the timers.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // Skipping the save while the manager is busy avoids writing the file while the manager may
    // still be producing it.
    if ((this.playlistExpandable) && (!Radio195562_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylistFile();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // The binding flag is cleared too, so the next onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.currentTimeView != null)
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    // Views are forgotten so the next updatePlaybackUi looks them up and rewrites the title.
    this.trackTitleView = null;
    this.seekBar = null;
    // onServiceConnected restarts the blink if playback is still paused.
    stopBlinking();
    hideRefreshProgress();
  }

  /**
   * A background colour of -1 leaves the controls bar as it is; the foreground colour always goes
   * to applyThemeColor, where -1 means the theme's text colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist;
   * NOT_LOADED falls back to expanding from resources; an expansion error hides the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = false;
      if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist, before it is replaced: the service gets the new list
        // when it has none or held this screen's previous one.
        if ((Radio195562.this.audioService != null) && ((Radio195562.this.audioService.getPlaylist() == null) || (Radio195562.this.audioService.getPlaylist().isSamePlaylist(Radio195562.this.playlist))))
          updateService = true;
        String savedRepeat = Radio195562.this.getAudioPreferences().getString("REPEAT_MODE", null);
        Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio195562.this.getShuffleMode();
        // Nothing changes if the manager holds no playlist.
        Playlist loadedPlaylist = Radio195562_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // A loaded list always gets the saved repeat mode (OFF when none is saved) and the
          // current shuffle mode before reaching the service and the view. It is then saved back to
          // file.
          Radio195562.this.playlist = loadedPlaylist;
          Radio195562.this.playlist.repeatMode = repeatMode;
          Radio195562.this.playlist.shuffleMode = shuffleMode;
          Radio195562.this.syncServicePlaylist(Radio195562.this.playlist);
          Radio195562.this.updatePlaylistView();
          Radio195562.this.savePlaylistFile();
          if (updateService)
          {
            Radio195562.this.audioService.setPlaylist(Radio195562.this.playlist);
            Radio195562.this.audioService.playerType = 3;
          }
          Radio195562.this.updatePlaybackUi();
          if ((Radio195562.this.audioService != null) && (Radio195562.this.isPlaylistPlaying()) && (Radio195562.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Radio195562.this.startBlinking();
        }
        return;
      }
      // No usable saved file, so the list is rebuilt from the resource arrays.
      if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio195562.this.expandPlaylist();
        return;
      }
      // Like LOADED, but repeat is forced OFF and no save is started here, since the manager saves
      // after expanding.
      if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio195562.this.audioService != null) && ((Radio195562.this.audioService.getPlaylist() == null) || (Radio195562.this.audioService.getPlaylist().isSamePlaylist(Radio195562.this.playlist))))
          updateService = true;
        // Unlike LOADED, the saved REPEAT_MODE is not applied.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio195562.this.getShuffleMode();
        Playlist expandedPlaylist = Radio195562_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio195562.this.playlist = expandedPlaylist;
          Radio195562.this.playlist.repeatMode = repeatMode;
          Radio195562.this.playlist.shuffleMode = shuffleMode;
          Radio195562.this.syncServicePlaylist(Radio195562.this.playlist);
          Radio195562.this.updatePlaylistView();
          if (updateService)
          {
            Radio195562.this.audioService.setPlaylist(Radio195562.this.playlist);
            Radio195562.this.audioService.playerType = 3;
          }
        }
        Radio195562.this.hideRefreshProgress();
        return;
      }
      // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING needs work, hiding the spinner.
      // A name that is not a PlaylistStatus constant makes valueOf throw.
      if ((!"com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Radio195562.this.hideRefreshProgress();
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

  /**
   * Mirrors AudioService broadcasts onto the controls: state changes update buttons, blink and
   * list rows; position and now-playing text update the labels; errors replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another screen's playlist are ignored entirely.
      if (!Radio195562.this.isPlaylistPlaying())
        return;
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the pause button, stops blinking and zeroes the progress before audio
        // starts.
        case Preparing:
          if (Radio195562.this.audioService != null)
            Radio195562.this.showTrackTitle(Radio195562.this.audioService.getNowPlayingText());
          Radio195562.this.updatePlayPauseButtons(true);
          Radio195562.this.stopBlinking();
          if (Radio195562.this.seekBar != null)
            Radio195562.this.seekBar.setProgress(0);
          Radio195562.this.showCurrentTime("0:00");
          break;
        // Stopped clears the title unless it already shows the no_track text.
        case Stopped:
          Radio195562.this.resetProgress();
          Radio195562.this.updatePlayPauseButtons(false);
          Radio195562.this.stopBlinking();
          if ((Radio195562.this.statusText != null) && (!Radio195562.this.statusText.equals(Radio195562.this.getString(R.string.no_track))))
            Radio195562.this.showTrackTitle("");
          break;
        case Playing:
          Radio195562.this.updatePlaybackUi();
          Radio195562.this.updatePlayPauseButtons(true);
          Radio195562.this.stopBlinking();
          break;
        case Paused:
          Radio195562.this.updatePlayPauseButtons(false);
          Radio195562.this.startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so their playing indicators follow the
        // service.
        RecyclerView.Adapter adapter = Radio195562.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // A missing position extra reads as 0, shown as "0:00".
      if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio195562.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
          Radio195562.this.seekBar.setProgress(position);
          Radio195562.this.showCurrentTime(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
        Radio195562.this.showCurrentTime(TimeFormatter.format(position));
        return;
      }
      // Empty or missing text becomes the no_track string.
      if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          // While stopped, a new text is blanked unless the title currently shows no_track, so a
          // stopped screen is not refilled with the old track's name.
          if ((Radio195562.this.audioService != null) && (Radio195562.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio195562.this.statusText != null) && (!Radio195562.this.statusText.equals(Radio195562.this.getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = Radio195562.this.getString(R.string.no_track);
        }
        Radio195562.this.showTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED is received but needs no work here.
      if ((!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) && ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio195562.this.showTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles the cache service's records for each playlist item with the files on disk and with
   * playback, off the UI thread. It returns whether any record changed, and onPostExecute then
   * redraws the list.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist and services are read from the background thread.
     */
    Radio195562 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      // Needs both a playlist and a bound cache service; otherwise it reports no change.
      if ((playlist != null) && (this.activity.audioCacheService != null))
      {
        // The network check is read once, before the loop, and is not updated while it runs.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // isCurrent is only acted on together with playlistPlaying, so the placeholder from
          // AudioItem.empty() matters only for the comparison itself.
          AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // Checks isCancelled on each item so onStop's cancel ends the loop early.
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(index);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // A record flagged downloaded whose file is gone loses the flag.
                if (cacheItem.downloaded)
                {
                  // A record marked downloaded is cleared when its file is missing.
                  if (!this.activity.cachedFileExists(cacheItem.fileName))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // State DOWNLOADED without the flag: an existing file sets the flag, a missing
                  // one resets the state to NONE.
                  if (this.activity.cachedFileExists(cacheItem.fileName))
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued records are re-queued only when the network check allowed downloads and
                // the item is downloadable and not live.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playlistPlaying) || (!isCurrent)))
                {
                  // A record marked playing or streaming that is not the service's current track
                  // of this playlist is marked STOPPED.
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; any other service state leaves it unchanged.
              if ((playlistPlaying) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the file checks run; playback states are left alone.
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(index);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (this.activity.cachedFileExists(cacheItem.fileName))
                    continue;
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (this.activity.cachedFileExists(cacheItem.fileName))
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws only for a task that finished uncancelled and reported a change.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
