/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus stored in private shared preferences, and as
 * a local broadcast. Loading reads a named file through a PlaylistLoader and can reject it as
 * stale. Expanding builds a new playlist from the current one plus four string-array resources,
 * and can then save the result. The resulting playlist is kept in a static field that other
 * components read through getCurrentPlaylist. Cancel intents are acted on in onStartCommand on the
 * main thread, so they can flag a loader or expander that is already running.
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
 * IntentService: intents are handled one at a time on a worker thread. The status is also
 * persisted to shared preferences so other components can read it through readStatus.
 */
public class Radio194801_PlaylistManager extends IntentService
{
	/**
	 * The same prefix is used for actions, broadcasts and the preferences file name, so changing
	 * it also moves where the status is stored.
	 */
	public static String getPrefix() { return "com.renbelix.narodnamuzika.Radio194801.PlaylistManager."; }

	private static String getBroadcastPrefix() { return getPrefix() + "broadcast."; }
	/**
	 * Extra keys use a separate prefix that lacks the Radio194801 segment, so senders and
	 * receivers must use these constants rather than build keys from getPrefix.
	 */
	private static String getActionExtra() { return "com.renbelix.narodnamuzika.PlaylistManager.extra."; }
	
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";  

	static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix() + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix() + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = getBroadcastPrefix() + "ERROR";
	
	static final String EXTRA_PLAYLIST_ID = getActionExtra() + "PLAYLIST_ID";		
	static final String EXTRA_STATUS = getActionExtra() + "STATUS";
				
	static final String EXTRA_FILES_RES_ID = getActionExtra() + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = getActionExtra() + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = getActionExtra() + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = getActionExtra() + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = getActionExtra() + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = getActionExtra() + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = getActionExtra() + "SAVE_AFTER_EXPANDING";
		
	private static final String STATUS_PREFIX = getPrefix();
	/**
	 * This is the action prefix without its trailing dot, e.g.
	 * "com.renbelix.narodnamuzika.Radio194801.PlaylistManager".
	 */
	public static final String STATUS_PREFS_NAME = STATUS_PREFIX.subSequence(0, STATUS_PREFIX.length()-1).toString();		
	public static final String STATUS_PREFS_KEY = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty. Expansion uses it as its template, and ACTION_SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;				
	private LocalBroadcastManager broadcastManager = null;
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An ACTION_LOAD intent without
	 * this extra instead gets a one-day limit of 86,400,000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194801_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);																
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);					
		return intent;
	}

	/**
	 * Reads the stored status, so it works from any component even while the service is not
	 * running, and returns UNKNOWN if nothing was ever written. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREFS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
		
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * These predicates read the stored status on each call rather than the instance field, so
	 * callers need no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	public Radio194801_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio194801_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();		
		// Every broadcast goes through this local manager, so only receivers registered in this
		// process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{				
		if(intent != null)
		{
			String action = intent.getAction();
			// Handled here rather than in the queue, because a cancel must reach a load or
			// expansion that onHandleIntent is already running.
			if(ACTION_CANCEL.equals(action))
			{
				// The flag stays set for the rest of this instance, so LOAD or EXPAND intents
				// still queued behind it also end as cancelled.
				cancelled = true;
				if(loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				
				// After stopSelf, onDestroy cancels any loader or expander that is still pending
				// or running.
				stopSelf();
			}	
		}
		// The intent is still passed to super, so ACTION_CANCEL is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	public void onDestroy()
	{
		// A loader that belongs to a save is left alone when the service is destroyed, so the file
		// write is not cut off.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a playlist older than one day counts as stale.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				
				// A missing or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Cancellation takes priority over any result. Even if a playlist was
					// returned, it is neither made current nor broadcast as loaded.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else if(playlist != null)
					{
						if(playlist != null)
						{										
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);						
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}																		
					}																	
					else
					{									
						// Reached when loadPlaylist returned null. EXTRA_STATUS carries the status
						// it set, such as STALE or NOT_FOUND, or LOADING if the loader failed
						// without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);						
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);							
					}			
				}							
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the template stays fixed even if the static field
				// changes during expansion.
				Playlist template = currentPlaylist;
				
				if(template != null)
				{
					String template_pid = template.id;
					// A missing resource extra defaults to id 0. getStringArray then throws
					// NotFoundException, playlist stays null, and the request ends in
					// ERROR_EXPANDING.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save_after_expanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
															
					// A cancel that arrived before this intent was handled stops it here, before
					// any resources are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else if(template != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{					
							// Stored in the field so a cancel from onStartCommand can stop this
							// expander while expand runs.
							expander = new Playlist.PlaylistExpander(template.id, template.name);										
							if(expander != null)
							{									
								try
								{
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] track_types = resources.getStringArray(track_types_res_id);									

									// Descriptive fields are copied from the template; the track
									// lists come only from the four arrays.
									expander.description = template.description;
									expander.author = template.author;
									expander.creator = template.creator;
									expander.category = template.category;

									playlist = expander.expand(files, titles, descriptions, track_types).build();
								}
								catch(Resources.NotFoundException e)
								{
									// missing track data leaves playlist null: ERROR_EXPANDING
								}
							}						
						}
					}
					
					// The expander check also covers a cancel request that arrived while expanding
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template_pid);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);																		
						// AudioService is given the template, not the new playlist, and is told
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(template);

						if(playlist != null)
						{										
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
														
						// The save runs on this same worker thread after the broadcast, so the
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if(save_after_expanding)
							savePlaylist(playlist, filename);																		
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, template_pid);
					}																
				}								
				else
				{
					// There is no current playlist to expand from, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{											
				setStatus(PlaylistStatus.SAVING);				
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));												
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}		
	}

	/**
	 * Returns a playlist only when the loader ends without cancellation or failure and the file
	 * passes the age check. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left as it was after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		// Assigned to the field before load starts, so onStartCommand can mark it CANCELLED while
		// loading is in progress.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent loading does not count toward
				// the age.
				long timestamp = System.currentTimeMillis();				
				loader.load(this, filename);								
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// A positive maximum age rejects playlists that are too old or dated in the future
					long age = timestamp - loader.timestamp;
					// For example, with the one-day default, a file stamped 25 hours ago has an
					// age of 90,000,000 ms, which exceeds 86,400,000, so it is STALE. A max age of
					// 0 accepts any timestamp.
					if(max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent checks for cancellation
						// and makes the playlist current.
						AudioService.onPlaylistLoaded(playlist);												
					}
				}
			}
			catch(FileNotFoundException ex)
			{				
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// it maps to its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}															
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{			
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{						
			setStatus(PlaylistStatus.SAVING);			
			
			// Saving reuses the loader field; onDestroy tells a save apart by the SAVING status
			// and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{							
					loader.save(this, filename);
					// SAVED is set before the broadcast, so receivers that read the status see it.
					setStatus(PlaylistStatus.SAVED);								

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first because broadcasts read it. commit() writes synchronously, so
	 * readStatus sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;				 
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();		
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name, which tells receivers what failed.
	 * Filename and playlist id are added only when non-null, so receivers must allow either one to
	 * be absent.
	 */
	private void broadcastError(String filename, String template_pid)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling here, because this reads the field.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(template_pid != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, template_pid);
		broadcastManager.sendBroadcast(broadcast);
	}	
}
