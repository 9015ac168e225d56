/*
 * Runs playlist loading, expansion from resource arrays, and saving on the IntentService worker
 * thread, one queued intent at a time, and reports each outcome as a local broadcast. Each step
 * records its progress in a status that is kept in a field and also committed to shared
 * preferences, so static helpers such as isLoadingOrExpanding can query it from any context
 * without a service instance. The last loaded or expanded playlist is kept in a static field, and
 * expand and save use it as their input, so a load or a setCurrentPlaylist call must come first.
 * Cancel intents are acted on in onStartCommand, before they are queued, by marking the loader and
 * expander cancelled.
 */
package com.renbelix.narodnamuzika;

import static com.renbelix.narodnamuzika.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194862_PlaylistManager extends IntentService {
	/**
	 * The worker thread writes this and onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Holds the loader of the current load or save; onStartCommand and onDestroy mark it cancelled
	 * from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand and checked by the load and expand handlers on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, and expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	// Load, Expand or Save the Playlist
	// Load, Save and parse the Playlist in the background, outside of the Activity/View threads.
	// Allow showing updated status and results in the UI
	// Allow cancelling
	
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public  static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public  static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public  static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public  static final String ACTION_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a load intent carries no max age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Radio194862_PlaylistManager() {
		super("Radio194862_PlaylistManager");
	}
	
	/**
	 * Returns the stored playlist only when the loader finished without being cancelled or failing
	 * and the stored timestamp is within maxAgeMilliseconds; otherwise it returns null and leaves
	 * the reason in status. Example: with the one-day default, a file stamped two days ago gives
	 * an age of 172,800,000, which is above 86,400,000, so status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		final Context context = this;
		
		store = new Playlist.PlaylistLoader();

		if (store != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();

				store.load(context, filename);
				if (!store.isCancelled() && !store.hasFailed())
				{
					// Use the Playlist only if it is not older than the maximum age (a maximum age of 0 means no limit)
					final long ageMilliseconds = now - store.timestamp;
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the max age is 0 or less.
					if ((maxAgeMilliseconds <= 0) ||
						((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds)))
					{
						playlist = store.getPlaylist(context);
						
						setStatus(FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(STALE);
					}
				}
			}
			catch (final FileNotFoundException ex)
			{
				setStatus(NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created once per service instance; every broadcast below goes through this app-local
		// manager, so only receivers registered in this process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading or saving still in progress, unless the Playlist is being saved
		if ((status != SAVING) && (store != null) && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Reads the status last committed by setStatus, so an activity holding no reference to the
	 * service still sees its progress; UNKNOWN when nothing was stored. valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus status;
		final PlaylistStatus defaultStatus = UNKNOWN;
		// Same preferences file and STATUS key that setStatus writes; the two must stay in step.
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194862.PlaylistManager", MODE_PRIVATE);
		
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultStatus.name()));
		else
			status = defaultStatus;
		
		return status;
	}
	
	// Helper method to get the "prefix" to use for actions and broadcasts
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.";
	}
	/**
	 * Sets the playlist that later expand and save intents will operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio194862_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException from save all end at
	 * ERROR_SAVING with an error broadcast; only a successful save returns early, with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(SAVING);

			// A fresh loader wrapping the playlist replaces store, so a later cancel or onDestroy
			// acts on this save rather than on an earlier load.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;

			try
			{
				store.save(this, filename);
				setStatus(SAVED);

				//Notify (broadcast) that the Playlist was saved successfully
				final Intent broadcastPlaylistSavedIntent = new Intent();
				broadcastPlaylistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Indicate which file the Playlist was saved to.
				broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcaster.sendBroadcast(broadcastPlaylistSavedIntent);
				
				return;
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		setStatus(ERROR_SAVING);
		
		// broadcastError reads the status field, so setStatus has to run first for receivers to
		// see ERROR_SAVING.
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value at once. It blocks, which is
	 * acceptable on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first, so the main thread sees the new status even before the
		// commit finishes.
		this.status = status;
		
		final SharedPreferences sharedPreferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio194862.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}
	/**
	 * Creates an intent that makes this service load the Playlist from the given file,
	 * whatever its age.
	 */
	static Intent createLoadIntent(final Context currentContext, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, currentContext, Radio194862_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist and overrides the one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Sends ACTION_PLAYLIST_ERROR carrying the current status name, plus the filename and playlist
	 * ID when they are not null; callers set the failure status before calling.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcastErrorIntent =  new Intent();
		broadcastErrorIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Indicate which file was used to define the Playlist.
		// (also supply the Playlist ID in case that's helpful)
		if (filename != null)
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcaster.sendBroadcast(broadcastErrorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	/**
	 * These static checks read the persisted status, so they work from any context, with or
	 * without a running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == SAVING) || (status == EXPANDING));
	}
	
    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order the intents were
     * started; each branch sets a working status first and a final status before broadcasting.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// Decide which action to call
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day; createLoadIntent always sends 0,
				// which means no limit.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename)))
				{
					// Expecting filename in extras
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{

					// Load the existing Playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Even when a playlist was returned, a cancellation set in the meantime
					// reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if (cancelled || 
						((store != null) && store.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastPlaylistLoadedIntent = new Intent();
								broadcastPlaylistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								
								// Indicate which file was used to define the new Playlist.
								// (also supply the Playlist ID in case that's helpful)
								broadcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(broadcastPlaylistLoadedIntent);
							}
						}		
						else
						{
							// Here status holds STALE, NOT_FOUND or ERROR_LOADING, or is still
							// LOADING if the loader failed without throwing; receivers read the
							// reason from EXTRA_STATUS.
							final Intent broadcastPlaylistNotLoadedIntent = new Intent();
							broadcastPlaylistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());

							// Indicate which file was used to define the Playlist.
							broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastPlaylistNotLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// base partway through.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null)
				{
					// Expanding (the previous Playlist) failed because there is no "previous Playlist"
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist expandedPlaylist;
					final String playlistID = basePlaylist.id;
					final int resFilesID;
					final int resTitlesID;
					final int resDescriptionsID;
					final int resTrackTypesID;
					final boolean saveAfterExpanding;
					final String saveFilename;
					
					// A missing resource ID extra reads as 0, which getStringArray rejects with
					// Resources.NotFoundException, ending in ERROR_EXPANDING.
					resFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resTitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					resTrackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, so with the
					// save flag set it reaches savePlaylist and ends as ERROR_SAVING.
					saveAfterExpanding = (("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion started ends here, without building
					// anything.
					if (cancelled)
					{
						expandedPlaylist = null;

						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							// Assigned to the field before expanding, so a cancel intent on the
							// main thread can reach it through expander.cancel().
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

							if (expander != null)
							{
								try
								{
									final String[] files = res.getStringArray(resFilesID);
									final String[] titles = res.getStringArray(resTitlesID);
									final String[] descriptions = res.getStringArray(resDescriptionsID);
									final String[] trackTypes = res.getStringArray(resTrackTypesID);

									expander.description = basePlaylist.description;
									expander.author = basePlaylist.author;
									expander.creator = basePlaylist.creator;
									expander.category = basePlaylist.category;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (final Resources.NotFoundException ex)
								{
									// missing track data ends as ERROR_EXPANDING
									expandedPlaylist = null;
								}
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if build returned nothing.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						setStatus(EXPANDED);

						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent broadcastPlaylistExpandedIntent = new Intent();
							broadcastPlaylistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;

							// Supply the ID of the expanded Playlist.
							broadcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(broadcastPlaylistExpandedIntent);
						}
						
						// Saving runs inline on this worker thread, so status moves from EXPANDED
						// on to SAVED or ERROR_SAVING before the next queued intent is handled.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				
				// Saves whatever playlist the last load, expand or setCurrentPlaylist left;
				// savePlaylist turns a null one into ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
	 * which lets a cancel reach work already running on the worker thread. The cancel intent is
	 * still passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (store != null)
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

    		// onDestroy then also cancels a loader or expander that is still pending or running,
    		// except a loader while status is SAVING.
    		stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
