/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents, while a bound
 * AudioCacheService holds download records. Loading and expanding the playlist happen in
 * Radio194786_PlaylistManager. Its broadcasts arrive in PlaylistManagerReceiver, which swaps the
 * new playlist into the list and the service, while AudioServiceReceiver turns playback broadcasts
 * into title, time and button updates. onStart binds both services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Track info is fetched by background
 * tasks behind dialog 3 and shown in dialog 2, and ringtone actions pass through write-settings
 * and storage permission steps before SetRingtoneService is started.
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

public class Radio194786 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean IS_RADIO = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
   * passing this activity and the string "material".
   */
  private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
  /**
   * Stays -1 until onCreate picks StationNames' default index; the share actions use it for
   * fallback text when no track text could be built.
   */
  int stationIndex = -1;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState only while that dialog
   * shows, restored in onCreate and applied by onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog (id 2). fillTrackInfo writes all six and onPrepareDialog reads
   * them. They are saved and restored under matching keys so the dialog survives recreation.
   * fillTrackInfo sets artist, album and year to "" on every call, so only restored state can give
   * them content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3), saved as "GettingTrackInfo"
   * so a recreated activity re-runs the fetch, and cleared when the info arrives, fails or is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo.
   */
  TrackInfoTask infoTask;
  /**
   * Compared with a live stream's uri by isNewHtml; when they are equal, onPrepareDialog skips the
   * stream metadata task and shows empty info. Saved and restored under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from Radio194786_PlaylistManager by loading or expanding;
   * onRestart uses it to reload or re-expand, and onStop uses it to save the list.
   */
  private boolean playlistExpandable;
  /**
   * Requests that track 0 start once both the service and the playlist exist; onServiceConnected
   * and updateListAdapter consume it.
   */
  private boolean pendingAutoPlay;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu; expanding its action view shows progress. It is null
   * until the menu is created, or when needRefreshAction removed it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when updateRefreshAction runs before the menu exists; onCreateOptionsMenu then applies the
   * deferred expand. Saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh item in the options menu; only true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Playlist owned by this screen. onServiceConnected may replace it with the service's instance
   * so both share indexes and state.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader pendingLoader;
  /**
   * The seek bar is only looked up by resetProgress. It and trackTitleView are nulled in onStop so
   * the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Play and pause share one slot on screen: updatePlayControls shows exactly one of them.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private View trackInfoView;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and list position carried across the
   * permission dialogs and the write-settings screen; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and reused so messages replace each other.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is true while audioConnection is connected; serviceBinding is true once
   * bindService was requested, so onStart doesn't bind a second time while a bind is in flight.
   * onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Decide which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on
   * them; only sharing is on by default.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flag flipped on each blinker tick; see the blinker field.
   */
  private boolean blinkVisible = false;
  /**
   * Created with no Looper argument, so it posts to the thread that builds the activity, the main
   * thread; background callbacks use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  private CacheSyncTask cacheTask;
  private int toolbarColor;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes priority
   * over pendingAutoPlay and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing; it is saved and
   * restored, and the Stopped handling compares it with the no_track text.
   */
  private String statusText;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Connects to AudioService. Once bound, it refreshes the controls, resumes blinking for a paused
   * track, reconciles the two playlists and performs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceRef.get() may give null, which is why each
      // later step checks audioService.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A paused track of this playlist shows a blinking time, as in AudioServiceReceiver's Paused
      // case.
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that matches ours by isSamePlaylist replaces our instance
        // and the adapter's, so both sides see one current index. A matching one is kept, a
        // non-empty different one is left untouched, and an empty or null one is replaced by ours.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Every path in this class that hands a playlist to the service sets playerType to 3
            // alongside it.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // An explicit autoPlayTrack wins: it plays and clears both auto-play requests. Otherwise
        // pendingAutoPlay starts track 0. Unlike updateListAdapter, this path doesn't check
        // whether the service is already playing.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
          return;
        }
        if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  /**
   * Connects to AudioCacheService. On connect it names "audio_cache.dat" as the current cache file
   * before asking the service to merge and delete "Radio194786_cache.dat"; on disconnect it clears
   * the flag and pendingLoader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio194786_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingLoader = null;
    }
  };
  /**
   * Blinks the elapsed time while paused. Each tick applies the current flag and then flips it, so
   * starting from false the ticks go INVISIBLE, VISIBLE, INVISIBLE.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes position and time text once and reposts itself 1000 ms later only while the service
   * reports playing, so the loop ends by itself after pause or stop. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the repost goes through
        // timeCurrentView.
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
   * Builds share text for one item. A title gets any of artist, album and year in parentheses
   * joined by ", ", and a shareable uri is appended after a space. Without a title the uri alone
   * is used. The text is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; only album "B"
        // gives "Song (B)"; only year gives "Song (1999)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.hasShareableUri()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Step two of setting a sound. It records the request, then either asks for storage write
   * permission, with a rationale dialog when Android suggests one, or, if permission is already
   * granted, starts the work right away. The request code doubles as the permission request code,
   * so onRequestPermissionsResult can finish the same job.
   */
  private void requestPermissionThenSet(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // On the rationale path, the positive button requests the permission with
      // pendingRequestCode, and cancel or negative drops the pending request.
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
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Radio194786.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
    // (alarm), the types ringtoneTypeName accepts.
    switch (requestCode)
    {
    case 1: 
      setRingtoneFromItem(itemIndex, 1);
      break;
    case 2: 
      setRingtoneFromItem(itemIndex, 2);
      break;
    case 3: 
      setRingtoneFromItem(itemIndex, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as its
   * max-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.action.LOAD", null, this, Radio194786_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194786_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Listener target of the info tasks. It clears the fetch state at once, so a later save no
   * longer records a pending fetch, then uses the handler to swap the progress dialog for the
   * filled info dialog on the main thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          // The scroll offset is reset, so a new info dialog opens at the top rather than at a
          // restored position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies the mode to both the screen's and the service's playlist, since they can be separate
   * instances. It persists the mode under PLAYLIST_MODE, where getPlaylistMode reads it first, and
   * toasts only a non-empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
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
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * The service gets the mode through its setter, and the screen's list gets it directly. The
   * REPEAT_MODE value saved here is read back only when a loaded playlist arrives, while an
   * expanded one is given OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Fills the dialog texts from an item and optional stream metadata. Null, or the
   * StreamInfo.empty() instance itself, counts as no metadata, leaving only the item title and
   * description.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo metadata)
  {
    String shoutcastText;
    if ((metadata != null) && (metadata != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // A non-empty song title is added below the item title after two line separators; otherwise
      // the title stays as it is.
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // Five lines: status (online when status is non-zero), current and unique listeners, peak,
      // max and bitrate, joined with the system line separator and without a trailing one.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * One click listener serves both buttons, so each caller switches on which; the cancel listener
   * covers back-button dismissal.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Shows pause only when playing is true and the service holds this screen's playlist; in every
   * other case play is shown. Buttons are looked up lazily.
   */
  private void updatePlayControls(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  // Returns true if the cached file for the given path is present on disk
  private boolean cachedFileExists(String path)
  {
    return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getFilePath(path)).exists());
  }
  
  /**
   * True for a non-null value that differs from lastBadHtml; a null lastBadHtml makes every
   * non-null value new.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }
  
  /**
   * Step one of setting a sound when Settings.System.canWrite is false. After confirmation it
   * opens the system write-settings screen for this package with request code 50, and
   * onActivityResult resumes with requestPermissionThenSet if writing is now allowed.
   */
  private void requestWriteSettingsThenSet(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
          startActivityForResult(intent, 50);
          return;
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the new playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // Without a service playlist, the new list is handed over with no index reconciliation.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // isIdentical skips the index step when the service already holds this very instance.
        // Callers assign playlist to newPlaylist before calling, so this compares against the new
        // list.
        if (!servicePlaylist.isIdentical((Object)playlist))
        {
          // A service list that doesn't match the new one by isSamePlaylist is left in place, and
          // the method returns without handing anything over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is reused unless it is -1 or points at another item than the
          // service's current one. Then the current item is searched in the new list, by item
          // first and by uri second. Example: service index -1, current uri at position 5 of the
          // new list, so index 5 is set.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list whenever a service list exists
        // and isn't a different playlist.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  /**
   * One Toast is reused so quick messages replace each other instead of queueing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Colours the playback controls. An argument of -1 asks for the toolbar theme's text colour, and
   * if the theme attribute is missing primaryColor keeps its earlier value. Play, pause and stop
   * icons are tinted with SRC_IN, and the title and time texts take the same colour.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
        primaryColor = color;
      }
    }
    else
    {
      primaryColor = color;
    }
    // secondaryColor starts as primaryColor and becomes the themed accent colour when the toolbar
    // theme resolves.
    secondaryColor = primaryColor;
    int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Final step of setting a sound. In order it checks that external storage is mounted, that a
   * playlist exists, that the index is valid, that the item isn't a live stream, and, for
   * ringtones only, that the device is a phone. Each failure shows a long toast; success hands
   * item, folder and type to SetRingtoneService.
   */
  private void setRingtoneFromItem(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasCellularPhone()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Looks the time view up lazily; with no such view in the layout the text is dropped.
   */
  private void setTimeText(String text)
  {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }
  
  /**
   * Sets the current index on the screen's playlist first. Playback starts only when the adapter
   * has an item there and the service is known; otherwise only the index moves. On start it hands
   * the playlist to the service and sends the play action with the index.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing text,
      // since it sets the title only while that view is null.
      trackTitleView = null;
      // When unbound, the same play intent is used to bind, and the refresh then happens in
      // onServiceConnected.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  /**
   * Records the text in statusText even when the view can't be found, so it can be saved and
   * compared later.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  private static Playlist.RepeatMode defaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Maps ringtone type 1 to the ringtone name, 2 to the notification name and 4 to the alarm name;
   * any other value throws IllegalArgumentException, so callers pass only these three.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * Yields "radio_event"; the call sites discard the result.
   */
  private static String analyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Starts a fresh expansion. It builds a playlist description with AUTOMATIC expand mode, the
   * saved shuffle mode and repeat OFF, stores it in the manager before the service starts, and
   * sends the resource array ids with SAVE_AFTER_EXPANDING. The result arrives as
   * PLAYLIST_EXPANDED, and the refresh action shows progress meanwhile.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194786_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio194786/radio_playlist_586937_236164_194786";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio194786_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194786_track_files);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194786_track_titles);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194786_track_descriptions);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194786_track_types);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194786_playlist.json");
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }
  
  /**
   * Shows the playlist in the list and scrolls to the saved listIndex, 0 by default. The adapter
   * is created once and later only given the new playlist.
   */
  private void updateListAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194786));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    // Auto-play starts only if the service is stopped, or paused on another playlist. Example:
    // autoPlayTrack 2 with the service paused on this same list plays nothing, yet autoPlayTrack
    // still resets to -1.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no explicit track and no pending request there is nothing to start, and the method
        // returns before pendingAutoPlay is touched.
        if (!pendingAutoPlay) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }
  
  /**
   * A separate preferences file from getPreferences(Context.MODE_PRIVATE), which holds the list position. Shuffle and
   * repeat modes are stored here.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Order of precedence: the saved PLAYLIST_MODE, then the screen's playlist, then the service,
   * then SEQUENTIAL. A saved name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null)
    {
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
  
  /**
   * Records the first fully visible row (-1, meaning none, becomes 0) under listIndex, together
   * with the playlist's state name and current track. updateListAdapter reads listIndex back.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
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
   * True when the service's playlist matches this screen's by isSamePlaylist, whether or not audio
   * is playing; most UI updates are gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Stops the blinker and forces the time visible, so a tick that just hid it can't leave it
   * hidden.
   */
  private void stopBlink()
  {
    if ((blinker != null) && (timeCurrentView != null))
    {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Writing system settings needs no special grant below API 23 (M).
   */
  private boolean canWriteSettings()
  {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
  }
  
  /**
   * A missing TelephonyManager is treated as a phone being present.
   */
  private boolean hasCellularPhone()
  {
    // "phone" is the telephony service name; devices with PHONE_TYPE_NONE can't take a ringtone.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Shows refresh progress by expanding the refresh action view. Before the menu exists it sets
   * progressWhenReady instead, and onCreateOptionsMenu repeats the call.
   */
  private void updateRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
      return;
    }
    progressWhenReady = true;
  }
  
  /**
   * Zeroes the seek bar, looked up lazily, and the time text.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  /**
   * Collapses the refresh action if it exists and drops any deferred request.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }
  
  /**
   * Syncs title, time and buttons with the service, but only while it holds this screen's
   * playlist.
   */
  private void refreshPlaybackUi()
  {
    if ((audioService != null) && (isPlayingPlaylist()))
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Removing the callback first keeps a single update loop even when this runs several
        // times.
        if ((audioService.isPlaying()) && (timeCurrentView != null)) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayControls(audioService.isPlaying());
    }
  }
  
  /**
   * The playlist is handed to the manager statically before the SAVE intent starts, so the service
   * finds it when the intent is processed; the outcome is broadcast as PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.action.SAVE", null, this, Radio194786_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194786_playlist.json");
    Radio194786_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlink()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds a row's context menu. The group id selects the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share), and the item id carries the row position;
   * onContextItemSelected decodes both. Ringtone also needs a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneAllowed) && (hasCellularPhone())) {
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
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio194786_activity_title);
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
  
  /**
   * Class names read from a string array resource.
   */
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
    return sharedHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the return from the write-settings screen. If writing is allowed now and a
   * request is pending, the storage permission step resumes; otherwise the request is dropped. The
   * superclass always sees the result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
   * Dispatches control clicks by view id. Play, pause and stop go to the service as actions, and
   * prev and next drive the service only when it holds this playlist. The shuffle indicator
   * toggles its mode, and the repeat indicator steps through the repeat modes. Clicks before the
   * service is bound do nothing for play, pause and stop.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays from the playlist's current index, or 0 when there is no playlist.
        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      // When the service plays something else, prev and next only move this playlist's index and
      // redraw the list, starting nothing.
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Any saved or current mode other than SEQUENTIAL switches to SEQUENTIAL.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, and a missing playlist or mode counts
      // as OFF. Example: ONE_TRACK becomes ALL_TRACKS with a toast.
      Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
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
    }
  }
  
  /**
   * Handles context menu picks by group id, with the list position as item id. An item id of -1
   * and unknown groups go to the superclass. Known groups that can't act fall through to break and
   * still report true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Info: the item is kept in pendingItem, and showDialog(3) shows the progress dialog, where
    // onPrepareDialog starts the fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          item.type.isLiveStream();
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound entries 1 to 3 check write-settings first, then storage permission, and each step may
    // wait for the user before setRingtoneFromItem runs.
    case 1: 
      if (ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          requestPermissionThenSet(1, itemId);
          return true;
        }
        requestWriteSettingsThenSet(1, itemId);
        return true;
      }
      break;
    case 2: 
      if (notificationSoundAllowed)
      {
        if (canWriteSettings())
        {
          requestPermissionThenSet(2, itemId);
          return true;
        }
        requestWriteSettingsThenSet(2, itemId);
        return true;
      }
      break;
    case 3: 
      if (alarmSoundAllowed)
      {
        if (canWriteSettings())
        {
          requestPermissionThenSet(3, itemId);
          return true;
        }
        requestWriteSettingsThenSet(3, itemId);
        return true;
      }
      break;
    case 4: 
      if (shareAllowed)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(itemId);
          if (item != null)
          {
            String text = buildNowPlayingText(item);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    case 11: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          // Download and play. The play intent becomes a PendingIntent for AudioService that the
          // cache service fires once done, carrying index, playlist id, manager prefix, title and
          // a pending load intent so the service can restore the playlist. Each PendingIntent gets
          // its own IdGenerator request code, so they aren't merged.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194786_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
          }
          Intent loadIntent = Radio194786_PlaylistManager.createLoadIntent(this, "Radio194786_playlist.json");
          playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          // With the cache service bound the download is requested directly; otherwise a DOWNLOAD
          // intent starts the service with the autoplay PendingIntent.
          if (service != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(item.uri, false, true, service);
            }
            else
            {
              Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    case 12: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          // Queues a download without autoplay, directly or through a DOWNLOAD intent.
          if (audioCacheService != null)
          {
            audioCacheService.enqueueDownload(item.uri);
            return true;
          }
          Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
          intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }
      break;
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          audioCacheService.cancelDownload(item.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause (16) and stop (17) act only on a playable row of the playlist the service holds.
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayable(itemId)))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayable(itemId)))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 18: 
      // Resets a row's saved progress to 0, stopping playback first when the service is playing
      // this list. The list is redrawn, and true is returned only when an adapter exists.
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayable(itemId)))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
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
      break;
    case 19: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          if (audioCacheService != null)
          {
            // Deletes the cached file, by direct call or by a DELETE intent when the cache service
            // isn't bound.
            audioCacheService.deleteCachedFile(item.uri);
            return true;
          }
          Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
          startService(intent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Builds the screen. It inflates the controls, wires play, pause and stop, sets up the list,
   * restores saved state and reads auto-play from a fresh intent. Then it obtains the playlist: if
   * the manager is idle, an expandable list is requested from it and a fixed one is built from
   * resources at once; if it is busy, the broadcast delivers the list later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio194786_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      // If the stub inflates nothing, it is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }
    // Track info is being restored when the dialog was showing or a fetch was pending; the
    // playlist load below then passes a max age of 0.
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The intent's auto-play extra is read only on a fresh start, so recreation doesn't replay a
    // track.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    if (!Radio194786_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194786_track_types, R.array.Radio194786_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Example: a fresh launch passes 86400000 ms (24 hours); a rotation while track info shows
        // passes 0.
        requestPlaylistLoad((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A fixed playlist is built from the four resource arrays and the saved shuffle mode with
        // repeat OFF, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194786/radio_playlist_586937_236164_194786";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio194786_track_files, R.array.Radio194786_track_titles, R.array.Radio194786_track_descriptions, R.array.Radio194786_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        updateListAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // While the manager works, a fresh start recomputes expandability; a recreated activity
        // keeps the restored flags, and expansion in progress shows refresh progress.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194786_track_types, R.array.Radio194786_track_files);
      }
      if (Radio194786_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    // The volume keys adjust playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
    applyThemeColors(-1);
  }
  
  /**
   * Managed dialogs. Id 2 is the track info dialog, whose content view is kept so onPrepareDialog
   * can fill it, and whose OK and cancel clear showingTrackInfo. Id 3 is an indeterminate progress
   * dialog whose cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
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
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog aborts the task and removes the dialog, so the next
          // request builds a new one.
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Shows the share action always as an icon when enabled, and keeps the refresh item only for
   * expandable playlists. If progress was requested before the menu existed, it is applied now.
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
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        updateRefreshAction();
      }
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
  
  @Override
  protected void onDestroy()
  {
    // A running info fetch is cancelled so it doesn't call back into a destroyed activity.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Options menu actions. Refresh saves the list position, then re-expands the playlist. Repeat
   * entries need a playlist. Share takes text from the service's current track, or else from the
   * playlist's current item, with the station name as fallback. Shuffle entries report not
   * handled, so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaylistPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      if ((audioService != null) && (audioService.hasCurrentTrack()))
      {
        String title = audioService.getNowPlayingText();
        // A now-playing text equal to no_track isn't shared, but a shareable uri is still
        // appended.
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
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
      if (super.onOptionsItemSelected(item)) {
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
    // Saves the list position and playback state on every pause.
    savePlaylistPosition();
    this.retained = false;
  }
  
  /**
   * Fills dialogs just before they show. For id 2, each of five sections appears only when its
   * text is non-empty. For id 3, the fetch for pendingItem starts: stream metadata for live
   * streams, asset metadata for bundled files, remote metadata otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title string.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Scrolling is posted so it runs after the dialog lays out; earlier, the ScrollView
              // has no content height to scroll within.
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
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        // A live stream whose uri equals lastBadHtml skips the network task and shows empty info
        // at once.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener()
            {
              @Override
              public final void onTrackInfo(StreamInfo metadata)
              {
                showTrackInfo(item, metadata);
              }
            });
            this.infoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public final void onTrackInfo(StreamInfo metadata)
          {
            showTrackInfo(item, metadata);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.infoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets live under the playlist folder when one is set. Example: folder "f", uri
            // "a.mp3" opens "f/a.mp3"; with no folder, "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset can't be opened, the info dialog still shows, with only the item's
            // title and description.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask uriTask = new RemoteInfoTask(listener);
        this.infoTask = uriTask;
        uriTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item the progress dialog is dismissed via the handler rather than from
      // inside its own prepare call.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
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
   * Finishes a sound request after the storage prompt. Request codes 1 to 3 map to types 1, 2 and
   * 4. An empty result array, as with an interrupted request, sets nothing. Pending state is
   * cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists on return: status EXPANDED re-expands, and SAVED reloads with a
    // one-day max age.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio194786_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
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
    // Marks a configuration-change recreation; onPause clears it.
    this.retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys here must match the reads in onCreate. The dialog's scroll offset is captured only while
   * it shows; otherwise the last stored value is lost and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Binds AudioService with a START intent and AudioCacheService, each unless already bound or
    // binding. It registers the three local receivers once each, then refreshes the UI with
    // whatever service reference is held; fresh state follows in onServiceConnected.
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if it is not running.
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
      filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Radio194786_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinds and unregisters everything onStart set up, since broadcasts and service calls must
    // stop while the screen is not visible.
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Stops the progress loop, drops the title view and seek bar so they are looked up again,
    // stops blinking and collapses refresh progress.
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopBlink();
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch colour of -1 leaves the controls background unchanged; the text colour is always
    // applied through applyThemeColors, where -1 means the theme colour.
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors AudioService broadcasts in the UI, ignoring all of them while the service holds
   * another playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
        intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title with pause visible and time at zero. Stopped resets
        // progress and clears a real title. Playing restarts the time loop, and Paused starts
        // blinking. The list is then redrawn for every state.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayControls(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayControls(false);
          stopBlink();
          // The title is cleared only when it holds real text, so the no_track message stays
          // visible.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          refreshPlaybackUi();
          updatePlayControls(true);
          stopBlink();
          break;
        case Paused: 
          updatePlayControls(false);
          startBlink();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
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
          setTimeText(TimeFormatter.format(position));
          return;
        }
        // Position defaults to 0 when the extra is missing.
        int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While stopped, a new non-empty text is blanked if a real
        // title is showing, so the title stays empty after stop.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Only ERROR changes the UI, showing its message as the title; TRACK_CHANGED is not acted on
      // here.
      if ((!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) && ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Background pass that reconciles cache records with files on disk and with playback. The
   * activity field must be set before execute. Each row is checked against isCancelled. The result
   * reports whether anything changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio194786 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist the current item is AudioItem.empty(), and samePlaylist is false,
          // so no row gets a playback status.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              // A record marked downloaded but without its file is unmarked. A DOWNLOADED state
              // without the flag gets the flag when the file exists, or is reset to NONE.
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  // A persistent item is marked not downloaded when its file is gone.
                  if (!activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // While downloads are allowed, items QUEUED are enqueued again, but only when downloadable and not
                // live.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING or PLAYING while playing and PAUSED while
              // paused; any other state leaves its record as it is.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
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
        }
        else
        {
          // Without a service only the file-existence checks run; changed becomes true whenever a
          // record is rewritten.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.cachedFileExists(cacheItem.fileName)) {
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
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Redraws only when not cancelled, something changed and the list still exists.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist, sync it
   * with the service, show it and refresh the UI. NOT_LOADED starts an expansion. An ERROR with
   * status ERROR_EXPANDING hides refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = false;
      if (loaded)
      {
        // Decided before the swap, so the new list goes to the service only when it had none or
        // held the previous playlist.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = true;
        }
        String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
        // A loaded list gets the saved repeat mode, falling back to OFF, and the saved shuffle
        // mode; it is also saved again right away.
        Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio194786_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateListAdapter();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused track resumes blinking after the list is replaced.
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = true;
        }
        // An expanded list always starts with repeat OFF; it isn't saved here because the EXPAND
        // request asked the manager to save after expanding.
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio194786_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateListAdapter();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      if ((!"com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.renbelix.narodnamuzika.Radio194786.PlaylistManager.broadcast.ERROR".equals(action)))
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
            hideRefreshAction();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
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
}
