/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a named file through
 * Playlist.PlaylistLoader. An EXPAND builds a fuller playlist from four string-array resources
 * with Playlist.PlaylistExpander, and a SAVE writes the current playlist back through a loader.
 * The static currentPlaylist passes results between requests: a successful load or expand replaces
 * it, and a save writes it. Each status change also goes to shared preferences, so the static
 * readStatus helpers can report progress to callers that cannot reach the service instance.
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
 * An {@link IntentService} subclass for managing the playlist.
 */
public class Radio195638_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result and error goes out through this local broadcaster, so only
	 * receivers in this app process get them.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Last value given to setStatus; volatile because onDestroy reads it on the main thread while
	 * requests set it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current LOAD or SAVE; volatile so a CANCEL handled on the main thread sees the
	 * instance the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked after loading and before expanding; nothing in this class
	 * resets it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the result of one request outlives the service instance and is there for later
	 * requests and for getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio195638_PlaylistManager() {
		super("Radio195638_PlaylistManager");
	}

	/**
	 * The maximum age of 0 makes loadPlaylist skip its age check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.LOAD", null, context,
				Radio195638_PlaylistManager.class);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the loaded playlist only when loading finished and the file is young enough;
	 * otherwise returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request rather than after a slow read.
				long time = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or failed
					result = null;
				} else {
					long age = time - loader.timestamp;
					// A maxAge of 0 or less skips the check. With maxAge 86400000 and a file
					// stamped 3600000 ms before the request, age 3600000 passes; a stamp later
					// than the request gives a negative age and counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about fresh playlists; stale, cancelled or
						// failed loads leave it untouched.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a CANCEL reaches a load
	 * or expansion already running on the worker thread instead of waiting behind it. The CANCEL
	 * intent is still passed to super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader whose status is SAVING is left running so the file being written is not cut off; a
	 * running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// cancel the loader unless it is saving
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs each queued request on the single worker thread, so LOAD, EXPAND and SAVE never
	 * overlap; each branch sets a status and reports its outcome by local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty name becomes ERROR_LOADING without touching storage.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, because a cancelled loader also makes
					// loadPlaylist return null, which would otherwise be reported as
					// PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// loading or expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast goes out, so
							// receivers can read it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
									fileName);
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here names the reason: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a LOAD must have succeeded or
				// setCurrentPlaylist been called first; with none, ERROR_EXPANDING is broadcast
				// with no id.
				Playlist expandee = currentPlaylist;
				Playlist result = null;
				if (expandee != null) {
					String playlistId = expandee.id;
					// Each resource id defaults to 0 when absent; getStringArray(0) throws
					// Resources.NotFoundException, which is caught below and ends as
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null name passes the empty-string test, so the flag alone decides;
					// savePlaylist then turns the null name into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived earlier ends the request here, before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandee.id);
						return;
					} else if (expandee != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(expandee.id,
									expandee.name);
							if (expander != null) {
								try {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(typesResId);
									// The metadata fields are copied from the current playlist;
									// the four arrays supply what expand adds.
									expander.author = expandee.author;
									expander.category = expandee.category;
									expander.description = expandee.description;
									expander.creator = expandee.creator;
									result = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves result null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// Cancellation wins over any result the expander still returned.
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandee);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before saving, so a later SAVE writes the expanded version.
							currentPlaylist = result;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs inline on this worker thread, so the next queued request
						// waits for it; status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds at this point in the queue, so a SAVE
				// queued after a LOAD or EXPAND writes that request's result.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty name, or an IOException ends as ERROR_SAVING followed by an
	 * ERROR broadcast; success ends as SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist data, String fileName) {
		if (data == null || fileName == null || "".equals(fileName))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			// SAVING is set before the new loader is stored in the field, so onDestroy leaves a
			// loader that is writing alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(data);
			if (loader != null)
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			else
				return;
		}
		if (status == PlaylistStatus.ERROR_SAVING) {
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195638.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, because the broadcast carries the current status name;
	 * the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored in the preferences file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195638.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * True when the stored status is LOADING or EXPANDING, which are set at the start of those
	 * requests.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Matches the start of the action strings above; the extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195638.PlaylistManager.";
	}
}
