/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. A load reads a file through a PlaylistLoader and checks its age. An expand builds
 * a new playlist from four string-array resources on top of the static current playlist. A save
 * writes the current playlist out. Progress is recorded as a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through the static helpers. Cancel
 * requests are acted on in onStartCommand, which flags the service and the active loader or
 * expander and then stops the service.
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

public class Radio195637_PlaylistManager extends IntentService {

    /**
     * Namespaces the actions and broadcasts; getPrefix exposes it to other classes.
     */
    private static final String PREFIX = "com.renbelix.narodnamuzika.Radio195637.PlaylistManager.";

    // actions
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // broadcasts
	public static final String PLAYLIST_LOADED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry EXTRA_STATUS with the status name, and a filename or playlist id when
	 * one is known.
	 */
	public static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

    // parameters
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    /**
     * Used as the file to load, the file to save to, and the file named in result broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Any value of zero or below turns off the freshness check, because loadPlaylist only tests
     * age when maxAgeMillis > 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four extras are string-array resource ids; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // defaults
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static final long NO_MAX_AGE_MILLISECS = 0L;

    // preferences
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195637.PlaylistManager";
    /**
     * Preference key holding the enum name of the last recorded status.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save; onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; expand and save act on it, and it is
     * replaced after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Radio195637_PlaylistManager() {
        super("Radio195637_PlaylistManager");
    }

    /**
     * Passes NO_MAX_AGE_MILLISECS so a stored playlist is accepted whatever its age; without that
     * extra, onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio195637_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age fits
     * the limit. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; after a
     * cancel or failure the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this.loader != null) {
            try {
                long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // fresh under the default 86,400,000. A timestamp later than start gives a
                    // negative age, which is also treated as stale.
                    long playlistAge = start - this.loader.timestamp;
                    if (maxAgeMillis > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        /* too old */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        /* fresh enough or no age limit */
                        result = this.loader.getPlaylist(this);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so any ContextWrapper can see it without a reference to the
     * service; returns UNKNOWN when nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                // valueOf needs a stored enum name, which setStatus is the only writer of.
                result = PlaylistStatus.valueOf(settings.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected. Success sets SAVED and broadcasts
     * the filename. A rejection or IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing this.loader lets a cancel during the save reach this loader; onDestroy
            // leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                result = true;
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together, so the broadcasts and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from this.status, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
	{
        return currentPlaylist;
    }

    /**
     * These helpers report the last persisted status rather than whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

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

    // Called when the service is created.
	@Override
	public void onCreate()
	{
        super.onCreate();
        // Every broadcast in this class goes through this manager, which exists once onCreate has
        // run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running loader unless a save is underway, and always cancels an active
     * expander.
     */
    @Override
    public void onDestroy() {
        // set loader state to cancelled so it exits
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Called when each intent is received.
	// The intent is put in a queue and not processed until the associated work
	// is done.
	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

				/* Accept a playlist up to one day old by default. */
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel by the service flag, the loader or the expander wins: it reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (!this.cancelled &&
								(this.loader == null
								 || !this.loader.isCancelled())
								&& (this.expander == null
									|| !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent eIntent = new Intent();
                                eIntent.setAction(
										PLAYLIST_LOADED_BROADCAST);
                                eIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only when a load succeeds.
                                currentPlaylist = playlist;
                                eIntent.putExtra(EXTRA_FILENAME,
										filename);
                                eIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
                                this.broadcastManager.sendBroadcast(eIntent);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left, for example
                            // STALE or NOT_FOUND.
                            Intent eIntent = new Intent();
                            eIntent.setAction(
									PLAYLIST_NOT_LOADED_BROADCAST);
                            eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            eIntent.putExtra(EXTRA_STATUS,
									this.status.name());
                            eIntent.putExtra(EXTRA_FILENAME,
									filename);
                            this.broadcastManager.sendBroadcast(eIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so the expansion and its reports use a single
				// source playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// intent args
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					boolean doSave = false;
					// A null filename still reads the flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(saveFilename))
					{
						doSave = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// process
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// expand
						final Resources res = getResources();
						if (res != null) {
							this.expander =
									new Playlist.PlaylistExpander(
											playlist.id,
											playlist.name);
							if (this.expander != null) {
								try {
									// getStringArray throws NotFoundException for an id with no
									// array, including the default 0. That exception leaves
									// expandedPlaylist null.
									final String[] filenames =
										res.getStringArray(filesResId);
									final String[] titles =
										res.getStringArray(titlesResId);
									final String[] descriptions =
										res.getStringArray(descriptionsResId);
									final String[] trackTypes =
										res.getStringArray(trackTypesResId);
									// Copies these fields so the expanded playlist keeps the source's
									// description, author, category and creator.
									this.expander.creator =
											playlist.creator;
									this.expander.description =
											playlist.description;
									this.expander.author =
											playlist.author;
									this.expander.category =
											playlist.category;
									expandedPlaylist =
											this.expander.expand(
													filenames,
													titles,
													descriptions,
													trackTypes)
													.build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// handle cancellation
					if (this.expander != null && this.expander.isCancelled()) {
						// An expander cancelled during expand reports CANCELLED_EXPANDING rather
						// than a result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							// broadcast
							if (expandedPlaylist != null) {
								Intent eIntent = new Intent();
								eIntent.setAction(
										PLAYLIST_EXPANDED_BROADCAST);
								eIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Later ACTION_SAVE requests write this expanded playlist.
								currentPlaylist = expandedPlaylist;
								eIntent.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(eIntent);
							}
							// save playlist
							if (doSave) {
								// Saving runs in the same request after the broadcast. Its own
								// statuses (SAVING, then SAVED or ERROR_SAVING) replace EXPANDED.
								savePlaylist(
										expandedPlaylist,
										saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expansion needs a current playlist from an earlier load or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the request is queued, so a
     * cancel can reach a request that is already running. The cancel intent still goes through
     * super, and onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
