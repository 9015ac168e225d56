/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a
 * stored playlist and checks its age, an EXPAND intent rebuilds the shared playlist from
 * string-array resources and may save it, and a SAVE intent writes the shared playlist to a file.
 * Each step records a PlaylistStatus both in memory and in shared preferences, so the static
 * helpers can report progress to other components. Each outcome goes out as a local broadcast
 * carrying filename, playlist id or status extras. A CANCEL intent is caught on the main thread
 * and flags the running loader or expander.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195585_PlaylistManager
  extends IntentService {
  /**
   * Set in onCreate and used by every broadcast path, so only receivers registered with
   * LocalBroadcastManager in this process get the results.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
   * main thread, read them to cancel a running job.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives each service instance; it is replaced after a successful load or
   * expand, and the EXPAND and SAVE actions and getCurrentPlaylist read it.
   */
  private static Playlist sharedPlaylist;
  /**
   * Set only by a cancel request; a LOAD or EXPAND already under way checks it and reports a
   * cancelled status instead of its result.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  public Radio195585_PlaylistManager() {
      super("Radio195585_PlaylistManager");
  }

  /**
   * Receivers tell failure kinds apart by the status name extra; a null filename or id is left out
   * of the extras rather than sent as null.
   */
  private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
      if(filename != null)
          broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      if(playlistId != null)
          broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcaster.sendBroadcast(broadcast);
  }
  /**
   * Returns null when loading was cancelled or failed, or when the file is stale, missing or
   * unreadable; only the stale, missing and I/O cases set a status here, so a cancelled or failed
   * loader leaves the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist;
      playlist = null;
      loader = new Playlist.PlaylistLoader();
      if(loader == null)
          return null;
      try {
          // The clock is read before loading, so the age is measured from when the load began.
          long ageMillis = System.currentTimeMillis();
          loader.load(this, filename);
          if(loader.isCancelled() || loader.hasFailed())
          {
              playlist = null;
              return playlist;
          }
          // age of the stored playlist; a max age of 0 or less disables the check
          ageMillis -= loader.timestamp;
          // For example, with a max age of 86,400,000 ms a file stamped 90,000,000 ms ago is
          // stale, and a timestamp later than now gives a negative age that also counts as stale.
          if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
          {
              setStatus(PlaylistStatus.STALE);
              return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before the caller checks for cancellation.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
      } catch(FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
          return playlist;
      } catch(IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
  }
  /**
   * Replaces the loader field with one wrapping the playlist, so a cancel request sets this save's
   * loader state; success sets SAVED and broadcasts PLAYLIST_SAVED, any failure sets ERROR_SAVING
   * and sends ERROR.
   */
  private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, null filename or empty filename fails before anything is written.
      if (playlist == null || filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
      } else {
          setStatus(PlaylistStatus.SAVING);
          loader = new Playlist.PlaylistLoader(playlist);
          if (loader == null) {
              return;
          }
          try {
              loader.save(this, filename);
              setStatus(PlaylistStatus.SAVED);
              Intent broadcast = new Intent();
              broadcast.setAction("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.broadcast.PLAYLIST_SAVED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
              broadcaster.sendBroadcast(broadcast);
          } catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(filename, null);
          }
      }
  }
  // keeps the status in memory and persists it so other components can query it
  private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences sharedPreferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio195585.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
              editor.putString("STATUS", newStatus.name());
              // commit writes before returning, so a readStatus call made right after sees the new
              // value.
              editor.commit();
          }
      }
  }
  /**
   * A max age of 0 disables the age check in loadPlaylist, so any stored copy is accepted however
   * old.
   */
  static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.action.LOAD", null, context, Radio195585_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
  }
  /**
   * With no stored value this gives UNKNOWN; a stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195585.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
          storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return storedStatus;
  }
  /**
   * Common prefix of this service's action and broadcast names.
   */
  public static String getPrefix() {
      return "com.renbelix.narodnamuzika.Radio195585.PlaylistManager.";
  }
  static Playlist getCurrentPlaylist() {
      return sharedPlaylist;
  }
  static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  /**
   * These helpers read the persisted status, not the instance field, so any ContextWrapper such as
   * an activity can call them even when no service instance exists.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus currentStatus = readStatus(contextWrapper);
      return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus currentStatus = readStatus(contextWrapper);
      return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }
  /**
   * The next EXPAND or SAVE works on whatever playlist is set here.
   */
  static void setCurrentPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
  }
  @Override
  public void onCreate() {
      super.onCreate();
      // Must run before any intent is handled, since every broadcast path uses broadcaster.
      broadcaster = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
      // The loader is left alone while the status is SAVING, so a save under way is not cut off; a
      // pending or running expander is cancelled in any case.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if(expander != null && (expander.isPending() || expander.isRunning()))
          expander.cancel();
      super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          String action = intent.getAction();
          if ("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.action.LOAD".equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
              // Without this extra the max age defaults to 86,400,000 ms, which is 24 hours.
              long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
              // A missing or empty filename fails at once with ERROR_LOADING, and no load is
              // tried.
              if (filename == null || "".equals(filename)) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              } else {
                  Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                  // Cancellation takes precedence over any result, so even a loaded playlist is
                  // dropped; the expander here may be one left from an earlier EXPAND in this
                  // instance.
                  if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  } else if (playlist != null) {
                      if (playlist != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.broadcast.PLAYLIST_LOADED");
                          broadcast.addCategory("android.intent.category.DEFAULT");
                          // The shared playlist is set before the broadcast, so receivers that
                          // call getCurrentPlaylist see the new one.
                          sharedPlaylist = playlist;
                          broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                          broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                          broadcaster.sendBroadcast(broadcast);
                      }
                  } else {
                      // A null result without cancellation: the status extra gives the reason,
                      // such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                      // itself failed.
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                      broadcast.addCategory("android.intent.category.DEFAULT");
                      broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                      broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                      broadcaster.sendBroadcast(broadcast);
                  }
              }
          } else if ("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.action.EXPAND".equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              // Expansion starts from the shared playlist; with none set it fails at once with
              // ERROR_EXPANDING and no extras.
              Playlist originalPlaylist = Radio195585_PlaylistManager.sharedPlaylist;
              if (originalPlaylist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              } else {
                  String playlistId = originalPlaylist.id;
                  // Absent ids default to 0, and getStringArray then throws
                  // Resources.NotFoundException, which is caught below.
                  int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding = false;
                  // A null filename passes this test, so saving can be requested without one;
                  // savePlaylist then reports ERROR_SAVING.
                  if (!"".equals(filename))
                      saveAfterExpanding = intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  Playlist expandedPlaylist = null;

                  // A cancel that arrives before expansion starts ends the job here.
                  if (cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, originalPlaylist.id);
                      return;
                  } else {
                      Resources resources = getResources();
                      if (originalPlaylist != null && resources != null) {
                          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                          if (expander != null) {
                              try {
                                  String[] filesFromResources = resources.getStringArray(filesResId);
                                  String[] titleFromResources = resources.getStringArray(titlesResId);
                                  String[] descrsFromResources = resources.getStringArray(descriptionsResId);
                                  String[] typesFromResources = resources.getStringArray(trackTypesResId);
                                  // The expanded playlist keeps the original's id, name,
                                  // description, category, author and creator, while expand builds
                                  // the tracks from the four arrays.
                                  expander.description = originalPlaylist.description;
                                  expander.category = originalPlaylist.category;
                                  expander.author = originalPlaylist.author;
                                  expander.creator = originalPlaylist.creator;
                                  expandedPlaylist = expander.expand(filesFromResources, titleFromResources, descrsFromResources, typesFromResources).build();
                              } catch (Resources.NotFoundException e) {
                                  // missing track data ends as ERROR_EXPANDING
                                  expandedPlaylist = null;
                              }
                          }
                      }
                  }
                  // Checked before the result, so a cancel during expansion discards a playlist
                  // that was already built.
                  if (expander != null && expander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                  } else if (expandedPlaylist != null) {
                      setStatus(PlaylistStatus.EXPANDED);
                      AudioService.onPlaylistExpanded(originalPlaylist);
                      if (expandedPlaylist != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          broadcast.addCategory("android.intent.category.DEFAULT");
                          // Replaced before broadcasting, as on the LOAD path, so receivers
                          // calling getCurrentPlaylist see the expanded one.
                          sharedPlaylist = expandedPlaylist;
                          broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                          broadcaster.sendBroadcast(broadcast);
                      }
                      // Saving runs inside the same job, so the final stored status becomes SAVED
                      // or ERROR_SAVING rather than EXPANDED.
                      if (saveAfterExpanding) {
                          savePlaylist(expandedPlaylist, filename);
                      }
                  } else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  }
              }
          } else if ("com.renbelix.narodnamuzika.Radio195585.PlaylistManager.action.SAVE".equals(action)) {
              // savePlaylist makes its own null and empty checks on the shared playlist and the
              // filename.
              setStatus(PlaylistStatus.SAVING);
              savePlaylist(sharedPlaylist, intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
          } else "com.renbelix.narodnamuzika.Radio195585.PlaylistManager.action.CANCEL".equals(action);
      }
  }

  // cancel requests are handled here so they take effect while a job is still running
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.renbelix.narodnamuzika.Radio195585.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
          cancelled = true;
          if(loader != null)
              loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          if(expander != null)
              expander.cancel();
          // stopSelf ends the service, and its onDestroy again cancels whatever is still pending
          // or running.
          stopSelf();
      }
      // The intent is still passed to super, so it is also queued for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
  }
}
