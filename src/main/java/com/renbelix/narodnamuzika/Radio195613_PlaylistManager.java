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
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195613_PlaylistManager extends IntentService {
	/**
	 * Also the SharedPreferences file name for the persisted status, and the base of every action
	 * and broadcast string.
	 */
	private static final String name = "com.renbelix.narodnamuzika.Radio195613.PlaylistManager";
	// Extras use a prefix without the radio id
	private static final String extraPrefix = "com.renbelix.narodnamuzika.PlaylistManager.";
	private static final String statusKey = "STATUS";
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance: LOAD and EXPAND set it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read by the worker. Nothing clears it, so it
	 * stays set for this service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Radio195613_PlaylistManager() {
		super("Radio195613_PlaylistManager");
	}

	public static String getPrefix() {
		// Broadcast actions become "<name>.broadcast.X", for example
		// "<name>.broadcast.PLAYLIST_LOADED".
		return name + '.';
	} // getPrefix()

	static Intent createLoadIntent(Context context, String filename) {
		// Build an Intent to load the specified file
		Intent intent = new Intent(name + ".action.LOAD", null, context,
				Radio195613_PlaylistManager.class);

		intent.putExtra(extraPrefix + "extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. The 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	} // buildLoadIntent

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// Load a playlist from a file with a given name
		// If 'maxAgeMillisecs' is > 0 then the playlist must not be older
		// than the given age in milliseconds

		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (loader == null) return playlist; // should not happen

		try {
			// Taken before loading, so the age is measured from the start of the load.
			long timestamp = System.currentTimeMillis();
			loader.load(this, fileName);
			// An aborted load returns null with the status still LOADING, which the
			// PLAYLIST_NOT_LOADED broadcast then reports.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			long age = timestamp - loader.timestamp;
			// A negative age means the file's timestamp is in the future, and that also counts as
			// stale. Example: with the 24-hour limit of 86,400,000 ms, a file saved 86,400,001 ms
			// ago is rejected.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist; // too old
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	} // loadPlaylist

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read the 'status' of the playlist manager
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// We need the 'getSharedPreferences' call above because it finds OUR
		// SharedPreferences from OUR name
		if (prefs != null && prefs.contains(statusKey)) {
			// Stored values come only from setStatus via name(), so valueOf gets back the same
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(statusKey,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} // readStatus()

	static void setCurrentPlaylist(Playlist playlist) {
		// Set the current playlist
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		// Return the current playlist
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// If the playlist in the current playlist-manager stage is
		// 'expanding'.
		// 'context' must not be null
		return (readStatus(context)) == PlaylistStatus.EXPANDING;
	} // isExpanding()

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// If the playlist is being loaded or expanding
		PlaylistStatus status = (readStatus(context));
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	} // isLoadingOrExpanding()

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// If the playlist is being saved or expanding status
		PlaylistStatus status = (readStatus(context));
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} // isSavingOrExpanding()

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	} // onCreate()

	@Override
	public void onDestroy() {
		// Stop whatever loading or expansion we were doing.

		// If saving, let it finish rather than cancel it; that way the file
		// will not be corrupted
		if(status != PlaylistStatus.SAVING && loader != null) {
			// Setting the state lets the worker see the cancel at its next check; the service does
			// not wait for it.
			if(loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled even while a save is running.
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	} // onDestroy()

	/**
	 * IntentService runs these one at a time on a single worker thread, so CANCEL cannot be
	 * handled here while another job is running.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// 'intent' tells us what to do.
		// Note: this runs on its own worker thread

		String filename;
		Playlist playlist;

		// -----------------------------------------------------------
		// A playlist is read from a file
		if (intent != null) {
			final String action = intent.getAction();
			if ((name + ".action.LOAD").equals(action)) {
				// Load a playlist from its file
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra(
						extraPrefix + "extra.MAX_AGE_MILLISECS",
						24*3600*1000L // === 24 hours
						);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A failed loader is reported as CANCELLED_LOADING here, so it never reaches the
				// PLAYLIST_NOT_LOADED branch below.
				if (cancelRequested || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// We must have been asked to cancel
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Notify any interested parties that we succeeded in
					// loading the file
					if (playlist != null) {
						Intent confirm = new Intent();
						confirm
								.setAction(getPrefix()
										+ "broadcast.PLAYLIST_LOADED");
						confirm.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						confirm.putExtra(extraPrefix + "extra.FILENAME",
								filename);
						confirm.putExtra(extraPrefix + "extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(confirm);
					}
				} else {
					// We failed to load the file for some reason
					Intent error = new Intent();
					error
							.setAction(getPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					error.putExtra(extraPrefix + "extra.STATUS", status.name());
					error.putExtra(extraPrefix + "extra.FILENAME", filename);
					broadcaster.sendBroadcast(error);
				}
			} // LOAD
			// -------------------------------------------------------------
			else if ((name + ".action.EXPAND").equals(action)) {
				// Action 'EXPAND' has three major steps to it:
				// 1) Expanding the playlist to add the file and title
				// information
				// 2) Broadcasting the expanded playlist
				// 3) Optionally, saving the playlist

				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist as the base of the expanded playlist
				playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below, which are sent whatever the expansion
				// produced.
				final String oldPlaylistId = oldPlaylist.id;
				// Get the info on which arrays of data to use
				// for expanding the playlist
				int resId = intent.getIntExtra(extraPrefix
						+ "extra.FILES_RES_ID", 0);
				// A missing extra leaves the id at 0. Android never assigns 0 to a resource, so
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = resId;
				resId = intent.getIntExtra(extraPrefix
						+ "extra.TITLES_RES_ID", 0);
				final int titlesResId = resId;
				resId = intent.getIntExtra(extraPrefix
						+ "extra.DESCRIPTIONS_RES_ID", 0);
				final int descriptionsResId = resId;
				resId = intent.getIntExtra(
						extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
				final int typesResId = resId;
				filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename passes this test. A save requested with it then ends in
				// ERROR_SAVING inside savePlaylist.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(extraPrefix
							+ "extra.SAVE_AFTER_EXPANDING", false);
				}

				// ***** Expand the named playlist
				if (cancelRequested) {
					playlist = null;
					// We must have been asked to cancel
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					// Read the needed arrays of info from the embedded file in
					// resources
					Resources resources = getResources();
					if (resources != null) {
						// Expand the list from the resources
						expander = new PlaylistExpander(oldPlaylist.id, 
								oldPlaylist.name);
						if (expander != null) {
							try {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(typesResId);

								expander.author = 
									oldPlaylist.author;
								expander.category = 
									oldPlaylist.category;
								expander.description = 
									oldPlaylist.description;
								expander.creator = 
									oldPlaylist.creator;
								playlist = expander.expand(files, titles, descriptions,
										types).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves playlist null, reported as ERROR_EXPANDING
							}
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					// We must have been asked to cancel
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(oldPlaylist);
					// Notify any interested parties that we succeeded in
					// expanding
					if (playlist != null) {
						Intent confirm = new Intent();
						confirm
								.setAction(getPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						confirm.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before the save, so a later SAVE
						// intent writes the expanded playlist.
						currentPlaylist = playlist;
						confirm.putExtra(extraPrefix + "extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(confirm);
					}

					// The save runs on this same worker thread, so the status moves from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// We failed to expand the playlist for some reason
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
			} // EXPAND
			// ---------------------------------------------------------------------
			else if ((name + ".action.SAVE").equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(extraPrefix
						+ "extra.FILENAME");
				savePlaylist(playlist, filename);
			} // SAVE
			// ---------------------------------------------------------------------
			else if ((name + ".action.CANCEL").equals(action)) {
				// Handled with 'onStartCommand'
			} // CANCEL
		}
	} // onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would queue the cancel behind the current job.
			if ((name + ".action.CANCEL").equals(action)) {
				// Set a flag to cancel whatever the worker thread is doing
				// We need to wait until the thread makes its next check before
				// it actually stops its operation
				cancelRequested = true;
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stop this service
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand()

	private void savePlaylist(Playlist playlist, String filename) {
		// Worker function to (synchronously)
		// save the playlist to the given filename

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a CANCEL arriving now sets the state on this saving loader, while
		// onDestroy leaves it alone because the status is SAVING.
		this.loader = new PlaylistLoader(playlist);
		try {
			if (loader == null) return; // should not happen
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify any interested parties that we succeeded in saving
			// the file
			Intent confirm = new Intent();
			confirm.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			confirm.addCategory(Intent.CATEGORY_DEFAULT);
			confirm.putExtra(extraPrefix + "extra.FILENAME", filename);
			broadcaster.sendBroadcast(confirm);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	} // savePlaylist()

	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads this.status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
		// Write out the 'status', lest somebody want to look at it
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	} // setStatus()

	/**
	 * Callers must call setStatus first, because the STATUS extra is taken from the current field.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast that an error occurred
		Intent confirm = new Intent();
		confirm.setAction(getPrefix() + "broadcast.ERROR");
		confirm.addCategory(Intent.CATEGORY_DEFAULT);
		confirm.putExtra(extraPrefix + "extra.STATUS", status.name());
		if (filename != null) {
			confirm.putExtra(extraPrefix + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			confirm.putExtra(extraPrefix + "extra.PLAYLIST_ID",
					playlistId);
		}
		// LocalBroadcastManager delivers only to receivers inside this app's process.
		broadcaster.sendBroadcast(confirm);
	} // broadcastError()
}
