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
 * The Class PlaylistManager.
 */
public class Radio195260_PlaylistManager extends IntentService {
	/** The reference to the broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	/** The playlist. */
	private static Playlist loadedPlaylist = null;
	/** The playlist loader/saver. */
	private volatile Playlist.PlaylistLoader playlistStorage = null;
	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander = null;
	/** The playlist manager status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Set when a cancel request has been received. */
	private volatile boolean cancelled = false;

	/**
	 * Instantiates a new Radio195260_PlaylistManager.
	 */
	public Radio195260_PlaylistManager() {
		super("Radio195260_PlaylistManager");
	}

	/**
	 * Helper method to create an intent to start this service for
	 * loading a playlist.
	 *
	 * @param context the context
	 * @param filename the name of the file containing the playlist
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The action string must match the LOAD comparison in onHandleIntent, which builds it from
		// the same prefix.
		Intent intent = new Intent(getPrefix() + "action.LOAD",
				null, context, Radio195260_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the age check in loadPlaylist. Without this extra,
		// onHandleIntent would use its 24 hour default.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Helper method to load a playlist in synchronous mode.
	 *
	 * @param filename the name of the file containing the playlist
	 * @param maxFileAge the maximal age of the file
	 * @return the loaded playlist, when not cancelled
	 */
	private Playlist loadPlaylist(String filename, final long maxFileAge) {
		// Returns null when loading is cancelled, fails, finds no file or finds a stale file.
		// Every case except cancellation or failure inside the loader sets its own status.
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();

		if (playlistStorage != null) {
			try {
				// The age is measured from before the load starts, so the time spent reading the
				// file does not count toward it.
				long now = System.currentTimeMillis();

				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long fileAge = now - playlistStorage.timestamp;

					// A limit of 0 or less accepts any file. Otherwise the age must be between 0
					// and the limit. With the 86400000 ms default, a file saved 25 hours ago
					// (90000000 ms) is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (maxFileAge <= 0 ||
							(fileAge >= 0 && fileAge <= maxFileAge)) {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores the playlist
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Helper method that returns action prefix.
	 *
	 * @return the action prefix
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195260.PlaylistManager.";
	}
	
	/**
	 * Helper method to get the current status of the manager from SharedPreferences.
	 *
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws if the stored text is not the name of a PlaylistStatus constant.
			prevStatus = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return prevStatus;
	}

	/**
	 * Helper method to check whether the manager is expanding a playlist.
	 *
	 * @param context the context
	 * @return true, if expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This reads the last status written to preferences, not a live service instance. The
		// value stays after the service stops.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method to check whether the manager is loading or expanding a playlist.
	 *
	 * @param context the context
	 * @return true, if loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method to check whether the manager is saving or expanding a playlist.
	 *
	 * @param context the context
	 * @return true, if saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method to get the last loaded playlist.
	 *
	 * @return the loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it is shared by every service instance and every caller. It stays
		// null until a load or expand succeeds.
		return loadedPlaylist;
	}

	/**
	 * Helper method to set the loadedPlaylist property.
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Helper method to save the playlist in synchronous mode.
	 *
	 * @param playlist the playlist
	 * @param filename the name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The do/while(false) lets a failed save break out to the ERROR_SAVING path below. A null
		// playlist or a null or empty filename ends there too.
		do {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistStorage = new Playlist.PlaylistLoader(playlist);
				if (playlistStorage == null) return;

				try {
					playlistStorage.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			
				// SAVED and PLAYLIST_SAVED are reached only when save returns without an
				// IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
		} while(false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Helper method to set the playlist manager status.
	 *
	 * @param st the status to be stored to the SharedPreferences
	 */
	private void setStatus(PlaylistStatus st) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// readStatus sees the new value once this returns.
		status = st;
		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				editor.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast an error loading/saving/expanding the playlist.
	 *
	 * @param filename the filename containing the playlist
	 * @param playlistId the identifier of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this method so that the error broadcast carries the
		// matching status.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. Only a load or save that is still active,
		// outside the SAVING status, is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null) {
			if (playlistStorage.isPending() || playlistStorage.isRunning()) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs these on one worker thread, one intent at a time, in arrival
			// order.
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				final long maxFileAge = intent.getLongExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				do {
					if (filename != null && !"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename, maxFileAge);
						// These flags are set from onStartCommand on the main thread, which is why
						// they are volatile.
						if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled())
								&& (expander == null || !expander.isCancelled()) ) {
							// A null playlist here means the load was not cancelled.
							// PLAYLIST_NOT_LOADED then carries NOT_FOUND, STALE, ERROR_LOADING or
							// LOADING.
							if (playlist != null) {
								if (playlist != null) {
									Intent loadedIntent = new Intent();
									loadedIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_LOADED");
									loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static playlist is replaced before the broadcast, so
									// receivers calling getCurrentPlaylist see the new one.
									loadedPlaylist = playlist;
									loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
									loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(loadedIntent);
								}
								return;
							}
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
							return;
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
					}
				} while (false);
				// This point is reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);	
				broadcastError(filename, null);
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static playlist, so a load must have succeeded before.
				// Otherwise the result is ERROR_EXPANDING with no identifiers.
				final Playlist data = loadedPlaylist;
				if (data != null) {
					final String playlistId = data.id;
					// All four resource IDs are required. The default 0 names no resource, and
					// getStringArray throws for it.
					final int filesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, data.id);
						return;
					} else if (data != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(data.id, data.name);
							if (expander != null) {
								try {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] trackTitles = resources.getStringArray(titlesResId);
									final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = data.description;
									expander.category = data.category;
									expander.author = data.author;
									expander.creator = data.creator;
									playlist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves playlist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					
					do {
						// Cancellation is checked first, so a cancelled expand reports
						// CANCELLED_EXPANDING even if expand returned a playlist.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							break;
						}
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion. The
							// static playlist is replaced by the expanded one just after.
							AudioService.onPlaylistExpanded(data);
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(this.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast and changes the status
								// to SAVED or ERROR_SAVING.
								this.savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} while(false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist is currently static, which may be one loaded or
				// expanded by an earlier intent.
				this.savePlaylist(loadedPlaylist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent would only receive it after the
			// current load or expand had finished.
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
