/*
 * Loads, expands and saves one playlist in the background, driven by LOAD, EXPAND, SAVE and CANCEL
 * intents whose actions all start with ACTION. IntentService runs queued intents one at a time in
 * onHandleIntent on a worker thread, while CANCEL is caught earlier in onStartCommand so it can
 * flag the running job through the volatile cancelled flag, loader and expander. The current
 * playlist sits in a static field that EXPAND and SAVE read. Each status change is persisted to
 * private SharedPreferences so readStatus and the is... helpers can query progress from any
 * context. Results go out as local broadcasts carrying the filename, status or playlist id as
 * extras.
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

public class Radio195625_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; set after a successful load or expansion and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; also
	 * copied into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The trailing dot lets action suffixes be appended directly; the preferences name is this
	 * string with that dot cut off.
	 */
	private static final String ACTION = "com.renbelix.narodnamuzika.Radio195625.PlaylistManager.";
	// extras use a prefix without the radio id
	private static final String EXTRA = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
	 * default that applies when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{	
		Intent i = new Intent(ACTION + "action.LOAD", null, context, Radio195625_PlaylistManager.class);
		i.putExtra(EXTRA + "FILENAME", filename);
		i.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null whenever no usable playlist results; on cancel or loader failure the status is
	 * left as LOADING, otherwise it becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null)
		{
			try
			{
				// Captured before loading, so time spent in load is not counted as file age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					return playlist;
				}
				long fileAge = now - playlistFile.timestamp;
				// Example: maxAge 86400000 and a timestamp two days old gives fileAge 172800000,
				// which is over the limit, so the file is STALE; a timestamp in the future
				// (negative age) is also stale.
				if (maxAgeMilisecs <= 0 || !(fileAge < 0 || fileAge > maxAgeMilisecs))
				{
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getPrefix()
	{
		return ACTION;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success returns early to skip that path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA + "FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Must use the same name as readStatus; commit writes synchronously, so a readStatus right
		// after sees the new value.
		SharedPreferences prefs = this.getSharedPreferences(ACTION.substring(0, ACTION.length()-1), MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION.substring(0, ACTION.length()-1), MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// Stored values come only from setStatus via name(), so valueOf maps them back to
				// the same constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String internalName)
	{
		Intent i = new Intent();
		i.setAction(ACTION + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA + "STATUS", status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA + "FILENAME", filename);
		}
		if (internalName != null)
		{
			i.putExtra(EXTRA + "PLAYLIST_ID", internalName);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so callers need only a context, not
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio195625_PlaylistManager()
	{
		super("Radio195625_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every outcome path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING so a save in progress is not cut off; anything
		// pending or running is cancelled otherwise.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA + "FILENAME");
				// one day
				long maxAgeMilisecs = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing filename fails at once without touching the loader.
				if (filename == null || filename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
				// Checked after loading so a CANCEL that arrived mid-load wins, even if a playlist
				// was returned.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						i.putExtra(EXTRA + "FILENAME", filename);
						i.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				else
				{
					// Sent for STALE, NOT_FOUND, ERROR_LOADING, or LOADING left by a failed
					// loader; the status extra tells these apart.
					Intent i = new Intent();
					i.setAction(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA + "STATUS", status.name());
					i.putExtra(EXTRA + "FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
			}
			if ((ACTION + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; with
				// none it ends as ERROR_EXPANDING with no id.
				Playlist playlist_fetched = sharedPlaylist;
				if (playlist_fetched != null)
				{
					Playlist playlist_expanded = null;
					String id = playlist_fetched.id;
					
					// Missing ids default to 0, for which getStringArray throws NotFoundException,
					// so expansion ends as ERROR_EXPANDING.
					int files_res_id = intent.getIntExtra(EXTRA + "FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0);
					int types_res_id = intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0);
					String save_internal_name = intent.getStringExtra(EXTRA + "FILENAME");
					// An empty name disables saving; a null name does not, and savePlaylist then
					// reports ERROR_SAVING.
					boolean save_after_expanding = !("".equals(save_internal_name)) && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_fetched.id);
						return;
					}
					else if (playlist_fetched != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist_fetched.id, playlist_fetched.name);
							if (playlistExpander != null)
							{
								try
								{
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] types = resources.getStringArray(types_res_id);
									// The expander starts with only id and name, so the remaining
									// metadata is copied over before building.
									playlistExpander.creator = playlist_fetched.creator;
									playlistExpander.description = playlist_fetched.description;
									playlistExpander.author = playlist_fetched.author;
									playlistExpander.category = playlist_fetched.category;
								
									playlist_expanded = playlistExpander.expand(files, titles, descriptions, types).build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data leaves playlist_expanded null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// Checked after expansion so a cancel during expand is reported instead of the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (playlist_expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives playlist_fetched, the playlist as it was before
						// expansion, while sharedPlaylist becomes playlist_expanded below.
						AudioService.onPlaylistExpanded(playlist_fetched);
						if (playlist_expanded != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist_expanded;
							i.putExtra(EXTRA + "PLAYLIST_ID", playlist_expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, moving status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save_after_expanding)
						{
							savePlaylist(playlist_expanded, save_internal_name);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ((ACTION + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String internalName = intent.getStringExtra(EXTRA + "FILENAME");
				// A null sharedPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(sharedPlaylist, internalName);
				return;
			}
			if ((ACTION + "action.CANCEL").equals(action))
			{
				// handled in onStartCommand
				return;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while the worker is busy; stopSelf then asks the service to stop, and onDestroy repeats the
	 * cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
