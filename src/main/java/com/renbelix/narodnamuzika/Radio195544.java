/*
 * Shows a radio playlist screen: the tracks sit in a RecyclerView, playback runs through a bound
 * AudioService, and per-track download and playback status lives in a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded in the background
 * by Radio195544_PlaylistManager. That manager's broadcasts reach PlaylistManagerReceiver, which
 * installs the new list, carries the service's current track index over and refreshes the rows.
 * Both services are bound in onStart and unbound in onStop, and the three local broadcast
 * receivers are registered and unregistered in the same pair of callbacks. onServiceConnected runs
 * any pending auto-play. Setting a sound passes through a write-settings check and then a
 * storage-permission request, with pendingPermissionType and pendingPermissionTrack carrying the
 * choice across the asynchronous callbacks.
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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener, row-click listener and row context-menu listener.
 * updateRecyclerView therefore passes this activity three times when it builds the
 * PlaylistAdapter, and every row action comes back into the methods below.
 */
public class Radio195544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabledByDefault = true;

   /**
    * Set once in the static initializer at the end of the class; isParentReachable calls it with
    * no null check and relies on that initializer having run.
    */
   private static AndromoActivity.ParentChecker andromoHelper;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * True when the refresh animation was asked for before the options menu existed.
    * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved under
    * StartProgressWhenActionReady so it survives recreation.
    */
   private boolean progressActive;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
    * be expanded, and it is restored from saved state.
    */
   private boolean needRefreshAction;
   private Playlist playlist;
   /**
    * Whether the playlist comes from the manager service (load or expand) rather than being built
    * directly from resources. It gates the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, updateRecyclerView and onServiceConnected start track 0 if the service is free. It
    * is cleared once handled, and onCreate resets it to false.
    */
   private boolean autoPlayPending;
   private boolean resumingFromRetain;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   protected RecyclerView recyclerView;

   private CacheLoader playbackTracker;
   /**
    * Background pass that reconciles cache status. onStop cancels it and clears the reference; a
    * cancelled run does not refresh the list in onPostExecute.
    */
   private CacheSyncTask cacheTask;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * A value of -1 means no sound request is in progress. Otherwise it holds one of the
    * PERMISSIONS_REQUEST_* codes (1 to 3), which also serve as the runtime permission request
    * code.
    */
   private int pendingPermissionType = -1;
   /**
    * Playlist index of the track waiting for permission, or -1 when nothing is pending. It is read
    * back in onActivityResult and onRequestPermissionsResult after the asynchronous grant.
    */
   private int pendingPermissionTrack = -1;
   /**
    * Request code for the system write-settings screen; onActivityResult only resumes the sound
    * request when the code matches it.
    */
   private static final int RC_SET_SETTINGS_PERMISSION = 50;
   /**
    * These three codes equal the context-menu group ids for ringtone, notification and alarm. They
    * are also the switch cases in prepareRingtonePermission and onRequestPermissionsResult, so the
    * four must stay in step.
    */
   private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
   private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast is reused so that a new message replaces the text of the one on screen rather than
    * queueing another toast behind it.
    */
   private Toast toast = null;

   private int toolbarTextColor = 0xdfffffff; // 87% white
   private int toolbarAccentColor = 0xdfffffff; // 87% white
   private int toolbarSwatchColor;

   /**
    * The last text passed to setTrackTitle. It is kept even when no title view exists yet, saved
    * in onSaveInstanceState, and compared with the no_track string so the stopped state does not
    * blank that message.
    */
   private String statusText;

   /**
    * True while the track details dialog is meant to be visible. Its OK and cancel handlers clear
    * it, onPrepareDialog only fills the dialog while it is set, and it is saved across recreation.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Vertical scroll of the details dialog's ScrollView. It is captured in onSaveInstanceState and
    * reapplied by a posted scroll in onPrepareDialog; a newly shown dialog starts at zero.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched while the progress dialog is up. It is saved as a
    * Parcelable, and when it is present on restore onCreate loads the saved playlist with a zero
    * age limit.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask infoTask;
   /**
    * A stream uri equal to this value skips the metadata fetch in onPrepareDialog. It is saved and
    * restored under the key LastBad7Html, which must match in both places.
    */
   volatile String lastBadHtml;
   /**
    * Ids for the managed dialogs; showDialog, onCreateDialog, onPrepareDialog and removeDialog
    * must all use the same constants.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   private AudioService audioService;
   private AudioCacheService audioCacheService;

   /**
    * serviceBinding marks a bind that is in progress, so onStart does not call bindService a
    * second time before onServiceConnected sets serviceBound; onStop clears both flags.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheServiceBound;

   /**
    * These flags decide which context-menu entries onCreateItemContextMenu adds, and
    * onContextItemSelected checks them again before acting on a group.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;

   /**
    * While playback is paused, each run of this Runnable flips the visibility of the current-time
    * text to make it blink. Whenever the timer stops, the callers force the view back to VISIBLE
    * so it is never left hidden.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Toggle the current time display on and off.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });
   private boolean blinkState = false;

   /**
    * Created when the activity is constructed, so the Runnables posted from track-info callbacks
    * run on that thread, where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;

   /**
    * Remains -1 until onCreate fills in the default from StationNames. Both share paths use the
    * station name as fallback text when there is nothing to say about a track.
    */
   int stationIndex = -1;

   /**
    * Track index from the AutoPlayTrack launch extra, or -1 for none. updateRecyclerView or
    * onServiceConnected consumes it once and then resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * A swatch of -1 means no color was extracted, so the controls keep their background. The text
    * color is applied either way, and applyToolbarTheme treats a verticalGradient of -1 as "use
    * the theme's toolbar text color".
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int verticalGradient) {
      // Color the music controls with the new swatch.
      if (swatch != -1) {
         toolbarSwatchColor = swatch;
         final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarSwatchColor);
         }
      }

      // Apply the toolbar text color.
      applyToolbarTheme(verticalGradient);
   }

   /**
    * Builds "title (album, artist, year)" from the parts that are present, then appends the uri
    * when the item can be shared. Without a title it falls back to the bare uri. The result always
    * goes through the listening_to format string, even when both title and uri are empty.
    */
   private String buildNowPlayingText(final AudioItem item) {
      String text = "";
      if (item != null) {
         String trackName = item.title;
         if (trackName != null && trackName.length() > 0) {
            // Add album, artist, and year if we have any.
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean haveAlbum = album != null && album.length() > 0;
            final boolean haveArtist = artist != null && artist.length() > 0;
            final boolean haveYear = year != null && year.length() > 0;
            // Worked example: title "Song", album "A", no artist, year "1999" gives "Song (A,
            // 1999)". With none of the three present, no parentheses are added.
            if (haveAlbum || haveArtist || haveYear) {
               trackName += " (";
               if (haveAlbum) {
                  trackName += album;
                  if (haveArtist) {
                     trackName = trackName + ", " + artist;
                  }
                  if (haveYear) {
                     trackName = trackName + ", " + year;
                  }
               } else if (haveArtist) {
                  trackName = trackName + artist;
                  if (haveYear) {
                     trackName = trackName + ", " + year;
                  }
               } else {
                  trackName = trackName + year;
               }
               trackName = trackName + ")";
            }

            // Add the link for web items.
            if (item.hasShareableUri()) {
               if (trackName.length() > 0) {
                  trackName += " ";
               }
               trackName += item.uri;
            }
            text = trackName;
         } else {
            // There is no title, so the uri stands in for it. If the uri is also null or empty,
            // text stays "" and only the format string's own words remain.
            trackName = item.uri;
            if (trackName != null && trackName.length() > 0) {
               text = item.uri;
            }
         }
      }
      text = getString(R.string.listening_to, text);

      return text;
   }

   /*
    * Makes sure we may write to external storage before setting a ringtone. If the
    * permission is missing, it is requested first (with an explanation if needed) and
    * the pending type and track are kept until the result comes back.
    */
   private void prepareRingtonePermission(final int type, final int track) {
      // The type and track are stored before any dialog opens, because the button and cancel
      // listeners and the later permission result read these fields rather than the parameters.
      pendingPermissionType = type;
      pendingPermissionTrack = track;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user asynchronously.
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int button) {
                  switch (button) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code sent is the pending sound type, so
                        // onRequestPermissionsResult can tell ringtone, notification and alarm
                        // apart by that code alone.
                        ActivityCompat.requestPermissions(Radio195544.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     // Negative or any other dismissal drops the pending request, so a stale type
                     // and track are not acted on by a later result.
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            // No explanation needed; we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         // We have WRITE_EXTERNAL_STORAGE; go ahead and set the ringtone.
         switch (type) {
            case 1:
               setRingtoneForType(track, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneForType(track, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneForType(track, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // Clear pending track, type
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Asks the manager service to load the saved JSON playlist, subject to a maximum age. The
    * outcome does not come back here: it arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast in PlaylistManagerReceiver, and the second one triggers an expand.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.action.LOAD", null, this, Radio195544_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195544_playlist.json");
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * May be called from a background task's callback. The pending fields are cleared at once, so a
    * state save that happens in between does not restart the fetch. The dialog work is posted to
    * the handler and so runs on the activity's thread.
    */
   private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
      infoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Remove the progress dialog.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // Fill in the info dialog fields, adding the stream metadata if we got any.
               if (info != null && info != StreamInfo.empty()) {
                  final String newLine = System.getProperty("line.separator");

                  // The title becomes the item title, a blank line, then the stream's song title.
                  // For example, "Radio X" plus "Artist - Song" becomes two paragraphs.
                  String text = item.title;
                  if (info.getSongTitle().length() > 0) {
                     text += newLine + newLine + info.getSongTitle();
                  }
                  trackInfoTitle = text;

                  // Shoutcast metadata
                  text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                  text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                  text += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                  text += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                  text += getString(R.string.metadata_bitrate, info.bitrate);
                  trackInfoShoutcast = text;
               } else {
                  trackInfoTitle = item.title;

                  // Shoutcast metadata
                  trackInfoShoutcast = "";
               }

               // These fields are set to empty strings so onPrepareDialog hides the artist, album
               // and year sections for this item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // Show the track info dialog.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               final String html = item.uri;
               isNewBadHtml(html);
            }
         });
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by the button constant. The
    * cancel listener covers the back key and touches outside the dialog, which produce no button
    * click.
    */
   private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button is shown only when the service is playing and its playlist is this screen's
    * list. If another list is playing, this screen still shows play. The buttons are looked up
    * lazily because onStop does not clear them.
    */
   private void updatePlayPauseButtons(final boolean isPlaying) {
      boolean playerIsPlaying;
      if (isPlaying) {
         playerIsPlaying = isPlayingThisPlaylist();
      } else {
         playerIsPlaying = false;
      }
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playerIsPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playerIsPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A null uri returns false, so an item without a uri never fetches metadata. While lastBadHtml
    * is null, every non-null uri counts as new.
    */
   private boolean isNewBadHtml(final String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /*
    * Asks the user to let us modify system settings, which is needed to set a
    * ringtone. If the user declines, the pending type and track are cleared.
    */
   private void requestWriteSettingsPermission(final int type, final int track) {
      // Stored so that onActivityResult can continue with the same type and track once the user
      // returns from the system settings screen.
      pendingPermissionType = type;
      pendingPermissionTrack = track;

      // Show an explanation to the user asynchronously.
      final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(final DialogInterface dialog, final int button) {
            switch (button) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent perms = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package uri opens the write-settings page of this application rather than
                  // the general list.
                  perms.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                  startActivityForResult(perms, RC_SET_SETTINGS_PERMISSION);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(final DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * The mode is written both to this screen's playlist and to the service's playlist, because
    * they can be separate objects. It is then saved under PLAYLIST_MODE, which getPlaylistMode
    * reads first. Menu items pass a null message, so no toast is shown for them.
    */
   private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      // Remember the mode.
      final SharedPreferences settings = getAudioPreferences();
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so an immediate getPlaylistMode call already sees the
            // new value.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The service is updated through its setter and the local playlist directly. The mode is then
    * saved under REPEAT_MODE, which the PLAYLIST_LOADED handler reads when it installs a loaded
    * list.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // Remember the mode.
      final SharedPreferences settings = getAudioPreferences();
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Null or empty text is ignored. Otherwise the single toast is created on first use with an
    * empty text and updated in place afterwards.
    */
   private void showToast(final String text) {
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
    * A value of -1 means "take the text color of the toolbar theme". If that theme attribute does
    * not resolve (0), toolbarTextColor keeps its previous value, which is the field default on
    * first use. The accent color starts from the text color and is replaced from the theme when
    * the theme resolves.
    */
   private void applyToolbarTheme(int vibrant) {
      if (vibrant == -1) {
         // No color given; take the text color from the toolbar theme.
         final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (theme != 0) {
            vibrant = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            toolbarTextColor = vibrant;
         }
      } else {
         toolbarTextColor = vibrant;
      }
      toolbarAccentColor = toolbarTextColor;

      final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
         toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
      }

      // The same text color tints the play, pause and stop icons and colors the title and time
      // text, so the controls stay legible on the swatch background set in onToolbarSwatchReady.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(toolbarTextColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(toolbarTextColor);
      }

      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and, for TYPE_RINGTONE only, the device has telephony. Each
    * failure shows its own toast. On success the item, the playlist folder and the type go to
    * SetRingtoneService, which does the work in the background.
    */
   private void setRingtoneForType(final int track, final int type) {
      // Check if the SDCard is mounted.
      final boolean mounted = android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (!mounted) {
         // type is always a RingtoneManager constant coming from the callers, which matters
         // because getRingtoneTypeName throws for any other value.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         AudioItem item = null;
         if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
         }
         if (item != null) {
            // If we have a live stream, don't allow the ringtone to be set.
            if (item.type.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               return;
            }

            // A ringtone only makes sense on a device that has a phone.
            final boolean hasTelephony = hasTelephony();
            if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            // Set the item as a ringtone using a background service.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private void setCurrentTimeText(final String string) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(string);
      }
   }

   /**
    * The playlist's current index is set first, so the playlist handed to the service already
    * points at the chosen track. The item comes from the adapter, so nothing plays until
    * updateRecyclerView has attached one. When the service is not bound yet, the same play intent
    * that started the service is also used to bind it.
    */
   private void playTrack(final int group) {
      // We selected an item - play it
      if (playlist != null) {
         playlist.setCurrentIndex(group);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      final AudioItem item = adapter != null ? adapter.getItem(group) : null;
      if (item != null && audioService != null) {
         // Send the current playlist to the service, then tell the
         // service to start playing it.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         final Intent intent = new Intent(audioService.getPlayAction(), null, Radio195544.this, audioService.getClass());
         intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", group);
         startService(intent);

         // Remove our direct link to the trackTitleView since it will change when the
         // new track starts playing.
         trackTitleView = null;

         if (!serviceBound) {
            // Not bound yet; bind to the service now.
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            // We're already bound; update the player buttons and other info.
            syncPlayerUi();
         }
      }
   }

   /**
    * statusText is updated even when the view cannot be found yet, so the title can still be saved
    * and restored later.
    */
   private void setTrackTitle(final String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names. Any
    * other value throws IllegalArgumentException, so the caller must pass one of those three.
    */
   private String getRingtoneTypeName(final int type) {
      int titleId = 0;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            titleId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            titleId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            titleId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(titleId);
   }

   private static String getAnalyticsEventName() {
      // Lower-cases "Radio" and appends a suffix, so the result is "radio_event".
      return "Radio".toLowerCase()+"_event";
   }

   /**
    * Builds an empty playlist descriptor with AUTOMATIC expansion, repeat OFF and the saved
    * shuffle mode, and places it in the manager's static current-playlist slot. It then sends
    * EXPAND with the resource array ids and asks the manager to save after expanding. The reply is
    * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the refresh animation.
    */
   private void startPlaylistExpand() {
      // Expand the playlist in the background.
      final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195544_PlaylistManager.class);
      final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Radio195544/radio_playlist_586937_236164_195544";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      // The descriptor goes into the manager's static slot before startService is called.
      Radio195544_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195544_track_files);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195544_track_titles);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195544_track_descriptions);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195544_track_types);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195544_playlist.json");
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Turn on the animated "working" indicator.
      updateRefreshAction();
   }

   /**
    * Creates the adapter on first use and only swaps its playlist afterwards. It then scrolls to
    * the listIndex that savePlaybackState stored. After that it decides whether to start
    * auto-play, but only when both a playlist and the service are available.
    */
   private void updateRecyclerView() {
      if (recyclerView == null) {
         return;
      }

      final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
      if (oldAdapter == null) {
         // Construct and attach the list adapter.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195544));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Restore the list's scroll position.
      final SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
         final int scrollIndex = settings.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollIndex);
         }
      }

      // If we've loaded a new playlist, determine if we need to start playing
      // an item from it.
      if (playlist != null && audioService != null) {
         // An explicit auto-play track wins over autoPlayPending. It is cleared after the check
         // even when the service was busy, so it fires at most once.
         if (autoPlayTrack >= 0) {
            final boolean isStopped = audioService.isStopped();
            final boolean switchedPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
            // The && binds first: play when the service is stopped, or when it is paused on a
            // different playlist. For example, if the service is paused on this same list, nothing
            // is started and the paused track stays.
            if (isStopped || audioService.isPaused() && switchedPlaylists) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            final boolean isStopped = audioService.isStopped();
            final boolean switchedPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (isStopped || audioService.isPaused() && switchedPlaylists) {
               playTrack(0);
            }
         } else {
            // Nothing is pending, so the method returns before clearing autoPlayPending.
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * A named preferences file, unlike getPreferences, which savePlaybackState and
    * updateRecyclerView use for the scroll index and player state.
    */
   private SharedPreferences getAudioPreferences() {
      // Return an object for reading and writing the activity's
      // auto-remembered settings.
      return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Order of sources: the saved PLAYLIST_MODE, then the playlist's own mode, then the service's
    * mode, and SEQUENTIAL when none of them exists. A saved name that is not an enum constant
    * makes valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Stores the first completely visible row, or 0 when there is none, for example an empty list
    * or a row taller than the screen. The playback state and current index are stored only when a
    * playlist exists. Nothing is written before layoutManager is created in onCreate.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPos == RecyclerView.NO_POSITION) {
            firstPos = 0;
         }
         final SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstPos);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Compares the playlist identity through isSamePlaylist, not by object reference. Most UI
    * updates from the service are gated on this, so another screen's playback does not change this
    * one.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Below API 23 (M) no runtime grant exists for writing system settings, so the answer is
      // true.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
   }

   private boolean hasTelephony() {
      final TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
      // blocks ringtones.
      return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the refresh item exists, its action view is expanded now and progressActive ends up false.
    * Otherwise progressActive is set to true, and onCreateOptionsMenu calls this method again once
    * the item exists.
    */
   private void updateRefreshAction() {
      // Set the animation on the refresh icon, or remember to do it once the menu exists.
      boolean startProgress = true;
      if (refreshMenuItem != null) {
         startProgress = false;
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      }
      progressActive = startProgress;
   }

   private void stopProgressIndicator() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressActive = false;
   }

   /**
    * Does nothing unless the service is present and playing this playlist. A position of -1 shows
    * "0:00"; otherwise the position is formatted by TimeFormatter. The one-second progress loop is
    * removed before it is posted again, so repeated calls never run two loops at once.
    */
   private void syncPlayerUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         final boolean hasTrack = audioService.hasCurrentTrack();
         if (hasTrack) {
            // Pick up the service's current title if we don't show one yet.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            final String time = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
            setCurrentTimeText(time);

            // Restart the progress loop.
            final boolean isPlaying = audioService.isPlaying();
            if (isPlaying && currentTimeView != null) {
               currentTimeView.removeCallbacks(progressRunnable);
               currentTimeView.postDelayed(progressRunnable, 1000);
            }
         } else {
            // No track is loaded; make sure the current time is zero.
            setCurrentTimeText("0:00");
         }

         // Sync the play/pause buttons to the current state of the player.
         final boolean isPlaying = audioService.isPlaying();
         updatePlayPauseButtons(isPlaying);
      }
   }

   /**
    * Places this screen's playlist in the manager's static slot and sends SAVE to the same JSON
    * file that loadPlaylist reads. Completion arrives as a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.action.SAVE", null, Radio195544.this, Radio195544_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195544_playlist.json");
      Radio195544_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The activity field must be set before execute, because doInBackground reads the activity's
    * playlist and services on a worker thread. The task returns a Boolean telling whether any
    * cache entry changed, and onPostExecute refreshes the rows only in that case.
    */
   final class CacheSyncTask extends AsyncTask {

      Radio195544 activity;

      @Override
      protected Object doInBackground(final Object[] params) {
         boolean cacheChanged = false;

         if (activity.playlist != null && activity.audioCacheService != null) {
            final boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
               // Update the cache status of every item, taking the track that is playing
               // into account.
               final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

               final int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     final boolean isCurrentItem = item.isSameAs(currentItem);

                     // Update the item's status if it has a cache entry.
                     if (activity.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A set downloaded flag is checked against the file on disk. It is cleared
                        // only when there is no file name or getFilePath yields a path that does
                        // not exist.
                        if (cacheItem.downloaded) {
                           // Item was downloading. Clear the flag unless the file is there.
                           boolean downloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ? true : false;
                           if (!downloaded) {
                              activity.audioCacheService.setDownloaded(uri, false);
                              cacheChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // Item had downloaded. Make sure the file still exists.
                           boolean downloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ? true : false;
                           if (downloaded) {
                              activity.audioCacheService.setDownloaded(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }

                        final CacheItem.CacheState cacheItemState = cacheItem.state;
                        // Queued entries go to the cache service's download queue only when
                        // NetworkState allows downloads and the item is downloadable and not a
                        // live stream.
                        if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                           // The item was queued for download; queue it with the cache service.
                           final boolean downloadable = item.isDownloadable();
                           final boolean isStream = item.type.isLiveStream();
                           if (downloadable && !isStream) {
                              activity.audioCacheService.enqueueDownload(item.uri);
                           }
                        } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                           // The item is marked as playing but isn't the current item;
                           // set its status to STOPPED.
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           cacheChanged = true;
                        }
                     }

                     // Update the current item's cache/playback status.
                     if (isPlaying && isCurrentItem) {
                        final CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else if (activity.audioService.isPaused()) {
                           newState = CacheItem.CacheState.PAUSED;
                        } else {
                           // Neither playing nor paused; leave the status alone.
                           continue;
                        }
                        activity.audioCacheService.setStatus(uri, newState);
                        cacheChanged = true;
                     }
                  }
               }
            } else {
               // No service yet. We still have to make sure none of the cache
               // files are marked as DOWNLOADED when the files no longer exist.
               final int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                  final AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     if (activity.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                           // Item was downloading. Clear the flag unless the file is there.
                           boolean downloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ? true : false;
                           if (!downloaded) {
                              activity.audioCacheService.setDownloaded(uri, false);
                              cacheChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // Item had downloaded. Make sure the file still exists.
                           boolean downloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() ? true : false;
                           if (downloaded) {
                              activity.audioCacheService.setDownloaded(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           cacheChanged = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
         }

         // The result travels through the raw AsyncTask as an Object; onPostExecute casts it back
         // to Boolean.
         return new Boolean(cacheChanged);
      }

      @Override
      protected void onCancelled() {
         /*
          * This method runs on the UI thread.
          */
      }

      @Override
      protected void onPostExecute(final Object result) {
         /*
          * This method runs on the UI thread.
          */
         final Boolean cacheChanged = (Boolean)result;
         // The cancel check matters because onStop cancels the task; the rows are redrawn only
         // when something changed.
         if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }

   /**
    * Registered in onStart for the state, now-playing text, position, track-changed and error
    * broadcasts. Every broadcast is dropped unless the service's playlist is this screen's list,
    * so playback from another screen never changes this one.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         // Ignore broadcasts unless this playlist is the one being played.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
            final String stateCode = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
            intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
            // The STATE extra holds an AudioService.PlaybackState name and is converted with
            // valueOf.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
            switch (state) {
               // Preparing shows the pause button and the service's title, stops any blinking with
               // the time forced visible, and resets the seek bar and time to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // Show the time as zero.
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  syncPlayerUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               // While paused, the play button returns and the time starts blinking; Playing,
               // Preparing and Stopped each stop the blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               // Stopped resets the position and clears the title, unless the title already shows
               // the no_track text, which stays on screen.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
            }

            // Every state change redraws all rows, so each row's indicator follows the player.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
            // Update the "position" seekbar.
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track. While the service is stopped, a real title is
            // blanked; if the screen already shows no_track, the incoming title is displayed
            // instead of being blanked.
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            } else {
               // If the service is stopped, don't display the track title (even if
               // the service still has a track loaded).
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     title = "";
                  }
               }
            }
            setTrackTitle(title);
         } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
            // An error message replaces the track title; a null message leaves the title
            // unchanged.
            final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the manager's replies. A loaded or expanded playlist replaces the current one, and
    * PLAYLIST_NOT_LOADED starts an expand. Expand errors stop the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the previous playlist. A service with no playlist counts as a match.
            final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            final String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
            // The repeat mode saved by setRepeatMode is reapplied, with OFF when nothing was
            // saved. Shuffle comes from getPlaylistMode.
            final Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Take the playlist the manager loaded, keeping our repeat and shuffle modes.
            final Playlist loadedPlaylist = Radio195544_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The labeled block lets a break skip the remaining steps when the service holds a
               // different playlist. That covers the index carry-over, copying the playback state
               // and handing the new list to the service.
               syncService:
               if (audioService != null && playlist != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if (servicePlaylist != null) {
                     Playlist.prepare();
                     if (!servicePlaylist.isIdentical(playlist)) {
                        // Another version: only carry the track index over if it is the same list.
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                           break syncService;
                        }
                        // When the lists differ in contents but are the same playlist, the index
                        // is carried over in three steps. The service's index is kept if it still
                        // points at the service's current item. Otherwise the current item is
                        // looked up with indexOf, and if that fails, by uri.
                        int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                        boolean isServiceItem = servicePlaylistIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem());
                        if (servicePlaylistIndex == -1 || !isServiceItem) {
                           AudioItem currentItem = audioService.getCurrentItem();
                           if (currentItem != null) {
                              // Find the same item in the current list.
                              servicePlaylistIndex = playlist.indexOf(currentItem);
                              if (servicePlaylistIndex == -1) {
                                 servicePlaylistIndex = playlist.indexOfUri(currentItem.uri);
                              }
                           } else {
                              servicePlaylistIndex = -1;
                           }
                        }
                        // The invented index is applied only when it is valid in the new list.
                        // Example: if the current item was removed by a refresh, indexOfUri
                        // returns -1 and the list keeps its own index.
                        if (playlist.isValidIndex(servicePlaylistIndex)) {
                           playlist.setCurrentIndex(servicePlaylistIndex);
                        }
                     }

                     playlist.playbackState = audioService.getState();
                  }

                  // Make sure the service has the new playlist object.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // updateRecyclerView may start auto-play. savePlaylist then writes the freshly
               // loaded list back to the JSON file.
               updateRecyclerView();
               savePlaylist();
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Sync the seek bar, text view, etc. with the newly-loaded information.
               syncPlayerUi();

               // Blink the time if the current playlist is paused.
               if (!(audioService == null || !isPlayingThisPlaylist())) {
                  final boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                  if (isPaused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         } else if ("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist exists, so it is rebuilt from the resource arrays.
            startPlaylistExpand();
         } else if ("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a loaded playlist, with three differences: repeat is forced to OFF,
            // the result is not saved here (the expand request already asked for a save), and the
            // refresh animation stops even when no playlist came back.
            final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Take the playlist the manager expanded, keeping our repeat and shuffle modes.
            final Playlist loadedPlaylist = Radio195544_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncService:
               if (audioService != null && playlist != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if (servicePlaylist != null) {
                     Playlist.prepare();
                     if (!servicePlaylist.isIdentical(playlist)) {
                        // Another version: only carry the track index over if it is the same list.
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                           break syncService;
                        }
                        int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                        boolean isServiceItem = servicePlaylistIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem());
                        if (servicePlaylistIndex == -1 || !isServiceItem) {
                           AudioItem currentItem = audioService.getCurrentItem();
                           if (currentItem != null) {
                              servicePlaylistIndex = playlist.indexOf(currentItem);
                              if (servicePlaylistIndex == -1) {
                                 servicePlaylistIndex = playlist.indexOfUri(currentItem.uri);
                              }
                           } else {
                              servicePlaylistIndex = -1;
                           }
                        }
                        if (playlist.isValidIndex(servicePlaylistIndex)) {
                           playlist.setCurrentIndex(servicePlaylistIndex);
                        }
                     }

                     playlist.playbackState = audioService.getState();
                  }

                  // Make sure the service has the new playlist object.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateRecyclerView();
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopProgressIndicator();
         } else if ("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING has an effect: it stops the
            // refresh animation started by startPlaylistExpand.
            final String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_SAVING:
                     break;

                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopProgressIndicator();
                     break;
               }
            }
         }
      }
   }

   /**
    * Once posted, this repeats every 1000 ms while the service reports that it is playing. It runs
    * on the seek bar when there is one, and on the time view otherwise. A position of -1 shows
    * "0:00" and sets the seek bar to -1.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               final int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }

               // Keep updating the seekbar
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               final int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               } else {
                  setCurrentTimeText("0:00");
               }

               // Keep updating the progress indicator.
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * When the connection comes up, the UI is synced and the blinking restarts if this playlist is
    * paused. An empty service receives this playlist, and a service that already holds the same
    * playlist has its copy adopted. Any pending auto-play then runs, now that a service exists.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className, final IBinder service) {
         // This is called when the connection with the service has
         // been established
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // Update the progress display
         syncPlayerUi();

         // Blink the time if this playlist is paused.
         if (audioService != null && isPlayingThisPlaylist()) {
            final boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
            if (isPaused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist or an empty one is given this screen's list, with
            // auto-start turned off.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            } else {
               // The service already has this list; use its copy.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Adopting the service's object means later mode and index changes on this
                  // screen act on the same Playlist instance that the service plays.
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // autoPlayTrack takes priority over autoPlayPending, and both are cleared after one
            // attempt. Unlike updateRecyclerView, playback starts here whatever the service's
            // current state.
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
      public void onServiceDisconnected(final ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * When the connection comes up, the shared audio_cache.dat becomes the current cache file, and
    * mergeAndDeleteCache is called with this screen's own Radio195544_cache.dat.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className, final IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDeleteCache("Radio195544_cache.dat");
      }

      @Override
      public void onServiceDisconnected(final ComponentName className) {
         cacheServiceBound = false;
         playbackTracker = null;
      }
   };

      /*
       * OnClickListener implementation
       */
   @Override
   public void onClick(final View view) {
      if (view == null) {
         return;
      }

      final int id = view.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            // Give the service our playlist, then start playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio195544.this, audioService.getClass());
            // The track index comes from the playlist, so the play button resumes from whatever
            // row the previous and next buttons last selected.
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, Radio195544.this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, Radio195544.this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         if (isPlayingThisPlaylist()) {
            // Playing this list; let the service skip back.
            startService(new Intent(audioService.getPreviousAction(), null, Radio195544.this, audioService.getClass()));
         } else {
            if (playlist != null) {
               playlist.previous();
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            // Playing this list; let the service skip ahead.
            startService(new Intent(audioService.getNextAction(), null, Radio195544.this, audioService.getClass()));
         } else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist the cycle
         // starts from OFF, so the first press selects ONE_TRACK.
         Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (newMode) {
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
   }

      /*
       * ItemClickListener implementation
       */
   @Override
   public void onItemClick(final int group) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (group < 0) {
         return;
      }

      playTrack(group);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

      /*
       * ContextMenuListener implementation
       */
   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int group) {
      // Make sure we have a playlist to use.
      if (playlist != null) {
         if (playlist.isValidIndex(group)) {
            final AudioItem item = playlist.getItem(group);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, group, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show the Set Ringtone item only if it is allowed and the device has telephony.
            if (ringtoneAllowed && hasTelephony()) {
               menu.add(1, group, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
               menu.add(2, group, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
               menu.add(3, group, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
               menu.add(4, group, Menu.NONE, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio195544_activity_title);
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
      // Relies on the static initializer having created andromoHelper.
      return andromoHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // The result code is not used. canWriteSettings is checked again instead, and when the grant
      // is there the flow continues to the storage step with the pending type and track. super is
      // called in every case.
      if (requestCode == RC_SET_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            // Settings access was granted; continue with the pending ringtone change.
            if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
               prepareRingtonePermission(pendingPermissionType, pendingPermissionTrack);
            }
         } else {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      // The item id is the track index and the group id is the action. For example, group 2 with
      // item id 5 sets track 5 as the notification sound. Menu items from elsewhere with id -1 go
      // straight to super.
      final int group = item.getItemId();
      if (group != -1) {
         final int groupId = item.getGroupId();
         switch (groupId) {
            case 1: // Set Ringtone
               // The flag is checked again because the menu may have been built under other
               // settings. The write-settings grant is requested first when it is missing;
               // otherwise the flow goes directly to the storage-permission step.
               if (ringtoneAllowed) {
                  // Setting a sound needs write-settings access; ask for it first if we lack it.
                  if (canWriteSettings()) {
                     prepareRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, group);
                  } else {
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, group);
                  }
                  return true;
               }
               break;
            case 2: // Set Notification Sound
               if (notificationAllowed) {
                  // Setting a sound needs write-settings access; ask for it first if we lack it.
                  if (canWriteSettings()) {
                     prepareRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, group);
                  } else {
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, group);
                  }
                  return true;
               }
               break;
            case 3: // Set Alarm Sound
               if (alarmAllowed) {
                  // Setting a sound needs write-settings access; ask for it first if we lack it.
                  if (canWriteSettings()) {
                     prepareRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, group);
                  } else {
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, group);
                  }
                  return true;
               }
               break;
            case 4: // Share
               if (shareAllowed) {
                  int errorStringId = 0;
                  Intent intent = null;

                  // The selected item is not necessarily the one that is playing.
                  if (playlist != null) {
                     AudioItem selectedItem = playlist.getItem(group);
                     if (selectedItem != null) {
                        // The shared text describes the selected row, which need not be the one
                        // playing. If it comes back empty, the station name is used instead.
                        String message = buildNowPlayingText(selectedItem);
                        if (message.length() == 0) {
                           final String name = StationNames.getName(Radio195544.this, stationIndex);
                           message = getString(R.string.listening_to, name);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     } else {
                        errorStringId = R.string.error_could_not_get_selected_item;
                     }
                  } else {
                     errorStringId = R.string.error_no_playlist;
                  }
                  if (intent != null) {
                     startActivity(intent);
                     return true;
                  } else if (errorStringId != 0) {
                     Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;
            case 6: // Track Info
               // Stores the item and shows the progress dialog, whose preparation in
               // onPrepareDialog starts the matching info task. It returns true even when there is
               // no playlist.
               if (playlist != null) {
                  final AudioItem selectedItem = playlist.getItem(group);
                  if (selectedItem != null) {
                     selectedItem.type.isLiveStream();
                     pendingTrackItem = selectedItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               return true;
            case 11: // Cache Stream or Download File
               if (playlist != null) {
                  final AudioItem selectedItem = playlist.getItem(group);
                  // A missing item counts as a stream, so the download check below fails for it.
                  final boolean isStream = selectedItem != null ? selectedItem.type.isLiveStream() : true;
                  if (selectedItem != null && selectedItem.isDownloadable() && !isStream) {
                     // Each PendingIntent gets a fresh request code from IdGenerator. Intent
                     // equality for PendingIntents ignores extras, so reusing a code would make
                     // intents for different tracks share the same extras.
                     int requestCode = IdGenerator.next();
                     Playlist cachePlaylist = playlist;
                     String cacheTitle = selectedItem.title;
                     Intent cacheAction = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                     cacheAction.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", group);
                     cacheAction.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                     if (cachePlaylist != null) {
                        cacheAction.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", cachePlaylist.id);
                     }
                     cacheAction.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195544_PlaylistManager.getPrefix());
                     if (cacheTitle != null && !cacheTitle.isEmpty()) {
                        cacheAction.putExtra("com.renbelix.narodnamuzika.extra.TITLE", cacheTitle);
                     }
                     // Besides the track index, playlist id and title, the autoplay intent carries
                     // a second PendingIntent that reloads this screen's saved playlist, so the
                     // service can find the playlist the track belongs to.
                     Intent loadIntent = Radio195544_PlaylistManager.createLoadIntent(this, "Radio195544_playlist.json");
                     cacheAction.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent cachePendingIntent = PendingIntent.getService(this, requestCode, cacheAction, 0);
                     if (cachePendingIntent != null) {
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // with AUTOPLAY and the pending intent starts the service to do the same.
                        if (audioCacheService != null) {
                           audioCacheService.download(selectedItem.uri, false, true, cachePendingIntent);
                        } else {
                           final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                           intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                           intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", cachePendingIntent);
                           startService(intent);
                        }
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
               }
               break;
            // Same eligibility rule as above, but the download is only queued, with AUTOPLAY false
            // and no play intent.
            case 12: // Enqueue Download
               if (playlist != null) {
                  final AudioItem selectedItem = playlist.getItem(group);
                  final boolean isStream = selectedItem != null ? selectedItem.type.isLiveStream() : true;
                  if (selectedItem != null && selectedItem.isDownloadable() && !isStream) {
                     if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(selectedItem.uri);
                     } else {
                        final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     return true;
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it this falls through to the final
            // return true and nothing happens.
            case 13: // Cancel Download
               if (playlist != null && audioCacheService != null) {
                  final AudioItem selectedItem = playlist.getItem(group);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem.uri);
                     return true;
                  }
               }
               break;
            case 14: // Play Local File
            case 15: // Stream From Cache
               playTrack(group);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               return true;
            case 16:// Pause Local File
               if (audioService != null && playlist != null) {
                  // Pause and stop act only when the service plays this playlist and the chosen
                  // row is its current index, so a row's menu cannot stop another track.
                  boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(group);
                  if (same) {
                     // Pause the player
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                     return true;
                  }
               }
               break;
            case 17: // Stop Local File
               if (audioService != null && playlist != null) {
                  boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(group);
                  if (same) {
                     // Stop the player
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                     return true;
                  }
               }
               break;
            case 18: // Rewind
               if (audioService != null && playlist != null) {
                  // For the current row, playback is stopped and the saved progress reset to 0.
                  // For any other row, only the progress is reset, which needs the cache service.
                  // The rows are redrawn when something changed.
                  boolean needUpdate = false;
                  // Check if we clicked the current playing track
                  final boolean toService = playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean same = toService && playlist.isCurrentIndex(group);
                  if (same) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.stopPlayback();

                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(group), 0);
                     }
                     needUpdate = true;
                  } else {
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(group), 0);
                        needUpdate = true;
                     }
                  }
                  if (needUpdate) {
                     final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            case 19: // Delete
               if (playlist != null) {
                  final AudioItem selectedItem = playlist.getItem(group);
                  if (selectedItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                     } else {
                        final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                     }
                     return true;
                  }
               }
               break;
            default:
               // An unknown group goes to the superclass.
               return super.onContextItemSelected(item);
         }
      } else { // group == -1
         return super.onContextItemSelected(item);
      }
      // Every case that ends with break also reaches this line, so a selection from this menu
      // reports itself as handled even when it did nothing.
      return true;
   }

   /**
    * Order of steps: the controls are inflated into the stub, the buttons are wired, the list is
    * set up, and saved state is restored. Then the auto-play extra is read and the playlist is
    * obtained. The playlist comes either by waiting for the manager, by asking it to load, or by
    * building it here and attaching it at once.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the activity title and set up the material toolbar.
      setToolbarTitle(R.string.Radio195544_activity_title);

      // Inflate the radio controls into the music controls stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // NO_ID as the inflated id makes the inflated layout keep its own root id, rather than
         // taking an id assigned by the stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Always check for the media buttons.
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

      // The list is expected in the content layout, since it is used here with no null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Use the default station ID if none is set yet.
      if (stationIndex == -1) {
         stationIndex = StationNames.getDefaultIndex(this);
      }

      boolean showTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key must match onSaveInstanceState exactly; it is the spelling used in both places.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         showTrackInfo = pendingTrackItem != null;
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

         // Restoring these lets the recreated options menu keep or drop the refresh item and
         // restart its animation.
         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Check if we were started with an AutoPlayTrack extra.
      final Intent intent = getIntent();
      // The extra is read only on a fresh start, so recreating the activity after a rotation does
      // not start the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // If we're already loading or expanding a playlist, skip restoring playlist
      // or starting expand. The PlaylistManagerReceiver's onReceive() will be called
      // with the playlist; that's where it will be set.
      boolean isExpanding = Radio195544_PlaylistManager.isLoadingOrExpanding(this);
      // The playlist is left unset while the manager is busy; the pending broadcast will supply
      // it.
      if (!isExpanding) {
         // Is this an expandable playlist?
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio195544_track_types, R.array.Radio195544_track_files);
         if (playlistExpandable) {
            // Activate the "refresh" menu item.
            needRefreshAction = true;

            // Load the saved playlist. The PlaylistManagerReceiver's onReceive() method
            // will be called when the load is done. While track info is being shown,
            // accept a saved playlist of any age.
            loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio195544/radio_playlist_586937_236164_195544";
            // The non-expandable path fills the playlist from the four resource arrays
            // synchronously, with no broadcast involved, and attaches it at once.
            builder = builder.withResources(this, R.array.Radio195544_track_files, R.array.Radio195544_track_titles, R.array.Radio195544_track_descriptions, R.array.Radio195544_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();

            // Connect the playlist to the recycler view/adapter.
            updateRecyclerView();
         }
      } else {
         // A playlist is loading or expanding. Only work out whether the playlist is
         // expandable if we're not restoring saved state.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195544_track_types, R.array.Radio195544_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio195544_PlaylistManager.isExpanding(this)) {
            // Turn on the animated "working" indicator.
            updateRefreshAction();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is showing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize the ad banner if the current theme has a spot for it.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Remember the current display rotation.
      final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Set the toolbar's icon and text colors from the theme.
      applyToolbarTheme(-1);
   }

   /**
    * Managed dialogs are created once per id and reused; onPrepareDialog fills them every time
    * they are shown. Both OK and cancel on the details dialog clear showingTrackInfo. Cancelling
    * the progress dialog stops the running task and removes the dialog, so the next request builds
    * a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog = null;

      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int button) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialog) {
                  // Cancelling while no task exists leaves pendingTrackItem and the dialog as they
                  // are.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // Show the share item as an action if sharing is on; otherwise remove it.
      if (shareMenuVisible) {
         final MenuItem shareItem = menu.findItem(R.id.share);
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

      // If this site has a playlist that can be expanded, show the Refresh option.
      // Otherwise, remove this menu item.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressActive) {
            updateRefreshAction();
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

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The running info task is cancelled so its callback cannot open a dialog for a destroyed
    * activity. The service reference is dropped here, while unbinding happens in onStop.
    */
   @Override
   protected void onDestroy() {

      // Discard any item we might be continuing to track info for.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;

      // Continue with the rest of the destruction.
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean res = false;

      final int id = item.getItemId();

      // The scroll position is saved before the playlist is rebuilt, so updateRecyclerView can
      // restore it once PLAYLIST_EXPANDED arrives.
      if (id == R.id.refresh) {
         savePlaybackState();
         startPlaylistExpand();

         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         res = true;
      } else if (id == R.id.shuffle_mode_off) {
         final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
         setPlaylistMode(newMode, null);
      } else if (id == R.id.shuffle_mode_on) {
         final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
         setPlaylistMode(newMode, null);
      } else if (id == R.id.repeat_mode_off) {
         if (playlist != null) {
            res = true;
            final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            setRepeatMode(newMode, null);
         }
      } else if (id == R.id.repeat_mode_single) {
         if (playlist != null) {
            res = true;
            final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(newMode, null);
         }
      } else if (id == R.id.repeat_mode_all) {
         if (playlist != null) {
            res = true;
            final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(newMode, null);
         }
      } else if (id == R.id.goto_current_track) {
         // The action only shows a toast saying there is no current track.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         res = true;
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, Radio195544.this, audioService.getClass()));
         }
         res = true;
      } else if (id == R.id.share) {
         // With a track loaded in the service, the message is "listening to" plus the service's
         // title, followed by the item's shareable uri. Otherwise it is built from the playlist's
         // current item. If the result is still empty, the station name is used. Example: if the
         // service title equals no_track and the uri cannot be shared, the station fallback is
         // used.
         String message = "";
         if (audioService != null && audioService.hasCurrentTrack()) {
            final String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               message = getString(R.string.listening_to, title);
            }
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
               if (message.length() > 0) {
                  message += " ";
               }
               message += currentItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (message.length() == 0) {
            final String name = StationNames.getName(Radio195544.this, stationIndex);
            message = getString(R.string.listening_to, name);
         }
         final Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, message);
         startActivity(intent);
         res = true;
      }

      if (!res) {
         if (super.onOptionsItemSelected(item)) {
            res = true;
         }
      }

      return res;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // The scroll position and playback state are saved every time the screen leaves the
      // foreground, because onCreate and updateRecyclerView read them back later.
      savePlaybackState();

      resumingFromRetain = false;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      // Fill in the dialogs right before they are shown.
      super.onPrepareDialog(id, dialog);
      // Each section of the details dialog (artist, album, year, stream metadata, description) is
      // shown only when its text is non-empty; otherwise its heading, divider and text are set to
      // GONE. A missing title shows track_has_no_title.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // The "shoutcast metadata" section is only visible when we have such metadata.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Restore the scroll position.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog has laid out the restored
                     // description; scrolling earlier would have no content height to scroll
                     // through.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask, assets
         // use AssetInfoTask, and any other file uses RemoteInfoTask. Every task reports back
         // through GetTrackInfoCallback, which calls showTrackInfoDialog.
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            // Start the correct type of task.
            if (item.type.isLiveStream()) {
               // Live stream: fetch the stream's metadata unless this address was already seen.
               final boolean different = isNewBadHtml(item.uri);
               if (different) {
                  pendingTrackItem = item;
                  final GetTrackInfoCallback cb = new GetTrackInfoCallback(item);
                  final StreamInfoTask task = new StreamInfoTask(cb);
                  infoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  // Show the info dialog without stream metadata.
                  showTrackInfoDialog(item, StreamInfo.empty());
               }
            } else {
               pendingTrackItem = item;
               final GetTrackInfoCallback callback = new GetTrackInfoCallback(item);
               if (item.isAsset()) {
                  // This is an asset item.
                  final AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;
                  try {
                     String filename = item.uri;
                     final String directory = playlist != null ? playlist.folder : null;
                     // An asset path is prefixed with the playlist folder when one is set. For
                     // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                     if (directory != null && !"".equals(directory)) {
                        filename = directory + "/" + filename;
                     }
                     final AssetFileDescriptor afd = getAssets().openFd(filename);
                     task.execute(new AssetFileDescriptor[]{afd});
                  } catch (final IOException e) {
                     // If the asset cannot be opened, the pending state is cleared and the dialog
                     // removal and info display are posted, so the user still sees the basic
                     // details.
                     e.printStackTrace();

                     infoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              // Remove the progress dialog and show the info without extra data.
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              showTrackInfoDialog(item, StreamInfo.empty());
                           }
                        });
                     }
                  }
               } else {
                  // Any other file; the task calls the callback with whatever it found.
                  final RemoteInfoTask task = new RemoteInfoTask(callback);
                  infoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else {
            if (handler != null) {
               // With nothing pending, for example after a restore without a saved item, the
               // progress dialog is only removed.
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     // No item; remove the progress dialog.
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request codes are the pending sound types. An empty result array, which is what a
    * cancelled request gives, sets nothing. The pending pair is cleared after every result,
    * including codes handled by the superclass.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      // The request code is the pending sound type; set the sound if storage access was granted.
      switch (requestCode) {
         case PERMISSIONS_REQUEST_SET_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only lists handled by the manager are refreshed. A status of EXPANDED expands again, SAVED
      // reloads with a one-day age limit, and any other status does nothing.
      if (playlistExpandable) {
         AdManager.refresh();

         final PlaylistStatus status = Radio195544_PlaylistManager.readStatus(this);

         // Expand again if the playlist was expanded, or reload it if it was saved.
         if (status == PlaylistStatus.EXPANDED) {
            startPlaylistExpand();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle icicle) {
      super.onRestoreInstanceState(icicle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      resumingFromRetain = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys written here are the ones onCreate reads back. The dialog's scroll is captured only
    * while the details dialog is showing; otherwise the saved value is left out and onCreate falls
    * back to 0.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      // Save the item we're fetching track info for, if any.
      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      // Save the dialog status and scroll position.
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         final View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      // Save the strings of the track info dialog.
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Save state for the refresh action.
      outState.putBoolean("StartProgressWhenActionReady", progressActive);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // playerType is refreshed from PodcastPreferences each time the screen starts.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service unless we're bound or binding already.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

         // syncPlayerUi() will get called from onServiceConnected().
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Set up the receiver for broadcasts from the playback service.
      if (audioReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }

      // Set up listener for ringtone broadcasts.
      if (ringtoneReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      // Set up listener for PlaylistManager broadcasts.
      if (playlistReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.renbelix.narodnamuzika.Radio195544.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Sync the UI with current state.
      syncPlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Save the playlist unless the manager is already saving or expanding it.
      if (playlistExpandable && !Radio195544_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding clears both flags, so the next onStart binds again.
      if (serviceBound) {
         // Disconnect the audio service.
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }

      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // The progress loop is removed from the time view so it stops while the screen is hidden.
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressRunnable);
      }

      // The cached title view and seek bar are dropped so they are looked up again. With no title
      // view cached, syncPlayerUi takes the title from the service on the next connection.
      trackTitleView = null;
      seekBar = null;
      // onServiceConnected restarts the blink if playback is still paused.
      if (blinker != null) {
         // The blinking stops with the time left visible. onServiceConnected restarts it if
         // playback is still paused.
         blinker.stop();
         if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
      stopProgressIndicator();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      // This is the layout the activity shows; onCreate looks up the stub, the list and the
      // controls in it.
      setContentView(R.layout.audio_main);
   }

   /*
    * Passed to the track info tasks; shows the track info dialog once a task
    * has fetched the info.
    */
   final class GetTrackInfoCallback implements TrackInfoTask.Listener {

      /**
       * The item whose info was requested. It is kept here so the dialog describes that item even
       * if pendingTrackItem changes before the task finishes.
       */
      private final AudioItem item;

      public GetTrackInfoCallback(final AudioItem item) {
         this.item = item;
      }

      @Override
      public void onTrackInfo(final StreamInfo itemInfo) {
         // showTrackInfoDialog posts its UI work to the handler, so this callback may run on any
         // thread.
         showTrackInfoDialog(item, itemInfo);
      }
   }

   static {
      // Runs when the class loads, before any instance exists, so isParentReachable always finds
      // the helper.
      andromoHelper = new AndromoActivity.ParentChecker();
   }

   public Radio195544() {}

}
