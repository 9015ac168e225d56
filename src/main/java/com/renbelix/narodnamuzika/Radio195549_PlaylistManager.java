/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so readStatus and the static is...Expanding
 * helpers can answer from any component without a service instance. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE then take as their input, so a LOAD
 * must succeed before either has anything to work on. CANCEL is intercepted in onStartCommand on
 * the main thread and marks the running loader and expander cancelled.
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

public class Radio195549_PlaylistManager extends IntentService {
   /**
    * Obtained in onCreate; every broadcast in this class is sent through it, so it must be set
    * before any intent is handled.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * These volatile fields are written on the worker thread by onHandleIntent and read or changed
    * on the main thread by onStartCommand and onDestroy; volatile makes each write visible across
    * those threads.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a CANCEL intent and never cleared in this class, so once true, every later LOAD
    * or EXPAND on the same instance that reaches its cancellation check reports cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Static so it outlives service instances; LOAD and EXPAND replace it before broadcasting, and
    * EXPAND and SAVE read it as their input.
    */
   private static Playlist currentPlaylist = null;

   public Radio195549_PlaylistManager() {
      super("Radio195549_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * MAX_AGE 0 turns off the age check in loadPlaylist, because only a positive limit is compared;
    * an intent without this extra gets the 86400000 ms (24 hour) default in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.LOAD", null, context, Radio195549_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the load was cancelled, failed, too old, missing or
    * unreadable. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; on cancel or failure it
    * is left untouched, so the caller's LOADING remains.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist result = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if(this.playlistLoader != null) {
         Playlist defaultPlaylist;
         PlaylistStatus newStatus;
         try {
            // Taken before load so the age is measured from the start of this request.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // No status is set here; onHandleIntent turns a cancelled loader into
            // CANCELLED_LOADING, and a failed one yields PLAYLIST_NOT_LOADED carrying the
            // still-LOADING status.
            if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
               return result;
            }

            long age = now - this.playlistLoader.timestamp;
            // A zero or negative limit skips the check. Otherwise an age beyond the limit, or a
            // negative age from a timestamp later than now, counts as stale: with the 86400000 ms
            // default, a playlist stamped 25 hours ago has age 90000000 and is rejected.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               newStatus = PlaylistStatus.STALE;
               this.setStatus(newStatus);
               return null;
            }

            defaultPlaylist = this.playlistLoader.getPlaylist(this);
            newStatus = PlaylistStatus.FRESH;
            this.setStatus(newStatus);
            result = defaultPlaylist;
            // AudioService is notified here, before onHandleIntent stores the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(defaultPlaylist);
         } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first for a
            // missing file to map to NOT_FOUND rather than ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
            this.setStatus(newStatus);
         } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(newStatus);
         }
      }

      return result;
   }

   /**
    * Returns the status last committed by setStatus in any instance, or UNKNOWN when none was ever
    * stored. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
    * name; setStatus only writes name() values.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // The file name must match the one in setStatus.
      SharedPreferences sharedPrefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195549.PlaylistManager", Context.MODE_PRIVATE);
      if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
         String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusStr);
      }

      return result;
   }

   /**
    * Prefix of the action and broadcast strings used here; the extra keys use a different prefix
    * that lacks the Radio195549 part.
    */
   public static String getPrefix() {
      return "com.renbelix.narodnamuzika.Radio195549.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
    * ERROR broadcast naming the file; success sets SAVED and sends PLAYLIST_SAVED with the
    * filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing playlistLoader means onDestroy now sees this saver, and it leaves it alone
         // while status is SAVING.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.save(this, filename);
            PlaylistStatus savedStatus = PlaylistStatus.SAVED;
            this.setStatus(savedStatus);
            Intent i = new Intent();
            i.setAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(i);
            // Returning here keeps the success path from falling through to the error reporting
            // below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
      this.setStatus(newStatus);
      this.broadcastError(filename, null);
   }

   /**
    * Updates the field and the stored preference together; commit writes before returning, so by
    * the time any following broadcast is sent, readStatus elsewhere already returns the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences sharedPrefs = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio195549.PlaylistManager", Context.MODE_PRIVATE);
      if(sharedPrefs != null) {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Carries the current status name, so receivers can tell, for example, CANCELLED_EXPANDING from
    * ERROR_EXPANDING; filename and id are added only when non-null.
    */
   private void broadcastError(String filename, String id) {
      Intent i = new Intent();
      i.setAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.ERROR");
      i.addCategory("android.intent.category.DEFAULT");
      i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      }

      if(id != null) {
         i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
      }

      this.broadcastManager.sendBroadcast(i);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These three helpers read the persisted status rather than an instance field, so they work
    * from any component holding a ContextWrapper.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before the first onHandleIntent, so every broadcast path finds this set.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked cancelled, except while saving, so a save in
      // progress is not cut short when the service is destroyed.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent i;
         PlaylistStatus newStatus;
         Playlist playlist;
         String filename;
         long maxAgeMillis;
         if("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true while the file is read.
            newStatus = PlaylistStatus.LOADING;
            this.setStatus(newStatus);
            filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename skips loading and ends as ERROR_LOADING with an ERROR
            // broadcast.
            if(filename != null && !"".equals(filename)) {
               playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Checks the cancel flag, the loader, and an expander left from an earlier EXPAND
               // on this instance; any one of them gives CANCELLED_LOADING even if a playlist was
               // loaded.
               if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  newStatus = PlaylistStatus.CANCELLED_LOADING;
                  this.setStatus(newStatus);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     i = new Intent();
                     i.setAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     i.addCategory("android.intent.category.DEFAULT");
                     // Set before sending so receivers that call getCurrentPlaylist see the new
                     // playlist.
                     currentPlaylist = playlist;
                     i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                     i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(i);
                  }
                  return;
               }

               i = new Intent();
               i.setAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               i.addCategory("android.intent.category.DEFAULT");
               // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
               // or LOADING when the loader failed without throwing.
               i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
               i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(i);
               return;
            }

            newStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(newStatus);
            this.broadcastError(filename, null);
         } else {
            if("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.EXPAND".equals(action)) {
               newStatus = PlaylistStatus.EXPANDING;
               this.setStatus(newStatus);
               // Without a playlist left by a previous LOAD or EXPAND, this ends as
               // ERROR_EXPANDING with an ERROR broadcast that has neither filename nor id.
               Playlist sourcePlaylist = getCurrentPlaylist();
               if(sourcePlaylist != null) {
                  String playlistId = sourcePlaylist.id;
                  // Missing resource ids default to 0; getStringArray(0) throws
                  // Resources.NotFoundException, which is caught below and ends as
                  // ERROR_EXPANDING.
                  int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                  // Saving needs the flag and a filename that is not empty; a null filename passes
                  // this test, and savePlaylist then reports ERROR_SAVING.
                  boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  Playlist expanded;
                  if(this.cancelled) {
                     expanded = null;
                     newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                     this.setStatus(newStatus);
                     this.broadcastError(null, sourcePlaylist.id);
                     return;
                  } else if(sourcePlaylist == null) {
                     expanded = null;
                  } else {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if(this.playlistExpander != null) {
                           try {
                              String[] filesArray = resources.getStringArray(filesResId);
                              String[] titlesArray = resources.getStringArray(titlesResId);
                              String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                              String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                              // The expander is built from only the source id and name, so these
                              // descriptive fields are copied across before expanding.
                              this.playlistExpander.creator = sourcePlaylist.creator;
                              this.playlistExpander.description = sourcePlaylist.description;
                              this.playlistExpander.category = sourcePlaylist.category;
                              this.playlistExpander.author = sourcePlaylist.author;
                              expanded = this.playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                           } catch (Resources.NotFoundException e) {
                              // missing track data ends as ERROR_EXPANDING
                              expanded = null;
                           }
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  }

                  // Cancellation of the expander takes precedence over a built result.
                  if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                     newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                     this.setStatus(newStatus);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     newStatus = PlaylistStatus.EXPANDED;
                     this.setStatus(newStatus);
                     // AudioService receives the source playlist; currentPlaylist is then replaced
                     // by the expanded one before PLAYLIST_EXPANDED is sent.
                     AudioService.onPlaylistExpanded(sourcePlaylist);
                     if(expanded != null) {
                        i = new Intent();
                        i.setAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(i);
                     }

                     // A save after expanding moves the status on from EXPANDED to SAVING and then
                     // to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                     }
                  } else {
                     newStatus = PlaylistStatus.ERROR_EXPANDING;
                     this.setStatus(newStatus);
                     this.broadcastError(null, playlistId);
                  }

                  return;
               }

               newStatus = PlaylistStatus.ERROR_EXPANDING;
               this.setStatus(newStatus);
               this.broadcastError(null, null);
               return;
            }

            if("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.SAVE".equals(action)) {
               // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
               // ERROR_SAVING.
               newStatus = PlaylistStatus.SAVING;
               this.setStatus(newStatus);
               playlist = getCurrentPlaylist();
               filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
               this.savePlaylist(playlist, filename);
               return;
            }

            "com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
               this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            // The CANCEL intent still goes to super below and is queued; onHandleIntent takes no
            // action for it.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
