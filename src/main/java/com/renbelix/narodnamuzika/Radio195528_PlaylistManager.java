/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action. Progress is kept as a PlaylistStatus, both in a volatile
 * field and in shared preferences, so the static helpers can read it from other components through
 * any context. Results go out as local broadcasts, and a loaded or expanded playlist is kept in
 * the static currentPlaylist, which the expand and save actions then read. Cancel requests skip
 * the queue in onStartCommand, which flags the active loader or expander and stops the service.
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

public class Radio195528_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD_PLAYLIST = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND_PLAYLIST = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE_PLAYLIST = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL_CURRENT = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.broadcast.ERROR";

  private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195528.PlaylistManager";

  // volatile so that its changes are immediately visible to all threads
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it is shared across service instances; set by a successful load or expansion and by
   * setCurrentPlaylist, and read by the expand and save actions.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent, and nothing in this class clears it, so later load requests, and
   * expand requests with a current playlist, handled by the same instance also end as cancelled.
   */
  private volatile boolean cancelled;

  public Radio195528_PlaylistManager() {
    super("Radio195528_PlaylistManager");
  }

  public static String getPrefix() {
    return "com.renbelix.narodnamuzika.Radio195528.PlaylistManager.";
  }

  /**
   * A max age of 0 turns off the staleness check; the one-day default in onHandleIntent applies
   * only when this extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio195528_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Stores the loader in the field before loading so onStartCommand and onDestroy can cancel it.
   * Returns null when the loader is cancelled or fails, when the file is stale, missing or
   * unreadable.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
    this.loader = newLoader;
    PlaylistStatus newStatus = null;
    if (newLoader != null) {
      try {
        long before = System.currentTimeMillis();
        newLoader.load(this, filename);
        // This path leaves the status at LOADING; onHandleIntent then reports CANCELLED_LOADING if
        // the loader was cancelled, otherwise NOT_LOADED with LOADING.
        if (newLoader.isCancelled() || newLoader.hasFailed()) {
          return playlist;
        }
        // The clock is read before load() so the load time does not count toward the age. With a
        // max age of 3600000 and a timestamp two hours old, age is 7200000, which exceeds the
        // limit and gives STALE; a timestamp in the future gives a negative age, also STALE.
        long ageMillisecs = before - newLoader.timestamp;
        // a max age of 0 disables the staleness check
        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = newLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fnfe) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioe) {
        ioe.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after an exception; the status is NOT_FOUND or ERROR_LOADING, and the method
      // returns null.
      setStatus(newStatus);
    }
    return playlist;
  }

  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The do/while(false) lets both bad input (null playlist, null or empty filename) and a failed
   * write break out to the shared tail, which sets ERROR_SAVING and broadcasts BROADCAST_ERROR.
   * The loader field is replaced with one that wraps the playlist; onDestroy does not cancel it
   * while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
    do {
      if (playlist == null || filename == null || "".equals(filename)) {
        break;
      }
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        return; // success
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    } while (false); // error
    setStatus(newStatus);
    broadcastError(filename, null);
  }

  /**
   * Reads the persisted status of the IntentService through the given context.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String prefsLabel = PREFS_NAME;
    int prefsMode = MODE_PRIVATE;
    SharedPreferences prefs = context.getSharedPreferences(prefsLabel, prefsMode);
    if (prefs != null && prefs.contains("STATUS")) {
      String statusLabel = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException for any string that is not a constant name;
      // setStatus only writes name() values.
      status = PlaylistStatus.valueOf(statusLabel);
    }
    return status;
  }

  /**
   * commit() writes synchronously, so the new status is already stored before the caller goes on
   * to broadcast, and readers in other threads see it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // persist the status so that the tracked IntentService status can be read
    // by other threads
    String prefsLabel = PREFS_NAME;
    int prefsMode = MODE_PRIVATE;
    SharedPreferences prefs = getSharedPreferences(prefsLabel, prefsMode);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String statusLabel = status.name();
        editor.putString("STATUS", statusLabel);
        // Commit the edits!
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so setStatus must come first for receivers to tell which
   * failure or cancellation occurred.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These read the persisted status, not the field, so they work from other components.
   */
  static boolean isExpanding(ContextWrapper context) {
    return Radio195528_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio195528_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio195528_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

	@Override
	public void onCreate() {
		super.onCreate();
    // Created before any onHandleIntent call; every broadcast here goes through it and stays
    // within the app process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
		public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so a save is not
		// cut off.
		if (status != PlaylistStatus.SAVING && loader != null && (null != loader && loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is one day, used only when the intent carries no max age.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after the load returns and overrides any result; a cancelled
          // expander from an earlier request also counts.
          if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }      
          Intent broadcastIntent = new Intent();
          // A null result is broadcast with its status: STALE, NOT_FOUND, ERROR_LOADING, or
          // LOADING when the loader failed.
          if (playlist == null) {
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            if (playlist != null) {
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before broadcasting so a receiver that calls getCurrentPlaylist sees the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          return;
        }
        // Reached for a null or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // This local shadows the static field, and keeps the pre-expansion playlist for the rest
        // of this branch.
        Playlist currentPlaylist = Radio195528_PlaylistManager.currentPlaylist;
        String playlistId = null;
        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          // A missing resource id defaults to 0, so getStringArray throws
          // Resources.NotFoundException, which ends as ERROR_EXPANDING.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING
          // after the expansion has already succeeded.
          boolean saveAfterExpanding = !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null) {
            do {
              Resources res = getResources();
              if (res == null) {
                break;
              }
              expander = new Playlist.PlaylistExpander(
                                                currentPlaylist.id,
                                                currentPlaylist.name);
              if (expander == null) {
                break;
              }
              try {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.author = currentPlaylist.author;
                expander.category = currentPlaylist.category;
                expander.description = currentPlaylist.description;
                expander.creator = currentPlaylist.creator;

                // The expander takes its id, name and metadata from the current playlist, so only
                // the track lists come from resources.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              } catch (Resources.NotFoundException nfe) {
                // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
              }
            } while (false);
          }
          // A cancel that arrived during expansion overrides any result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the pre-expansion playlist, since the static field is replaced only
            // afterwards.
            AudioService.onPlaylistExpanded(currentPlaylist);


            if (expandedPlaylist != null) {
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Playlist newPlaylist = expandedPlaylist;
              Radio195528_PlaylistManager.currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The status then moves from EXPANDED to SAVING and ends at SAVED or ERROR_SAVING,
            // with its own broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
            return;
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        // Reached when there is no current playlist, so the error carries no playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = Radio195528_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no current playlist this ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL_CURRENT.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  // cancel requests are handled here, before the intent is queued
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread ahead of the worker queue, so the cancel reaches the loader or
		// expander that onHandleIntent is using; the intent still goes to super and is queued,
		// where onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL_CURRENT.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
	  return super.onStartCommand(intent, flags, startId);
  }
}
