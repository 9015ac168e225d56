/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved file, EXPAND builds a
 * fuller playlist from string-array resources, and SAVE writes a playlist out. CANCEL is handled
 * earlier, in onStartCommand on the calling thread, by setting volatile flags that the worker
 * checks between steps. Every status change goes to SharedPreferences, so other components can
 * query it through the static helpers without binding to the service. The static currentPlaylist
 * links the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so one of the first two
 * must succeed before the others can do anything. Results go out as local broadcasts.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio195626_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist = null;

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, because only
	 * positive ages are enforced there.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getPrefix() + ACTION_LOAD, null, context, Radio195626_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot, and it must match the
		// name setStatus uses. valueOf expects a name that setStatus wrote.
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null ) && prefs.contains(PREF_PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195626.PlaylistManager.";
	}
	static final String ACTION_LOAD = "action.LOAD";
	static final String ACTION_CANCEL = "action.CANCEL";
	static final String ACTION_SAVE = "action.SAVE";
	static final String ACTION_EXPAND = "action.EXPAND";

	/**
	 * Receivers register for these full action strings. Extras use their own prefix below.
	 */
	private static final String BROADCAST_PREFIX = getPrefix() +	"broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60000 = 86,400,000 ms, one day. It applies only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long LOAD_MAXIMUM_FILE_AGE_MILLISECONDS = 24 * 60 * 60000;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	
	public Radio195626_PlaylistManager() {
		super("Radio195626_PlaylistManager");
	}
	
	/**
	 * A null playlist, a null filename or an empty filename skips the save entirely. Every path
	 * that does not reach SAVED, whether bad input or an IOException, ends in ERROR_SAVING plus an
	 * error broadcast. Assigning the field loader lets onDestroy see it, and onDestroy leaves a
	 * loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * The status extra comes from the current status field, so callers must call setStatus before
	 * this. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Announce that an error occurred.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null on staleness, on NOT_FOUND or ERROR_LOADING, and when the loader was cancelled
	 * or failed without throwing. The caller reads status to tell these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus error = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age measures from the start of this
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with a max of 86,400,000 and a file timestamp 90,000,000 ms before
					// now, age exceeds the max and the result is STALE. A timestamp in the future
					// gives a negative age, which also counts as stale.
					if ((maxFileAgeMilliseconds > 0) 
					&& ((age < 0) || (age > maxFileAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			if (error != null)
				setStatus(error);
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Otherwise a pending or running loader is marked
		// cancelled directly.
		if ((this.status != PlaylistStatus.SAVING)
		&& (this.loader != null)
		&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This check runs before the intent is queued, so a cancel reaches the flags at once
		// instead of waiting behind the work in progress.
		if ((intent != null) && ((getPrefix() + ACTION_CANCEL).equals(intent.getAction()))) {
				this.cancelled = true;
				if (this.loader != null) {
						 this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if ((getPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is missing. createLoadIntent
				// always sends 0.
				long maxFileAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAXIMUM_FILE_AGE_MILLISECONDS);
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxFileAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins even if a playlist was loaded: that result is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// Announce that the playlist has been loaded.
				        	Intent broadcast = new Intent();
				        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	// currentPlaylist is set before the broadcast, so receivers calling
				        	// getCurrentPlaylist get the new playlist.
				        	currentPlaylist = playlist;
				        	broadcast.putExtra(EXTRA_FILENAME, filename);
				        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is the one loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((getPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion starts from whatever LOAD or an earlier EXPAND stored. With nothing
				// stored, it reports ERROR_EXPANDING with no id.
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null, filename = null;
				boolean saveAfterExpanding = false;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// A missing resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for it, and that leaves expandedPlaylist null.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = 	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is built with the old id and name, and the metadata is
							// copied below, so the expanded playlist keeps the old playlist's
							// identity.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								try {
									final String[] files = res.getStringArray(filesResId), 
											titles = res.getStringArray(titlesResId),
											descriptions = res.getStringArray(descriptionsResId),
											trackTypes = res.getStringArray(trackTypesResId);
									expander.category = oldPlaylist.category;
									expander.author = oldPlaylist.author;
									expander.description = oldPlaylist.description;
									expander.creator = oldPlaylist.creator;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// This is checked before the null check, so a cancelled expand reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
		        	// AudioService receives the old playlist, before currentPlaylist is replaced.
		        	AudioService.onPlaylistExpanded(oldPlaylist);
		        	if (expandedPlaylist != null) {
			        	// Announce that the playlist has been expanded.
			        	Intent broadcast = new Intent();
			        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	currentPlaylist = expandedPlaylist;
			        	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        	broadcastManager.sendBroadcast(broadcast);
		        	}
		        	// The save runs after the expanded broadcast, so SAVED or ERROR_SAVING follows
		        	// EXPANDED.
		        	if (saveAfterExpanding) {
		        		savePlaylist(expandedPlaylist, filename);
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if ((getPrefix() + ACTION_CANCEL).equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * These helpers read the status persisted in SharedPreferences, not the service's field, so
	 * any component can call them with its own context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Radio195626_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio195626_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio195626_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
