/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * readStatus can answer from any context without a service instance. The playlist being worked on
 * lives in the static currentPlaylist: LOAD fills it from a file, EXPAND builds a fuller playlist
 * from string-array resources and replaces it, and SAVE writes it out. A CANCEL is acted on in
 * onStartCommand as it arrives, by flagging the loader and expander that the worker checks after
 * each step.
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

public class Radio195561_PlaylistManager extends IntentService {
	
	/**
	 * Common prefix of the action and broadcast names used below; the extra keys use a shorter
	 * prefix without Radio195561.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195561.PlaylistManager.";
	}
	
	/**
	 * Kept in step with the persisted "STATUS" by setStatus; volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL sets this it stays set for the rest of this instance, so LOAD and EXPAND
	 * intents it handles afterwards report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String LOAD = "com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.CANCEL";
	
    /**
     * A max age of 0 turns the age check in loadPlaylist off, so a saved file of any age is
     * accepted; an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD, null, context, Radio195561_PlaylistManager.class);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file; the last three set
     * a status, while cancel and failure leave it for the caller to sort out.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return null;
				}
				// Example: now 10000, timestamp 4000 gives age 6000, which is STALE for a max age
				// of 5000; a negative age (timestamp later than now) is also STALE.
				final long age = now - playlistStore.timestamp;
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE); // playlist file is the wrong age
					return null;
				}
				// Only a FRESH playlist reaches AudioService; the caller still has to store it in
				// currentPlaylist.
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    public Radio195561_PlaylistManager() {
    	super("Radio195561_PlaylistManager");
    }
    
    /**
     * Reads what setStatus last committed from any instance; UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195561.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * This and the two checks below go through readStatus, so they answer even after the service
     * has been destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING with an ERROR broadcast; only success returns early after PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus straight after this call already sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195561.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	/**
	 * Sends the status current at call time, so callers set the error status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String newPlaylistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (newPlaylistId != null) {
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here, before any intent is handled, because every branch of onHandleIntent may
    	// broadcast.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
	@Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a pending or running load is marked
    	// cancelled, while an active expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {

    	// Actions are tested in turn and each handled branch returns; CANCEL and unknown actions
    	// do nothing here because onStartCommand already acted on CANCEL.
    	if (intent != null) {
    		final String action = intent.getAction();
        	if (LOAD.equals(action)) {  // handle a request to load a playlist
        		setStatus(PlaylistStatus.LOADING);

        		final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
        		// 86400000 ms is 24 hours, used when the intent carries no max age.
        		final long maxAgeMilliseconds = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        		Playlist loadedPlaylist = null;

        		// An empty or missing name fails at once, before any loader is created.
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		// Cancellation wins over the result: a CANCEL seen through the flag, the loader or
        		// an expander left from an earlier EXPAND reports CANCELLED_LOADING even if a
        		// playlist came back.
        		loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
        		// if task was cancelled, do not update
        		if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		} else if (loadedPlaylist == null) {
        			// The STATUS extra carries what loadPlaylist set, such as STALE, NOT_FOUND or
        			// ERROR_LOADING, so receivers can tell why nothing loaded.
        			final Intent broadcast = new Intent();
        			broadcast.setAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        			broadcastManager.sendBroadcast(broadcast);
        			return;
        		} else {
        			if (loadedPlaylist != null) {
        				final Intent broadcast = new Intent();
        				broadcast.setAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				// currentPlaylist is replaced only when a load succeeds; failures keep the
        				// previous one.
        				currentPlaylist = loadedPlaylist;
        				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        				broadcastManager.sendBroadcast(broadcast);
        			}
        			return;
        		}
        	}
    		if (EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Takes the static playlist once so the whole expansion uses the same source.
    			final Playlist sourcePlaylist = currentPlaylist;
    			Playlist expandedPlaylist = null;
    			final String sourcePlaylistId = sourcePlaylist != null ? sourcePlaylist.id : null;
    			boolean resultWasExpanded = false;
    			if (sourcePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, sourcePlaylistId);
    				return;
    			}
    			// An absent extra leaves id 0, which the resource lookup below cannot find, so the
    			// expansion ends as ERROR_EXPANDING.
    			final int detailsArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
    			final int titlesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
    			final int descriptionsArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			final int typesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
    			// Saving needs both the flag and a non-empty filename; a null filename passes this
    			// test and savePlaylist then reports ERROR_SAVING.
    			final boolean saveResult = !"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;

    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, sourcePlaylistId);
    				return;
    			} else if (sourcePlaylist != null) {
    				final Resources resources = getResources();
    				if (resources != null) {
    					// The expander gets the source id and name here, and the remaining
    					// metadata is copied from the source before expanding.
    					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
    					if (expander != null) {
    						try {
    							// A missing array throws Resources.NotFoundException before expand
    							// runs, leaving expandedPlaylist null.
    							final String[] urlArray = resources.getStringArray(detailsArrayId);
    							final String[] titlesArray = resources.getStringArray(titlesArrayId);
    							final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
    							final String[] typesArray = resources.getStringArray(typesArrayId);

    							expander.description = sourcePlaylist.description;
    							expander.category = sourcePlaylist.category;
    							expander.author = sourcePlaylist.author;
    							expander.creator = sourcePlaylist.creator;

    							expandedPlaylist = expander.expand(urlArray, titlesArray, descriptionsArray, typesArray).build();
    						} catch (final Resources.NotFoundException e) {
    							// missing track data ends as ERROR_EXPANDING
    							expandedPlaylist = null;
    						}

    					}
    				}
    			}

    			// Checked before the result is used, so a cancelled expansion is dropped even when
    			// it built a playlist.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, sourcePlaylistId);
    				return;
    			}
    			if (expandedPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				resultWasExpanded = true;
    				
    				// AudioService is told before currentPlaylist is replaced with the expanded
    				// playlist.
    				AudioService.onPlaylistExpanded(sourcePlaylist);

    				if (resultWasExpanded && expandedPlaylist != null) {
    					final Intent broadcast = new Intent();
    					broadcast.setAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = expandedPlaylist;
    					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    					broadcastManager.sendBroadcast(broadcast);
    				}
    				// The save runs after the PLAYLIST_EXPANDED broadcast and moves the status on
    				// to SAVED or ERROR_SAVING.
    				if (saveResult) {
    					savePlaylist(expandedPlaylist, filename);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, sourcePlaylistId);
    			}
    			return;
        	}
    		if (SAVE.equals(action)) {
    			// savePlaylist sets SAVING again for valid input; for a null playlist or name it
    			// goes straight to ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
    			return;
    		}
    		if (CANCEL.equals(action)) {
    			// does nothing here
    		}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread as the intent arrives, so CANCEL reaches the
    		// running loader or expander without waiting behind queued work; super still queues
    		// the intent.
    		if (CANCEL.equals(action)) {
    			// Cancel right away instead of waiting for the queued cancel intent to be handled
    			cancelled = true;
    			if (playlistStore != null) {
    				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Asks for the service to stop, which leads to onDestroy.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
