/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a full playlist from the current one plus string-array resources
 * named in the intent, and SAVE writes the current playlist to a file. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so readStatus and its helpers can query it from any context. Results go out
 * as local broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND replace it on
 * success, while EXPAND and SAVE read it, so they need an earlier LOAD or setCurrentPlaylist.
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

public class Radio195556_PlaylistManager extends IntentService {

	public Radio195556_PlaylistManager() { super("Radio195556_PlaylistManager"); }

	private LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the worker thread by onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty;
     * later EXPAND and SAVE intents read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Without the max-age extra, onHandleIntent would fall back to its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.action.LOAD", null, context,
    			Radio195556_PlaylistManager.class);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    	// a max age of 0 accepts a playlist file of any age
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    public static String getPrefix(){ return "com.renbelix.narodnamuzika.Radio195556.PlaylistManager."; }

    /**
     * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
     * unreadable. A cancelled or failed loader sets no status here, leaving the caller's LOADING.
     * The loader is kept in the field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
    	if(playlistLoader != null){
    		try {
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	    			return playlist;
	    		}
	    		long age = now - playlistLoader.timestamp;
	    		// With the one-day default of 86400000 ms, a file stamped 90000000 ms before now
	    		// has that age and is STALE. A timestamp in the future gives a negative age, which
	    		// is also STALE. A maxAge of 0 skips the check.
	    		if (maxAge > 0L && (age < 0L || age > maxAge)) {
	    			setStatus(PlaylistStatus.STALE);
		    		return null;
	    		}
			    playlist = playlistLoader.getPlaylist(this);
			    setStatus(PlaylistStatus.FRESH);
    			// AudioService hears of the playlist before onHandleIntent makes it current and
    			// broadcasts PLAYLIST_LOADED.
    			AudioService.onPlaylistLoaded(playlist);
		    } catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
		return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once. Otherwise a new loader wraps the
     * playlist and writes it, ending in PLAYLIST_SAVED or an ERROR broadcast. While status is
     * SAVING, onDestroy leaves this loader alone, though a CANCEL still marks it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) return;
		boolean saved = true;
		try {
			playlistLoader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		if(saved){
    		setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
    		intent.setAction("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    		broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * The field is set first so a following broadcastError reports the new status. commit() writes
     * synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus){
    	status = newStatus;
    	SharedPreferences preferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio195556.PlaylistManager", Context.MODE_PRIVATE);
    	if(preferences != null){
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if(editor != null){
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
	    	}
    	}
	}

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlist_id){
		Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if(playlist_id != null) intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195556.PlaylistManager", Context.MODE_PRIVATE);
    	if(preferences != null){
        	if(preferences.contains("STATUS")){
        		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    	return status;
	}

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context){
    	return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
	}

    @Override
	public void onCreate() {
    	super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Runs on the main thread when the service stops, including after stopSelf from a CANCEL. The
     * SAVING check keeps a write in progress from being marked cancelled.
     */
    @Override
    public void onDestroy() {
    	// If there's an active playlist loader that is not saving, set its state to CANCELLED
    	if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// If there's an active playlist expander, cancel it
    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action;
		if (workIntent != null) {
            action = workIntent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.action.LOAD".equals(action)) {
        		// LOADING is stored before validation, so status readers see the load at once even
        		// if it fails right after.
        		setStatus(PlaylistStatus.LOADING);
        		String filename = workIntent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
        		long defaultMaxAge = 86400000L; // one day
        		// The one-day default applies only when the extra is absent; createLoadIntent
        		// always sends 0.
        		long maxAge = workIntent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
        		if(filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		return;
            	}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over the result. The cancelled flag, a loader marked by
				// onStartCommand, or an expander already cancelled in this service instance each
				// report CANCELLED_LOADING, even if a playlist was loaded.
				boolean shouldExit = cancelled
								  || (playlistLoader != null && playlistLoader.isCancelled())
								  || (playlistExpander != null && playlistExpander.isCancelled());
				if(shouldExit){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if(playlist != null) {

					if(playlist != null){
			    		Intent intent = new Intent();
			    		intent.setAction("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    		intent.addCategory(Intent.CATEGORY_DEFAULT);
			    		currentPlaylist = playlist;
			    		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			    		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    		broadcastManager.sendBroadcast(intent);
					}
				} else {
		    		// The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING from
		    		// loadPlaylist, or still LOADING when the loader reported failure without an
		    		// exception.
		    		Intent intent = new Intent();
		    		intent.setAction("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		    		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		    		broadcastManager.sendBroadcast(intent);
				}
            } else if ("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			// With no current playlist the expansion ends as ERROR_EXPANDING.
    			Playlist unexpanded = currentPlaylist;
    			if(unexpanded == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
        		Playlist playlist = null;
    			String playlist_id = unexpanded.id;
    			// Missing resource extras default to 0, which getStringArray rejects with
    			// Resources.NotFoundException, so the expansion ends as ERROR_EXPANDING.
    			int files_id = workIntent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
    			int titles_id = workIntent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
    			int descriptions_id = workIntent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			int track_types_id = workIntent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			String filename = workIntent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
    			boolean savePlaylist = workIntent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			// A null filename passes here, and savePlaylist then rejects it with ERROR_SAVING.
    			savePlaylist &= (!"".equals(filename));
        		if(cancelled){
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, unexpanded.id);
        			return;
        		} else if(unexpanded != null) {
    				Resources appResources = this.getResources();
    				if(appResources != null){
		    			// The expander is stored in the field before the slow work so a CANCEL can
		    			// reach it. The metadata is copied from the unexpanded playlist.
		    			playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
		    			if(playlistExpander != null){
		    				try {
		    					String[] files = appResources.getStringArray(files_id);
		    					String[] titles = appResources.getStringArray(titles_id);
		    					String[] descriptions = appResources.getStringArray(descriptions_id);
		    					String[] track_types = appResources.getStringArray(track_types_id);
			    				playlistExpander.description = unexpanded.description;
			    				playlistExpander.category = unexpanded.category;
			    				playlistExpander.author = unexpanded.author;
			    				playlistExpander.creator = unexpanded.creator;
			    				playlist = playlistExpander.expand(files, titles, descriptions, track_types).build();
		    				} catch (Resources.NotFoundException e) {
		    					// missing track data ends as ERROR_EXPANDING
		    					playlist = null;
		    				}
		    			}
    				}
        		}
        		// A cancel that arrived during expansion overrides the result, so a built playlist
        		// is dropped.
        		if(playlistExpander != null && playlistExpander.isCancelled()){
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist_id);
        		} else {
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the unexpanded playlist, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(unexpanded);
			    		if(playlist != null){
				    		Intent intent = new Intent();
				    		intent.setAction("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		intent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		broadcastManager.sendBroadcast(intent);
			    		}
			    		// Saving comes after PLAYLIST_EXPANDED is sent, so the status moves from
			    		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    		if(savePlaylist){
			    			savePlaylist(playlist, filename);
			    		}
					} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlist_id);
					}
        		}
            } else if ("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(currentPlaylist,workIntent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195556.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
        		if(playlistLoader != null){
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if(playlistExpander != null){
        			playlistExpander.cancel();
        		}
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
	}

}
