/*
 * Runs playlist work for the radio in the background: a load request reads a saved playlist file
 * and accepts it only if it is fresh enough, an expand request builds a fuller playlist from the
 * current shared one plus string-array resources, and a save request writes the shared playlist to
 * a file. Each step stores its PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through readStatus and its helpers. Results go out as local
 * broadcasts carrying the filename or playlist id. The static sharedPlaylist is the hand-off
 * point: load and expand replace it, and expand and save read it, so an expand needs a prior load
 * or setCurrentPlaylist. A cancel intent, caught in onStartCommand, flags the active loader or
 * expander while the worker thread is still busy.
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

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, and it
 * stops itself once the queue is empty.
 */
public class Radio195588_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.action.CANCEL";
  
  private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
  private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager.broadcast.ERROR"; 
  
  private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

  private static final String SHARED_PREFERENCES = "com.renbelix.narodnamuzika.Radio195588.PlaylistManager";
  private static final String SP_STATUS = "STATUS";
  
  /**
   * Static, so it outlives each service instance; only a successful load or expand, or
   * setCurrentPlaylist, replaces it.
   */
  private static Playlist sharedPlaylist;
  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
   * setStatus must run before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Radio195588_PlaylistManager() {
    super("Radio195588_PlaylistManager");
  }

  public static String getPrefix() {
    return SHARED_PREFERENCES + '.';
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is; a load intent without
   * this extra would default to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Radio195588_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }
  
  static Playlist getCurrentPlaylist() {
    return sharedPlaylist; 
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio195588_PlaylistManager.sharedPlaylist = currentPlaylist; 
  }
  
  /**
   * Returns UNKNOWN until a status has been stored; a stored value must be a PlaylistStatus name,
   * since Enum.valueOf throws on any other string.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(SP_STATUS)) {
      status = Enum.valueOf(PlaylistStatus.class, sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) { 
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the file write can finish; a pending or running
    // expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isPending() || this.loader.isRunning()) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means one day, 86400000 ms.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          // Success is reported only if neither the cancel flag nor the loader or expander was
          // cancelled; any of those gives CANCELLED_LOADING and an error broadcast.
          if (!cancelled) {
            if ((loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
              if (playlist != null) {
                if (playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  sharedPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID,(playlist.id));
                  broadcastManager.sendBroadcast(broadcast);
                }
              }
              else {
                // The status extra gives the reason loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                Intent broadcastNotLoaded = new Intent();
                broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastNotLoaded);
              }
            }
            else {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          // A null or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null;
        // Takes a local reference, so the whole expansion works on one playlist even if
        // sharedPlaylist is replaced meanwhile.
        final Playlist sourcePlaylist = sharedPlaylist;
        if (sourcePlaylist != null) {
          playlistId = sourcePlaylist.id;
          // A missing resource id arrives as 0, which getStringArray rejects with
          // NotFoundException, so the run ends as ERROR_EXPANDING.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean validFilename = false;
          // Only an empty string is ruled out here; a null filename counts as valid, and
          // savePlaylist then turns it into ERROR_SAVING.
          if (!"".equals(filename)) {
            validFilename = true;
          }
          final boolean saveAfterExpanding = validFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (!cancelled) {
            playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            playlist = null;
            return;
          }
          if (this.expander == null || !this.expander.isCancelled()) {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the source playlist, before sharedPlaylist is replaced by the
              // expanded one.
              AudioService.onPlaylistExpanded(sourcePlaylist);
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, (playlist.id));
                broadcastManager.sendBroadcast(broadcast);
              }
              // Saving runs on this same worker thread, so the status moves on from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever sharedPlaylist holds now; if nothing has been loaded or expanded,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = sharedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
       }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as each intent arrives, before it is queued, so a cancel
    // reaches a load or expansion that onHandleIntent is still working on.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which again cancels any loader or expander that is still
      // pending or running.
      this.stopSelf();
    }
    // The cancel intent is still queued; onHandleIntent passes over it without doing anything.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null unless the file loads, the loader is neither cancelled nor failed, and the file
   * is within the age limit.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      PlaylistStatus errorStatus = null;
      try {
        // Taken before the read, so the age is measured from when loading began.
        final long currentTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          final long lastModified = this.loader.timestamp;
          final long age = (currentTime - lastModified);
          // Example: with maxAge 86400000, a file written 2 hours earlier has age 7200000 and
          // passes; a timestamp in the future gives a negative age and is STALE, unless maxAge is
          // 0 or less.
          if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            // file is too old
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }
      }
      catch (FileNotFoundException e) {
        // A missing file becomes NOT_FOUND rather than ERROR_LOADING, so the status tells it apart
        // from a read failure.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        errorStatus = PlaylistStatus.ERROR_LOADING;
        e.printStackTrace();
      }
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return playlist;
  }
  
  /**
   * Copies the source's id, name, creator, description, author and category into a new expander,
   * feeds it the four resource string arrays and builds the result; any missing array yields null.
   */
  private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    Resources res = this.getResources();
    Playlist expandedPlaylist = null;
    if (playlist != null && res != null) {
      this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
      if (this.expander != null) {
        try {
          final String[] files = res.getStringArray(filesResId);
          final String[] titles = res.getStringArray(titlesResId);
          final String[] descriptions = res.getStringArray(descriptionsResId);
          final String[] trackTypes = res.getStringArray(trackTypesResId);
          this.expander.creator = playlist.creator;
          this.expander.description = playlist.description;
          this.expander.author = playlist.author;
          this.expander.category = playlist.category;
          expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
        }
        catch (Resources.NotFoundException e) {
          // missing track data ends as ERROR_EXPANDING
          expandedPlaylist = null;
        }
      }
    }
    return expandedPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // A new loader wrapping the playlist replaces this.loader, so a cancel or onDestroy now acts
      // on this saving loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Every error carries the current status name; filename and playlist id are added only when
   * non-null, so load and save errors name a file and expand errors name a playlist.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent failureBroadcast = new Intent();
    failureBroadcast.setAction(BROADCAST_ERROR);
    failureBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    failureBroadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      failureBroadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      failureBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(failureBroadcast);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so a readStatus call made after this returns sees the new
    // value.
    SharedPreferences sp = this.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(SP_STATUS, status.name());
        editor.commit();
      }
    }
  }
}
