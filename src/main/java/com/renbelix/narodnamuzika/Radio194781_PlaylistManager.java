/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND builds a larger playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the shared playlist. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences. The static checks such
 * as isLoadingOrExpanding read it from there, so they work without a reference to the service.
 * Results go out as local broadcasts whose extras carry the filename, the status or the playlist
 * id. A CANCEL intent is caught in onStartCommand on the main thread before it is queued, so it
 * can flag and stop work already running on the worker thread.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * asynchronously.
 */
public class Radio194781_PlaylistManager extends IntentService {

	/**
	 * Last playlist loaded or expanded. EXPAND starts from it, SAVE writes it, and other
	 * components read it through getCurrentPlaylist.
	 */
	private static Playlist shared;
	/**
	 * Set on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
	 * onStartCommand and onDestroy to cancel the work, hence volatile; the same holds for the
	 * expander below.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so once it is true, any LOAD
	 * or EXPAND this instance still handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	// This is not volatile because broadcastManager is not modified after it is initialized
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the value persisted by setStatus; broadcastError reads it for the STATUS extra, and
	 * onDestroy checks it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio194781_PlaylistManager() {
		super("Radio194781_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
				Radio194781_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING when the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long loadStarted;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			loadStarted = System.currentTimeMillis();
			loader.load(this, filename);
	
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: a load started at 10,000 with a timestamp of 4,000 gives an age of
				// 6,000, accepted under the 86,400,000 default; a negative age, from a timestamp
				// after the start, counts as stale unless maxAge is 0 or below.
				long age = loadStarted - loader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it the
					// shared one and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else setStatus(PlaylistStatus.STALE); 
			} else playlist = null;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194781.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The LOAD action built from this prefix equals the literal action string that onHandleIntent
	 * compares against.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194781.PlaylistManager.";
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		shared = playlist;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException from the write all set ERROR_SAVING and broadcast ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		Intent broadcast;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, so a CANCEL that arrives during the write still marks this
		// loader cancelled, while onDestroy skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcast = new Intent();
			broadcast.setAction("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		this.status = status;
		
		prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio194781.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers of ERROR must
	 * allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist(){
		return shared;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the two checks beside it, this is true only while the last persisted status is one of
	 * the named in-progress values; terminal values such as FRESH or EXPANDED give false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so every method that broadcasts
		// finds this set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running playlist loader (unless we are saving) and a running
	 * playlist expander.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Loaders are marked cancelled only while pending or running, and never while the status
		// is SAVING, so a save still in progress is not cancelled from here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename, playlistId;
		Playlist loaded, current, expanded;
		int filesId, titlesId, descriptionsId, trackTypesId;
		String[] files, titles, descriptions, trackTypes;
		boolean savePlaylist;
		Resources res;
		Intent broadcast;
		
		if (intent != null) {
			action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				loaded = loadPlaylist(filename, maxAge); 
				// Any of the three cancel signals counts, including a cancelled expander left over
				// from an earlier EXPAND; it is checked before the null result, so a cancelled
				// load reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A stale, missing, unreadable or failed file lands here, and the STATUS extra
				// tells which.
				if (loaded == null) {
					broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (loaded != null) {
					// The shared playlist is replaced before the broadcast so receivers calling
					// getCurrentPlaylist get the new one.
					shared = loaded;
					broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				expanded = null;
				// Expansion needs a prior load or setCurrentPlaylist, otherwise it fails with
				// ERROR_EXPANDING.
				current = shared;

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = current.id;

				// A missing extra yields id 0, which getStringArray rejects with
				// Resources.NotFoundException, so the job ends as ERROR_EXPANDING.
				filesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a
				// null filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel that arrives before this point skips the resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null) {
							try {
								files = res.getStringArray(filesId);
								titles = res.getStringArray(titlesId);
								descriptions = res.getStringArray(descriptionsId);
								trackTypes = res.getStringArray(trackTypesId);
			
								expander.description = current.description;
								expander.category = current.category;
								expander.author = current.author;
								expander.creator = current.creator;
							
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves expanded null: ERROR_EXPANDING
							}
						}
					}
				}

				// The expander's own cancel flag is checked before the null result, so a cancelled
				// expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the playlist that the expansion started from, not the
				// expanded result.
				AudioService.onPlaylistExpanded(current);
				
				if (expanded != null){
					broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(broadcast);
					
					// The expanded playlist becomes the one that a later SAVE writes and that
					// getCurrentPlaylist returns.
					shared = expanded;
				}
				
				// savePlaylist sets its own SAVING status, replacing EXPANDED.
				if (savePlaylist) savePlaylist(expanded, filename);
			} else if ("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whichever playlist is shared at the time: the last one loaded,
				// expanded or set; with none, savePlaylist fails with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(shared, filename);
			} else if ("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here since cancelled flag was already set in
				// onStartCommand()
			}
		}
	}
	
	

	/**
	 * All intents sent to this service are received here regardless of whether
	 * there is anything running in the background or not. This is useful for
	 * detecting that user wants to cancel what's already running, either on our
	 * thread or in the background on some other thread.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL takes effect
			// while onHandleIntent is still busy with an earlier intent.
			if ("com.renbelix.narodnamuzika.Radio194781.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null) expander.cancel();

				// Stops the service so no further actions are handled
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
