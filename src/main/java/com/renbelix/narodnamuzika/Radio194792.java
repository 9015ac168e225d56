/*
 * Runs a single radio screen: it shows a playlist in a RecyclerView, sends play, pause, stop, next
 * and previous requests to AudioService as intents, and mirrors the service's state back into
 * buttons, a time label and a title through local broadcasts. The playlist is either built at once
 * from string-array resources or, when expandable, loaded, expanded and saved by
 * Radio194792_PlaylistManager, which hands the result back through a static slot and a broadcast
 * caught by PlaylistManagerReceiver. The playlist, audioService and audioCacheService fields are
 * shared across most methods. The two service fields are set only when the bindings made in
 * onStart connect, so callers test them for null. Context-menu actions add track-info dialogs,
 * sharing, cache downloads and a two-step permission flow for setting sounds.
 */
package com.renbelix.narodnamuzika;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.AssetManager;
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
import android.text.TextUtils;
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the playlist adapter, which is why refreshPlaylistView passes this for three of the
 * PlaylistAdapter constructor arguments.
 */
public class Radio194792 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Holds the index from StationNames.getDefaultIndex. It stays -1 until onCreate resolves it and is
    * passed to StationNames.getName for share text.
    */
   int stationIndex = -1;
   /**
    * Together with pendingItemIndex, remembers which sound action (context-menu group 1, 2 or 3)
    * and which playlist row are waiting for a permission, so the action can resume from
    * onActivityResult or onRequestPermissionsResult. Both hold -1 when nothing is waiting, and the
    * cancel, deny and finish paths reset them together.
    */
   private int permissionRequestCode = -1;
   private int pendingItemIndex = -1;
   private PlayerType playerMode = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, so a quick run of shuffle or repeat changes replaces the text
    * on screen instead of queueing a toast per tap; it is created on first use.
    */
   private Toast toast = null;
   /**
    * Colour used to tint the play, pause and stop icons and the title and time text;
    * applyThemeColors overwrites it, and highlightColor, from the toolbar theme or the toolbar
    * swatch.
    */
   private int textColor = 0xdfffffff;
   private int highlightColor = 0xdfffffff;
   /**
    * bindService only requests a connection, so serviceBindPending marks a request in flight and
    * serviceBound turns true in onServiceConnected. onStart checks both so a second bind is not
    * made while the first is still connecting, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   /**
    * These gate the ringtone, notification and alarm entries in onCreateItemContextMenu and their
    * handlers in onContextItemSelected; while false, groups 1 to 3 are neither offered nor acted
    * on.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   /**
    * Gates the per-row share entry (group 4); shareMenuVisible separately decides whether the
    * toolbar share action is kept or removed in onCreateOptionsMenu.
    */
   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * Flipped on each blinkTimer tick to alternate the current-time label between visible and
    * invisible while playback is paused.
    */
   private boolean titleBlinkVisible = false;
   private final Handler uiHandler = new Handler();
   /**
    * True while track-info dialog 2 is on screen, and cleared by its OK and cancel handlers. It is
    * saved across recreation, and when it is true at onCreate the expandable playlist is loaded
    * with a max age of 0 instead of 24 hours.
    */
   boolean showingTrackInfo;
   private int screenRotation = -1;
   /**
    * Whether the playlist is built by the playlist manager service (load, expand, save) instead of
    * directly from resources. It is decided in onCreate or restored from saved state, and checked
    * again in onRestart and onStop.
    */
   private boolean playlistExpandable;
   private LocalBroadcastManager broadcastManager;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * True between cacheConnection connecting and onStop unbinding it or the service disconnecting.
    */
   private boolean cacheBound;
   private static boolean defaultEnabled = true;
   /**
    * Static, so one checker serves every instance of this activity; it is used only by
    * isParentReachable.
    */
   private static ParentChecker parentChecker = new ParentChecker();
   /**
    * Track index to start once both playlist and audioService exist, read from the launch intent's
    * "AutoPlayTrack" extra on first creation; -1 means none. Whichever of refreshPlaylistView or
    * audioConnection.onServiceConnected sees both first consumes it and resets it to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * Requests that track 0 start under the same conditions as autoPlayTrack; it is cleared in
    * onCreate and after use.
    */
   private boolean autoPlayPending;
   private boolean configRetained;
   /**
    * Remembers that the refresh spinner should be running while the refresh menu item does not
    * exist yet, so onCreateOptionsMenu can expand it once the item is built. It is saved across
    * recreation as StartProgressWhenActionReady.
    */
   private boolean refreshInProgress;
   /**
    * The toolbar refresh item whose action view is expanded and collapsed as a progress indicator.
    * It is null when the menu is not built or the action was removed.
    */
   private MenuItem refreshItem;
   /**
    * Keeps the refresh action in the options menu; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   private int toolbarColor;
   /**
    * Last text put on the track title by setTrackTitle. It is saved and restored so the title
    * survives recreation, and it is compared with the no-track string to decide whether to blank
    * the title on stop.
    */
   private String statusText;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView playlistView;
   private Playlist playlist;
   private SeekBar progressBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   // These fields are used to store information about track info currently being retrieved.
   AudioItem pendingTrackItem;
   /**
    * The running fetch for dialog 3, kept so the progress dialog's cancel handler and onDestroy
    * can cancel it; it is set to null once a result is shown.
    */
   TrackInfoTask taskForTrackInfo;
   /**
    * URL compared by isNewBadHtml: a live stream whose URL equals it skips the metadata query. It
    * is saved and restored under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Content view of dialog 2. It is inflated once in onCreateDialog, then reused by
    * onPrepareDialog to fill the fields and by onSaveInstanceState to read the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView, saved on recreation and reapplied in
    * onPrepareDialog; it is reset to 0 for each new track.
    */
   int trackInfoScrollY;
   /**
    * Text for each section of dialog 2; a null or empty value hides that section's heading,
    * divider and text in onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Filled by audioConnection when the bind completes and cleared in onDestroy, so it is null
    * until the first connection after onStart; uses test it for null first.
    */
   private AudioService audioService;
   /**
    * Cache service from cacheConnection; when it is null, several cache actions fall back to
    * starting AudioCacheService with an intent.
    */
   private AudioCacheService audioCacheService;
   private PlaylistCacheTask cacheTask;
   private CacheLoader cacheServiceHandle;

   /**
    * Inflates the options menu, then prunes it: the share action is kept only when
    * shareMenuVisible is set, and the refresh action only when needRefreshAction is set. If a
    * refresh started before the menu existed (refreshInProgress), updateRefreshItem expands the
    * new item's action view now. The final call is the base class's three-argument variant.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareMenuVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         // Stored so updateRefreshItem and hideProgress can expand and collapse the progress view
         // later.
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
         {
            updateRefreshItem();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Handles toolbar actions, with result recording whether the item was handled. Unhandled items
    * still reach the base class, and so do the two shuffle cases, which leave result false, and
    * the repeat cases when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result |= true;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result |= true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result |= true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result |= true;
            }
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            result |= true;
            break;
         case R.id.share:
            // Share text comes from the service when it has a current track, else from the local
            // playlist's current item, else a listening-to line with the station name. Example:
            // now-playing text "Song" and a shareable URI U give listening_to("Song") + " " + U. A
            // now-playing text equal to the no-track string is left out, so the text is just U.
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0
                       && !title.equals(getString(R.string.no_track)))
               {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem current = audioService.getCurrentItem();
               if (current != null && current.hasShareableUri())
               {
                  if (nowPlaying.length() > 0)
                  {
                     nowPlaying += " ";
                  }
                  nowPlaying += current.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            result |= true;
            break;
         case R.id.refresh:
            // Saves the list position first, then starts a fresh expand through the playlist
            // manager. The spinner shown by expandPlaylist is hidden when PLAYLIST_EXPANDED or an
            // expand error arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result |= true;
            break;
      }
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Control-bar clicks go to AudioService as intents built from the service's own action names,
    * so play, pause and stop act only once the service is bound. Previous and next move the
    * service's cursor when it is playing this playlist. Otherwise they only move the local
    * playlist's cursor and redraw the rows, without starting playback.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The service is handed this playlist before the play intent, so the track index
               // refers to it; index 0 is sent when no playlist exists.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
               intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // The current mode is read through getPlaylistMode, which prefers the saved
            // preference, so the toggle follows the last saved choice.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
            // mode; with no playlist it starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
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
   }

   /**
    * Context entries carry the playlist position as item id and the action as group id, as added
    * in onCreateItemContextMenu. An id of -1 and unknown groups go to the base class. Every listed
    * group returns true, even when its flag or preconditions keep it from acting.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }
      Intent intent;
      switch (item.getGroupId())
      {
         case 1:
            if (ringtoneMenuEnabled)
            {
               // Setting a sound needs two grants: system-settings write access first, then
               // storage permission in handlePermissionResult. When write access is already there,
               // the flow goes straight to the second step.
               if (canWriteSettings())
               {
                  handlePermissionResult(1, index);
               }
               else
               {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         case 2:
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  handlePermissionResult(2, index);
               }
               else
               {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         case 3:
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  handlePermissionResult(3, index);
               }
               else
               {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         case 4:
            if (shareMenuEnabled)
            {
               intent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String nowPlaying = buildNowPlayingText(audioItem);
                     if (nowPlaying.length() == 0)
                     {
                        nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
               }
            }
            break;
         // Only remembers the item and shows progress dialog 3; the fetch itself starts in
         // onPrepareDialog for dialog 3.
         case 6:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  pendingTrackItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         // Download-then-play for a row that is downloadable and not a live stream. It builds a
         // PendingIntent that plays this index on AudioService and hands it to the cache service,
         // to fire after the download. The intent carries the playlist id, the manager prefix, the
         // title and a nested PendingIntent that reloads the playlist file.
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets a fresh request code from IdGenerator. getService with
                  // flags 0 returns an existing matching PendingIntent with its old extras, and
                  // extras alone do not make two intents differ.
                  int requestId = IdGenerator.next();
                  Playlist cp = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                  if (cp != null)
                  {
                     playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", cp.id);
                  }
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194792_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                  }
                  intent = Radio194792_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                  if (autoplayIntent != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                     }
                     else
                     {
                        // When the cache service is not bound, the same request goes through a
                        // DOWNLOAD intent with the autoplay extras, which also starts the service.
                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Queues a download without autoplay, through the bound cache service or a DOWNLOAD
         // intent.
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.enqueueDownload(audioItem.uri);
                  }
                  else
                  {
                     intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; this case has no intent fallback.
         case 13:
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop from the menu act only when the service is playing this playlist and the
         // row is playable, and they switch off the service's auto-start first.
         case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index))
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index))
            {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         // Stops playback if this playlist is the service's, then resets the cached playback
         // position of the row's URI to 0. The list is redrawn only if something was reset. With
         // the cache service unbound and another playlist playing, nothing happens.
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean update = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getUri(index), 0);
                  }
                  update = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getUri(index), 0);
                  update = true;
               }
               if (update)
               {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the row's cached file through the bound cache service, or through a DELETE
         // intent when it is not bound.
         case 19:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  }
                  else
                  {
                     intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Tapping a row plays it; negative positions, such as RecyclerView's NO_POSITION of -1, are
    * ignored.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position >= 0)
      {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the row's menu, using the position as each entry's item id and the action as group id,
    * to match onContextItemSelected. The track-info entry needs a non-null item, and the ringtone
    * entry also requires hasTelephony, matching the refusal in setRingtoneFromItem.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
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
         if (ringtoneMenuEnabled && hasTelephony())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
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
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      int stringId = R.string.Radio194792_activity_title;
      return getString(stringId);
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
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Runs each time a managed dialog is about to be shown. For dialog 2 it copies the trackInfo
    * fields into the inflated view, showing a section's heading, divider and text only when its
    * value is non-empty. For example, an empty trackInfoArtist hides artist_heading, artist_line
    * and artist_text. For dialog 3 it starts the metadata fetch for pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);
      switch (dialogId)
      {
         case 2:
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleView != null)
               {
                  // An empty title falls back to the track_has_no_title string instead of leaving
                  // the line blank.
                  String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                  titleView.setText(title);
               }
               View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeaderView != null)
                  {
                     artistHeaderView.setVisibility(View.VISIBLE);
                  }
                  if (artistLineView != null)
                  {
                     artistLineView.setVisibility(View.VISIBLE);
                  }
                  if (artistView != null)
                  {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeaderView != null)
                  {
                     artistHeaderView.setVisibility(View.GONE);
                  }
                  if (artistLineView != null)
                  {
                     artistLineView.setVisibility(View.GONE);
                  }
                  if (artistView != null)
                  {
                     artistView.setVisibility(View.GONE);
                  }
               }
               View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
               View albumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeaderView != null)
                  {
                     albumHeaderView.setVisibility(View.VISIBLE);
                  }
                  if (albumLineView != null)
                  {
                     albumLineView.setVisibility(View.VISIBLE);
                  }
                  if (albumView != null)
                  {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeaderView != null)
                  {
                     albumHeaderView.setVisibility(View.GONE);
                  }
                  if (albumLineView != null)
                  {
                     albumLineView.setVisibility(View.GONE);
                  }
                  if (albumView != null)
                  {
                     albumView.setVisibility(View.GONE);
                  }
               }
               View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
               View yearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeaderView != null)
                  {
                     yearHeaderView.setVisibility(View.VISIBLE);
                  }
                  if (yearLineView != null)
                  {
                     yearLineView.setVisibility(View.VISIBLE);
                  }
                  if (yearView != null)
                  {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeaderView != null)
                  {
                     yearHeaderView.setVisibility(View.GONE);
                  }
                  if (yearLineView != null)
                  {
                     yearLineView.setVisibility(View.GONE);
                  }
                  if (yearView != null)
                  {
                     yearView.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeaderView != null)
                  {
                     shoutcastHeaderView.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLineView != null)
                  {
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastView != null)
                  {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeaderView != null)
                  {
                     shoutcastHeaderView.setVisibility(View.GONE);
                  }
                  if (shoutcastLineView != null)
                  {
                     shoutcastLineView.setVisibility(View.GONE);
                  }
                  if (shoutcastView != null)
                  {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }
               View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeaderView != null)
                  {
                     descriptionHeaderView.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLineView != null)
                  {
                     descriptionLineView.setVisibility(View.VISIBLE);
                  }
                  if (descriptionView != null)
                  {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The saved scroll offset is posted instead of applied now, so it runs
                        // after the new description text has been laid out and the ScrollView has
                        // content to scroll through.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeaderView != null)
                  {
                     descriptionHeaderView.setVisibility(View.GONE);
                  }
                  if (descriptionLineView != null)
                  {
                     descriptionLineView.setVisibility(View.GONE);
                  }
                  if (descriptionView != null)
                  {
                     descriptionView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         // Live streams query stream metadata by URL; other items read tags, either from a bundled
         // asset or from the item's URI. Each path ends in a callback that clears the task fields,
         // removes dialog 3 and shows dialog 2.
         case 3:
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  if (!isNewBadHtml(item.uri))
                  {
                     // the last query for this URL failed, so show the track without stream metadata
                     showTrackInfo(item, StreamInfo.empty());
                     return;
                  }
                  pendingTrackItem = item;
                  TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(StreamInfo info)
                     {
                        showTrackInfo(item, info);
                     }
                  };
                  StreamInfoTask infoTask = new StreamInfoTask(callback);
                  taskForTrackInfo = infoTask;
                  String[] params = {item.uri};
                  infoTask.execute(params);
               }
               else
               {
                  pendingTrackItem = item;
                  TrackInfoCallback callback = new TrackInfoCallback()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        // Any tag field may be missing. The title then falls back to the item's
                        // own title, and the stream-status section is cleared because tags carry
                        // none.
                        String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        taskForTrackInfo = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                     }
                  };
                  boolean isStatic = item.isAsset();
                  if (isStatic)
                  {
                     AssetInfoTask infoTask = new AssetInfoTask(callback);
                     taskForTrackInfo = infoTask;
                     try
                     {
                        AssetManager assetManager = getAssets();
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset URIs are relative to the playlist folder: folder "music" and URI
                        // "a.mp3" open "music/a.mp3". With no folder, the URI is used as is.
                        if (!TextUtils.isEmpty(folder))
                        {
                           path = folder + "/" + path;
                        }
                        // the file is in the assets folder, so it is opened with an offset-aware descriptor
                        AssetFileDescriptor[] params = {assetManager.openFd(path)};
                        infoTask.execute(params);
                     }
                     catch (IOException ex)
                     {
                        // An asset that cannot be opened still ends with the info dialog, built
                        // from the item alone through an empty StreamInfo.
                        ex.printStackTrace();
                        taskForTrackInfo = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                           uiHandler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 showTrackInfo(item, StreamInfo.empty());
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoTask tagInfoTask = new RemoteInfoTask(callback);
                     taskForTrackInfo = tagInfoTask;
                     String[] files = {item.uri};
                     tagInfoTask.execute(files);
                  }
               }
            }
            else
            {
               // With nothing pending, the progress dialog is removed on a later turn of the
               // message loop instead of during its own preparation.
               if (uiHandler != null)
               {
                  uiHandler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Creates the two managed dialogs; after removeDialog the next showDialog creates one afresh.
    * Dialog 2 keeps its inflated view in trackInfoView, and both its OK and cancel paths clear
    * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
    * progress dialog whose cancel aborts the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      switch (dialogId)
      {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public void onCancel(DialogInterface dialog)
                       {
                          showingTrackInfo = false;
                       }
                    })
                    .create();
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Acts only while a fetch is running; once a result has arrived the task field
                  // is already null.
                  if (taskForTrackInfo != null)
                  {
                     taskForTrackInfo.cancel(true);
                     taskForTrackInfo = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
      }
      return super.onCreateDialog(dialogId);
   }

   /**
    * Applies the mode to the local playlist, to the service's playlist (which may be the same
    * object) and to the PLAYLIST_MODE preference, stored as the enum's name, which getPlaylistMode
    * parses back with valueOf. commit writes synchronously, so the value is stored before the
    * toast appears.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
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
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Same three targets as setShuffleMode, except the service receives the mode through its own
    * setter. The REPEAT_MODE preference is read back only when a loaded playlist arrives; an
    * expanded one starts at OFF.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Formats an item as its title followed by album, artist and year in parentheses, each present
    * field joined by ", ", then the URI when shareable, all wrapped in the listening_to string.
    * Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)". With
    * no title the URI alone is used, and a null item yields listening_to with an empty argument.
    */
   private String buildNowPlayingText(AudioItem current)
   {
      String nowPlaying = "";
      if (current != null)
      {
         String title = current.title;
         if (title != null && title.length() > 0)
         {
            String album = current.album;
            String artist = current.artist;
            String year = current.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear)
            {
               String metadata = title + " (";
               if (hasAlbum)
               {
                  metadata += album;
                  if (hasArtist)
                  {
                     metadata += ", " + artist;
                  }
                  if (hasYear)
                  {
                     metadata += ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  metadata += artist;
                  if (hasYear)
                  {
                     metadata += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  metadata += year;
               }
               metadata += ")";
               title = metadata;
            }
            if (current.hasShareableUri())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }
               title += current.uri;
            }
         }
         else
         {
            title = "";
            String url = current.uri;
            if (url != null && url.length() > 0)
            {
               title = current.uri;
            }
         }
         nowPlaying = title;
      }
      nowPlaying = getString(R.string.listening_to, nowPlaying);
      return nowPlaying;
   }

   /**
    * Clears the fetch fields at once, then does the dialog swap through uiHandler, so it runs on
    * the thread that created the activity whichever thread delivers the result. Dialog 3 is
    * removed, the fields are filled, the scroll is reset and dialog 2 is shown.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      taskForTrackInfo = null;
      pendingTrackItem = null;
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               applyTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Fills the dialog fields for a live stream; the empty StreamInfo is recognised by identity
    * with StreamInfo.empty(). With real data the title becomes the item title, a blank line and
    * the current song. The status section lists online state, listeners, peak, maximum and
    * bitrate, one per line. Artist, album and year are set empty so their sections hide.
    */
   private void applyTrackInfo(AudioItem item, StreamInfo info)
   {
      String shoutcast;
      if (info != null && info != StreamInfo.empty())
      {
         String newline = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0
                 ? item.title + newline + newline + info.getSongTitle() : item.title;
         shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                 + newline
                 + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                 + newline
                 + getString(R.string.metadata_peak_listeners, info.peakListeners)
                 + newline
                 + getString(R.string.metadata_max_listeners, info.maxListeners)
                 + newline
                 + getString(R.string.metadata_bitrate, info.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
    * non-null URL counts as new.
    */
   private boolean isNewBadHtml(String url)
   {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Maps a cache file name to its path through the cache service and checks the disk. It returns
    * false when the cache service is unbound or the name is null or empty.
    */
   private boolean hasCachedFile(String path)
   {
      return audioCacheService != null && path != null && path.length() > 0
              && new File(audioCacheService.getFilePath(path)).exists();
   }

   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Looks up the time label on first use and keeps it; the call does nothing when the layout has
    * no such view.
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

   /**
    * A colour of -1 means take the text colour from the toolbar_theme attribute; if that attribute
    * is missing, the previous textColor stays. highlightColor becomes the theme's accent, falling
    * back to textColor. The icons are tinted with SRC_IN, which keeps each icon's shape from its
    * alpha and replaces its colour.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1)
      {
         int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (themeResourceId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            this.textColor = color;
         }
      }
      else
      {
         this.textColor = color;
      }
      this.highlightColor = this.textColor;
      int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResourceId != 0)
      {
         this.highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), this.textColor);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
      {
         playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
      {
         trackTitleView.setTextColor(this.textColor);
      }
      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
      {
         currentTimeView.setTextColor(this.textColor);
      }
      ImageView stopView = (ImageView) findViewById(R.id.stop);
      if (stopView != null)
      {
         stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The playlist reaches the manager service through its static current-playlist slot, set before
    * the SAVE intent is sent so it is in place when the service handles the request. Only the file
    * name goes in the intent, and completion arrives as PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.action.SAVE", null, this, Radio194792_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Radio194792_PlaylistManager.setCurrentPlaylist(playlist);
      this.startService(intent);
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
    * the first row saved under listIndex by savePlaybackState. If both playlist and service exist,
    * a pending autoplay starts only when the service is stopped, or paused on a different
    * playlist. Example: autoPlayTrack 2 while the service is paused on this same playlist is
    * dropped without playing.
    */
   private void refreshPlaylistView()
   {
      if (playlistView == null)
      {
         return;
      }
      if (playlistView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194792);
         playlistView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences state = getPreferences(Activity.MODE_PRIVATE);
      if (state != null)
      {
         int firstItem = state.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(firstItem);
         }
      }
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(0);
            }
         }
         else
         {
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * Moves the local cursor, then asks the service to play the index if the adapter has an item
    * there. trackTitleView is cleared so that updatePlaybackUi, which fills the title only when
    * that view is null, pulls the new now-playing text. If the service is not bound yet, the same
    * intent is used to bind it and the UI updates in onServiceConnected. playlistView must already
    * be set.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
      {
         item = adapter.getItem(trackIndex);
      }
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         trackTitleView = null;
         if (!serviceBound)
         {
            serviceBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   /**
    * A named preference file for the shuffle and repeat modes, separate from getPreferences, which
    * holds the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Resolves the shuffle mode from the saved preference first, then the local playlist, then the
    * service, and finally SEQUENTIAL. An unknown stored name makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      SharedPreferences prefs = getPrefs();
      String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
      if (mode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Builds the controls, the list and the playlist, and restores the info-dialog fields, title
    * and refresh flags from saved state. An expandable playlist is requested from the manager
    * unless a load or expand is already running; a fixed playlist is built here from resource
    * arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio194792_activity_title);
      ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
      if (controlsView != null)
      {
         // The control bar comes from a ViewStub; if inflation yields nothing, the stub is hidden.
         controlsView.setLayoutResource(R.layout.radio_controls);
         // With View.NO_ID the inflated controls keep the id from their own layout root
         // rather than taking the stub's id.
         controlsView.setInflatedId(View.NO_ID);
         View control = controlsView.inflate();
         if (control == null)
         {
            controlsView.setVisibility(View.GONE);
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

      playlistView = (RecyclerView) findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      if (stationIndex == -1)
      {
         stationIndex = StationNames.getDefaultIndex(this);
      }

      boolean streamInIntent;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // streamInIntent becomes true when the info dialog was open or a fetch was pending, which
         // later makes the playlist load ask for a max age of 0.
         streamInIntent = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
         {
            streamInIntent = true;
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
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         streamInIntent = false;
      }

      Intent intent = getIntent();
      // The autoplay extra is read only on first creation, so a rotation does not start the track
      // again.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      if (!Radio194792_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio194792_track_types, R.array.Radio194792_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86400000 ms is 24 hours; with the dialog open or a fetch pending, the age passed is
            // 0.
            long maxAge = !showingTrackInfo && !streamInIntent ? 86400000L : 0L;
            loadPlaylistFile(maxAge);
         }
         else
         {
            // A fixed playlist is built synchronously from the four resource arrays and shown at
            // once, without the manager service or a refresh action.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio194792/radio_playlist_586937_236164_194792";
            expander = expander.withResources(this, R.array.Radio194792_track_files, R.array.Radio194792_track_titles,
                    R.array.Radio194792_track_descriptions, R.array.Radio194792_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            expander.shuffleMode = shuffleMode;
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // Another load or expand is already running, so only the refresh flags are set, and the
         // result arrives later through PlaylistManagerReceiver. While expanding,
         // updateRefreshItem sets refreshInProgress because the menu does not exist yet.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194792_track_types, R.array.Radio194792_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio194792_PlaylistManager.isExpanding(this))
         {
            updateRefreshItem();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, container);

      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null)
      {
         screenRotation = display.getRotation();
      }
      // Colours start from the theme and are replaced when onToolbarSwatchReady delivers a swatch.
      applyThemeColors(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, container);
   }

   /**
    * Cancels any running fetch and drops the service reference before the base class tears down.
    */
   @Override
   protected void onDestroy()
   {
      if (taskForTrackInfo != null)
      {
         taskForTrackInfo.cancel(true);
         taskForTrackInfo = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Binds AudioService and AudioCacheService with BIND_AUTO_CREATE and registers the three
    * receivers with LocalBroadcastManager, so only broadcasts sent inside this process arrive;
    * onStop undoes each step. updatePlaybackUi does nothing until the service reference is set, so
    * the first real refresh comes from onServiceConnected.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playerMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBindPending)
      {
         serviceBindPending = true;
         Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
         filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
         filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
         filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      updatePlaybackUi();
   }

   /**
    * Saves the info-dialog fields and flags under the keys onCreate reads back. The scroll offset
    * is read from the live view only while the dialog is showing; otherwise no TrackInfoScrollY is
    * stored and onCreate defaults it to 0.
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
            int y = scrollView.getScrollY();
            trackInfoScrollY = y;
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Marks that state is being retained across a configuration change; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Only an expandable playlist is refreshed. The manager's stored status decides whether to
    * expand again (EXPANDED) or reload the saved file with a 24-hour max age (SAVED).
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Radio194792_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistFile(86400000L);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound types that handlePermissionResult passes to
    * requestPermissions. On a grant they map to the RingtoneManager type and act on
    * pendingItemIndex. The pending fields are cleared afterwards, whatever the code or outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         case 2:
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               int type = RingtoneManager.TYPE_RINGTONE;
               switch (requestCode)
               {
                  case 1:
                     type = RingtoneManager.TYPE_RINGTONE;
                     break;
                  case 2:
                     type = RingtoneManager.TYPE_NOTIFICATION;
                     break;
                  case 3:
                     type = RingtoneManager.TYPE_ALARM;
                     break;
               }
               setRingtoneFromItem(pendingItemIndex, type);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Saves the list position and playback state each time the activity leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackState();
      configRetained = false;
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
    * expanding, cancels the cache task, unbinds both services and unregisters the receivers. It
    * also removes the progress ticker, stops the blink and hides the refresh spinner. The title
    * and seek-bar views are dropped so they are looked up again later.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      if (playlistExpandable && !Radio194792_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindPending = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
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
      if (currentTimeView != null)
      {
         currentTimeView.removeCallbacks(progressRunnable);
      }
      trackTitleView = null;
      progressBar = null;
      if (blinkTimer != null)
      {
         blinkTimer.stop();
         // The blink may have left the time label invisible, so it is shown again.
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
      hideProgress();
   }

   /**
    * A background of -1 leaves the control bar's colour unchanged; the text colour goes to
    * applyThemeColors, where -1 again means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int background, int text)
   {
      if (background != -1)
      {
         toolbarColor = background;
         LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
         if (container != null)
         {
            container.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(text);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * True when the bound service holds the same playlist as this screen; service broadcasts and
    * most UI updates are ignored otherwise.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Stores the first fully visible row, plus the playlist's playback state name and current
    * index, in this activity's own preferences. When no row is fully visible,
    * findFirstCompletelyVisibleItemPosition returns -1 and row 0 is stored.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1)
         {
            index = 0;
         }
         SharedPreferences state = getPreferences(Activity.MODE_PRIVATE);
         if (state != null)
         {
            SharedPreferences.Editor editor = state.edit();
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
    * Builds a playlist from an expander with the path, modes and owner class but no resources, and
    * places it in the manager's static slot. It then asks the manager to expand it from the four
    * resource arrays and save it afterwards. The spinner started here stops on PLAYLIST_EXPANDED
    * or an ERROR_EXPANDING status.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent(
              "com.renbelix.narodnamuzika.Radio194792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194792_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio194792/radio_playlist_586937_236164_194792";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      expander.shuffleMode = shuffleMode;
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio194792_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194792_track_files);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194792_track_titles);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194792_track_descriptions);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194792_track_types);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshItem();
   }

   /**
    * Write access to system settings is a runtime grant only from API 23 (M); below that it is
    * taken as granted.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         result &= Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument;
    * cancelling the dialog goes to cancelListener.
    */
   private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(msg)
              .setPositiveButton(R.string.ok, okClickListener)
              .setNegativeButton(R.string.cancel, okClickListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   /**
    * Step one of the sound flow: remembers the type and row, then asks the user. On OK it opens
    * the system's write-settings screen for this package with request code 50; any other answer
    * clears the pending fields.
    */
   private void requestWriteSettingsPermission(final int type, final int itemIndex)
   {
      this.permissionRequestCode = type;
      this.pendingItemIndex = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    switch (which)
                    {
                       case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                          intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                          startActivityForResult(intent, 50);
                          break;
                       default:
                          permissionRequestCode = -1;
                          pendingItemIndex = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener()
              {
                 @Override
                 public void onCancel(DialogInterface dialog)
                 {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                 }
              });
   }

   /**
    * The result code is not used; write access is checked again directly. If it is granted and a
    * request is still pending, the flow continues to the storage step.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (permissionRequestCode != -1 && pendingItemIndex != -1)
            {
               handlePermissionResult(permissionRequestCode, pendingItemIndex);
            }
         }
         else
         {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Step two needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request is
    * made with the sound type as request code, and the flow resumes in onRequestPermissionsResult.
    * With it, the sound is set now and the pending fields are cleared. Example: type 2 with
    * storage granted calls setRingtoneFromItem with TYPE_NOTIFICATION.
    */
   private void handlePermissionResult(int type, int itemIndex)
   {
      permissionRequestCode = type;
      pendingItemIndex = itemIndex;
      final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                          switch (which)
                          {
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio194792.this, new String[]{permission}, permissionRequestCode);
                                break;
                             default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public void onCancel(DialogInterface dialog)
                       {
                          permissionRequestCode = -1;
                          pendingItemIndex = -1;
                       }
                    });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{permission}, type);
         }
      }
      else
      {
         switch (type)
         {
            case 1:
               setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Reports telephony when no TelephonyManager is returned or the phone type is anything but
    * NONE, so only a device reporting PHONE_TYPE_NONE counts as lacking it.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return hasTelephony;
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    * the item exists and is not a live stream, and that a ringtone is not being set without
    * telephony. Each failure shows its own toast. On success SetRingtoneService receives the item,
    * the playlist folder and the type.
    */
   private void setRingtoneFromItem(int itemIndex, int ringtoneType)
   {
      String extState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(extState))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            boolean valid = playlist.isValidIndex(itemIndex);
            if (valid)
            {
               item = playlist.getItem(itemIndex);
            }
            if (item != null)
            {
               if (!item.type.isLiveStream())
               {
                  boolean hasTelephony = hasTelephony();
                  if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                     serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                     serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(serviceIntent);
                  }
               }
               else
               {
                  String format = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, format, Toast.LENGTH_LONG).show();
               }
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
      }
      else
      {
         String format = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, format, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Names only the three RingtoneManager types used by this screen; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      int stringId;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(stringId);
   }

   /**
    * Records the text in statusText before showing it, so onSaveInstanceState can keep it.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Shows pause instead of play only when playing is reported and the service holds this
    * playlist; for example, the service playing another playlist leaves play visible.
    */
   private void updatePlayControls(boolean playing)
   {
      playing = playing && isPlayingPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Refreshes the title, time and buttons from the service when it plays this playlist, showing
    * 0:00 for a position of -1. While playing it restarts the one-second ticker, removing any
    * queued tick first so repeated calls do not stack several tickers.
    */
   private void updatePlaybackUi()
   {
      if (audioService != null && isPlayingPlaylist())
      {
         if (audioService.hasCurrentTrack())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int time = audioService.getPosition();
            if (time != -1)
            {
               String timeString = TimeFormatter.format(time);
               setCurrentTimeText(timeString);
            }
            else
            {
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               if (currentTimeView != null)
               {
                  currentTimeView.removeCallbacks(progressRunnable);
                  currentTimeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }
         updatePlayControls(audioService.isPlaying());
      }
   }

   // Makes the service use the loaded playlist, keeping the service's current track selected in it.
   private void syncServicePlaylist(Playlist loaded)
   {
      if (audioService != null && loaded != null)
      {
         Playlist current = audioService.getPlaylist();
         if (current != null)
         {
            Playlist.prepare();
            // When the service already holds the very object shown here, no remapping is needed.
            // Otherwise the loaded list must be the same playlist, or the service keeps its own.
            if (!current.isIdentical((Object) playlist))
            {
               if (!current.isSamePlaylist(loaded))
               {
                  return;
               }
               int currentIndex = current.getCurrentIndex();
               // The service's current index is trusted only if it points at the service's current
               // item; otherwise that item is found in the loaded list by equality, then by URI.
               // Example: the playing URI at index 4 in the old list and 6 in the new gives 6.
               if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     currentIndex = loaded.indexOf(currentItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = loaded.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               if (loaded.isValidIndex(currentIndex))
               {
                  loaded.setCurrentIndex(currentIndex);
               }
            }
            // The service's playback state is copied onto the loaded list.
            loaded.playbackState = audioService.getState();
         }
         audioService.setPlaylist(loaded);
         audioService.playerType = 3;
      }
   }

   /**
    * On connect it takes the service from the binder, refreshes the UI and starts the blink if the
    * service is paused on this playlist. A service holding a non-empty copy of the same playlist
    * is adopted, so screen and service share one object and its cursor; a service with no playlist
    * or an empty one is given this one. Any pending autoplay runs last.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         if (audioService != null && isPlayingPlaylist())
         {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused)
            {
               if (blinkTimer != null)
               {
                  blinkTimer.start();
               }
            }
         }
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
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
               audioService.setAutoStart(false);
            }
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * On connect it selects audio_cache.dat as the cache service's current file and calls
    * mergeAndDeleteCache with this screen's own cache file name.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDeleteCache("Radio194792_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheServiceHandle = null;
      }
   };

   /**
    * Each tick reads the service position into the seek bar (when one was found) and the time
    * label, showing 0:00 for -1. It schedules itself one second later only while the service is
    * playing, so it stops by itself on pause or stop.
    */
   private Runnable progressRunnable = new Runnable()
   {
      public void run()
      {
         if (audioService != null)
         {
            int time;
            if (progressBar != null)
            {
               time = audioService.getPosition();
               if (time != -1)
               {
                  progressBar.setProgress(time);
                  String timeString = TimeFormatter.format(time);
                  setCurrentTimeText(timeString);
               }
               else
               {
                  progressBar.setProgress(time);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  progressBar.postDelayed(this, 1000);
               }
            }
            else
            {
               time = audioService.getPosition();
               if (time != -1)
               {
                  String timeString = TimeFormatter.format(time);
                  setCurrentTimeText(timeString);
               }
               else
               {
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  currentTimeView.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   /**
    * Each tick swaps the time label between VISIBLE and INVISIBLE; INVISIBLE keeps the label's
    * space, so the controls do not shift. The timer starts on pause and stops on play, stop,
    * prepare and onStop, where the label is made visible again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   /**
    * Reacts to service broadcasts only while the service holds this playlist. STATE_CHANGED parses
    * the state name with valueOf, updates buttons, time, title and blink for Stopped, Playing,
    * Paused and Preparing, then redraws the rows. POSITION_CHANGED moves the time, while
    * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean sameAsPlaylist = isPlayingPlaylist();
         if (!sameAsPlaylist)
         {
            return;
         }
         if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
            intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
               case Stopped:
                  if (progressBar == null)
                  {
                     progressBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (progressBar != null)
                  {
                     progressBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayControls(false);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // On stop the title is blanked, unless it already shows the no-track text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayControls(true);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayControls(false);
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
                  break;
               case Preparing:
                  if (audioService != null)
                  {
                     String title = audioService.getNowPlayingText();
                     setTrackTitle(title);
                  }
                  updatePlayControls(true);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (progressBar != null)
                  {
                     progressBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
         {
            if (progressBar != null)
            {
               int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
               progressBar.setProgress(progress);
               String timeString = TimeFormatter.format(progress);
               setCurrentTimeText(timeString);
            }
            else
            {
               int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
               String timeString = TimeFormatter.format(progress);
               setCurrentTimeText(timeString);
            }
         }
         else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no-track string; a text arriving while stopped is blanked,
            // unless the title already shows the no-track text.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null
                  && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
            if (error != null)
            {
               setTrackTitle(error);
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

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
    * apply the modes, sync it to the service and redraw the list. NOT_LOADED falls back to
    * expanding from resources, and an ERROR with ERROR_EXPANDING status hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, because it compares the service's playlist
            // with the one shown until now.
            boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
            // A loaded list gets the saved repeat mode, or OFF when none is saved; an expanded
            // list always starts at OFF.
            Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist incoming = Radio194792_PlaylistManager.getCurrentPlaylist();
            if (incoming != null)
            {
               playlist = incoming;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               // The freshly loaded list is saved again straight away, with the saved repeat mode
               // and the shuffle mode applied.
               savePlaylist();
               if (autoplay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();
               boolean isPlaying = isPlayingPlaylist();
               if (audioService != null && isPlaying)
               {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
               }
            }
         }
         else if ("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist incoming = Radio194792_PlaylistManager.getCurrentPlaylist();
            if (incoming != null)
            {
               playlist = incoming;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               if (autoplay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideProgress();
         }
         else if ("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // The status name is parsed with valueOf, so an unknown name throws
               // IllegalArgumentException.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * When the refresh item exists, expands its action view and clears refreshInProgress. When the
    * menu is not built yet, sets refreshInProgress so onCreateOptionsMenu expands the item later.
    */
   private void updateRefreshItem()
   {
      boolean startProgressAnimation = true;
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressAnimation = false;
      }
      refreshInProgress = startProgressAnimation;
   }

   /**
    * Collapses the refresh item's action view, if the item exists, and clears refreshInProgress in
    * either case.
    */
   private void hideProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshInProgress = false;
   }

   /**
    * Returns "radio_event" on every call.
    */
   private static String getEventName()
   {
      String eventName = "Radio".toLowerCase() + "_event";
      return eventName;
   }

   /**
    * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds.
    * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
    */
   private void loadPlaylistFile(long maxPlaylistAge)
   {
      Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194792.PlaylistManager.action.LOAD", null, this, Radio194792_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
      startService(intent);
   }

   /**
    * One file name shared by load, save, expand and the reload PendingIntent built for the
    * download-then-play action.
    */
   private static final String PLAYLIST_FILENAME = "Radio194792_playlist.json";

   /**
    * Background pass that reconciles the cache service's record for each playlist row with the
    * files on disk and with the service's playback. It returns whether anything changed, so
    * onPostExecute can redraw the rows. The activity field must be set before execute, and the
    * loop stops early once the task is cancelled, as onStop does.
    */
   final class PlaylistCacheTask extends AsyncTask
   {
      Radio194792 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean result = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // hasFile is true when the cached file exists. Otherwise pinned items are marked not
            // downloaded and downloaded items are reset to NONE.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (activity.audioService != null)
            {
               boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is used as the current
               // item, so isSameAs matches no row.
               AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               for (int i = 0, listSize = activity.playlist.size(); i < listSize && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean isCurrentTrack = item.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded)
                        {
                           boolean hasFile = activity.hasCachedFile(cacheItem.fileName);
                           if (!hasFile)
                           {
                              activity.audioCacheService.setDownloaded(url, false);
                              result = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean hasFile = activity.hasCachedFile(cacheItem.fileName);
                           if (hasFile)
                           {
                              activity.audioCacheService.setDownloaded(url, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           result = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are handed back to the cache service only while downloads are allowed, and
                        // only when cacheable and not live.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.enqueueDownload(item.uri);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           // Rows marked PLAYING or STREAMING that are not the service's current
                           // track are set to STOPPED.
                           if (!isSamePlaylist || !isCurrentTrack)
                           {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              result = true;
                           }
                        }
                     }
                     // The current track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused.
                     if (isSamePlaylist && isCurrentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           result = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           result = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the audio service, only the downloaded-file checks run and play states
               // are left unchanged.
               for (int i = 0, listSize = activity.playlist.size(); i < listSize && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     if (activity.audioCacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded)
                        {
                           boolean hasFile = activity.hasCachedFile(cacheItem.fileName);
                           if (!hasFile)
                           {
                              activity.audioCacheService.setDownloaded(url, false);
                              result = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean hasFile = activity.hasCachedFile(cacheItem.fileName);
                           if (hasFile)
                           {
                              activity.audioCacheService.setDownloaded(url, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           result = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         return new Boolean(result);
      }

      @Override
      protected void onPostExecute(Object _result)
      {
         Boolean result = (Boolean) _result;
         // Redraws only when the pass changed something and the list view exists.
         if (!isCancelled() && result && activity.playlistView != null)
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
