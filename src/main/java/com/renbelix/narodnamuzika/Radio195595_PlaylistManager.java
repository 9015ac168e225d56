/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status both in a field and in shared
 * preferences. A load reads a stored file, checks its age and makes the result the static current
 * playlist. An expand builds a new playlist from that current playlist's metadata plus four
 * string-array resources, replaces the current playlist and can save it. A save writes the current
 * playlist, so expand and save need an earlier successful load or a call to setCurrentPlaylist.
 * Cancel requests are acted on in onStartCommand, and the static helpers read the stored status so
 * other components can poll progress.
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

public class Radio195595_PlaylistManager extends IntentService {

	/**
	 * The trailing dot is stripped off this prefix to get the shared preferences file name,
	 * "com.renbelix.narodnamuzika.Radio195595.PlaylistManager".
	 */
	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195595.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String STATUS_NAME = "STATUS";
	
	/**
	 * Volatile fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, so changes are seen across both threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance, which an IntentService may stop between
	 * intents. A later EXPAND or SAVE intent handled by a new instance still finds it.
	 */
	private static Playlist currentPlaylist; // the last playlist that was successfully loaded or expanded
	

	// convenient static method to create an intent to load a playlist from local storage
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	// Load an existing local playlist, no expansion involved
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field so onStartCommand and onDestroy can mark this load cancelled while
		// it runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long timenow = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status.
				// onHandleIntent then reports it as CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					;
				}
				else {
					// The file's age is measured from a time taken before load() ran, so load time
					// doesn't count toward the age.
					long filetime = timenow - loader.timestamp;
					
					// Example: with a limit of 86400000 and a file stamped 25 hours ago, filetime
					// is 90000000 and the file is STALE. A timestamp in the future gives a
					// negative filetime and is also STALE. With a limit of 0 any file is accepted.
					if (maxAgeMillisecs > 0 && (filetime < 0 || filetime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// here is where we read in the playlist
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// A missing file sets NOT_FOUND and returns null, so the caller sends
				// PLAYLIST_NOT_LOADED carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// If the key is absent the result is UNKNOWN. The stored string comes from setStatus as an
		// enum name(), so valueOf maps it back.
		SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_NAME)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static public String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Save a playlist to local storage
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					
					// SAVED is recorded before the PLAYLIST_SAVED broadcast, so receivers that
					// call readStatus already see it.
					setStatus(PlaylistStatus.SAVED);

					// broadcast a message to indicate the playlist has been saved
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		
		// commit() writes synchronously, so the static helpers see the new status as soon as this
		// returns.
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}
		
	private void broadcastError(String filename, String playlistId) {
		// broadcast an error message
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, which tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The string passed here names the IntentService worker thread.
	 */
	public Radio195595_PlaylistManager() {
		super("Radio195595_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is not marked cancelled while SAVING, so a save that is still running
		// is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms default applies only when the intent has no age extra.
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation set from the main thread during the load takes priority over
					// any result, even a playlist that was read successfully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							// broadcast a message that the given playlist could not be loaded, and why
							
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
						else {
							if (playlist != null) {
								// broadcast a message that the playlist has been successfully loaded
								
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								{
									// Set before the broadcast so receivers that call
									// getCurrentPlaylist get this playlist.
									currentPlaylist = playlist;
								}
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				}
			}
			else { if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied once so the rest of the expansion uses the same playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist current = currentPlaylist;
				
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = current.id;
					
					// A missing id extra defaults to 0, which is never a valid resource, so
					// getStringArray throws NotFoundException and the result is ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A missing (null) filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final String[] files, titles, descriptions, trackTypeNames;
					Playlist playlist;
					
					// Because cancelled is never cleared, once it is set every later EXPAND in
					// this service instance ends here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					}
					else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						}
						else {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							
							if (expander == null) {
								playlist = null;
							}
							else {
								try {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypeNames = resources.getStringArray(trackTypesResId);
								
									expander.creator = current.creator;
									expander.description = current.description;
									expander.author = current.author;
									expander.category = current.category;
									// The expanded playlist keeps the current playlist's id, name,
									// description, author, category and creator.
									playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves playlist null, reported as ERROR_EXPANDING
									playlist = null;
								}
							}
						}
					}
					
					// The cancel check comes before the null check, so an expansion cancelled
					// partway is reported as CANCELLED_EXPANDING and not as an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(current);
							
							if (playlist != null) {
								// broadcast a message that the playlist has been successfully expanded
								
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a following
								// SAVE intent writes the expanded version.
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(playlistExpandedIntent);
							}
													
							if (saveAfterExpanding) {
								// The save runs after PLAYLIST_EXPANDED has been sent and sets its
								// own SAVED or ERROR_SAVING status, replacing EXPANDED.
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			}
			else { if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// the playlist to save is the current playlist
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else { if (ACTION_CANCEL.equals(action)) {
				// Once the CANCEL intent reaches this queue, the cancel flags have already been
				// set by onStartCommand.
				; // cancelling is handled in onStartCommand
			}}}}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued. A CANCEL can
	 * therefore take effect while an earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
			
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// The super call below still queues the CANCEL intent, which onHandleIntent
				// ignores.
				stopSelf();
			}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
