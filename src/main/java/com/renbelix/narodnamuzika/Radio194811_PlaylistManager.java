/*
 * Runs playlist load, expand, save and cancel requests one at a time on a worker thread, reporting
 * each outcome as a local broadcast. Every step records a status both in a field and in private
 * shared preferences, so other components can query it through the static helpers without binding
 * to the service. A load reads a saved file through Playlist.PlaylistLoader, rejects it as stale
 * when it is older than the allowed age, and publishes it as the static current playlist. An
 * expand takes that current playlist, fills it from four string-array resources through
 * Playlist.PlaylistExpander, replaces the current playlist and can save it straight afterwards.
 * Cancel requests are picked up in onStartCommand on the main thread, so they can flag a loader or
 * expander while the worker thread is still busy with it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio194811_PlaylistManager extends IntentService
{
   /**
    * Prefix shared by every action and broadcast name in this class. Extras use the shorter
    * "com.renbelix.narodnamuzika.PlaylistManager.extra." prefix instead, so don't build extra
    * keys from this.
    */
   public  static String getPrefix()
   {
      return "com.renbelix.narodnamuzika.Radio194811.PlaylistManager.";
   }

   /**
    * The name only labels the worker thread that IntentService creates.
    */
   public Radio194811_PlaylistManager()
   {
      super("Radio194811_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age is
    * accepted; an intent without this extra would get the one-day default instead.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.LOAD", null, context,
            Radio194811_PlaylistManager.class);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
    * hence volatile; loadPlaylist and savePlaylist each replace it with a fresh loader.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistExpander expander;

   /**
    * Static, so it outlives a single service instance and is shared with other classes through
    * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE work on whatever it holds.
    */
   private static Playlist currentPlaylist;

   private LocalBroadcastManager broadcastManager;

   /**
    * Only ever set to true, by a CANCEL request, so it holds for the rest of this instance's life.
    */
   private volatile boolean cancelled;

   /**
    * Mirrors the last value passed to setStatus and is sent as the STATUS extra in NOT_LOADED and
    * ERROR broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   @Override
   public void onCreate()
   {
      super.onCreate();
      // LocalBroadcastManager keeps every broadcast below inside this app's process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader built for saving is left alone while the status is SAVING; an active expander is
      // cancelled in every case.
      if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // When the extra is absent the allowed age defaults to one day, 86400000 ms.
            final long maxAgeMillisecs = intent.getLongExtra(
                  "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked before the result, so a playlist that finished loading
               // just before a cancel arrived is dropped instead of published.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  // notify (successfully!) upon loaded
                  if (playlist != null)
                  {
                     Intent in = new Intent();
                     in.setAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     in.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast goes out, so receivers calling getCurrentPlaylist
                     // already see the new playlist.
                     currentPlaylist = playlist;
                     in.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                     in.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(in);
                  }
               }
               else
               {
                  // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                  // ERROR_LOADING, or still LOADING when the loader itself reported failure.
                  Intent in = new Intent();
                  in.setAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  in.addCategory(Intent.CATEGORY_DEFAULT);
                  in.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                  in.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(in);
               }
            }
            else
            {
               // Reached when the filename extra is missing or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         // expanding playlists
         else if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A local copy, so a setCurrentPlaylist call during expansion cannot swap the playlist
            // being worked on.
            Playlist forExpanding = currentPlaylist;
            if (forExpanding != null)
            {
               String savePlaylistId = forExpanding.id;
               // A missing id stays 0, and getStringArray then throws Resources.NotFoundException,
               // which ends in ERROR_EXPANDING.
               int filesResourceId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResourceId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResourceId = intent.getIntExtra(
                     "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResourceId = intent.getIntExtra(
                     "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filenameForSaveAfterExpanding = intent.getStringExtra(
                     "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
               // A null filename passes this test; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               boolean saveAfterExpanding = !("".equals(filenameForSaveAfterExpanding)) &&
                  intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, forExpanding.id);
                  return;
               }
               else if (forExpanding != null)
               {
                  Resources resources = this.getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(forExpanding.id, forExpanding.name);
                     if (expander != null)
                     {
                        try
                        {
                           String[] files = resources.getStringArray(filesResourceId);
                           String[] titles = resources.getStringArray(titlesResourceId);
                           String[] descriptions = resources.getStringArray(descriptionsResourceId);
                           String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                           // Metadata is copied before expand so the built playlist keeps the
                           // category, author, description and creator.
                           expander.category = forExpanding.category;
                           expander.author = forExpanding.author;
                           expander.description = forExpanding.description;
                           expander.creator = forExpanding.creator;
                           playlist = expander
                              .expand(files, titles, descriptions, trackTypes)
                              .build()
                              ;
                        }
                        catch (Resources.NotFoundException notFound)
                        {
                           // missing track data leaves playlist null: ERROR_EXPANDING
                        }
                     }
                  }
               }
               // The id saved before expansion is used so the error still names the playlist that
               // was being expanded.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, savePlaylistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService is given the playlist as it was before expansion.
                  AudioService.onPlaylistExpanded(forExpanding);

                  // notify (successfully!) upon expansion
                  if (playlist != null)
                  {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     expandedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                  }
                  // Saving runs after the EXPANDED broadcast, so the final status becomes SAVED or
                  // ERROR_SAVING.
                  if (saveAfterExpanding)
                     savePlaylist(playlist, filenameForSaveAfterExpanding);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, savePlaylistId);
               }
            }
            else
            {
               // No playlist has been loaded or set, so the error carries neither a filename nor
               // an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         // saving playlists
         else if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filenameForSaving = intent.getStringExtra(
                  "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // A null current playlist or an empty filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filenameForSaving);
         }
         else if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread even while onHandleIntent is blocked, so the flags reach a
      // running load or expand at once; the CANCEL intent is still queued and later does nothing
      // in onHandleIntent.
      if (intent != null
         && "com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before the load, so the age is measured against the moment the
            // request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled()) && !(loader.hasFailed()))
            {
               // check the age of the loaded playlist
               long age = now - loader.timestamp;
               // Example: with the one-day limit a timestamp 90000000 ms old gives STALE and a
               // null result. A timestamp in the future gives a negative age, which is also STALE
               // unless the limit is 0 or less.
               if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
               {
                  result = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears only about fresh loads; stale, missing and failed loads
                  // leave it untouched.
                  AudioService.onPlaylistLoaded(result);
               }
               else
                  setStatus(PlaylistStatus.STALE);
            }
         }
         catch (FileNotFoundException fileNotFound)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioException)
         {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Success returns early after the SAVED broadcast; null arguments and IOException both fall
    * through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the loader field while the status is SAVING is what makes onDestroy leave
         // this save running.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent intent = new Intent();
               intent.setAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(intent);
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so readStatus in any component sees the new value once this
    * returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs =
         getSharedPreferences(
            "com.renbelix.narodnamuzika.Radio194811.PlaylistManager",
            Context.MODE_PRIVATE
      );
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name is always included; the filename and id are added only when they are
      // non-null.
      intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns UNKNOWN only while no status has been stored yet. Because the value lives in
    * preferences, it outlasts the service, and a run that stopped mid-load keeps reading LOADING
    * until the next setStatus.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
         context.getSharedPreferences(
            "com.renbelix.narodnamuzika.Radio194811.PlaylistManager",
            Context.MODE_PRIVATE
      );
      if (prefs != null && prefs.contains("STATUS"))
         status = PlaylistStatus.valueOf(
            prefs.getString(
               "STATUS",
               PlaylistStatus.UNKNOWN.name()
            )
         );
      return status;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * These checks go by the stored status alone, not by whether the service is actually running.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
}
