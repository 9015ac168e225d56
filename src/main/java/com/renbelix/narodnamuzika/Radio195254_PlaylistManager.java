/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * records each stage as a PlaylistStatus, both in a field and in shared preferences, and reports
 * each outcome through local broadcasts. A successful load or expand stores its result in the
 * static currentPlaylist. Expand and save read that shared playlist, so a load or
 * setCurrentPlaylist must come before them. ACTION_CANCEL is handled in onStartCommand on the main
 * thread, where it flags the running job and cancels its loader or expander. The static
 * is/readStatus helpers let other components check progress from preferences without binding to
 * the service.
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

//------------------------------------------------------------------------------
public class Radio195254_PlaylistManager extends IntentService {
//==============================================================================

private static final long MILISECS_PER_DAY = 24 * 60 * 60 * 1000;

//------------------------------------------------------------------------------
public static String getPrefix() {
  // Every ACTION_ and BROADCAST_ name starts with this value, so a receiver can recognise all of
  // this service's actions and broadcasts by this prefix alone.
  return ACTION_PREFIX;
}

private static final String ACTION_PREFIX = 
  "com.renbelix.narodnamuzika.Radio195254.PlaylistManager.";

public static final String ACTION_LOAD = 
  ACTION_PREFIX + "action.LOAD";
public static final String ACTION_EXPAND = 
  ACTION_PREFIX + "action.EXPAND";
public static final String ACTION_SAVE = 
  ACTION_PREFIX + "action.SAVE";
public static final String ACTION_CANCEL = 
  ACTION_PREFIX + "action.CANCEL";
  
/**
 * Broadcast names sit under the action prefix, so getPrefix() also matches them.
 */
public static final String BROADCAST_PREFIX = 
  ACTION_PREFIX + "broadcast.";
public static final String BROADCAST_PLAYLIST_LOADED = 
  BROADCAST_PREFIX + "PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = 
  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = 
  BROADCAST_PREFIX + "PLAYLIST_SAVED";
/**
 * Every failure path sends this action with EXTRA_STATUS set to the status name at that moment,
 * plus whichever of EXTRA_FILENAME or EXTRA_PLAYLIST_ID is non-null.
 */
public static final String BROADCAST_ERROR =
  BROADCAST_PREFIX + "ERROR";

/**
 * Extras use their own prefix, which differs from ACTION_PREFIX. Build extra keys from
 * EXTRA_PREFIX, not from getPrefix().
 */
public static final String EXTRA_PREFIX = 
  "com.renbelix.narodnamuzika.PlaylistManager.extra."; 
public static final String EXTRA_STATUS =
  EXTRA_PREFIX + "STATUS";
public static final String EXTRA_FILENAME =
  EXTRA_PREFIX + "FILENAME";
public static final String EXTRA_MAX_AGE_MILLISECS =
  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
public static final String EXTRA_PLAYLIST_ID =
  EXTRA_PREFIX + "PLAYLIST_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING =
  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
public static final String EXTRA_FILES_RES_ID =
  EXTRA_PREFIX + "FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID =
  EXTRA_PREFIX + "TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID =
  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID =
  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
//------------------------------------------------------------------------------
static Intent createLoadIntent(Context context, String filename) {
  // Builds an explicit intent, so only this service receives it.
  Intent intent = new Intent(ACTION_LOAD, null, context, 
    Radio195254_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  // A max age of 0 turns off the staleness check in loadPlaylist, because stale requires
  // maxAgeMilisecs > 0. Without this extra, onHandleIntent falls back to one day.
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
}

//------------------------------------------------------------------------------
private static Playlist currentPlaylist = null;
//==============================================================================

//------------------------------------------------------------------------------
static Playlist getCurrentPlaylist() {
  // Not synchronized. It is written on the worker thread and may be read from any thread, so
  // callers see whatever reference was last stored.
  return currentPlaylist;
}

//------------------------------------------------------------------------------
static void setCurrentPlaylist(Playlist newPlaylist) {
  // Lets callers supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will use, without
  // going through a load.
  currentPlaylist = newPlaylist;
}

/**
 * Set in onCreate, so every broadcast in onHandleIntent can assume it is non-null.
 */
private LocalBroadcastManager broadcastManager;
/**
 * These fields are volatile because onStartCommand writes them on the main thread while
 * onHandleIntent reads them on the worker thread.
 */
private volatile boolean cancelled;
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

//------------------------------------------------------------------------------
public Radio195254_PlaylistManager() {
//------------------------------------------------------------------------------
  super("Radio195254_PlaylistManager");
}

//------------------------------------------------------------------------------
@Override
public void onCreate() {
//------------------------------------------------------------------------------
  super.onCreate();
  // Broadcasts go only to receivers registered with LocalBroadcastManager in this process.
  broadcastManager = LocalBroadcastManager.getInstance(this);
}

//------------------------------------------------------------------------------
@Override
protected void onHandleIntent(Intent intent) {
//------------------------------------------------------------------------------

  if (intent == null) return;
  final String action = intent.getAction();
  if (ACTION_LOAD.equals(action)) {
    // Saved before validation, so readers see LOADING even if the filename check fails a moment
    // later.
    setStatus(PlaylistStatus.LOADING);
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    // Missing extra defaults to one day (86,400,000 ms); createLoadIntent always passes 0 instead.
    final long maxAgeMilisecs = intent.getLongExtra(
      EXTRA_MAX_AGE_MILLISECS, MILISECS_PER_DAY
    );
    // A null or empty filename fails before any loader is created. broadcastError then omits the
    // filename extra when it is null.
    if (filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    final Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
    // Cancellation is checked after the load finishes, because a cancel can arrive on the main
    // thread while load() runs. A cancelled load reports an error even if a playlist came back.
    if (
      cancelled ||
      ((loader != null) && loader.isCancelled()) ||
      ((expander != null) && expander.isCancelled()) 
    ) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING here. If the loader reported
    // failure or cancellation, the status is left at LOADING, and that value is what EXTRA_STATUS
    // carries.
    if (playlist == null) {
      final Intent newIntent = new Intent();
      newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      newIntent.putExtra(EXTRA_STATUS, status.name());
      newIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(newIntent);
    } else {
      final Intent newIntent = new Intent();
      newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored before the broadcast, so receivers can call getCurrentPlaylist() as soon as they
      // get PLAYLIST_LOADED.
      currentPlaylist = playlist;
      newIntent.putExtra(EXTRA_FILENAME, filename);
      newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(newIntent);
    }

  } else if (ACTION_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    // Read into a local once, so a setCurrentPlaylist call during expansion cannot swap the source
    // playlist partway through.
    final Playlist savedPlaylist = currentPlaylist;
    if (savedPlaylist != null) {
      final String playlistId = savedPlaylist.id;
      Playlist playlist = null;

      // Get the R.array resources IDs.
      //
      final int filesResId = intent.getIntExtra(
        EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(
        EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(
        EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(
        EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(
        EXTRA_FILENAME);
      // A null filename passes the empty-string test, but savePlaylist then rejects it with
      // ERROR_SAVING.
      final boolean saveAfterExpanding = 
        (!"".equals(filename) &&
        intent.getBooleanExtra(
          EXTRA_SAVE_AFTER_EXPANDING, false
        )
      );
      
      // Checks for a cancel that arrived before expansion started. Nothing is built in that case.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, savedPlaylist.id);
        return;
        
      } else if (savedPlaylist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // Kept in the field so that onStartCommand and onDestroy can cancel it while expand()
          // runs.
          expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
          if (expander != null) {
            // Read the expander arrays from resources.
            //
            try {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Reads the volatile field once, so every later call in this block uses the same
              // expander.
              final Playlist.PlaylistExpander currentExpander = expander;
              // These copies carry the source playlist's metadata over into the expanded result,
              // which the expander would not otherwise have.
              currentExpander.description = savedPlaylist.description;
              currentExpander.category = savedPlaylist.category;
              currentExpander.author = savedPlaylist.author;
              currentExpander.creator = savedPlaylist.creator;
              playlist = currentExpander
                .expand(files, titles, descriptions, trackTypes)
                .build();
            } catch (Resources.NotFoundException e) {
              // missing track data leaves playlist null, reported as ERROR_EXPANDING
            }
          }
        }
      }
      // Cancellation wins over success: if the expander was cancelled, a built playlist is dropped
      // and CANCELLED_EXPANDING is reported.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        
      } else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives savedPlaylist, the playlist read before expansion, not the newly
        // built one.
        AudioService.onPlaylistExpanded(savedPlaylist);
        if (playlist != null) {
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the shared current playlist before EXPANDED is
          // broadcast.
          currentPlaylist = playlist;
          newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(newIntent);
        }
        // Runs after the EXPANDED broadcast, so receivers first see EXPANDED and later SAVED or an
        // error.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else {
      // Reached when nothing has been loaded or set. No playlist id exists, so the error broadcast
      // carries neither extra.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
    }
    
  } else if (ACTION_SAVE.equals(action)) {
    setStatus(PlaylistStatus.SAVING);
    // Saves whatever playlist is current. If none is set, savePlaylist reports ERROR_SAVING.
    final Playlist playlist = currentPlaylist;
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    savePlaylist(playlist, filename);
    
  } else if (ACTION_CANCEL.equals(action)) {
    // Cancelling is handled in onStartCommand().
  }
}

//------------------------------------------------------------------------------
@Override
public void onDestroy() {
//------------------------------------------------------------------------------

  if (
    (status != PlaylistStatus.SAVING) && 
    (loader != null) && 
    (loader.isRunning() || loader.isPending())
  ) {
    // A save in progress is not marked cancelled, so that write can finish. The loader is
    // cancelled by setting its state directly, because this path calls no cancel method.
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if (
    ((expander != null)) && 
    (expander.isRunning() || expander.isPending())
  ) {
    expander.cancel();
  }
  super.onDestroy();
}

//------------------------------------------------------------------------------
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
//------------------------------------------------------------------------------

  if (intent != null && Radio195254_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    // This runs on the main thread when the intent is delivered, ahead of the queued work, so the
    // worker thread can see the flag while a job is still running.
    cancelled = true;
    if (loader != null) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
      expander.cancel();
    }
    // The cancel intent is still passed to super below and queued, but onHandleIntent does nothing
    // with it.
    stopSelf();
  }
  return super.onStartCommand(intent, flags, startId);
}

//------------------------------------------------------------------------------
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
//------------------------------------------------------------------------------
  PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
  // Must use the same preferences name and "STATUS" key that setStatus writes.
  SharedPreferences preferences = contextWrapper.getSharedPreferences(
    "com.renbelix.narodnamuzika.Radio195254.PlaylistManager", 
    Context.MODE_PRIVATE
  );
  if (preferences != null && preferences.contains("STATUS")) {
    // A stored string that names no PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    newStatus = PlaylistStatus.valueOf(preferences.getString(
      "STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  return newStatus;
}

//------------------------------------------------------------------------------
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
//------------------------------------------------------------------------------
  final PlaylistStatus status = readStatus(contextWrapper);
  // Reads the last value committed by setStatus, which can be left over from an earlier run of the
  // service.
  return (status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING);
}

//------------------------------------------------------------------------------
static boolean isExpanding(ContextWrapper contextWrapper) {
//------------------------------------------------------------------------------
  return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

//------------------------------------------------------------------------------
static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
//------------------------------------------------------------------------------
  final PlaylistStatus status = readStatus(contextWrapper);
  // Combines the two states that both depend on the current playlist.
  return (status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING);
}

//------------------------------------------------------------------------------
private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
//------------------------------------------------------------------------------
  Playlist playlist = null;
  // Assigned to the field so that a cancel or onDestroy can reach this loader during load().
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
    try {
      // The time is taken before loading, so load duration does not count toward the file's age.
      final long currentTimeMilisecs = System.currentTimeMillis();
      loader.load(this, filename);
      // Returns early without changing status, so the caller's LOADING status stays in place.
      if (loader.isCancelled() || loader.hasFailed()) {
        return null;
      }
      final long loadedTimeMilisecs = loader.timestamp;
      // Example: with maxAge = 86,400,000 and a timestamp from 25 hours ago, age = 90,000,000 >
      // maxAge, so the file is stale. A timestamp in the future gives a negative age, which is
      // also stale.
      final long ageMilisecs = currentTimeMilisecs - loadedTimeMilisecs;
      final boolean stale = (
        (maxAgeMilisecs > 0) && 
        ((ageMilisecs < 0) || (ageMilisecs > maxAgeMilisecs)));
      if (stale) {
        setStatus(PlaylistStatus.STALE);
        playlist = null;
      } else {
        // The playlist is built only when the file is fresh. A stale file returns null with status
        // STALE.
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException e) {
      // This catch must stay before the IOException catch, because FileNotFoundException is a
      // subclass of IOException.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }
  return playlist;
}

//------------------------------------------------------------------------------
private void savePlaylist(Playlist playlist, String filename) {
//------------------------------------------------------------------------------
  if (playlist == null || filename == null || "".equals(filename)) { 
    // Checks the playlist and filename before status becomes SAVING, so an invalid request goes
    // straight to ERROR_SAVING.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }
  // SAVING is set before the loader is replaced, so onDestroy will not mark this save's loader as
  // cancelled.
  setStatus(PlaylistStatus.SAVING);
  // Replaces any previous loader in the field with one wrapping the playlist to write.
  loader = new Playlist.PlaylistLoader(playlist);
  if (loader == null) { 
    return;
  }
  try {
    loader.save(this, filename);
    // SAVED is set only after save() returns without throwing.
    setStatus(PlaylistStatus.SAVED);
    final Intent newIntent = new Intent();
    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    newIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(newIntent);
  } catch (IOException e) {
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
}

//------------------------------------------------------------------------------
private void setStatus(PlaylistStatus newStatus) {
//------------------------------------------------------------------------------
  status = newStatus;
  SharedPreferences preferences = this.getSharedPreferences(
    "com.renbelix.narodnamuzika.Radio195254.PlaylistManager", 
    Context.MODE_PRIVATE);
  if (preferences != null) {
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.putString("STATUS", newStatus.name());
      // commit() writes synchronously, so a readStatus call made right after this sees the new
      // value.
      editor.commit();
    }
  }
}

//------------------------------------------------------------------------------
private void broadcastError(String filename, String playlistId) {
//------------------------------------------------------------------------------
  final Intent newIntent = new Intent();
  newIntent.setAction(BROADCAST_ERROR);
  newIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // Reports the status set just before this call, so each caller must run setStatus first.
  newIntent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null) 
    newIntent.putExtra(EXTRA_FILENAME, filename);
  if (playlistId != null) 
    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  broadcastManager.sendBroadcast(newIntent);
}

}
