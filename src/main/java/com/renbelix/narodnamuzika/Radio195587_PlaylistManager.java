/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * PlaylistLoader and checks its age. EXPAND builds a fuller playlist from four string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist to a file. Each step
 * records its PlaylistStatus both in a field and in private SharedPreferences, so the static
 * helpers can report progress without a service instance, and each outcome goes out as a local
 * broadcast. The last loaded or expanded playlist sits in a static field, which EXPAND and SAVE
 * then work from. CANCEL is taken in onStartCommand on the main thread and flags the running
 * loader or expander, which the worker thread sees through the volatile fields.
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

public class Radio195587_PlaylistManager extends IntentService {
    /**
     * Leading part shared by the action and broadcast strings below; handed out by getPrefix.
     */
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.";
    /**
     * Name of the private preferences file in which setStatus stores the status name under
     * PREF_STATUS, for readStatus to read back.
     */
    private static final String PREFERENCES = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.SAVE";
    /**
     * Public so other components can send it; it is acted on in onStartCommand, so it takes effect
     * while an earlier intent is still being handled.
     */
    public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.CANCEL";

    /**
     * Sent by broadcastError with the current status name and, when known, the filename or the
     * source playlist id.
     */
    private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so after a SAVE it refers to the loader that wrote
     * the file.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances and with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio195587_PlaylistManager() {
        super("Radio195587_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Skipped while the status is SAVING, so a loader that is writing a file is not marked
    	// cancelled; only a running or pending load is.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
    		this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
    		this.expander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent takes queued intents one at a time, and waiting in
        // the queue would let the current load or expansion finish first.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The intent is still passed on and queued, so it also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio195587_PlaylistManager.ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent; createLoadIntent always passes 0.
            	long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

            	if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMs);
                    // Cancellation takes priority over a result: a playlist that did load is
                    // dropped if any cancel flag is set by this point.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
                		if (playlist != null) {
		            		final Intent notificationIntent = new Intent();
		                    notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

		                    // Stored before broadcasting so receivers can fetch it through
		                    // getCurrentPlaylist.
		                    currentPlaylist = playlist;

		                    notificationIntent.putExtra(EXTRA_FILENAME, filename);
		                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		                    localBroadcastManager.sendBroadcast(notificationIntent);
                		}
	            	} else {
	            		// Reached when loadPlaylist returned null without a cancel; the status
	            		// extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
	            		// ERROR_LOADING, or LOADING when the loader reported failure.
	            		final Intent notificationIntent = new Intent();
	                    notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    notificationIntent.putExtra(EXTRA_STATUS, status.name());
	                    notificationIntent.putExtra(EXTRA_FILENAME, filename);

	                    localBroadcastManager.sendBroadcast(notificationIntent);
	            	}
            	} else {
            		// A null or empty filename fails at once, and no loader is created.
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (Radio195587_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from whatever playlist is in the static field, put there by
            	// LOAD, EXPAND or setCurrentPlaylist.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
	            	Playlist playlist = null;
	            	String sourceId = sourcePlaylist.id;

	            	// A missing resource id defaults to 0, which getStringArray rejects with
	            	// Resources.NotFoundException, so the request ends as ERROR_EXPANDING.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving happens only if the extra asks for it and the filename is not empty;
	            	// a null filename passes this test and is refused later in savePlaylist.
	            	boolean saveAfterExpanding = ("".equals(playlistFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	            	if (cancelled) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourcePlaylist.id);
	            		return;
	            	} else if (sourcePlaylist != null) {
	            		final Resources res = getResources();
	                    if (res != null) {
	                    	// Stored in the field before expanding so that a CANCEL arriving
	                    	// during expand can reach it.
	                    	expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

	                    	if (expander != null) {
	                            try {
	                                String[] files = res.getStringArray(filesResId);
	                                String[] titles = res.getStringArray(titlesResId);
	                                String[] descriptions = res.getStringArray(descriptionsResId);
	                                String[] trackTypes = res.getStringArray(trackTypesResId);

	                                // Metadata is copied from the source playlist; only the track
	                                // data comes from the resource arrays.
	                                expander.description = sourcePlaylist.description;
	                                expander.author = sourcePlaylist.author;
	                                expander.category = sourcePlaylist.category;
	                                expander.creator = sourcePlaylist.creator;
	                                PlaylistExpander playlistBuilder = expander.expand(files, titles, descriptions, trackTypes);
	                                playlist = playlistBuilder.build();
	                            } catch (Resources.NotFoundException e) {
	                                // missing track data ends as ERROR_EXPANDING
	                                playlist = null;
	                            }
	                    	}
	                    }
	            	}

	            	// Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING
	            	// even if it produced a playlist.
	            	if (expander != null && expander.isCancelled()) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourceId);
	            	} else if (playlist != null) {
	                    this.setStatus(PlaylistStatus.EXPANDED);

	                    // AudioService is passed the source playlist, not the expanded one, and
	                    // before currentPlaylist is replaced.
	                    AudioService.onPlaylistExpanded(sourcePlaylist);

	            		if (playlist != null) {
			            	final Intent notificationIntent = new Intent();
			                notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

			                currentPlaylist = playlist;

			                notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			                localBroadcastManager.sendBroadcast(notificationIntent);
	                    }

	                    // Runs on the same worker thread after the EXPANDED broadcast, so the
	                    // status moves on to SAVING and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                    	this.savePlaylist(playlist, playlistFileName);
	                    }
	            	} else {
	            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, sourceId);
	            	}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (Radio195587_PlaylistManager.ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	// Saves whatever is in currentPlaylist; if that is null, savePlaylist reports
            	// ERROR_SAVING.
            	this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Radio195587_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * young enough; otherwise returns null, with the status set to say why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;

    	this.loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
	        	// Read before loading, so the time spent reading the file does not count toward
	        	// its age.
	        	final long currentTime = System.currentTimeMillis();

	        	loader.load(this, filename);

	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		return playlist;
	        	}

	    		final long fileAge = (currentTime - loader.timestamp);

	    		// With a limit of 86400000 and a file written 25 hours ago, fileAge is 90000000,
	    		// which is over the limit, so the status becomes STALE and null is returned; a
	    		// negative age, meaning a timestamp ahead of the clock, is stale too, and a limit
	    		// of 0 or less skips the check.
	    		if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
	    			this.setStatus(PlaylistStatus.STALE);
	    		} else {
		    		playlist = loader.getPlaylist(this);
		    		this.setStatus(PlaylistStatus.FRESH);

		    		// AudioService hears of the playlist here, before onHandleIntent stores it in
		    		// currentPlaylist and sends the loaded broadcast.
		    		AudioService.onPlaylistLoaded(playlist);
	    		}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file gets its own
				// status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts SAVED; a null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so the SAVING check in onDestroy applies to this loader.
    		this.loader = new PlaylistLoader(playlist);

    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				this.setStatus(PlaylistStatus.SAVED);

    				final Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notificationIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(notificationIntent);

    			} catch (IOException e) {
    				e.printStackTrace();
    				this.setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
    			}
    		}
    	} else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * commit writes synchronously on the calling thread, so when this returns, readStatus in other
     * components sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPrefs = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPrefs != null) {
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	        	editor.commit();
	        }
        }
    }

    private void broadcastError(String filename, String playlistId) {
		final Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status at send time, which is why every caller sets the status before calling
        // this.
        notificationIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	notificationIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(notificationIntent);
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Builds an explicit LOAD intent for this service class that carries the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio195587_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they need only a Context, not
	 * a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
