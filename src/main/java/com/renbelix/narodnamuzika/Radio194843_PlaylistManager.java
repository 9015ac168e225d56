package com.renbelix.narodnamuzika;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Results go
 * out as local broadcasts, and the status is stored in SharedPreferences so the static getters can
 * read it without a service instance.
 */
public class Radio194843_PlaylistManager extends android.app.IntentService {

  // Constant used by the intents (messages)
  private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194843.PlaylistManager.";

  /**
   * Extras use this shorter prefix and actions use ACTION_PREFIX, so a sender must build extra
   * keys from PREFIX or the lookups here find nothing.
   */
  private static final String PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";

  // Intents handled by this IntentService
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Intents notifications
  static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Extras used for the intents (messages)
  private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

  // Extras to store status in SharedPreferences:
  private static final String STATUS = "STATUS";
  // Playlists
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expandTask;
  private LocalBroadcastManager broadcastManager;
  /**
   * Only ever set to true, never cleared within one instance, so after a cancel every later
   * request in this instance reports as cancelled.
   */
  private volatile boolean cancelled;

  public Radio194843_PlaylistManager() {
    super("Radio194843_PlaylistManager");
  }

  /**
   * Create a service intent to load a playlist. No maximum age is set,
   * so the loaded playlist is never marked as stale.
   * 
   * @param context caller context
   * @param fileName file name to be loaded
   * @return an intent that can be passed to {@link Context#startService(Intent)}
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio194843_PlaylistManager.class);
    // The zero max age below turns off the staleness check in loadPlaylist; an intent without this
    // extra gets one day instead (see onHandleIntent).
    intent.putExtra(EXTRA_FILENAME, fileName);
    // Playlist is always fresh
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

    return intent;
  }

  /**
   * Load a playlist file and convert it into a {@link Playlist} instance.
   * 
   * @param fileName the name of the playlist file
   * @param masAgeMillisecs maximum age of the playlist in milliseconds
   * @return the loaded {@link Playlist}, or null if the playlist could not be loaded
   */
  private Playlist loadPlaylist(String fileName, long masAgeMillisecs) {
    // Returns null on cancel, failure, stale file, missing file or IO error. For cancel or failure
    // the status is left unchanged, normally LOADING.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      // This should not happen
      return playlist;
    }

    try {
      // Taken before loading, so the time spent reading the file does not add to the age.
      long now = System.currentTimeMillis();
      loader.load(this, fileName);
      // Check for cancellation or failure
      if (loader.isCancelled() || loader.hasFailed()) {
        // Playlist is not used, just return here (null) 
        return playlist;
      }

      // A negative age (timestamp in the future) also counts as stale. Example: max 86,400,000 ms
      // and a file written 25 hours ago gives age 90,000,000, so STALE and null.
      long age = now - loader.timestamp;

      // Mark playlist as stale if it is older than allowed
      if (masAgeMillisecs > 0 && (age < 0 || age > masAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      // FRESH is stored before AudioService is told, so status queries made from that callback
      // already see it.
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

      // Notify AudioService about this playlist
      AudioService.onPlaylistLoaded(playlist);

    } catch (FileNotFoundException e) {
      // This catch must stay before IOException because FileNotFoundException is a subclass of it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Returns the cached playlist status.
   * 
   * @param contextWrapper caller context
   * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // The preferences name is ACTION_PREFIX without its trailing dot and must match the name used
    // in setStatus.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Use stored status, if it exists
    SharedPreferences sp = contextWrapper.getSharedPreferences(
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS)) {
      // valueOf throws IllegalArgumentException for a stored name that is not a constant, so
      // renaming PlaylistStatus constants breaks values already stored.
      status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Returns the prefix of the actions handled by this service.
   */
  public static String getPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Set the current playlist.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Saves the playlist to a file.
   * 
   * @param playlist the tracks to save
   * @param fileName file name for the saved playlist
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null or empty name reports ERROR_SAVING and sends an error broadcast without touching any
    // file.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader is reused for saving; onDestroy does not cancel it while the status is SAVING, so
    // the write can finish.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      // We should not get here
      return;
    }

    try {
      loader.save(this, fileName);
      // SAVED is stored before the broadcast so receivers that query readStatus see it.
      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }

  }

  /**
   * Set the status of PlaylistManager
   * 
   * @param status the new status
   */
  private void setStatus(PlaylistStatus status) {
    // The field and the stored copy are both updated. commit() writes synchronously, so the new
    // value is persisted before any broadcast that follows.
    this.status = status;

    // Save the status in SharedPreferences
    SharedPreferences sp = getSharedPreferences( 
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(STATUS, status.name());
        ed.commit();
      }
    }
  }

  /**
   * Notify listeners of a problem. Used for error notifications.
   * 
   * @param fileName name of the file who caused the error
   * @param playlistId id of the playlist who caused the problem
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status at send time, so setStatus must be called before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Get the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Check if PlaylistManager is expanding the currently loaded playlist.
   * 
   * @param contextWrapper Caller context
   * @return true if the playlist is being expanded, false otherwise
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    // These checks read the persisted status rather than a live instance, so they reflect the last
    // value written.
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Check if PlaylistManager is loading or expanding a playlist.
   * 
   * @param contextWrapper Caller context
   * @return true if PlaylistManager is busy, false otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);

    return (currentStatus == PlaylistStatus.LOADING 
        || currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Check if PlaylistManager is saving or expanding a playlist.
   * 
   * @param contextWrapper Caller context
   * @return true if PlaylistManager is busy, false otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);

    return (currentStatus == PlaylistStatus.SAVING 
        || currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader busy saving is left alone so the file write is not cut short.
    if (status != PlaylistStatus.SAVING) {
      // Mark loader as cancelled
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // Cancel expand task
    if (expandTask != null) {
      if (expandTask.isPending() || expandTask.isRunning()) {
        expandTask.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      // We should not get here
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day (86,400,000 ms) when the extra is missing.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
          86400000L);

      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      Playlist result = loadPlaylist(fileName, maxAge);

      // Checked after the load returns. A cancelled load reports CANCELLED_LOADING even if a
      // playlist came back, and currentPlaylist is kept. A cancelled expandTask from an earlier
      // request also counts here.
      if (cancelled
          || (loader != null && loader.isCancelled())
          || (expandTask != null && expandTask.isCancelled())
          ) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }

      // The status extra tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
      // when the loader was cancelled or failed.
      if (result == null) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        responseIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(responseIntent);

      } else {
        if (result != null) {
          Intent responseIntent = new Intent();
          responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Set before the broadcast so receivers calling getCurrentPlaylist get the new playlist.
          currentPlaylist = result;
          responseIntent.putExtra(EXTRA_FILENAME, fileName);
          responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
          broadcastManager.sendBroadcast(responseIntent);
        }
      }
      return;
    }

    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlistToExpand = null;
      String playlistId = null;

      // Expansion works on the static currentPlaylist, so a successful load or setCurrentPlaylist
      // must come first.
      playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } else {
        playlistId = playlistToExpand.id;
      }

      // A missing id stays 0, and getStringArray(0) throws Resources.NotFoundException, so callers
      // must supply all four ids.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty file name turns off saving. A null name with the flag set reaches savePlaylist
      // and reports ERROR_SAVING.
      final boolean saveAfter = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist result = null;

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else {
        Resources res = null;
        if (playlistToExpand != null) {
          res = getResources();
        }

        if (res != null) {
          // The expander takes its id, name and metadata from the playlist being expanded.
          expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
          if (expandTask != null) {
            try {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              expandTask.creator = playlistToExpand.creator;
              expandTask.author = playlistToExpand.author;
              expandTask.description = playlistToExpand.description;
              expandTask.category = playlistToExpand.category;

              result = expandTask.expand(files, titles, descriptions, trackTypes).build();
            } catch (Resources.NotFoundException e) {
              // missing track data leaves result null: ERROR_EXPANDING
            }
          }
        }
      }

      // Cancellation is only noticed after expand() returns.
      if (expandTask != null && expandTask.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (result != null) {
        // Notify AudioService about the change
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlistToExpand);

        if (result != null) {
          Intent responseIntent = new Intent();
          responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Replaced before the broadcast, as for loading.
          currentPlaylist = result;
          responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
          broadcastManager.sendBroadcast(responseIntent);
        }

        // Runs on the same worker thread after the expanded broadcast, so the status moves
        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
        if (saveAfter) {
          savePlaylist(result, fileName);
        }
      } else {
        // There was a problem expanding the playlist
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }

      return;
    }

    if (ACTION_SAVE.equals(action)) {
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }

    if (ACTION_CANCEL.equals(action)) {
      // The cancel work is done in onStartCommand; the queued copy of the intent does nothing
      // here.
      return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Handled on the main thread before queuing, so running work is cancelled at once instead of
      // after the task it is waiting behind.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expandTask != null) {
          expandTask.cancel();
        }

        // stopSelf() with no start id stops the service even if more intents are queued.
        stopSelf();
      }
    }

    // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }

}
