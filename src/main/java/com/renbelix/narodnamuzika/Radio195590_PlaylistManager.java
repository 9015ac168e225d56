/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Each outcome is announced with a local broadcast carrying filename, playlist
 * id or status extras. A loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests read, so those requests need an earlier successful LOAD or a
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, flagging the
 * running loader and expander through volatile fields.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service responsible for loading, expanding, and saving the
 * application's playlist. It broadcasts the result of each operation
 * and reports any errors.
 */
public class Radio195590_PlaylistManager extends IntentService {

  /**
   * Static, so the playlist outlives any one service instance; EXPAND and SAVE read it, and a
   * successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist; 
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile; it holds the most recent loader, whether that loader was used to load or to
   * save.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and not cleared again in this instance; checked after a load and before
   * an expansion starts.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast read it, and onDestroy uses it to leave a save running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio195590_PlaylistManager() {
    super("Radio195590_PlaylistManager");
  }

  /**
   * Creates an Intent to load a playlist without any limit on its age.
   *
   * @param context The context where this is called.
   * @param filename The name of the file to read.
   * @return an Intent that will trigger a playlist load.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Action and extras match the LOAD branch of onHandleIntent; the max age of 0 turns off the
    // staleness check, whereas an intent without that extra gets a 24-hour limit.
    Intent intent = new Intent(
     "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.LOAD",
     null, context, Radio195590_PlaylistManager.class);
    intent.putExtra(
     "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", 
     filename);
    intent.putExtra(
     "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
     0l);
    return intent;
  }

  /**
   * Returns the parsed playlist, or null when the loader was cancelled or failed, the file is
   * stale, or reading threw; only the stale, fresh, not-found and I/O-error paths set a status, so
   * a cancel or failure flag leaves the caller's LOADING status in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        // Time is taken before loading, so the age does not include the time spent reading the
        // file.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() || playlistFile.hasFailed()) { return null; }
        long playlistAge = now - playlistFile.timestamp;
        // A non-positive maximum age disables the staleness check.
        if (maxAgeMillis > 0L) {
          // A timestamp in the future gives a negative age and also counts as stale. Example: with
          // maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the
          // limit, so the status becomes STALE and null is returned.
          if (playlistAge < 0L || playlistAge > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        playlist = playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist as current and broadcasts
        // it.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnf) {
      setStatus(PlaylistStatus.NOT_FOUND);    
      } catch (IOException io) {
        io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);    
      }
    }
    return playlist;
  }

  /** 
   * Retrieves the status of this service. 
   * @param context The context that is requesting the status.
   * @return the specific PlaylistStatus value.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
     "com.renbelix.narodnamuzika.Radio195590.PlaylistManager",
     Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String valueName = prefs.getString("STATUS", status.name());
        // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
        // constant.
        status = PlaylistStatus.valueOf(valueName);
      }
    }
    return status;
  }

  /**
   * Matches the start of this service's action and broadcast names and, without the trailing dot,
   * its preferences file name; the extra keys use a different prefix.
   */
  public static String getPrefix() {
    return "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio195590_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A missing playlist or an empty or null name fails before SAVING is recorded, and the error
    // broadcast carries the filename as given.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);    
    if (playlistFile == null) { return; }
    try {
      playlistFile.save(this, filename);
      // SAVED is recorded before PLAYLIST_SAVED goes out, so a receiver calling readStatus sees
      // the final state.
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(
       "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
       filename);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously on the calling thread, so the status is stored before any
   * broadcast that follows; callers set the status first because broadcastError copies this field.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
     "com.renbelix.narodnamuzika.Radio195590.PlaylistManager",
     Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) { return; }
      editor.putString("STATUS", status.name());
      editor.commit();
    }
  }

  /**
   * Sends the ERROR broadcast with the current status name, adding filename and playlist id only
   * when they are non-null, so callers record the failure status before calling.
   */
  private void broadcastError(String filename, String expandedId) {
    Intent intent = new Intent();
    intent.setAction(
     "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
     "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
     status.name());
    if (filename != null) {
      intent.putExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
       filename);
    }
    if (expandedId != null) {
      intent.putExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
       expandedId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Retrieves the playlist that is currently loaded.
   * @return the current playlist instance. 
   */
  static Playlist getCurrentPlaylist() { 
    return Radio195590_PlaylistManager.currentPlaylist; 
  }

  /**
   * These static checks read the persisted status, so any component can use them without a
   * reference to a running service, and they reflect only the last recorded step.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || 
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || 
      status == PlaylistStatus.EXPANDING;
  }

  @Override  
  public void onCreate() {
    super.onCreate();
    // Must run before any intent is handled, since every broadcast goes through this manager.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is not flagged, so a save can complete while the service shuts down;
    // a loader that is loading and any active expander are cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state = 
           Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null ) {
      if (expander.isRunning() || expander.isPending()) { 
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) { return; }
    final String action = intent.getAction();
    Playlist playlist;
    Intent broadcastIntent;
    String filename;
    long maxAgeMillis;
    Resources res;
    if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
      // Without this extra the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent passes 0
      // to disable it.
      maxAgeMillis = intent.getLongExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
       24 * 60 * 60 * 1000);
      if (filename == null || "".equals(filename)) { 
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAgeMillis);
      // Checked before the result is tested for null, so a cancelled load reports
      // CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED; an expander left
      // cancelled by an earlier request also counts.
      if (cancelled || 
          (playlistFile != null && playlistFile.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(
           "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist becomes current before receivers of PLAYLIST_LOADED run, so
          // getCurrentPlaylist returns it to them.
          setCurrentPlaylist(playlist);
          broadcastIntent.putExtra(
           "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
           filename);
          broadcastIntent.putExtra(
           "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
           playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(
         "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
        // loader stopped without an exception.
        broadcastIntent.putExtra(
         "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
         status.name());
        broadcastIntent.putExtra(
         "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", 
         filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
    } else 
    if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      playlist = getCurrentPlaylist();
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Captured up front so cancel and error broadcasts carry the id of the playlist being
      // expanded.
      String expandedId = playlist.id;
      // A missing resource id defaults to 0, which getStringArray rejects with
      // Resources.NotFoundException, so the request ends in ERROR_EXPANDING.
      int filesResId = intent.getIntExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionResId = intent.getIntExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int typesResId = intent.getIntExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String targetFilename = 
       intent.getStringExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
      // Only an empty name blocks saving here; a missing filename still passes, and savePlaylist
      // then records ERROR_SAVING and broadcasts ERROR.
      boolean saveAfterExpanding = 
       !"".equals(targetFilename) &&
       intent.getBooleanExtra(
        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        false);
      Playlist expandedPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        res = getResources();
        if (res != null) {
          expander = 
           new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (expander != null) {
            try {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionResId);
              String[] types = res.getStringArray(typesResId);
              // Seeds the expander with the current playlist's metadata before the resource arrays are
              // passed to expand.
              Playlist.PlaylistExpander expandedFiles = expander;
              expandedFiles.description = playlist.description;
              expandedFiles.author = playlist.author;
              expandedFiles.category = playlist.category;
              expandedFiles.creator = playlist.creator;
              expandedPlaylist = 
               expandedFiles.expand(files, titles, descriptions, types).build();
            } catch (Resources.NotFoundException e) {
              // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
            }
          }
        }
      }
      // Checked after expand returns, so a CANCEL during expansion reports CANCELLED_EXPANDING
      // even if a playlist was built.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, expandedId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (expandedPlaylist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(
           "com.renbelix.narodnamuzika.Radio195590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaces the current playlist before broadcasting and before any save, so receivers
          // read the expanded playlist and that is the one that gets saved.
          setCurrentPlaylist(expandedPlaylist);
          broadcastIntent.putExtra(
           "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
           expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Saving here moves the status on from EXPANDED to SAVING and then to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, targetFilename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, expandedId);
      }
    } else
    if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.SAVE".equals(action)) {
      // SAVING is recorded early, so a null current playlist or filename becomes ERROR_SAVING
      // inside savePlaylist.
      setStatus(PlaylistStatus.SAVING);
      playlist = getCurrentPlaylist();
      filename = intent.getStringExtra(
       "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    } else 
    if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
    return;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
      // thread, so cancellation takes effect here instead of waiting in the queue: the loader and
      // expander are flagged and the service is asked to stop.
      if ("com.renbelix.narodnamuzika.Radio195590.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = 
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
