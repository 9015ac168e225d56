/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions begin with getPrefix(). Each
 * step records a PlaylistStatus both in the status field and in private shared preferences, so the
 * static readStatus-based checks can see progress from any context without a reference to the
 * service. The static currentPlaylist passes the playlist between steps: a successful load or
 * expand replaces it, ACTION_SAVE writes it out, and get/setCurrentPlaylist expose it to other
 * code. Cancellation arrives through onStartCommand on the main thread, which flags the service
 * and the running loader or expander while the worker is busy.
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

public class Radio195635_PlaylistManager extends IntentService
{
  // IntentService Actions
  public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  // Extras.
  final static String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
  final static String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  final static String EXTRA_AUDIO_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
  final static String EXTRA_PLAYLIST_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
  final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final static String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
  final static String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Name of the shared preferences file that holds the status
  private static final String sharedPreferencesName = "com.renbelix.narodnamuzika.Radio195635.PlaylistManager";


  /**
   * Static, so the playlist outlives individual service instances; the worker thread writes it and
   * callers read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * These hold the loader or expander currently in use so that onStartCommand and onDestroy can
   * cancel it; each request replaces them with a new instance.
   */
  private volatile Playlist.PlaylistLoader fileIo;
  private volatile Playlist.PlaylistExpander expander;


  public Radio195635_PlaylistManager() {
    super("Radio195635_PlaylistManager");
  }


  /**
   * Max age 0 makes loadPlaylist accept a saved playlist of any age; the one-day default in
   * onHandleIntent applies only when this extra is absent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio195635_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }


  /**
   * Returns the saved playlist only when it is fresh; on any other outcome it returns null and
   * leaves the reason in status (for example STALE, NOT_FOUND or ERROR_LOADING) for the caller to
   * broadcast.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillis) {
    Playlist playlist = null;
    fileIo = new Playlist.PlaylistLoader();
    if(fileIo != null) {
      try {
        // Taken before the file is read, so the age check measures against the time the request
        // started.
        final long currentTime = System.currentTimeMillis();
        fileIo.load(this, filename);
        if(!fileIo.isCancelled() && !fileIo.hasFailed()) {
          // Determine whether the saved playlist is fresh or stale.
          final long savedAt = fileIo.timestamp;
          final long elapsedTime = currentTime - savedAt;
          // With the one-day default of 86400000 ms, a playlist saved 3600000 ms ago is FRESH, one
          // saved 90000000 ms ago is STALE, and a timestamp later than now gives a negative
          // elapsed time and is also STALE.
          if(maxAgeMillis <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMillis)) {
            // No max age given, or the playlist is young enough, so build the playlist.
            playlist = fileIo.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent publishes the playlist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            // Set loaded but stale status
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e) {
        // There is no saved playlist.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /**
   * Reads the status last persisted by setStatus, and returns UNKNOWN when the preferences hold no
   * STATUS entry.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    if(prefs != null) {
      if(prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Receivers register for actions built from this prefix, for example getPrefix() +
   * "broadcast.PLAYLIST_SAVED".
   */
  public static String getPrefix() {
    return "com.renbelix.narodnamuzika.Radio195635.PlaylistManager.";
  }


  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
   * or empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in fileIo so a cancel can reach the saver; onDestroy leaves it alone while status is
      // SAVING.
      fileIo = new Playlist.PlaylistLoader(playlist);
      if(fileIo == null) {
        return;
      }
      try {
        fileIo.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /**
   * Updates the field and the preferences together; commit() writes synchronously, so a readStatus
   * call from another component right after this sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    if(prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }


  /**
   * The ERROR broadcast carries the current status name, so setStatus must run first to tell
   * receivers which step failed; filename and playlist id are added only when known.
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  /**
   * Like isExpanding, these read the persisted status, so they report the last recorded step even
   * after the service has been destroyed.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  @Override
  public void onCreate() {
    // Once created, the onHandleIntent() method runs on a worker thread.
    super.onCreate();
    // Fetched here because every handler broadcasts through it, and onHandleIntent only runs after
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy, so a requested write is not stopped midway;
    // a load is cancelled by setting its state directly.
    if(status != PlaylistStatus.SAVING) {
      // Request the file loader to stop.
      if(fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
        fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Request the expander to stop.
    if(expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(final Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();

      // A missing or empty filename skips loading and is reported as ERROR_LOADING.
      if(ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default max age is one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if(filename != null && !"".equals(filename)) {
          // The cancel check comes first, so a cancel raised during loading takes priority over a
          // loaded result.
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Loading counts as cancelled if the service, the loader or the expander was cancelled.
          if(cancelled
          || (fileIo != null && fileIo.isCancelled())
          || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null) {
            if(playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Publishing to the static field before broadcasting lets receivers call
              // getCurrentPlaylist as soon as PLAYLIST_LOADED arrives.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else {
            // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS tells
            // receivers why, for example STALE or NOT_FOUND.
            final Intent broadcast = new Intent();
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action)) {
        // Expansion works on the static playlist; with none set, the request ends in
        // ERROR_EXPANDING with no playlist id.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;
        final Playlist currentPlaylist = getCurrentPlaylist();
        String playlistId = null;
        if(currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          // Each resource id defaults to 0 when its extra is missing; Resources.getStringArray
          // throws NotFoundException for it, which the catch below turns into ERROR_EXPANDING.
          final int audioFilesResId = intent.getIntExtra(EXTRA_AUDIO_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty check, so this can be true without a name;
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // The service was cancelled before expanding started.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if(currentPlaylist != null) {
            final Resources res = getResources();
            if(res != null) {
              // Assigned to the field before expanding so onStartCommand can cancel it mid-run;
              // the metadata copied below carries the current playlist's details into the expanded
              // one.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if(expander != null) {
                try {
                  final String[] files = res.getStringArray(audioFilesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = currentPlaylist.description;
                  expander.author = currentPlaylist.author;
                  expander.category = currentPlaylist.category;
                  expander.creator = currentPlaylist.creator;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                catch(Resources.NotFoundException e) {
                  // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                }
              }
            }
          }

          // The expander was cancelled while expanding.
          if((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is notified before the expanded playlist is published and broadcast.
            AudioService.onPlaylistExpanded(currentPlaylist);

            if(expandedPlaylist != null) {
              final Intent broadcast = new Intent();

              broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaces the shared playlist so a later ACTION_SAVE or getCurrentPlaylist sees the
              // expanded version.
              Radio195635_PlaylistManager.currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Saving runs on the same worker thread after the EXPANDED broadcast, so status moves
            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
            if(saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action)) {
        // Saves whatever the static playlist holds; savePlaylist sets SAVING again and treats a
        // null playlist as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }


  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId)
  {
    if(intent != null) {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        // The load and expand branches check this flag; the loader and expander are also told
        // directly so work already in progress stops.
        cancelled = true;
        // Request the file loader to stop.
        if(fileIo != null) {
          fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Request the expander to stop.
        if(expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


}
