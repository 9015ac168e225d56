/*
 * Builds a playlist screen for audio and radio tracks: it shows a Playlist in a RecyclerView,
 * controls playback through a bound AudioService, and lets an AudioCacheService handle cached
 * files. onCreate either builds the list directly from resource arrays or asks
 * Radio195580_PlaylistManager to load or expand it, and the manager answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new local playlist handed on to the service. onStart
 * binds both services and registers three local receivers, and onStop unbinds and unregisters them
 * again. AudioService broadcasts update the title, elapsed time, play/pause buttons and pause
 * blink, but only while the service holds this activity's playlist. Setting a ringtone keeps its
 * request in pendingRequestCode and pendingRequestType across the settings screen, the permission
 * dialog and their callbacks, and track details pass from progress dialog 3 through a metadata
 * task to info dialog 2.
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
import android.text.format.DateUtils;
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

public class Radio195580 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean enabled = true;
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable is its only
    * user here and asks it about the "material" parent.
    */
   private static ParentChecker reachabilityChecker = new ParentChecker();

   /**
    * The value -1 means no station chosen yet; onCreate replaces it with
    * StationNames.getDefaultIndex, and the share paths use the station name as fallback text.
    */
   int stationIndex = -1;
   /**
    * Text shown by track info dialog 2. showTrackInfo fills these fields before calling
    * showDialog, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
    * carry them across recreation so a dialog that was open can be rebuilt with the same text.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
       trackInfoShoutcast, trackInfoDescription;
   /**
    * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the
    * view, onCreate restores it, and onPrepareDialog applies it with a posted scrollTo;
    * showTrackInfo resets it to 0 for new content.
    */
   int scrollPosition;
   /**
    * Item whose details are being fetched. The context menu sets it before showDialog(3),
    * onPrepareDialog reads it to start the fetch, and showTrackInfo or a cancel clears it; it is
    * parcelled into the saved state so a fetch that was pending can restart after recreation.
    */
   AudioItem pendingTrack;
   /**
    * The running metadata fetch; it is kept so the progress dialog's cancel listener and onDestroy
    * can cancel it, and showTrackInfo drops it once a result is shown.
    */
   TrackInfoTask metadataTask;
   /**
    * Holds the HTML body last reported by a stream info download error; isNewHtmlContent compares
    * against it. Declared volatile so a write made on one thread is seen by another that reads it
    * later.
    */
   volatile String lastBadHtml;
   /**
    * Holds 1, 2 or 3 for ringtone, notification or alarm, the same values the context menu uses as
    * group ids and that are passed as the permission request code; -1 means nothing is pending,
    * and both pending fields are always reset together.
    */
   private int pendingRequestCode = -1;// the pending request, kept until a permission request is answered
   private int pendingRequestType = -1;// the list index of the pending request
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast reused by showToast, so successive messages update the same Toast object instead of
    * creating a new one each time.
    */
   private Toast toast = null;
   /**
    * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
    */
   private int toolbarColor;
   /**
    * Replaced by applyToolbarTheme; it colours the play, pause and stop icons and the title and
    * elapsed time text.
    */
   private int textColor = 0xdfffffff;
   private int tintColor = 0xdfffffff;
   /**
    * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
    * bindService is called, so onStart does not bind a second time while a connection is still on
    * its way.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags decide which entries onCreateItemContextMenu adds and whether
    * onContextItemSelected acts on them; the ringtone entry additionally needs hasPhoneService.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   /**
    * Controls the Share entry in each track's context menu, separate from the toolbar share item
    * governed by shareMenuEnabled.
    */
   private boolean shareEnabled = true;
   /**
    * True when the resource arrays describe a playlist that Radio195580_PlaylistManager must load
    * or expand. It decides the load path in onCreate, the save in onStop and the reload in
    * onRestart, and it is kept in the saved state.
    */
   private boolean playlistExpandable;
   private boolean shareMenuEnabled = true;
   /**
    * Toggled on each blink tick; its current value is the visibility applied to the time view
    * before the flip.
    */
   private boolean blinkVisible = false;
   /**
    * When true, track 0 is played once both the service and the playlist are available;
    * autoPlayTrack, when set, takes precedence over it.
    */
   private boolean autoPlayPending;
   private boolean configChanging;

   // Track info dialog UI
   private View trackInfoView;
   /**
    * True while dialog 2 should show track details. The dialog's OK and cancel listeners clear it,
    * onPrepareDialog fills the views only while it is set, and it is saved so the dialog content
    * survives recreation.
    */
   boolean showingTrackInfo;
   /**
    * Refresh menu item, kept only when refreshNeeded; showRefreshAction expands its action view
    * and hideRefreshAction collapses it.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when a spinner was requested before the menu item existed; onCreateOptionsMenu replays
    * the request and clears it through showRefreshAction.
    */
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps the refresh item; only expandable playlists set it.
    */
   private boolean refreshNeeded;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;

   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
    * saved and compared with the no_track string.
    */
   private String statusText;
   /**
    * The playlist shown in the list. It can be replaced by the service's instance in
    * onServiceConnected or by the manager's list in PlaylistManagerReceiver, so other code should
    * not hold on to an older reference.
    */
   private Playlist playlist;
   /**
    * A no-argument Handler binds to the looper of the thread creating the activity, so runnables
    * posted here run on the UI thread.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once, in
    * onServiceConnected or refreshPlaylistAdapter, and reset to -1 after use.
    */
   private int autoPlayTrack = -1;
   private CacheLoader pendingLoader;
   /**
    * Cache reconciliation task; onStop cancels it and drops the reference.
    */
   private CacheSyncTask metadataAsyncTask;
   /**
    * Taken in onCreate, before onStart uses it to register receivers and onStop uses it to
    * unregister them.
    */
   private LocalBroadcastManager broadcastManager;

   // --- Music controls ---
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   /**
    * Views are looked up lazily and cached. refreshPlayerUi sets the title only while
    * trackTitleView is null, so playTrackAt and onStop clear this field to force the next refresh
    * to write a fresh now-playing title.
    */
   private TextView trackTitleView;

   // --- Service ---
   private AudioService audioService;// the media player service
   /**
    * Registered in onStart and unregistered and cleared in onStop; the null check in onStart
    * avoids a second registration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService cacheService;// the audio file transfer service
   /**
    * Cleared when the connection drops or onStop unbinds, which lets the next onStart bind again.
    */
   private boolean cacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /*
   ####################################################################################################
   #
   #   Service Connection Methods
   #
   ####################################################################################################
   */

   // This is called after we call bindService().
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // Unwraps the service instance from the binder's serviceRef; the null checks below allow
         // for get() returning nothing.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // onStart already refreshed the UI before the service was known; this second call fills
         // in title, time and buttons now that state can be read.
         refreshPlayerUi();

         // The receiver only starts the blink when a Paused broadcast arrives, so a playlist that
         // was already paused before this connection needs the blink started here.
         if ((audioService != null) && isPlaylistPlaying() &&
             (audioService.getState() == AudioService.PlaybackState.Paused))
         {
            if (blinkTimer != null)
               blinkTimer.start();
         }

         if ((playlist != null) && (audioService != null))
         {
            // The service might already be playing a playlist, in which case we just want to make that
            // our local playlist so that any changes the service made won't be lost.

            Playlist servicePlaylist = audioService.getPlaylist();

            // An empty service playlist is replaced by the local one. Every hand-over in this
            // class sets playerType to 3 and turns auto-start off together with setPlaylist.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               // The service's instance is adopted so this activity and the service edit the same
               // object from now on; when the service holds a different playlist neither branch
               // runs and the service keeps its own.
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoStart(false);

               // Replace the playlist
               PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
               // The adapter must be pointed at the adopted instance, or rows would keep reading
               // the replaced local object.
               if (playlistAdapter != null)
                  playlistAdapter.setPlaylist(servicePlaylist);
            }

            // If a specific track in the playlist was passed in, begin playing it.
            if (autoPlayTrack >= 0)
            {
               // Both markers are cleared after playing so a later reconnect does not start the
               // track again; an explicit track index wins over the pending play of track 0.
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the bound flag changes here; the audioService reference itself is left as it was.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The cache service reference is stored first because both calls below and
         // cachedFileExists go through it.
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // setCurrentFile is called before mergeAndDeleteCache, and both file names are passed to
         // the service, which decides what to do with them.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDeleteCache("Radio195580_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         // The loader reference is dropped together with the binding.
         pendingLoader = null;
      }
   };

   /*
   ####################################################################################################
   #
   #   Utility Methods
   #
   ####################################################################################################
   */

   private String describeTrack(AudioItem item)
   {
      // Builds the share line for one item. Example: title "Song", artist "A", no album, year
      // "1999", no shareable URI gives "Song (A, 1999)", which is then passed as the argument of
      // the listening_to string.
      String trackName = "";

      // with ShoutCast, there may not be tags

      if (item != null)
      {
         String title = item.title;

         // With no title the URI is used alone; with neither, trackName stays empty and only the
         // listening_to format is returned.
         if ((title != null) && (title.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistExists = ((artist != null) && (artist.length() > 0));
            boolean albumExists = ((album != null) && (album.length() > 0));
            boolean yearExists = ((year != null) && (year.length() > 0));

            // The parenthesised part appears only if at least one of artist, album and year is
            // non-empty, and the pieces are joined with ", " in that fixed order.
            if (artistExists || albumExists || yearExists)
            {
               title += " (";

               if (artistExists)
               {
                  title += artist;

                  if (albumExists)
                     title += ", " + album;

                  if (yearExists)
                     title += ", " + year;
               }
               else if (albumExists)
               {
                  title += album;

                  if (yearExists)
                     title += ", " + year;
               }
               else if (yearExists)
                  title += year;

               title += ")";
            }

            // On this path title is never empty, so a shareable URI is always appended after a
            // single space.
            if (item.hasShareableUri())
            {
               if (title.length() > 0)
                  title += " ";

               title += item.uri;
            }

            trackName = title;
         }
         else
         {
            String url = item.uri;
            if ((url != null) && (url.length() > 0))
               trackName = item.uri;
         }
      }

      return getString(R.string.listening_to, trackName);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void requestRingtoneWithPermission(int ringtoneType, int listIndex)
   {
      // Both pending fields are stored first because the rationale dialog and
      // onRequestPermissionsResult finish the request asynchronously and read them back.
      pendingRequestCode = ringtoneType;
      pendingRequestType = listIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
      {
         // The explanation dialog appears only when the system reports a rationale should be
         // shown; OK requests the permission with the stored code, while Cancel or dismissing
         // clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                   @Override
                   public final void onClick(DialogInterface dialog, int button)
                   {
                      switch (button)
                      {
                         case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio195580.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                      }
                   }
                },
                new DialogInterface.OnCancelListener() {
                   @Override
                   public final void onCancel(DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingRequestType = -1;
                   }
                });
         }
         else
         {
            // No rationale needed: the ringtone type itself is the request code, so
            // onRequestPermissionsResult can map it back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
         }
      }
      else
      {
         // Permission already held: types 1, 2 and 3 map to RINGTONE, NOTIFICATION and ALARM; any
         // other value sets nothing, and the pending fields are cleared either way.
         switch (ringtoneType)
         {
            case 1:
               setRingtoneFor(listIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneFor(listIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneFor(listIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingRequestType = -1;
      }
   }

   private void loadPlaylistFromCache(long maxAgeMillis)
   {
      // Asks the playlist manager service to load the saved playlist file with the given maximum
      // age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
      // PlaylistManagerReceiver expands the list from resources on the second.
      Intent refreshIntent = new Intent("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.action.LOAD", null,
          Radio195580.this, Radio195580_PlaylistManager.class);
      refreshIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
          "Radio195580_playlist.json");
      refreshIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      Radio195580.this.startService(refreshIntent);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
   {
      // Clearing these first marks the fetch as finished, so a later cancel of the progress dialog
      // finds no task to cancel.
      metadataTask = null;
      pendingTrack = null;

      if (handler != null)
      {
         // The dialog work is posted to the UI-thread handler; callers include task listeners and
         // the IOException path of onPrepareDialog.
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // removeDialog discards progress dialog 3 instead of only hiding it, so the next
               // showDialog(3) builds it anew and runs onPrepareDialog to start another fetch.
               removeDialog(3);

               String livePrefix = "";

               // StreamInfo.empty() is compared by identity and treated the same as null: only the
               // item title is shown.
               if ((trackInfo != null) && (trackInfo != StreamInfo.empty()))
               {
                  String newLine = System.getProperty("line.separator");

                  // Example: item title "Radio X" and song title "Tune" give "Radio X", a blank
                  // line, then "Tune".
                  if (trackInfo.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                  else
                     trackInfoTitle = item.title;

                  // Five lines joined by the line separator: online or offline from status
                  // (non-zero counts as online), current and unique listeners, peak, maximum, and
                  // bitrate.
                  livePrefix =
                      getString(trackInfo.status != 0 ? R.string.metadata_status_online
                          : R.string.metadata_status_offline) + newLine +
                      getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                          trackInfo.uniqueListeners) + newLine +
                      getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                      getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                      getString(R.string.metadata_bitrate, trackInfo.bitrate);
               }
               else
                  trackInfoTitle = item.title;

               // These fields must be set before showDialog(2), because onPrepareDialog reads
               // them; artist, album and year are cleared so values from an earlier track do not
               // show.
               trackInfoShoutcast = livePrefix;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               scrollPosition = 0;
               showingTrackInfo = true;

               showDialog(2);

               isNewHtmlContent(item.uri);
            }
         });
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void setPlayOrder(Playlist.ShuffleMode order, String toastText)
   {
      // Local and service playlists may be different objects, so both get the new order. The order
      // is stored under PLAYLIST_MODE, where getPlayOrder reads it back; commit writes
      // synchronously.
      if (playlist != null)
         playlist.shuffleMode = order;

      Playlist servicePlaylist = null;

      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = order;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
         }
      }

      if ((toastText != null) && (toastText.length() > 0))
         showToast(toastText);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
   {
      // The service gets the mode through its setter and the local playlist through its field. The
      // mode is stored under REPEAT_MODE, which the PLAYLIST_LOADED branch reads back when a saved
      // list arrives.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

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

      if ((toastText != null) && (toastText.length() > 0))
         showToast(toastText);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the button argument; the
    * cancel listener covers dismissal by back press or touching outside.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener onCancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

      builder.setMessage(message).setPositiveButton(R.string.ok, listener)
             .setNegativeButton(R.string.cancel, listener)
             .setOnCancelListener(onCancelListener)
             .create().show();
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The pause button shows only while playing and while the service holds this activity's
      // playlist; in every other case the play button shows. Example: the service playing another
      // playlist still leaves play visible here.
      boolean isForPlaylist = (isPlaying && isPlaylistPlaying());

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (isForPlaylist)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (isForPlaylist)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private boolean isNewHtmlContent(String url)
   {
      // False for a null URL or one equal to lastBadHtml, true otherwise.
      return (url != null) && (!url.equals(lastBadHtml));
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private boolean cachedFileExists(String filename)
   {
      // False without a bound cache service or with a null or empty name; otherwise checks for the
      // file at the path the service resolves for that name.
      return (cacheService != null) && (filename != null) && (filename.length() > 0) &&
          (new File(cacheService.getFilePath(filename))).exists();
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void requestWriteSettingsWithPermission(int ringtoneType, int listIndex)
   {
      // Stores the pending request, then offers the system write-settings screen for this package
      // with request code 50; onActivityResult picks the request up again when that screen
      // returns.
      pendingRequestCode = ringtoneType;
      pendingRequestType = listIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener()
          {
             @Override
             public final void onClick(DialogInterface dialog, int button)
             {
                switch (button)
                {
                   case DialogInterface.BUTTON_POSITIVE:
                   {
                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                      startActivityForResult(intent, 50);
                      break;
                   }
                   case DialogInterface.BUTTON_NEGATIVE:
                   default:
                      pendingRequestCode = -1;
                      pendingRequestType = -1;
                      break;
                }
             }
          },
          new DialogInterface.OnCancelListener()
          {
             @Override
             public final void onCancel(DialogInterface dialog)
             {
                pendingRequestCode = -1;
                pendingRequestType = -1;
             }
          });
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void showToast(String text)
   {
      // Empty or null text is ignored, so callers may pass null to skip the toast.
      if ((text != null) && (text.length() > 0))
      {
         if (toast == null)
            toast = Toast.makeText(Radio195580.this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void applyToolbarTheme(int color)
   {
      // 0xffffffff is treated as a request to take the text colour from the toolbar theme; if that
      // theme attribute resolves to 0, textColor keeps its previous value.
      if (color == 0xffffffff)
      {
         int themeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

         if (themeIndex != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
            textColor = color;
         }
      }
      else
         textColor = color;

      // tintColor starts as the text colour and is replaced by the theme's accent colour whenever
      // the toolbar theme resolves.
      tintColor = textColor;

      int themeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (themeIndex != 0)
         tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex), textColor);

      ImageView button = (ImageView)findViewById(R.id.play);

      // SRC_IN paints the icon's shape in the given colour while keeping its alpha.
      if (button != null)
         button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      button = (ImageView)findViewById(R.id.pause);

      if (button != null)
         button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView)findViewById(R.id.track_title);

      if (textView != null)
         textView.setTextColor(textColor);

      textView = (TextView)findViewById(R.id.time_current);

      if (textView != null)
         textView.setTextColor(textColor);

      button = (ImageView)findViewById(R.id.stop);

      if (button != null)
         button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void setRingtoneFor(int index, int type)
   {
      // Checks run in order: external storage mounted, playlist present, index valid, item not a
      // live stream, and telephony present for TYPE_RINGTONE. Only when all pass is
      // SetRingtoneService started with the item, folder and type; each failure shows a long
      // toast.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            // isValidIndex turns an out-of-range index into the "could not get item" toast instead
            // of an exception from getItem.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(Radio195580.this, getString(R.string.unable_to_set_live_stream,
                      getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(Radio195580.this, getString(R.string.unable_to_set_ringtone_on_wifi),
                      Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The work is done by SetRingtoneService; its results come back as broadcasts to
                  // SetRingtoneReceiver.
                  Intent i = new Intent(Radio195580.this, SetRingtoneService.class);
                  i.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                  i.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  i.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(i);
               }
            }
            else
               Toast.makeText(Radio195580.this, getString(R.string.error_could_not_get_selected_item),
                   Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(Radio195580.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
      }
      else
      {
         Toast.makeText(Radio195580.this, getString(R.string.unable_to_set_no_external_storage,
             getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void setCurrentTimeText(String text)
   {
      // The view is looked up on first use and cached; a missing view makes the call do nothing.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void playTrackAt(int index)
   {
      // Sets the current index locally, then reads the item through the adapter; nothing happens
      // without an item or without a service reference.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
      AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;

      if (item != null)
      {
         if (audioService != null)
         {
            // The playlist is handed over before the play intent, which carries only the track
            // index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio195580.this,
                audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);

            // Playback starts through startService, so the service is started as well as bound and
            // keeps running after this activity unbinds.
            startService(playIntent);

            // Clearing the cached view makes refreshPlayerUi write the new track's now-playing
            // title.
            trackTitleView = null;

            // If not bound, the same intent is used to bind; onServiceConnected then refreshes the
            // UI, otherwise it is refreshed directly.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
               refreshPlayerUi();
         }
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void setTrackTitle(String text)
   {
      // statusText is stored even when no view is found, because onSaveInstanceState and the
      // Stopped handling rely on it.
      statusText = text;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private String getRingtoneTypeName(int type)
   {
      // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
      // so setRingtoneFor must only receive those three.
      String name;

      switch (type)
      {
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
      }

      return name;
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private static String getEventName()
   {
      // Always returns "radio_event".
      return "Radio".toLowerCase() + "_" + "event";
   }// getEventName

   /*
   ####################################################################################################
   #
   #   AndromoActivity Implementation
   #
   ####################################################################################################
   */

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onStart()
   {
      // Both bindings and all three receivers are set up here and released in onStop; the null and
      // flag checks keep a repeated start from doing either twice.
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBinding is set before bindService so a second onStart before the connection arrives
      // does not bind again.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         // Bind the playback service
         Intent startIntent =
             new Intent("com.renbelix.narodnamuzika.audio.action.START", null, Radio195580.this, AudioService.class);
         startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
         bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound without a binding-in-progress flag, so only cacheBound guards
      // it.
      if (!cacheBound)
      {
         bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Listens for state, now-playing text, position, track and error broadcasts;
      // AudioServiceReceiver ignores all of them unless the service holds this activity's
      // playlist.
      if (audioServiceReceiver == null)
      {
         IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }

      // Ringtone results from SetRingtoneService.
      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter =
             new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }

      // Playlist manager results: loaded, not loaded, saved, expanded and error.
      if (playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter(
             "com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }

      // Force the player UI to a correct state so that we don't have to wait for the service to tell
      // us what's happening.
      refreshPlayerUi();
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Every key written here is read back in onCreate under the same string, so a renamed key
      // must be changed in both places.
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrack != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live view only while the info dialog is showing;
      // otherwise the last stored offset is kept.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               scrollPosition = scrollView.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", scrollPosition);
            }
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      // refreshSpinning is saved under this key so a spinner requested before the menu existed can
      // be replayed after recreation.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // All restoring happens in onCreate from the same bundle; this override only defers to the
      // base class.
      super.onRestoreInstanceState(savedInstanceState);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public void onCreate(Bundle savedInstanceState)// called when activity is created
   {
      super.onCreate(savedInstanceState);

      // Needed before onStart, which registers the receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio195580_activity_title);

      // --- Music controls ---
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id, the
      // inflated view keeps the id given in that layout.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);

         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // This activity is the click listener; onClick dispatches on the view id.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);

      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // --- Playlist View ---
      playlistView = (RecyclerView)findViewById(R.id.recycler);

      playlistView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      // playlistView and layoutManager must exist before refreshPlaylistAdapter, playTrackAt and
      // savePlaybackState use them.
      playlistView.setLayoutManager(layoutManager);

      if (stationIndex == -1)
         stationIndex = StationNames.getDefaultIndex(this);

      boolean playlistUpToDate;

      // On recreation, playlistUpToDate is true when the info dialog was showing or a fetch was
      // pending; it then takes part in choosing the cache age below.
      if (savedInstanceState != null)
      {
         playlistUpToDate = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = playlistUpToDate;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrack != null)
            playlistUpToDate = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // The restored status text is pushed into the title view at once instead of waiting for
         // the service.
         if (statusText != null)
            setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         playlistUpToDate = false;
      }

      Intent intent = getIntent();
      // Launch extras are read only on first creation, so recreating the activity does not start
      // the requested track again.
      if ((intent != null) && (savedInstanceState == null))
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // Builds the list only when the playlist manager is idle. Expandable lists are loaded
      // through the manager and reach this activity by broadcast; other lists are built at once
      // from resource arrays.
      if (!Radio195580_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable =
             Playlist.isExpandable(this, R.array.Radio195580_track_types, R.array.Radio195580_track_files);

         if (playlistExpandable)
         {
            refreshNeeded = true;

            // Example: a fresh start has both flags false and asks for a file at most one day old;
            // a recreation with the dialog open passes 0.
            long maxAgeMillis = (!showingTrackInfo && !playlistUpToDate) ? DateUtils.DAY_IN_MILLIS : 0;

            loadPlaylistFromCache(maxAgeMillis);
         }
         else// not expandable
         {// turn list of strings into AudioItems
            // The expander combines the four resource arrays into a playlist synchronously, using
            // the stored play order, repeat off and this class's name as owner.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio195580/radio_playlist_586937_236164_195580";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                R.array.Radio195580_track_files, R.array.Radio195580_track_titles,
                R.array.Radio195580_track_descriptions, R.array.Radio195580_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlayOrder();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();

            playlist = resourceExpander.build();

            // Attaches the adapter, restores the saved scroll position and handles any pending
            // auto-play.
            refreshPlaylistAdapter();
         }
      }
      else// the playlist manager is already busy
      {
         // On first creation the flags are computed here; on recreation they came from the bundle.
         // The list itself arrives later through PlaylistManagerReceiver.
         if (savedInstanceState == null)
         {
            refreshNeeded = playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio195580_track_types, R.array.Radio195580_track_files);
         }

         if (Radio195580_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Control volume using appropriate controls
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // --- Ad ---
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Get screen rotation
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         rotation = display.getRotation();

      // Uses the toolbar theme colour until onToolbarSwatchReady supplies a swatch colour.
      applyToolbarTheme(0xffffffff);
   }// onCreate

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public void onDelayedAdLoad()
   {
      // Reloads the content ad into the same container that onCreate used.
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }// onDelayedAdLoad

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The share item is kept when enabled and removed otherwise.
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item stays only for expandable playlists; its reference is stored so the
      // spinner can be shown, and a spin requested before the menu existed is replayed now.
      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshSpinning)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflater and menu to the base class's three-argument variant.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public void onClick(View view)
   {
      // Dispatches on the view id: transport buttons go to the service, skip buttons go to the
      // service or the local list, and the indicators change shuffle or repeat.
      if (view == null)
         return;

      //  --- Playback ---
      int id = view.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // Play hands the local playlist over and starts the current track, or track 0 without
            // a playlist; it does not bind, so it acts only while a service reference exists.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            startService(new Intent(audioService.getPlayAction(), null, Radio195580.this,
                audioService.getClass()).putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                (playlist != null) ? playlist.getCurrentIndex() : 0).putExtra(
                "com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3));
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, Radio195580.this, audioService
                .getClass()));
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
            startService(new Intent(audioService.getStopAction(), null, Radio195580.this, audioService
                .getClass()));
      }
      else if (id == R.id.prev)// SKIP TO PREVIOUS
      {
         // isPlaylistPlaying returns true only with a non-null audioService, so the service is
         // there for the intent below. Otherwise only the local index moves and the list is
         // redrawn.
         if (isPlaylistPlaying())
            startService(new Intent(audioService.getPreviousAction(), null, Radio195580.this, audioService
                .getClass()));
         else if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(Radio195580.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG)
                .show();
      }
      else if (id == R.id.next)// SKIP TO NEXT TRACK
      {
         if (isPlaylistPlaying())
            startService(new Intent(audioService.getNextAction(), null, Radio195580.this, audioService
                .getClass()));
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(Radio195580.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG)
                .show();
      }
      else if (id == R.id.indicator_shuffle)// TOGGLE SHUFFLE MODE
      {
         // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, then shows a toast
         // confirming the new mode.
         if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)// CYCLE THROUGH REPEAT MODES
      {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the switch starts
         // from OFF, so the next mode is ONE_TRACK.
         switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
         }
      }
   }// onClick

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public final void onItemClick(int trackIndex)
   {
      // Negative indices are ignored; any other index starts that track through playTrackAt.
      if (trackIndex < 0)
         return;

      playTrackAt(trackIndex);

      getEventName();
      getActivityTitleForAnalytics();
   }// onTrackClick

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // 0xffffffff means no swatch colour, so the controls background is left as it is; the text
      // colour is still passed on, where the same value means "use the theme colour".
      if (color != 0xffffffff)
      {
         toolbarColor = color;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(toolbarColor);
      }

      applyToolbarTheme(textColor);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Code 50 matches the write-settings screen opened by requestWriteSettingsWithPermission.
      // When writing is now allowed and a request is pending, the ringtone flow continues with the
      // storage permission; otherwise the request is dropped.
      if (requestCode == 50)// returning from the WRITE_SETTINGS screen
      {
         if (canWriteSettings())
         {
            if ((pendingRequestCode != -1) && (pendingRequestType != -1))
               requestRingtoneWithPermission(pendingRequestCode, pendingRequestType);
         }
         else
         {
            pendingRequestCode = -1;
            pendingRequestType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }// onActivityResult

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onPause()
   {
      // The scroll position and playback state are saved each time the activity leaves the
      // foreground.
      super.onPause();

      // Save audio player info
      savePlaybackState();

      configChanging = false;
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //
   @Override
   protected void onResume()
   {
      super.onResume();
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that a configuration change is retaining state; onPause sets the flag back to false.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }// onRetainCustomNonConfigurationInstance

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onRestart()
   {
      // Called after onStop() if the activity is being re-displayed
      super.onRestart();

      // Only expandable playlists re-sync on restart: EXPANDED status expands again and SAVED
      // status reloads with a one-day maximum age, while any other status leaves the list alone.
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio195580_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
      }
   }// onRestart

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onUserLeaveHint()
   {
      // Sent when the user clicks the Home or Recents button; nothing to do here
   }// onUserLeaveHint

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // Codes 1 to 3 are the ringtone types used as request codes; an empty grantResults array
      // counts as a denial. The pending fields are cleared after every code, including those
      // passed to the base class.
      switch (requestCode)
      {
         case 1:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setRingtoneFor(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setRingtoneFor(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setRingtoneFor(pendingRequestType, RingtoneManager.TYPE_ALARM);
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }// switch

      pendingRequestCode = -1;
      pendingRequestType = -1;
   }// onRequestPermissionsResult

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // handled records whether a case consumed the item; unhandled items go to the base class.
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The list position and current track are saved before the list is rebuilt.
            savePlaybackState();// save the currently playing track and list position before refresh

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }
         case R.id.share:
         {
            String shareText = "";

            // A track in the service wins even if the service holds another playlist; its
            // now-playing text is skipped when it equals the no_track string, and a shareable URI
            // is appended after a space.
            if ((audioService != null) && audioService.hasCurrentTrack())
            {
               String trackInfo = audioService.getNowPlayingText();
               if ((trackInfo != null) && (trackInfo.length() > 0) && !trackInfo.equals(getString(R
                   .string.no_track)))
                  shareText = getString(R.string.listening_to, trackInfo);

               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.hasShareableUri())
               {
                  if (shareText.length() > 0)
                     shareText += " ";

                  shareText += currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
               shareText = describeTrack(playlist.getCurrentItem());

            // If we don't have a string, use the standard message
            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

            // The text is offered to any app that accepts plain-text ACTION_SEND.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, Radio195580.this, audioService
                   .getClass()));
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:// Turn shuffle mode off
            setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:// Turn shuffle mode on
            setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:// Turn repeat mode off
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:// Repeat the current track
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:// Repeat all tracks in the playlist
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
      }// switch

      // Returns true when this method or the base class handled the item, false otherwise.
      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);

         if (!handled)
            return false;
      }

      return true;
   }// onOptionsItemSelected

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onStop()
   {
      super.onStop();

      // The playlist is written back only when the manager is not already saving or expanding it.
      if (playlistExpandable && !Radio195580_PlaylistManager.isSavingOrExpanding(this))
         savePlaylistToFile();

      // Cancelling stops the reconciliation loop, which checks isCancelled on each item, and keeps
      // its result from redrawing the list.
      if (metadataAsyncTask != null)
      {
         metadataAsyncTask.cancel(true);
         metadataAsyncTask = null;
      }

      // Unbinding resets both audio flags, so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Each receiver is unregistered and cleared, matching the null checks that guard
      // registration in onStart.
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Stops progressUpdater callbacks posted on the time view.
      if (currentTimeView != null)
         currentTimeView.removeCallbacks(progressUpdater);

      // Clearing the cached title view makes the next refreshPlayerUi rewrite the title from the
      // service.
      trackTitleView = null;
      seekBar = null;
      // onServiceConnected restarts the blink if playback is still paused.
      if (blinkTimer != null)
      {
         // The time view is forced visible so stopping mid-blink does not leave it hidden.
         blinkTimer.stop();
         if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
      }
      // Collapses any refresh spinner and clears the pending spin flag.
      hideRefreshAction();
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onDestroy()
   {
      // A running metadata fetch is cancelled and the references are dropped before the base class
      // tears the activity down.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrack = null;
      audioService = null;

      super.onDestroy();
   }// onDestroy

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }// getActivityTypeForAnalytics

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio195580_activity_title);
   }// getActivityTitleForAnalytics()

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }// getHandleCustomWindowColor

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }// isToolbarEnabled

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static checker, passing this activity and the "material" name.
      return reachabilityChecker.isReachable(this, "material");
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }// getParentClassNamesArray

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private boolean canWriteSettings()
   {
      // The WRITE_SETTINGS permission only has to be granted from API 23 on.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private boolean hasPhoneService()
   {
      // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
      // none. Example: a device without telephony reports NONE, so the ringtone entry and action
      // are refused.
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void showRefreshAction()
   {
      // If the menu item exists, its action view is expanded and nothing stays pending; otherwise
      // the request is remembered for onCreateOptionsMenu.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      }
      else
         refreshSpinning = true;
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void hideRefreshAction()
   {
      // Collapses the action view when the item exists and always clears the pending flag, so a
      // later menu rebuild does not spin again.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshSpinning = false;
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void refreshPlayerUi()
   {
      // Acts only while the service holds this activity's playlist. The title is written only when
      // trackTitleView is null, and a position of -1 shows as "0:00".
      if (audioService != null)
      {// if we're playing the music list
         if (isPlaylistPlaying())
         {
            if (audioService.hasCurrentTrack())
            {
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               int position = audioService.getPosition();
               setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

               // Any earlier post is removed first so only one progressUpdater chain runs; the
               // first tick comes one second later.
               if (audioService.isPlaying() && (currentTimeView != null))
               {
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
            else
               setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }// refreshPlayerUi

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void savePlaybackState()
   {
      // The first completely visible row is stored as listIndex, with -1 (no fully visible row)
      // stored as 0, together with the playback state name and the current track index.
      // getPreferences writes a file private to this activity, separate from getPrefs.
      if (layoutManager != null)
      {
         int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (visibleItemIndex == -1)
            visibleItemIndex = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", visibleItemIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }// savePlaybackState

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private boolean isPlaylistPlaying()
   {
      // True whenever the service holds the same playlist, even if playback is paused or stopped;
      // the name does not mean audio is actually playing.
      if ((audioService != null) && (playlist != null))
         return playlist.isSamePlaylist(audioService.getPlaylist());
      else
         return false;
   }// isPlaylistPlaying

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private SharedPreferences getPrefs()
   {
      // One file holds PLAYLIST_MODE and REPEAT_MODE.
      return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
   }// getPrefs

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private Playlist.ShuffleMode getPlayOrder()
   {
      // The stored name wins; valueOf throws IllegalArgumentException for a name that matches no
      // mode. Without a stored value, the local playlist's order, then the service's order, then
      // SEQUENTIAL is used.
      String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode playOrder = (savedOrder != null) ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

      if (playOrder == null)
      {
         if (playlist != null)
            playOrder = playlist.shuffleMode;
         else if (audioService != null)
            playOrder = audioService.getShuffleMode();
         else
            playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return playOrder;
   }// getPlayOrder

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void savePlaylistToFile()
   {
      // The intent carries only the file name; the playlist itself is handed over through the
      // manager's static setter just before the service is started.
      Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.action.SAVE", null,
          Radio195580.this, Radio195580_PlaylistManager.class);
      saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
          "Radio195580_playlist.json");

      Radio195580_PlaylistManager.setCurrentPlaylist(playlist);

      startService(saveIntent);
   }// savePlaylistToFile

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void expandPlaylist()
   {
      // Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
      // The expander gets only path, modes and owner, while the array ids travel in the intent.
      Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.action.EXPAND", null,
          getApplicationContext(), Radio195580_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio195580/radio_playlist_586937_236164_195580";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlayOrder();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();

      // The shell playlist is handed to the manager through its static setter before the service
      // is started.
      Radio195580_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio195580_track_files);
      expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio195580_track_titles);
      expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio195580_track_descriptions);
      expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio195580_track_types);
      expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
          "Radio195580_playlist.json");
      expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING error is received.
      showRefreshAction();
   }// expandPlaylist

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private void refreshPlaylistAdapter()
   {
      // The adapter is created once with this activity as context, click listener and context menu
      // listener; later calls only swap its playlist.
      if (playlistView == null)
         return;

      if (playlistView.getAdapter() == null)
      {
         playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195580));
      }
      else
      {
         PlaylistAdapter audioAdapter = (PlaylistAdapter)playlistView.getAdapter();
         if (audioAdapter != null)
            audioAdapter.setPlaylist(playlist);
      }

      // Now, after the playlist is in place, restore the list position.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      // The position saved by savePlaybackState is restored only after the adapter holds the new
      // list.
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      // Auto-play starts a track only if the service is stopped, or paused on a different
      // playlist. Example: the service paused on this same list keeps its paused track and the
      // requested index is dropped.
      if ((playlist != null) && (audioService != null))
      {
         if (autoPlayTrack >= 0)
         {
            // If a specific track in the playlist was passed in, begin it.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            // With nothing pending there is nothing to do, and autoPlayPending is already false.
            if (!autoPlayPending)
               return;

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrackAt(0);
         }

         autoPlayPending = false;
      }
   }// refreshPlaylistAdapter

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
   {
      /**
       * Must be assigned before execute, because doInBackground reads the activity's playlist and
       * services through it without a null check.
       */
      Radio195580 activity;

      /**
       * Reconciles the cache service's records for each playlist item with the files on disk and,
       * when a service is present, with its playback state; it returns whether any record changed.
       */
      @Override
      protected final Boolean doInBackground(Void... params)
      {
         boolean updatePlaylist = false;

         if ((activity.playlist != null) && (activity.cacheService != null))
         {
            // Read once per run, so a network change during the loop does not affect this run.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
               boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, AudioItem.empty() is what items are compared
               // against in isSameAs.
               AudioItem currentSongItem =
                   playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int listSize = activity.playlist.size();

               // isCancelled is checked on each item so a cancel from onStop ends the loop early.
               for (int i = 0; (i < listSize) && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String fromUri = item.uri;
                     boolean currentItem = item.isSameAs(currentSongItem);

                     // For a record with the downloaded flag set but no file, only the flag is
                     // cleared; for a record in DOWNLOADED state without the flag, the flag is set
                     // if the file exists, otherwise the state goes back to NONE.
                     if (activity.cacheService.hasItem(fromUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded)
                        {
                           // A downloaded flag is kept only while the file is
                           // present. Otherwise only the flag is cleared, and the cache file stays
                           // on disk.
                           if (!activity.cachedFileExists(cacheItem.fileName))
                           {// then mark the item as not downloaded, but don't delete the cache file
                              activity.cacheService.setDownloaded(fromUri, false);
                              updatePlaylist = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (activity.cachedFileExists(cacheItem.fileName))
                              activity.cacheService.setDownloaded(fromUri, true);
                           else
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           updatePlaylist = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued entries are handed to the download queue only while downloads are allowed, and never
                        // for live streams.
                        if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                              activity.cacheService.enqueueDownload(item.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                            (cacheState == CacheItem.CacheState.STREAMING))
                        {
                           // PLAYING or STREAMING left on any item that is not the service's
                           // current track of this playlist becomes STOPPED.
                           if (!playingCurrentList || !currentItem)
                           {
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                              updatePlaylist = true;
                           }
                        }
                     }// if item is in cache

                     // The current item takes STREAMING or PLAYING while the service plays, or
                     // PAUSED while it is paused; a stopped service leaves its state unchanged.
                     if (playingCurrentList && currentItem)
                     {// then update the state of the current item
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                           else
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                           updatePlaylist = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                           updatePlaylist = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the file reconciliation runs; play states and the download
               // queue are left alone.
               int listSize = activity.playlist.size();

               for (int i = 0; (i < listSize) && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String fromUri = item.uri;

                     if (activity.cacheService.hasItem(fromUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                        if (cacheItem.downloaded)
                        {
                           if (!activity.cachedFileExists(cacheItem.fileName))
                           {// then mark the item as not downloaded, but don't delete the cache file
                              activity.cacheService.setDownloaded(fromUri, false);
                              updatePlaylist = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (activity.cachedFileExists(cacheItem.fileName))
                              activity.cacheService.setDownloaded(fromUri, true);
                           else
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           updatePlaylist = true;
                        }
                     }// if item is in cache
                  }
               }
            }
         }

         return new Boolean(updatePlaylist);
      }// doInBackground

      @Override
      protected final void onPostExecute(Boolean updatePlaylist)
      {
         // onPostExecute runs on the UI thread; a cancelled run or one that changed nothing does
         // not redraw.
         if (!isCancelled() && updatePlaylist && (activity.playlistView != null))
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }// CacheSyncTask

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private Runnable progressUpdater = new Runnable()
   {
      // Updates the elapsed time, and the seek bar when one exists, then reposts itself every
      // second while playing; the chain ends once playback stops, and refreshPlayerUi starts it
      // again.
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)// a seekbar only exists in a full UI
            {
               int position = audioService.getPosition();
               // Position -1 is shown as "0:00".
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               int position = audioService.getPosition();
               if (position != -1)
                  setCurrentTimeText(TimeFormatter.format(position));
               else
                  setCurrentTimeText("0:00");

               if (audioService.isPlaying())
                  currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      // Each tick flips the time view's visibility. The Paused broadcast starts the timer, and the
      // other states and onStop stop it and make the view visible again.
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /*
   ####################################################################################################
   #
   #   Dialog Methods
   #
   ####################################################################################################
   */

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Dialog 2 shows track details and dialog 3 is the progress dialog shown while they are
      // fetched.
      switch (id)
      {
         case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                   @Override
                   public final void onClick(DialogInterface dialog, int button)
                   {
                      // Leaving the dialog by OK or cancel clears the flag, so the dialog is not
                      // restored after recreation.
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
         {
            // Cancelling stops the running fetch, drops the pending track and discards the dialog
            // so the next showing starts over.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrack = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Dialog 2 copies the stored fields into its views; preparing dialog 3 starts the fetch for
      // pendingTrack.
      super.onPrepareDialog(id, dialog);

      if (id == 2)// track info
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               // An empty title falls back to the track_has_no_title string.
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
                  textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                      : getString(R.string.track_has_no_title));

               // Heading, divider line and text of each section are shown together only when the
               // value is non-empty, and hidden with GONE together otherwise; the same pattern
               // repeats for album, year, stream status and description.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // The scroll restore is posted so it runs after the current UI work, once the
                     // description text is laid out.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, scrollPosition);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)// getting track info
      {
         // Live streams use StreamInfoTask unless the URL equals lastBadHtml, in which case empty
         // info is shown at once; assets use AssetInfoTask; all other items use RemoteInfoTask.
         // Each result reaches showTrackInfo, which dismisses this dialog and opens dialog 2.
         final AudioItem item = pendingTrack;

         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               if (isNewHtmlContent(item.uri))
               {
                  pendingTrack = item;

                  Downloader.DownloadListener listener = new Downloader.DownloadListener()
                  {
                     @Override
                     public final void onError(String htmlContent, int code)
                     {
                        // On error only a non-null HTML body is stored, for later isNewHtmlContent
                        // checks.
                        if (htmlContent != null)
                           lastBadHtml = htmlContent;
                     }

                     @Override
                     public final void onResult(StreamInfo trackInfo)
                     {
                        showTrackInfo(item, trackInfo);
                     }
                  };

                  StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                  metadataTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{item.uri});
               }
               else
               {
                  showTrackInfo(item, StreamInfo.empty());
               }
            }
            else// not streaming
            {
               pendingTrack = item;

               TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
               {
                  @Override
                  public final void onTrackInfo(StreamInfo trackInfo)
                  {
                     showTrackInfo(item, trackInfo);
                  }
               };

               if (item.isAsset())
               {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                  metadataTask = assetInfoTask;
                  try
                  {
                     String fileName = item.uri;

                     String folder = (playlist != null) ? playlist.folder : null;
                     // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                     // folder leaves the URI as it is.
                     if ((folder != null) && !"".equals(folder))
                        fileName = folder + "/" + fileName;

                     // openFd throws IOException for a missing asset; the catch below clears the
                     // fetch state and shows the dialog with empty info.
                     assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     metadataTask = null;
                     pendingTrack = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              showTrackInfo(item, StreamInfo.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                  metadataTask = remoteInfoTask;
                  remoteInfoTask.execute(new String[]{item.uri});
               }
            }
         }
         else
         {
            // Without a pending track there is nothing to fetch, so the progress dialog is
            // removed.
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
   }

   /*
   ####################################################################################################
   #
   #   Context Menu Methods
   #
   ####################################################################################################
   */

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
   {
      // Each entry uses the action as its group id and the track index as its item id;
      // onContextItemSelected reads both back. An invalid index adds nothing.
      if ((playlist != null) && playlist.isValidIndex(trackIndex))
      {
         AudioItem item = playlist.getItem(trackIndex);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the item exists; the other entries depend on their
            // enabled flags.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhoneService())
         {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }// onCreateTrackContextMenu

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item id carries the track index; -1 goes to the base class. Groups not listed below
      // also go to the base class, and every handled group returns true.
      int trackIndex = menuItem.getItemId();

      if (trackIndex != -1)
      {
         int groupId = menuItem.getGroupId();

         switch (groupId)
         {
            default:
               return super.onContextItemSelected(menuItem);

            case 6:// Track Info
            {
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null)
                  {
                     // pendingTrack must be set before showDialog(3), because onPrepareDialog
                     // reads it to start the fetch.
                     pendingTrack = item;

                     showDialog(3);
                  }
               }
               break;
            }
            case 14:
            case 15:// Play Track
            {
               playTrackAt(trackIndex);

               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case 16:// Pause Track
            {
               // Pause and stop act only when the chosen row is the service's current track of
               // this same playlist.
               if ((audioService != null) && (playlist != null) &&
                   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
               {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio195580.this,
                      audioService.getClass());

                  startService(pauseIntent);
               }
               break;
            }
            case 17:// Stop Track
            {
               if ((audioService != null) && (playlist != null) &&
                   playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
               {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio195580.this,
                      audioService.getClass());

                  startService(stopIntent);
               }
               break;
            }
            case 1:// Ringtone
            {
               // Ringtone, notification and alarm first need write-settings access, then the
               // storage permission, and finally reach setRingtoneFor.
               if (ringtoneEnabled)
               {
                  if (canWriteSettings())
                     requestRingtoneWithPermission(1, trackIndex);
                  else
                     requestWriteSettingsWithPermission(1, trackIndex);
               }
               break;
            }
            case 2:// Notification Sound
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                     requestRingtoneWithPermission(2, trackIndex);
                  else
                     requestWriteSettingsWithPermission(2, trackIndex);
               }
               break;
            }
            case 3:// Alarm
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                     requestRingtoneWithPermission(3, trackIndex);
                  else
                     requestWriteSettingsWithPermission(3, trackIndex);
               }
               break;
            }
            case 4:// Share Track
            {
               if (shareEnabled)
               {
                  Intent i = null;

                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(trackIndex);

                     if (item != null)
                     {
                        String shareText = describeTrack(item);

                        // If we don't have a string, use the standard message
                        if (shareText.length() == 0)
                        {
                           shareText = getString(R.string.listening_to, StationNames.getName(
                               this, stationIndex));
                        }

                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                     }
                     else
                        Toast.makeText(Radio195580.this, getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(Radio195580.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG)
                         .show();

                  if (i != null)
                  {
                     startActivity(i);
                     // Returns right after starting the share activity; the error paths fall
                     // through to the common return.
                     return true;
                  }
               }
               break;
            }
            case 11:// Download and Play Track
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(trackIndex);

                  if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                  {
                     // The play intent is wrapped in a PendingIntent and handed to the cache
                     // service so playback starts once the download finishes; IdGenerator gives
                     // each PendingIntent its own request code so they do not replace one another.
                     int notifyId = IdGenerator.next();

                     Playlist currentPlaylist = playlist;
                     String trackTitle = item.title;

                     Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                         AudioService.class);
                     playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                     if (currentPlaylist != null)
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                            currentPlaylist.id);

                     playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                         Radio195580_PlaylistManager.getPrefix());

                     if ((trackTitle != null) && !trackTitle.isEmpty())
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);

                     // Create a playlist load intent to send to the playlist manager when the file
                     // is downloaded.
                     Intent loadIntent = Radio195580_PlaylistManager.createLoadIntent(this,
                         "Radio195580_playlist.json");
                     playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                         PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                     PendingIntent playPendingIntent =
                         PendingIntent.getService(this, notifyId, playIntent, 0);

                     if (playPendingIntent != null)
                     {
                        // A bound service gets a direct download call; otherwise a DOWNLOAD intent
                        // with AUTOPLAY starts it.
                        if (cacheService != null)
                        {
                           cacheService.download(item.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                           Intent cacheServiceIntent =
                               new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(), AudioCacheService.class);
                           cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                           cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                           cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                               playPendingIntent);

                           startService(cacheServiceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        // With no PendingIntent nothing is downloaded and the user sees an error
                        // toast.
                        Toast.makeText(Radio195580.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                     }
                  }
               }
               break;
            case 12:// Queue Download
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(trackIndex);

                  if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                  {
                     // Queues the file without auto-play, directly or through a DOWNLOAD intent
                     // with AUTOPLAY false.
                     if (cacheService != null)
                     {
                        cacheService.enqueueDownload(item.uri);
                     }
                     else
                     {
                        Intent cacheServiceIntent =
                            new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                     }
                  }
               }
               break;
            case 13:// Unqueue Media
               // Cancelling a queued download needs a bound cache service; without one nothing
               // happens.
               if ((playlist != null) && (cacheService != null))
               {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null)
                     cacheService.cancelDownload(item.uri);
               }
               break;
            case 19:// Delete From Cache
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(trackIndex);

                  if (item != null)
                  {
                     // Deletes through the bound service, or through a DELETE intent when not
                     // bound.
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(item.uri);
                     }
                     else
                     {
                        Intent cacheServiceIntent =
                            new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        startService(cacheServiceIntent);
                     }
                  }
               }
               break;
            case 18:// Stop and reset the cached track
            {
               boolean changed = false;

               // For the service's current track, playback stops and the stored progress goes back
               // to 0; for any other track only the progress is reset. The list is redrawn when
               // something changed.
               if ((audioService != null) && (playlist != null))
               {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.stopPlayback();

                     if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);

                     changed = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     changed = true;
                  }

                  if (changed)
                  {
                     RecyclerView.Adapter adapter = playlistView.getAdapter();

                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            }
         }// switch group

         return true;// don't bother calling super implementation
      }
      else
      {
         return super.onContextItemSelected(menuItem);
      }// else we didn't get the playlist index
   }// onContextItemSelected

   /*
   ####################################################################################################
   #
   #   Broadcast Receivers
   #
   ####################################################################################################
   */

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * All broadcasts are ignored unless the service holds this activity's playlist, which also
       * requires a service reference.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlaylistPlaying())
            return;

         if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
         {
            String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
            intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name.
            AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);

            switch (playerState)
            {
               case Preparing:// music is being prepared
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);

                  // Stop the blink timer if it is running
                  if ((blinkTimer != null) && (currentTimeView != null))
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               }
               case Stopped:// music is stopped
               {
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);

                  // Stop the blink timer if it is running
                  if ((blinkTimer != null) && (currentTimeView != null))
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // The title is blanked only when it does not already show the no_track string.
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               }
               case Playing:// music is playing
               {
                  // refreshPlayerUi also restarts the progress chain while playing.
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);

                  // Stop the blink timer if it is running
                  if ((blinkTimer != null) && (currentTimeView != null))
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               case Paused:// music is paused
               {
                  updatePlayPauseButtons(false);

                  // Blink the current time view to indicate that we are paused
                  if (blinkTimer != null)
                     blinkTimer.start();
                  break;
               }
               default:
                  break;
            }

            // Every state change redraws the list so rows can show the new playback state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
         {
            // The reported position updates the time text, and the seek bar as well when one
            // exists.
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
               int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no_track string; with the service stopped and a title other
            // than no_track showing, the title is blanked.
            if ((nowPlaying == null) || (nowPlaying.length() == 0))
               nowPlaying = getString(R.string.no_track);
            else if ((audioService != null) &&
                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                (statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {// If the service is stopped but the last now-playing was not "No Track"...
               nowPlaying = "";
            }
            setTrackTitle(nowPlaying);
         }
         else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
         {
            // A non-null error message replaces the title.
            String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
            if (error != null)
               setTrackTitle(error);
         }
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Both ringtone results are received, and neither branch takes any action.
         if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   // *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  *  * //

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // A loaded list replaces the local one, takes the stored repeat mode and current play
         // order, goes to the service, is redisplayed and written back to file.
         String action = intent.getAction();

         if ("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This must be computed before playlist is replaced, because it compares the service's
            // list with the old local one; a service with no playlist counts as a match.
            boolean sameAsServicePlaylist = ((audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

            String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
            Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode order = getPlayOrder();

            Playlist newPlaylist = Radio195580_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;

               // Loaded lists always start with the saved repeat mode and take the current play
               // order, whatever was stored with them.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = order;

               setPlaylistInService(playlist);

               refreshPlaylistAdapter();
               // Saving right after loading writes the list back with the modes just applied.
               savePlaylistToFile();

               if (sameAsServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlayerUi();

               // Start the blink timer if the service is paused
               if ((audioService != null) && isPlaylistPlaying() &&
                   (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
         }
         else if ("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved list: rebuild it from the resource arrays.
            expandPlaylist();
         }
         else if ("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Like PLAYLIST_LOADED, but repeat always starts OFF and nothing is saved here; the
            // spinner is hidden even when the manager returned no list.
            boolean sameAsServicePlaylist = ((audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode order = getPlayOrder();

            Playlist newPlaylist = Radio195580_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = order;

               setPlaylistInService(playlist);

               refreshPlaylistAdapter();

               if (sameAsServicePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            hideRefreshAction();
         }
         else if ("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {

         }
         else if ("com.renbelix.narodnamuzika.Radio195580.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws for an unknown status; only ERROR_EXPANDING has an effect, hiding
               // the spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:// unable to expand the song list
                     hideRefreshAction();
                     break;
                  case ERROR_LOADING:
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

   // Hands the new playlist to the service, keeping the service's current track selected in it.
   private void setPlaylistInService(Playlist newPlaylist)
   {
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // The comparison uses the local playlist field, not newPlaylist. A service list that
            // is not the same playlist as newPlaylist makes the method return without handing
            // anything over.
            if (!servicePlaylist.isIdentical(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               int index = servicePlaylist.getCurrentIndex();

               // The service's index is trusted only if its item there is the current item;
               // otherwise the current item is searched for in newPlaylist by item, then by URI.
               // Example: index 4 no longer matches, the current item sits at 2 in the new list,
               // so index becomes 2.
               if ((index == -1) ||
                   !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  // Look for the service's current track in the new list, first by item, then by URL
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     index = -1;
               }

               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // The service's playback state is copied into the new list before it is handed over.
            newPlaylist.playbackState = audioService.getState();
         }

         // Runs also when the service had no playlist, so the new list is always handed over in
         // that case.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }// setPlaylistInService

}// class Radio195580
