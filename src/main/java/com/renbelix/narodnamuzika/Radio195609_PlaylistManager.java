/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so other components can query it through readStatus and the is* helpers. LOAD reads a file
 * through a PlaylistLoader, rejects it when older than a maximum age, and publishes it in the
 * static currentPlaylist. EXPAND builds a new playlist from the current one plus four string-array
 * resources and can then save it, while SAVE writes currentPlaylist to a file. Results go out as
 * local broadcasts. CANCEL is caught in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels the active loader or expander; the worker checks these after each
 * step.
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

public class Radio195609_PlaylistManager extends IntentService {
	
	
	/**
	 * Static so the playlist outlives a single service instance, since an IntentService is
	 * destroyed once its queue empties; the handlers and the static accessors all share it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	
	public Radio195609_PlaylistManager() {
		super("Radio195609_PlaylistManager");
		// The status field is declared further down; it starts as UNKNOWN until the first
		// saveStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	/*
	 * SERVICE ACTIONS
	 */
	
	
	static Intent createLoadIntent(Context context, final String filename_) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.LOAD", null, context, Radio195609_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename_);
		// A max age of 0 turns off the age check in loadPlaylist, which only applies a positive
		// limit, so loads started from here never end as STALE.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	private Playlist loadPlaylist(final String filename_, final long maxage_millisecs_) {
		
		Playlist p = null;
		
		// Kept in a field before load() starts so a CANCEL arriving mid-load can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return p;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename_);
			// Cancelled or failed loads return null without touching the status; onHandleIntent
			// then tells the two cases apart through the cancellation checks.
			if (loader.isCancelled())
				return p;
			else if (loader.hasFailed())
				return p;
			long lastmodified = loader.timestamp;
			long age = now - lastmodified;
			// A negative age (timestamp in the future) also counts as stale. Example: with the
			// one-day default of 86400000 ms and a file written 25 hours ago, age is 90000000,
			// which exceeds the limit, so STALE is saved.
			if ((maxage_millisecs_ > 0) && ((age < 0) || (age > maxage_millisecs_))) {
				// The cached playlist file is too old to use
				saveStatus(PlaylistStatus.STALE);
				return p;
			}
			p = loader.getPlaylist(this);
			saveStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException ex) {
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass and would otherwise be reported as ERROR_LOADING.
			saveStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	
	/*
	 * STATUS AND BROADCASTS
	 */
	
	
	static PlaylistStatus readStatus(ContextWrapper context_) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is stored as the enum constant's name under "STATUS"; with no stored value
		// the result is UNKNOWN.
		final SharedPreferences sp = context_.getSharedPreferences("com.renbelix.narodnamuzika.Radio195609.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195609.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(Playlist p_) {
		currentPlaylist = p_;
	}
	
	
	private void saveStatus(PlaylistStatus status_) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it.
		// commit() writes synchronously, so readStatus sees the value once this returns.
		status = status_;
		final SharedPreferences sp = getSharedPreferences("com.renbelix.narodnamuzika.Radio195609.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final android.content.SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename_, String playlist_id_) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller saved just before, so saveStatus must precede every
		// call.
		broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename_ != null)
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename_);
		if (playlist_id_ != null)
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist_id_);
		// broadcast_mgr is only set in onCreate; these broadcasts stay inside the app process.
		broadcast_mgr.sendBroadcast(broadcast);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context_) {
		return (readStatus(context_) == PlaylistStatus.EXPANDING);
	}
	/**
	 * These read the persisted status, not the field, so they work from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context_) {
		final PlaylistStatus status = readStatus(context_);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context_) {
		final PlaylistStatus status = readStatus(context_);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	/*
	 * ANDROID COMPONENT INTERFACE
	 */
	
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcast_mgr;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcast_mgr = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running loader is cancelled unless a save is in progress, so a half-written file is not
	 * cut off. The expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		
		// Attempt to stop the loading/parsing/expanding of potentially long-running playlists
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent_) {
		if (intent_ == null)
			return;
		final String action = intent_.getAction();
		
		if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.LOAD".equals(action)) {
			
			// Saved first so isLoadingOrExpanding reports true for the whole load.
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent_.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent.
			final long maxage_millisecs = intent_.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if ((filename == null) || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxage_millisecs);
			// A cancelled load also returns null, so cancellation is checked before p. Otherwise a
			// cancel would be reported as PLAYLIST_NOT_LOADED.
			if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before sending so receivers can fetch it through
					// getCurrentPlaylist.
					currentPlaylist = p;
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcast_mgr.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// loader failed without an exception.
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcast_mgr.sendBroadcast(broadcast);
				return;
			}
		} else if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.EXPAND".equals(action)) {
			
			saveStatus(PlaylistStatus.EXPANDING);
			final Playlist oldplaylist = currentPlaylist;
			String old_playlist_id = null;
			Playlist newplaylist = null;
			if (oldplaylist != null) {
				old_playlist_id = oldplaylist.id;
				// A missing extra leaves the id at 0, which names no resource. getStringArray then
				// throws NotFoundException, and the request ends as ERROR_EXPANDING.
				final int files_res_id = intent_.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent_.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descs_res_id = intent_.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int track_types_res_id = intent_.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent_.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist later rejects it and reports
				// ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent_.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				final Resources res;
				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldplaylist.id);
					res = null;
					return;
				} else
					res = oldplaylist != null ? getResources() : null;
				if (res != null) {
					// Stored in the field before expand() so a CANCEL can interrupt it.
					expander = new Playlist.PlaylistExpander(oldplaylist.id, oldplaylist.name);
					if (expander != null) {
						try {
							final String[] files_array = res.getStringArray(files_res_id);
							final String[] titles_array = res.getStringArray(titles_res_id);
							final String[] descs_array = res.getStringArray(descs_res_id);
							final String[] track_types_array = res.getStringArray(track_types_res_id);
							expander.description = oldplaylist.description;
							expander.category = oldplaylist.category;
							expander.author = oldplaylist.author;
							expander.creator = oldplaylist.creator;
							newplaylist = expander.expand(files_array, titles_array, descs_array, track_types_array).build();
						} catch (Resources.NotFoundException e) {
							// missing track data leaves newplaylist null, reported as ERROR_EXPANDING
						}
					}
				}
				// Checked before the result, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even if a playlist was built.
				if ((expander != null) && expander.isCancelled()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old_playlist_id);
					return;
				}
				if (newplaylist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist while currentPlaylist still refers to
					// it.
					AudioService.onPlaylistExpanded(oldplaylist);
					if (newplaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newplaylist;
						broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
						broadcast_mgr.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast and overwrites that status with
					// SAVING, then SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(newplaylist, filename);
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, old_playlist_id);
				}
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.SAVE".equals(action)) {
			
			saveStatus(PlaylistStatus.SAVING);
			Playlist oldplaylist = currentPlaylist;
			String filename = intent_.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or filename ends as ERROR_SAVING.
			savePlaylist(oldplaylist, filename);
			
		} else if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.CANCEL".equals(action)) {
			
			// Handled in onStartCommand()
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is busy. The CANCEL intent is still queued and does nothing in onHandleIntent. The
	 * flag is never cleared, so any LOAD or EXPAND this same instance handles afterwards is
	 * reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent_, int flags_, int startId_) {
		if (intent_ != null) {
			final String action = intent_.getAction();
			if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true; // Flag the service for cancellation
				// Attempt to stop the loading/parsing/expanding of the playlist
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent_, flags_, startId_);
	}
	
	private void savePlaylist(Playlist playlist_, String filename_) {
		if ((playlist_ != null) && (filename_ != null) && !"".equals(filename_)) {
			saveStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which onDestroy leaves running while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist_);
			if (loader != null) {
				try {
					loader.save(this, filename_);
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename_);
					broadcast_mgr.sendBroadcast(broadcast);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else
				return;
		}
		// Reached for an invalid playlist or filename and after an IOException.
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename_, null);
	}
	
	
}
