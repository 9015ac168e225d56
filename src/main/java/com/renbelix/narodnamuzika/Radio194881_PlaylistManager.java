/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a saved playlist and
 * checks its age, EXPAND builds a full playlist from string-array resources plus the current
 * playlist's metadata, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist for other
 * classes to read. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static is… and readStatus helpers read. A CANCEL intent is caught
 * in onStartCommand on the main thread so it can stop work the worker thread is still doing.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194881_PlaylistManager extends IntentService {

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.SAVE";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_FILE_NAME = "com.renbelix.narodnamuzika.Radio194881.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the stored PREF_STATUS for this instance; onDestroy and broadcastError read the
	 * field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing in this class
	 * clears it again.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; LOAD and EXPAND replace it and SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD intent for the given file; starting the service with it queues it for
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// MAX_AGE_MILLISECS = 0 denotes no expiration date
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status from shared preferences so callers without the service instance can see it;
	 * with no stored key it returns UNKNOWN, and a stored name matching no constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		}
		return result;
	}

	public Radio194881_PlaylistManager() {
		super("Radio194881_PlaylistManager");
	}

	/**
	 * Matches the start of the action strings and of the broadcast action names this service
	 * sends.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194881.PlaylistManager.";
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone: only a load still pending or running is marked cancelled,
		// while a pending or running expansion is cancelled whatever the status.
		boolean saving = status == PlaylistStatus.SAVING;
		if (!saving && playlistStorage != null) {
			if (playlistStorage.isPending() || playlistStorage.isRunning()) {
				playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		String filename = null;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A missing or empty filename fails before any loader is made; a null filename also
			// means the error broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);

			// Cancellation wins over any result, so even a successfully loaded playlist is dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled
					|| playlistStorage != null && playlistStorage.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers that call getCurrentPlaylist already
					// see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				broadcastIntent.putExtra(EXTRA_STATUS,
						status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
			// first; with none, the else branch below reports ERROR_EXPANDING.
			Playlist sourcePlaylist = currentPlaylist;
			Playlist playlist = null;
			Resources res = null;
			String tmpPlaylistId;
			boolean save = false;

			if (sourcePlaylist != null) {
				tmpPlaylistId = sourcePlaylist.id;
				// A missing resource id defaults to 0, which getStringArray rejects with
				// NotFoundException, leaving playlist null.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so the save flag is read and savePlaylist
				// later reports ERROR_SAVING; only an empty string skips saving.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					res = getResources();
					if (res != null) {
						// The expander copies the source's id, name and metadata, so the expanded
						// playlist keeps the source identity while its tracks come from the
						// resource arrays.
						playlistExpander = new PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);
						if (playlistExpander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.creator = sourcePlaylist.creator;
								playlist = playlistExpander
										.expand(files, titles, descriptions, trackTypes).build();
							} catch (final Resources.NotFoundException nfe) {
								// missing track data leaves playlist null, reported as ERROR_EXPANDING
							}
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Checked after expand so a CANCEL arriving mid-expansion is reported as
			// CANCELLED_EXPANDING instead of a result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, tmpPlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, before the expanded one replaces
				// currentPlaylist.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving goes through savePlaylist, so status moves on from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, tmpPlaylistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING
			// with an error broadcast.
			Playlist playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and, for maxAge
	 * above zero, the stored timestamp is within maxAge; otherwise it returns null after setting
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		long now;
		long elapsed;

		playlistStorage = new PlaylistLoader();
		if (playlistStorage != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					// On cancel or failure no status is set here, so it stays LOADING as the
					// caller set it.
					return result;
				}

				// maxAge = 0 means there is no expiration date
				elapsed = now - playlistStorage.timestamp;
				// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives elapsed
				// 90000000 > maxAge, so STALE; a timestamp after now gives a negative elapsed and
				// is also STALE.
				if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = playlistStorage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);

			} catch (final FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get the separate NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist through a new loader built around it; a null playlist or a null or empty
	 * filename skips writing and goes straight to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {

		boolean error = false;
		boolean ok = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again so a save started from EXPAND also shows as SAVING to isSavingOrExpanding
			// and to onDestroy.
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					ok = true;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else if (ok) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// readStatus sees the value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must treat both
	 * as optional; the status extra is always present.
	 */
	private void broadcastError(String filename, String tmpPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (tmpPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService hands intents to onHandleIntent one at a time on its worker thread, so
			// a CANCEL queued there would wait behind the work it should stop; handling it here on
			// the main thread acts at once.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// in case we are in the middle of loading or expanding, we want
				// to cancel it, so have onHandleIntent() not start processing
				// the content
				cancelled = true;
				// also cancel a load or expansion already in progress
				if (playlistStorage != null) {
					playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and later reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
