/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action string and reporting each outcome as a local
 * broadcast. Every step records a PlaylistStatus in two places: the volatile status field and
 * private shared preferences. The preferences copy lets the static readStatus and is… helpers
 * check progress from any Context without a reference to the service. The static currentPlaylist
 * links the actions: a successful load or expand stores its result there, and a later EXPAND or
 * SAVE works on whatever it holds. A CANCEL intent is acted on in onStartCommand on the main
 * thread, flagging the loader or expander while onHandleIntent is still busy with it.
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

public class Radio194842_PlaylistManager extends IntentService {

  public Radio194842_PlaylistManager() {
    super("Radio194842_PlaylistManager");
  }
  
  /**
   * Last status passed to setStatus; volatile because onDestroy reads it on the main thread while
   * onHandleIntent writes it on the worker thread, and broadcastError copies it into its intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each loadPlaylist or savePlaylist call, so a CANCEL arriving in onStartCommand
   * flags the one currently in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent; nothing in this class clears it, so it stays set for the life of this
   * service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
   * check in loadPlaylist, so the file is used however old its timestamp is.
   */
  static Intent createLoadIntent(
      final Context c,
      final String filePath) {
    Intent intent = new Intent(
        "com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.LOAD",
        null,
        c,
        Radio194842_PlaylistManager.class);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // always load
    return intent;    
  }

  /**
   * Returns the loaded playlist, already handed to AudioService, or null when the load was
   * cancelled, failed, stale or missing. A cancelled or failed loader returns null without
   * changing the status, leaving LOADING for onHandleIntent to resolve.
   */
  private Playlist loadPlaylist(
      final String localPlaylistFileName,
      final long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the age is measured from when the request started rather than
        // from after a slow read.
        long nowMillis = System.currentTimeMillis();
        loader.load(this, localPlaylistFileName);
        // when done, check if cancelled or failed
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMillis = nowMillis - loader.timestamp;
          // With the 86,400,000 ms default from onHandleIntent, a file stamped 90,000,000 ms
          // before nowMillis is older than the limit and becomes STALE; a timestamp after
          // nowMillis gives a negative age and is stale too; a maxAgeMillis of 0 or less skips the
          // check entirely.
          if (maxAgeMillis > 0
              && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            // too old, don't bother reading it
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // let AudioService know about the loaded playlist
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }    
    }
    return result;
  }
  
  /**
   * Static counterpart of setStatus: reads the STATUS name from the same preferences file,
   * returning UNKNOWN when nothing has been stored yet; a stored string that is not a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(
      final ContextWrapper contextWrapper) {
    // read status from shared preferences via contextWrapper
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
      contextWrapper.getSharedPreferences(
          "com.renbelix.narodnamuzika.Radio194842.PlaylistManager",
          Context.MODE_PRIVATE);
    if (sharedPreferences != null
        && sharedPreferences.contains("STATUS")) {
      String statusText = sharedPreferences.getString(
          "STATUS",
          PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusText);
    }
    return result;
  }

  /**
   * Returns the dot-terminated prefix that this class's action and broadcast names begin with.
   */
  public static String getPrefix() {
    return "com.renbelix.narodnamuzika.Radio194842.PlaylistManager.";
  }
  
  /**
   * Sets the playlist that a "Save" or "Expand" action acts on.
   * 
   * @param playlist The current playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Radio194842_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Writes the playlist through a new loader wrapping it and announces PLAYLIST_SAVED with the
   * path on success. A null playlist, a null or empty path, or an IOException ends in ERROR_SAVING
   * plus an ERROR broadcast instead.
   */
  private void savePlaylist(
      final Playlist playlist,
      final String filePath) {
    if (playlist == null
        || filePath == null
        || "".equals(filePath)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePath, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field like a load, but onDestroy leaves the loader alone while the status is
    // SAVING, so a save in progress is not marked cancelled.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filePath);
          setStatus(PlaylistStatus.SAVED);
          // Broadcast intent
          Intent intent = new Intent();
          intent.setAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
          broadcastManager.sendBroadcast(intent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
      }
    }
  }
  
  /**
   * Updates the field first, so callers must call broadcastError after this for the ERROR intent
   * to carry the new status; commit writes the preference synchronously, so readStatus sees the
   * value once this returns.
   */
  private void setStatus(
      final PlaylistStatus status) {
    this.status = status;
    // update shared preferences
    SharedPreferences sharedPreferences =
      getSharedPreferences("com.renbelix.narodnamuzika.Radio194842.PlaylistManager",
      Context.MODE_PRIVATE);        
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }
  
  /**
   * Sends the ERROR broadcast with the current status name, plus the path and playlist id when
   * each is non-null.
   */
  private void broadcastError(
      final String filePath,
      final String playlistId) {
    // Broadcast intent: 
    //   set up intent
    Intent intent = new Intent();
    intent.setAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    if (filePath != null) {
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
    }
    if (playlistId != null) {
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * 
   * @param contextWrapper a Service/Context whose shared preferences hold the status
   * @return true if a playlist is being expanded
   */
  static boolean isExpanding(
      final ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);    
  }
  
  /**
   * 
   * @param contextWrapper a Service/Context whose shared preferences hold the status
   * @return true if a playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(
      final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * 
   * @param contextWrapper a Service/Context whose shared preferences hold the status
   * @return true if a playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(
      final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);        
  }

  /**
   * The broadcast manager is obtained here, before any intent is handled, because every result
   * path in onHandleIntent and savePlaylist sends through it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * When the service stops, a pending or running loader is marked cancelled unless the status is
   * SAVING, and a pending or running expander is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING
        && loader != null
      && (loader.isPending()
          || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
      if (expander.isPending()
          || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(
      final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // LOAD: a missing or empty FILENAME fails at once; otherwise outcomes are checked in the
      // order cancelled, not loaded, loaded, so a cancellation wins even if a playlist came back.
      if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filePath =
          intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
        final long maxAge =
          intent.getLongExtra(
              "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
              86400000L);
        if (filePath == null
            || "".equals(filePath)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(filePath, maxAge);
          if (cancelled
              || (loader != null
                  && loader.isCancelled())
              || (expander != null
                  && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filePath, null);
          } else if (loadedPlaylist == null) {
            // Status already set while loading (e.g. stale or not found)
            //   set up intent
            Intent localIntent = new Intent();
            localIntent.setAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers read the reason from this extra: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader itself failed.
            localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
            broadcastManager.sendBroadcast(localIntent);
          } else {
            // Broadcast intent
            //   set up intent
            Intent localIntent = new Intent();
            localIntent.setAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so a receiver that calls getCurrentPlaylist on
            // PLAYLIST_LOADED gets this playlist.
            currentPlaylist = loadedPlaylist;
            localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
            localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first; with
        // nothing there it fails with ERROR_EXPANDING and neither path nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist unexpandedPlaylist = currentPlaylist;
        if (unexpandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);          
        } else {
          String playlistId = unexpandedPlaylist.id;
          // Each resource id defaults to 0 when its extra is absent, and asking Resources for
          // array 0 throws NotFoundException.
          int filenamesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
          // A null FILENAME passes the empty-string test, so saving then depends only on the flag,
          // and savePlaylist reports ERROR_SAVING for the null path.
          boolean saveAfter = !"".equals(fileName)
              && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          // Checked before the expander is built, so a CANCEL received earlier stops this request
          // without reading any resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            return;
            
          } else if (unexpandedPlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              // Assigned to the field before the tracks are added, so a CANCEL can reach it while
              // expand runs. The id and source id carry over from the unexpanded playlist.
              expander = new Playlist.PlaylistExpander(
                  unexpandedPlaylist.id,
                  unexpandedPlaylist.name);
              if (expander != null) {
                try {
                  String[] filenames = r.getStringArray(filenamesId);
                  String[] titles = r.getStringArray(titlesId);
                  String[] descriptions = r.getStringArray(descriptionsId);
                  String[] trackTypesStrings = r.getStringArray(trackTypesId);
                  // carry the playlist's details over to the expander
                  expander.category = unexpandedPlaylist.category;
                  expander.description = unexpandedPlaylist.description;
                  expander.author = unexpandedPlaylist.author;
                  expander.creator = unexpandedPlaylist.creator;
                  expandedPlaylist = expander.expand(
                      filenames,
                      titles,
                      descriptions,
                      trackTypesStrings).build();
                } catch (Resources.NotFoundException nfe) {
                  // missing track data leaves expandedPlaylist null: ERROR_EXPANDING
                }
              }
            }
          }
          // Cancellation is checked before the result, so an expander cancelled mid-run reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null
              && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(unexpandedPlaylist);
              if (expandedPlaylist != null) {
                // Broadcast the expanded playlist
                //   set up intent
                Intent localIntent = new Intent();
                localIntent.setAction("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before broadcasting, so receivers and the optional save below see the
                // expanded version.
                currentPlaylist = expandedPlaylist;
                localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(localIntent);
              }
              // The save runs after the broadcast on the same worker thread, so status moves from
              // EXPANDED through SAVING to SAVED or ERROR_SAVING.
              if (saveAfter) {
                savePlaylist(expandedPlaylist, fileName);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes whatever currentPlaylist holds at this moment; a null there becomes
        // ERROR_SAVING in savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      } else if ("com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  public int onStartCommand(
      final Intent intent,
      final int flags,
      final int startId) {
    // Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
    // can flag the loader and expander that onHandleIntent is using right now. The CANCEL is still
    // passed to super and queued, and onHandleIntent does nothing with it.
    if (intent != null
        && "com.renbelix.narodnamuzika.Radio194842.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
}
