/*
 * Runs an Android screen that shows an audio playlist in a RecyclerView and controls playback
 * through a bound AudioService and caching through a bound AudioCacheService. The playlist comes
 * from one of two places. When it is expandable, a playlist-manager service loads, expands and
 * saves it and reports back through local broadcasts that PlaylistManagerReceiver handles;
 * otherwise onCreate builds it straight from resource arrays. AudioServiceReceiver turns playback
 * broadcasts into button, title, time and seek-bar updates, and isPlayingThisPlaylist decides
 * whether the service's state applies to this screen at all. The playlist and audioService fields
 * are shared by all of these handlers. onCreate must set localBroadcastManager before onStart
 * registers the receivers and binds both services, and onStop unbinds, unregisters and drops
 * cached views so the next onStart starts afresh.
 */
package com.renbelix.narodnamuzika;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back.
 */
public class Radio195623 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean initialFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	// The broadcast receiver to receive messages from PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the broadcast action string; the load and expand branches both replace the
		 * playlist field with the manager's current playlist and push it to the service, and they
		 * differ in how repeat is chosen and whether the result is saved.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is reassigned, so it asks whether the service holds no
				// list or the list this screen showed until now; only in that case is the restored
				// list set on the service further down.
				boolean playlistOnService = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				// Every load takes repeat from REPEAT_MODE in preferences, OFF when none is saved.
				// Shuffle comes from getPlaylistMode().
				SharedPreferences settings = getAppPreferences();
				String savedRepeatMode = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;
				// Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored string
				// is not the exact name of a constant, so REPEAT_MODE must only ever be written
				// from mode.name(), as setRepeatMode does.
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// A null result leaves the screen, the service and the saved file untouched; every
				// step below depends on a list being present.
				Playlist restoredPlaylist = Radio195623_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null)
				{
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current track index into the restored list when the
					// service holds the same playlist; if the service holds a different playlist
					// it returns without replacing it.
					syncServicePlaylist(playlist);
		            refreshList();
		            // Writes the restored list back through the manager, so the repeat and shuffle
		            // values applied above are persisted with it.
		            savePlaylist();
		            
		            if (playlistOnService)
		            {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
		            }
		            // Refreshes title, time and play/pause buttons from the service now that the
		            // list it is compared with has changed.
		            updatePlaybackUi();
	            	// When the service is paused on this list, the blink timer is stopped so the
	            	// time text stops toggling its visibility.
	            	if (audioService != null && isPlayingThisPlaylist() &&
	            		audioService.getState() == AudioService.PlaybackState.Paused)
	            	{
	            		if (blinkTimer != null)
	            			blinkTimer.stop();
	            	}
				}
			}
			else if("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Loading failed -- need to expand!
				expandPlaylist();
			}
			else if("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as in the load branch, taken before playlist is replaced by the
				// freshly expanded list.
				boolean playlistOnService = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				// An expanded list always starts with repeat OFF, whatever REPEAT_MODE holds; only
				// shuffle is taken from the saved preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist restoredPlaylist = Radio195623_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null)
				{
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
		            // No savePlaylist call here: expandPlaylist asks the manager to save via the
		            // SAVE_AFTER_EXPANDING extra.
		            refreshList();
		            
		            if (playlistOnService)
		            {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
		            }
				}
				// Runs even when no list was restored, so the spinner started by expandPlaylist
				// always stops once expansion reports back.
				stopRefreshSpinner();
			}
			else if("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws for a string that names no constant, so the
					// manager must send the enum name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only expansion failures stop the spinner, because expandPlaylist is the
						// only caller of startRefreshSpinner besides menu and restore paths that
						// mirror an expansion in progress.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	// The broadcast receiver to receive messages from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is ignored unless the service's playlist is this screen's playlist;
		 * STATE_CHANGED drives the buttons, blink timer and seek bar, the others update the
		 * position text or the title.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// None of the actions matter if we aren't playing a track in this playlist.
				return;
			}
			
			if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String state_text = intent.getStringExtra
					("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry the exact name of an AudioService.PlaybackState
				// constant; valueOf throws for any other string, and for a null one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_text);
				switch (state)
				{
				// Preparing shows the pause button, starts the blinking time text and resets seek
				// bar and time to zero before any position arrives.
				case Preparing:
		            if (audioService != null)
		            {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }
			        updatePlayPauseButtons(true);
		            // start the timer blinking
			        if (blinkTimer != null)
			        {
						if (currentTimeView != null)
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
			        }
			        if (seekBar != null)
			        	seekBar.setProgress(0);
		            setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again here before being
					// reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
		            if (seekBar != null)
		            	seekBar.setProgress(0);
		            setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
					{
						if (currentTimeView != null)
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared only when it is not already the no_track text, so a "no
					// track" message survives a stop.
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
				case Playing:
					// Refreshes title and time from the service and restarts the one-second
					// progress updater, then forces the pause button on.
					updatePlaybackUi();
			        updatePlayPauseButtons(true);
		            // start the timer blinking
			        if (blinkTimer != null)
			        {
						if (currentTimeView != null)
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
			        }
					break;
				// Paused shows the play button and freezes the time text by stopping the blink
				// timer.
				case Paused:
			        updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.stop();
					break;
				default:
					break;
				}
				// Row states depend on playback state, so every STATE_CHANGED redraws the list;
				// recyclerView is set in onCreate and is expected to be non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same position feeds both the seek bar and the formatted time text; without a
				// seek bar only the text is updated.
				if (seekBar != null)
				{
		            // update the progress bar
		            int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(position);
		            // update the current position text
		            setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
		            // update the current position text
		            setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string, so the title never goes blank
				// just because the service has nothing to show.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped, a new text is blanked unless the title
					// currently shows no_track; for example a stopped service sending "Song" while
					// the title reads "Song" yields "".
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String error_message = intent.getStringExtra
					("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (error_message != null)
				{
					setTrackTitle(error_message);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}
	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground and onPostExecute read the playlist,
		 * both services and the view through it.
		 */
		Radio195623 activity;
		@Override
		protected final void onCancelled ()
		{
		}
		/**
		 * Walks every row of the playlist and makes each cache entry agree with the file on disk
		 * and with what the service is playing, returning Boolean true when any entry changed so
		 * onPostExecute can redraw.
		 */
		@Override
		protected final Object doInBackground (Object[] params)
		{
			boolean dirty = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run; queued items are only re-queued when this allows downloads.
				boolean downloadingAllowed = NetworkState.isDownloadAllowed();
				int count;
				int i;
				if (activity.audioService != null)
				{
					AudioItem currentItem;
					// Decides whether playing states in the cache may stay: only the service's
					// current track of this very list may remain PLAYING or STREAMING.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					count = activity.playlist.size();
					for (i=0; i<count; ++i)
					{
						// Cancellation is checked per row so onStop's cancel(true) ends the walk
						// early; the rows already handled keep their updated state.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// An entry keeps its downloaded flag only while its file still exists
							// on disk.
							if (cacheItem.downloaded)
							{
								boolean cached = activity.isCachedFile(cacheItem.fileName);
								if (!cached)
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cached = activity.isCachedFile(cacheItem.fileName);
								if (cached)
								{
									// The file is still cached, but the item is
									// marked as no longer in the cache.
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									// The file is not cached, but the item is
									// marked as downloaded.
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// A queued item is re-queued only when it is downloadable and not a
							// live stream, since a live stream has no finite file to fetch.
							if (downloadingAllowed && status == CacheItem.CacheState.QUEUED)
							{
								// Try to download the queued item again.
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.enqueueDownload(item.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING) &&
								(!isCurrentPlaylist ||
								 !isCurrentTrack))
							{
								// Marked as playing, but it isn't the track being played.
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live player state; a stopped or preparing player leaves the entry as it
						// is.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							AudioCacheService cacheService = activity.audioCacheService;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								dirty = true;
							}
							else if (activity.audioService.isPaused())
							{
								cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				}
				else
				{				
					count = activity.playlist.size();
					for (i=0; i<count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded)
							{
								boolean cached = activity.isCachedFile(cacheItem.fileName);
								if (!cached)
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cached = activity.isCachedFile(cacheItem.fileName);
								if (cached)
								{
									// The file is still cached, but the item is
									// marked as no longer in the cache.
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									// The file is not cached, but the item is
									// marked as downloaded.
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a cache service nothing is changed and the result stays false, so no
				// redraw follows.
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return new Boolean(dirty);
		}
		/**
		 * A cancelled task or a run that changed nothing skips the redraw.
		 */
		@Override
		protected final void onPostExecute (Object result)
		{
			Boolean dirty = (Boolean)result;
			if (!isCancelled() && dirty)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		            if (adapter != null)
				        adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the event name by lowercasing "Radio" and appending "_event", giving "radio_event";
	 * the callers shown do not keep the result.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it from info-task
	 * callbacks show and remove dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

    /**
     * Set by playbackConnection when the bind completes and cleared only in onDestroy, so it can
     * still be non-null after onServiceDisconnected.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound and bindRequested together stop onStart from binding twice while a bind is in
     * flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
	private int barColor;
	
	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}
	
	/**
	 * A background of -1 leaves the controls bar colour alone; the foreground is passed on, where
	 * -1 means resolve it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int bgColor, int fgColor)
	{
		if (bgColor != -1)
		{
			barColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(barColor);
		}
		applyThemeColors(fgColor);
	}
	
    private CacheLoader cacheConnectionHandle;

    /**
     * Handles the playback service bind; on connect it refreshes the UI, reconciles the service's
     * playlist with this screen's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder; its serviceRef can yield null, which is why the
            // steps below test audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        	serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
	        	if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
	        		if (blinkTimer != null)
	        			blinkTimer.stop();
    		if (playlist != null && audioService != null)
    		{
				Playlist storedList = audioService.getPlaylist();
				// Three cases: the service holds this same non-empty list, which is adopted so
				// both share one object and one current index; it holds another non-empty list,
				// which is left alone; or it holds none or an empty one, which is replaced by this
				// screen's list.
				if (storedList != null && storedList.size() != 0)
				{
					if (playlist.isSamePlaylist(storedList))
					{
						playlist = storedList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(storedList);
					}
				}
				else
				{
					// The service has no playlist yet, hand it this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
    			// An explicit track from the launch intent wins over pendingAutoPlay; both flags
    			// are cleared so a later reconnect does not start playback again.
    			if (autoPlayTrack >= 0)
    			{
    				playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    				pendingAutoPlay = false;
    				return;
    			}
    			if (pendingAutoPlay)
	    		{
	    			playTrack(0);
	    			pendingAutoPlay = false;
	    		}
    		}
        }
        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            // audioService is deliberately kept; only serviceBound changes, so onStop will not try
            // to unbind a connection that is already gone.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects audio_cache.dat as the cache file, then folds this screen's own cache file
            // into it via mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195623_cache.dat");
        }
        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            cacheConnectionHandle = null;
        }
    };
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private String statusText;
	/**
	 * -1 until onCreate picks the default station; used only for the fallback share text.
	 */
	int stationIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh action stays in the options menu; it is true only for
     * expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; playTrack(0) on bind or refresh only happens if something sets it
     * true first.
     */
    private boolean pendingAutoPlay;
	/**
	 * Set when the activity hands over a retained instance across a configuration change and reset
	 * in onPause.
	 */
	private boolean activityRetained;
    protected RecyclerView recyclerView;
    /**
     * Holds the action code (1 ringtone, 2 notification, 3 alarm) and the row index across
     * permission dialogs and the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

	/**
	 * Replaced in onStart from PodcastPreferences; the service calls in this screen pass player
	 * type 3 regardless.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = ~0x20000000;
    private int accentColor = ~0x20000000;
	/**
	 * These flags gate both the context-menu entries and their handling in onContextItemSelected,
	 * so changing one affects both places.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
    /**
     * Derives the text colour and the accent colour from the toolbar theme when foregroundColor is
     * -1, otherwise takes foregroundColor as the text colour, then tints the play, pause and stop
     * icons and the title and time texts with it.
     */
    private void applyThemeColors (int foregroundColor)
    {
		if (foregroundColor == -1)
		{
			foregroundColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// If the theme attribute resolves to 0 the previous textColor is kept, so the default
			// field value applies on first use.
			if (foregroundColor != 0)
			{
				foregroundColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, foregroundColor));
				this.textColor = foregroundColor;
			}
		}
		else
		{
			this.textColor = foregroundColor;
		}
		// The accent falls back to the text colour and is only replaced when the toolbar theme
		// attribute resolves.
		accentColor = textColor;
		foregroundColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (foregroundColor != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, foregroundColor), textColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
	        playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
	        pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
	        titleView.setTextColor(textColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
	        currentTimeView.setTextColor(textColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
	        stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    private MenuItem refreshMenuItem;
    /**
     * Polls the service position once a second while it is playing; the next run is only scheduled
     * while isPlaying holds, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run ()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// update the progress bar
					int currentPosition = audioService.getPosition();
					// A position of -1 shows "0:00"; the seek bar is still given -1, which
					// ProgressBar clamps to its lower bound.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					// Without a seek bar the loop reposts itself on the time view instead, so
					// onStop's removeCallbacks on that view can stop it.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog; null until the info dialog is
	 * first created.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the info dialog and are saved and restored with the
	 * instance state, so the dialog can be redrawn after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; saved under "GettingTrackInfo", and onCreate treats
	 * its presence after a restore as a reason to reload the playlist at once.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Volatile because it may be read off the UI thread by info tasks; differsFromLastBad compares
	 * uris against it.
	 */
	volatile String lastBadHtml;
    /**
     * Each tick toggles the time text between visible and invisible; stopping the timer can leave
     * the text in either state, so callers set VISIBLE when they restart it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
    	@Override
    	public final void run ()
    	{
    		if (currentTimeView != null)
    		{
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
    		}
    	}
    });
	private boolean blinkState = false;
	private int displayRotation = -1;
	/**
	 * Row to play once the service is bound, read from the "AutoPlayTrack" extra on first creation
	 * only; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one track. For example, title "A", album "B" and artist "C" give
	 * "A (B, C)". With no title, uri is used. A null item still yields the listening_to text
	 * with an empty value.
	 */
	private String buildNowPlayingText (AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The year field is used as the third part of the parenthesis; with album "",
                // artist "C" and year "D" a title "A" yields "A (C, D)".
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                text = title;
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasShoutcast)
                            text += ", " + shoutcast;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            text += artist;
                            if (hasShoutcast)
                                text += ", " + shoutcast;
                        }
                        else if (hasShoutcast)
                        {
                            text += shoutcast;
                        }
                    }
                    text += ")";
                }
                // A shareable uri is appended after a space; a title with no other parts gives "A
                // uri".
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // Every result, even an empty one, passes through the listening_to format string.
        text = getString(R.string.listening_to, text);
        return text;
    }

	/**
	 * Runs the chosen ringtone, notification or alarm action once storage write access is granted,
	 * asking for it first when needed; request and id are stored up front so dialog callbacks and
	 * onRequestPermissionsResult can pick them up later.
	 */
	private void requestStoragePermissionAndSet (int request, int id)
	{
		pendingRequestCode = request;
		pendingRequestArg = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	!= PackageManager.PERMISSION_GRANTED)
        {
        	// Should we show an explanation?
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            	Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener()
			    {
			    	@Override
			    	public final void onClick (DialogInterface dlg, int item)
			        {
			    		switch (item)
			    		{
			    		case DialogInterface.BUTTON_POSITIVE:
	                		ActivityCompat.requestPermissions(
	                			Radio195623.this,
				                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                pendingRequestCode
			                );
			    			break;
			    			
			    		// Negative, and any other button, abandons the request by clearing both
			    		// pending values.
			    		case DialogInterface.BUTTON_NEGATIVE:
			    		default:
			    			pendingRequestCode = -1;
			    			pendingRequestArg = -1;
			    			break;
			    		}
			        }
			    };
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
			    {
			    	@Override
			    	public final void onCancel (DialogInterface dlg)
			        {
		    			pendingRequestCode = -1;
		    			pendingRequestArg = -1;
			        }
			    };
			    showPermissionDialog(title, confirm, cancel);
        	}
        	else
        	{
            	// No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                request
                );
        	}
        }
        else
        {
        	// Permission already held: maps code 1, 2 or 3 to the RingtoneManager type; any other
        	// code does nothing.
        	switch (request)
        	{
        	case 1:
        		setRingtoneOrSound(id, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setRingtoneOrSound(id, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setRingtoneOrSound(id, RingtoneManager.TYPE_ALARM);
        		break;
			default:
				break;
        	}
    		// Cleared after the direct path so a later permission result cannot replay this
    		// action.
    		pendingRequestCode = -1;
    		pendingRequestArg = -1;
        }
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an expansion. The age limit is
	 * in milliseconds, and callers pass 86400000 (one day) or 0.
	 */
	private void loadPlaylistService (long maxAgeMilliseconds)
	{
    	Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.action.LOAD", null, Radio195623.this, Radio195623_PlaylistManager.class);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195623_playlist.json");
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(intent);
	}

	/**
	 * Fills the trackInfo fields from the item and optional stream info and swaps the progress
	 * dialog for the info dialog; the work is posted to handler so it runs on the UI thread
	 * whichever thread the info task calls back on.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run ()
					{
						removeDialog(3);
						String endl = System.getProperty("line.separator");
						
		   				// A null info, or the shared StreamInfo.empty() instance compared by
		   				// identity, gives a plain title and no stream section.
		   				if (info == null || info == StreamInfo.empty())
   						{
		   					trackInfoTitle = item.title;
    			    		trackInfoShoutcast = "";
		   				}
		   				else // Shoutcast data may be available...
		   				{
		   					// A non-empty song title is placed under the item title after two line
		   					// separators.
		   					if (info.getSongTitle().length() > 0)
		   						trackInfoTitle = item.title + endl + endl + info.getSongTitle();
		   					else
		   						trackInfoTitle = item.title;
		   					
		   					StringBuilder sb = new StringBuilder();
		   					
		   					// A status of 0 reads as offline; any other value as online.
		   					sb.append(getString(info.status != 0
		   						? R.string.metadata_status_online
		   						: R.string.metadata_status_offline));
		   					sb.append(endl);
		   					
		   					sb.append(getString(R.string.metadata_current_listeners,
		   						Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
		   					sb.append(endl);

		   					sb.append(getString(R.string.metadata_peak_listeners,
		   						Integer.valueOf(info.peakListeners)));
		   						sb.append(endl);
		   					
		   					sb.append(getString(R.string.metadata_max_listeners,
		   						Integer.valueOf(info.maxListeners)));
		   					sb.append(endl);
		   					
		   					sb.append(getString(R.string.metadata_bitrate,
		   						Integer.valueOf(info.bitrate)));
		   					
		   					trackInfoShoutcast = sb.toString();
		   				}
						
						// Artist, album and year are always emptied, so onPrepareDialog hides
						// those three sections for every item shown through here.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						differsFromLastBad(item.uri);
					}
				}
			);	
		}
	}
    boolean showingTrackInfo;
	/**
	 * Hands the chosen row to SetRingtoneService when external storage is mounted; live streams,
	 * ringtones on devices without telephony, invalid rows and a missing playlist each end with a
	 * toast instead.
	 */
	private void setRingtoneOrSound (int position, int ringtone_type)
	{
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	AudioItem audio_item = null;
            if (playlist != null)
            {
				// An invalid position leaves audio_item null and reaches the error toast below.
				if (playlist.isValidIndex(position))
					audio_item = playlist.getItem(position);
            	if (audio_item != null)
            	{
        			if (audio_item.type.isLiveStream())
        			{
        	            Toast.makeText(this,
    	                	getString(R.string.unable_to_set_live_stream,
    		                	ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
        				return;
        			}
					// Only the ringtone type is refused without telephony; notification and alarm
					// sounds proceed.
					if (!hasTelephony() && ringtone_type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
            		Intent intent = new Intent(this, SetRingtoneService.class);
            		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audio_item);
            		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
            		startService(intent);
            	}
            	else
            	{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
            	getString(R.string.unable_to_set_no_external_storage,
            		ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the button code it
	 * receives.
	 */
	private void showPermissionDialog (String title,
		DialogInterface.OnClickListener confirm,
		DialogInterface.OnCancelListener cancel)
	{
	    new AlertDialog.Builder(this)
	        .setMessage(title)
	        .setPositiveButton(R.string.ok, confirm)
	        .setNegativeButton(R.string.cancel, confirm)
	        .setOnCancelListener(cancel)
	        .create()
	        .show();
	}

	/**
	 * Applies the shuffle mode to this screen's list and to the service's list, which may be the
	 * same object, then stores its name under PLAYLIST_MODE so getPlaylistMode and later loads
	 * pick it up.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null)
			{
				prefs.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				prefs.commit();
			}
		}
		// Callers from the options menu pass null, so those changes happen without a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Unlike shuffle, the service is updated through setRepeatMode rather than by assigning its
	 * list's field; the value is then stored under REPEAT_MODE, which the PLAYLIST_LOADED handler
	 * reads.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null)
			{
				prefs.putString("REPEAT_MODE", mode.name());
				prefs.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist (Playlist newList)
	{
		// Callers assign playlist before calling, so isSamePlaylist compares the service's list with
		// the new one.
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Identical lists skip the index search; a list that is not even the same playlist
				// makes the method return without replacing the service's list.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newList))
						return;
					// Example: the service stores index 4 but its current item is elsewhere; the
					// item is found at 2 in newList by indexOf, or failing that by uri, and 2
					// becomes newList's index. An index that newList.isValidIndex rejects leaves
					// newList's index unchanged.
					int id = servicePlaylist.getCurrentIndex();
					// If the service's stored index no longer points at its current track, the
					// track is looked up in the new list: first by item, then by uri.
					if (id == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(id),
						audioService.getCurrentItem()))
					{
						// Find the service's track in the new list.
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null)
						{
							id = newList.indexOf(serviceAudioItem);
							if (id == -1)
								id = newList.indexOfUri(serviceAudioItem.uri);
						}
						else
						{
							id = -1;
						}
					}
					if (newList.isValidIndex(id))
						newList.setCurrentIndex(id);
				}
				// The new list inherits the service's playback state whenever the service held any
				// list.
				newList.playbackState = audioService.getState();
			}
			// Reached also when the service held no list, so a fresh service always receives this
			// one.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

    /**
     * Shows pause and hides play only when asked and this screen's list is on the service; for
     * example show_pause true while the service plays another list still shows play. The buttons
     * are looked up lazily.
     */
    private void updatePlayPauseButtons (boolean show_pause)
    {
        show_pause = show_pause && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show_pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show_pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    @Override
	public final void onItemClick (int position)
    {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
    }
    /**
     * Returns true only for a non-null string that is not equal to lastBadHtml; with lastBadHtml
     * null, "x" gives true and null gives false.
     */
    boolean differsFromLastBad(String html)
    {
       	if (html != null)
       	{
       		if (!html.equals(lastBadHtml))
       		{
       			return true;
       		}
       	}
    	return false;
    }
    /**
     * Each entry carries the row index as its item id and the action as its group id: Menu.FIRST
     * for ringtone, +1 notification, +2 alarm, +3 share, +5 track info, which
     * onContextItemSelected decodes.
     */
    @Override
	public final void onCreateItemContextMenu (ContextMenu menu, int listIndex)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(listIndex))
			return;
        AudioItem item = playlist.getItem(listIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(Menu.FIRST + 5, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        if (canSetRingtone)
        {
        	// The ringtone entry needs both the flag and a telephony-capable device.
        	if (hasTelephony())
        		menu.add(Menu.FIRST, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound)
        	menu.add(Menu.FIRST + 1, listIndex, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarmSound)
        	menu.add(Menu.FIRST + 2, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (canShare)
        	menu.add(Menu.FIRST + 3, listIndex, 0, R.string.audio_context_menu_share);
	}
	@Override
	public boolean onContextItemSelected (MenuItem item)
    {
		// The item id carries the row index set by onCreateItemContextMenu.
		int listIndex = item.getItemId();
		// Items whose id is -1 did not come from onCreateItemContextMenu and are passed to the
		// superclass.
		if (listIndex == -1)
			return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
        case Menu.FIRST:
        case Menu.FIRST + 1:
        case Menu.FIRST + 2:
        {
        	// A disabled action still ends at the final return true, so the click is consumed
        	// without doing anything.
        	if (groupId == Menu.FIRST)
        	{
        		if (!canSetRingtone)
        			break;
        	}
        	else if (groupId == Menu.FIRST + 1)
        	{
        		if (!canSetNotificationSound)
        			break;
        	}
        	else if (groupId == Menu.FIRST + 2)
        	{
        		if (!canSetAlarmSound)
        			break;
        	}
        	// Write-settings access is checked first and storage access second; if settings cannot
        	// be written the user is sent to the system screen, and onActivityResult(50) resumes
        	// with requestStoragePermissionAndSet. Menu.FIRST is 1, so group 2 on row 7 becomes
        	// requestStoragePermissionAndSet(2, 7) and a notification sound.
        	if (canWriteSettings())
        	{
        		requestStoragePermissionAndSet(groupId, listIndex);
        		return true;
        	}
        	else
        	{
        		requestWriteSettingsPermission(groupId, listIndex);
        		return true;
        	}
        }
        case Menu.FIRST + 3: // share
        {
        	if (!canShare)
        		break;
        	Intent i = null;
            if (playlist != null)
        	{
        		AudioItem audio_item = playlist.getItem(listIndex);
        		if (audio_item != null)
        		{
                    String shareText = "";
                    
                    shareText = buildNowPlayingText(audio_item);
                    
                    // backup method
                    if (shareText.length() == 0)
                    {
            			shareText = getString(R.string.listening_to,
            				StationNames.getName(this, stationIndex));
                    }

                    i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        		}
        		else
        		{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else
        	{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
            // Both outcomes end in true: a missing intent returns at once after its toast, a
            // started share breaks to the final return.
            if (i != null)
                startActivity(i);
            else
                return true;
            break;
        }
        case Menu.FIRST + 5: // Track Info
        {
        	if (playlist == null)
        		break;
			AudioItem infoItem = playlist.getItem(listIndex);
			if (infoItem == null)
				break;
			infoItem.type.isLiveStream();
			// Only records the item; onPrepareDialog(3) starts the fetch when the progress dialog
			// is shown.
			pendingInfoItem = infoItem;
			showDialog(3);
            break;
        }
        case Menu.FIRST + 10: // Download, then play
        {
        	if (playlist == null)
        		break;
            AudioItem audio_item = playlist.getItem(listIndex);
            if (audio_item == null || !audio_item.isDownloadable() || audio_item.type.isLiveStream())
            	break;
            // Each PendingIntent gets its own request code from IdGenerator.next(). Otherwise
            // getService with flags 0 could return an earlier matching PendingIntent with its old
            // extras.
            int requestCode = IdGenerator.next();
            String title = audio_item.title;
            // The play intent carries the row, player type 3, playlist id, the manager prefix, the
            // title when non-empty, and a PendingIntent for the manager's load intent; it is
            // wrapped into a PendingIntent that the cache service fires after the download.
            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
            	null, this, AudioService.class);
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            if (playlist != null)
            	playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
            	Radio195623_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
            	playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
            Intent loadIntent = Radio195623_PlaylistManager.createLoadIntent(this,
            	"Radio195623_playlist.json");
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
            	PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service == null)
            {
            	Toast.makeText(this, R.string.error_unable_to_start_audio_service,
            		Toast.LENGTH_LONG).show();
            	return true;
            }
            // A bound cache service is called directly; otherwise the service is started with a
            // DOWNLOAD intent carrying the same uri, autoplay flag and PendingIntent.
            if (audioCacheService != null)
            {
            	audioCacheService.download(audio_item.uri, false, true, service);
            }
            else
            {
            	Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
            		getApplicationContext(), AudioCacheService.class);
            	intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audio_item.uri);
            	intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
            	intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", service);
            	startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Downloads without playing; live streams and non-downloadable items fall through to the
        // final return true.
        case Menu.FIRST + 11: // Download
        {
        	if (playlist ==  null)
        		break;
            AudioItem audio_item = playlist.getItem(listIndex);
            if (audio_item == null || !audio_item.isDownloadable() || audio_item.type.isLiveStream())
            	break;
            if (audioCacheService != null)
            {
	            audioCacheService.enqueueDownload(audio_item.uri);
	            return true;
            }
        	Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        	intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audio_item.uri);
        	intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
        	startService(intent);
        	return true;
        }
        case Menu.FIRST + 12:
        {
        	// Cancelling needs the bound cache service; there is no intent fallback as in download
        	// and delete.
        	if (playlist == null || audioCacheService == null)
        		break;
            AudioItem audio_item = playlist.getItem(listIndex);
            if (audio_item == null)
            	break;
            audioCacheService.cancelDownload(audio_item.uri);
        	return true;
        }
        // Both group ids start playback of the row.
        case Menu.FIRST + 13:
        case Menu.FIRST + 14: // Start
			playTrack(listIndex);
			getEventName();
			getActivityTitleForAnalytics();
        	return true;
        case Menu.FIRST + 15: // Pause
    		// Pause and stop act only when the row is the current track of this list on the
    		// service; otherwise the click is consumed without effect.
    		if (audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist())
    			&& playlist.isCurrentIndex(listIndex))
    		{
    			audioService.playerType = 3;
    			audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			startService(intent);
    			return true;
    		}
        	break;
        case Menu.FIRST + 16: // Stop
        	if (audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist())
    			&& playlist.isCurrentIndex(listIndex))
    		{
    			audioService.playerType = 3;
    			audioService.setAutoStart(false);
            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(intent);
            	return true;
    		}
        	break;
        case Menu.FIRST + 17: // Restart
        {
        	// On the service's current track the restart stops playback and resets its cached
        	// progress to 0; on any other row only the progress is reset, and only with a bound
        	// cache service. Every exit from this case ends in returning true.
        	boolean dirty = false;
        	if (audioService != null && playlist != null)
    		{
    			if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
    				playlist.isCurrentIndex(listIndex))
    			{
    				audioService.playerType = 3;
    				audioService.setAutoStart(false);
    				audioService.stopPlayback();
    				if (audioCacheService != null)
    					audioCacheService.setProgress(playlist.getUri(listIndex), 0);
    				dirty = true;
    			}
    			else if (audioCacheService != null)
    			{
    				audioCacheService.setProgress(playlist.getUri(listIndex), 0);
    				dirty = true;
    			}
	        	if (dirty)
	        	{
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            {
				        adapter.notifyDataSetChanged();
				        return true;
		            }
	        	}
    		}
        	break;
        }
        // Deletes the cached file through the bound service, or starts the cache service with a
        // DELETE intent when it is not bound.
        case Menu.FIRST + 18: // Delete
        {
        	if (playlist == null)
        		break;
            AudioItem audio_item = playlist.getItem(listIndex);
            if (audio_item == null)
            	break;
            if (audioCacheService != null)
            {
	            audioCacheService.deleteCachedFile(audio_item.uri);
	            return true;
            }
        	Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
            	getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audio_item.uri);
            startService(intent);
        	return true;
        }
        default:
        	return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * If the refresh item does not exist yet, startProgressWhenReady stays true and
     * onCreateOptionsMenu expands the item later.
     */
    private void startRefreshSpinner ()
	{
        startProgressWhenReady = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }
    /**
     * Also clears the pending flag, so a menu built afterwards will not restart the spinner.
     */
    private void stopRefreshSpinner ()
	{
		if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		startProgressWhenReady = false;
	}
    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, restores the saved
     * scroll position, and then runs any pending auto-play.
     */
    private void refreshList ()
    {
    	if(recyclerView == null)
    		return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this,
                	this,
                	this,
                	playlist,
                	R.layout.audio_list_row_radio195623);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
		        adapter.setPlaylist(playlist);
            }
        }
        // List position lives in the activity-private preferences, separate from the named file
        // that holds shuffle and repeat.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            final int item_index = settings.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(item_index);
        }
        if (playlist != null && audioService != null)
        {
    		if (autoPlayTrack >= 0)
    		{
    			// Only start the track if it won't interrupt this playlist's audio.
		        Playlist servicePlaylist = audioService.getPlaylist();
    			boolean sameAudio = playlist.isSamePlaylist(servicePlaylist);
    			// Auto-play only starts when it cannot cut into this list's audio: the service is
    			// stopped, or paused on another list. A service paused on this list discards the
    			// request without playing.
    			if (audioService.isStopped() ||
    				(audioService.isPaused() && !sameAudio))
    			{
    				playTrack(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
    		}
    		else
    		{
    			if (!pendingAutoPlay)
    				return;
    	        Playlist servicePlaylist = audioService.getPlaylist();
    			boolean sameAudio = playlist.isSamePlaylist(servicePlaylist);
    			if (audioService.isStopped() ||
    				(audioService.isPaused() && !sameAudio))
    			{
	    			playTrack(0);
    			}
    		}
    		pendingAutoPlay = false;
        }
    }
    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the
     * activity-private file used for list position.
     */
    private SharedPreferences getAppPreferences ()
    {
    	return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Precedence: a saved PLAYLIST_MODE, then this screen's list, then the service, then
     * SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode ()
	{
		SharedPreferences settings = getAppPreferences();
		String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
    final static String LIST_INDEX = "listIndex";
    final static String PLAYER_STATE = "playerState";
	final static String CURRENT_TRACK = "currentTrack";
    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) and, when a list exists, its
     * playback state name and current index, all in the activity-private preferences that
     * refreshList reads.
     */
    private void saveListPosition ()
    {
        // save list index so we can restore it on orientation change
        if (layoutManager != null)
		{
			int item_index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (item_index == RecyclerView.NO_POSITION)
				item_index = 0;
			SharedPreferences pListSettings = getPreferences(Context.MODE_PRIVATE);
	        if (pListSettings != null)
	        {
	            SharedPreferences.Editor prefs = pListSettings.edit();
	            if (prefs != null)
	            {
	                prefs.putInt(LIST_INDEX, item_index);
	                if (playlist != null)
	                {
	                    prefs.putString(PLAYER_STATE, playlist.playbackState.name());
			            prefs.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	                }
	                prefs.commit();
	            }
	        }
		}
    }
	/**
	 * Sets the list's current index first, then fetches the row through the adapter; a missing
	 * adapter or row returns early with the index already moved.
	 */
	private void playTrack (int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audio_item = null;
        if (adapter != null)
            audio_item = adapter.getItem(position);
		if (audio_item == null)
			return;
		if (audioService != null)
		{
			// The service receives this list before the play intent so the TRACK_INDEX extra
			// refers to the right playlist.
			audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
        	audioService.setAutoStart(false);
  			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());                        
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // previous title resets when track changes.
            trackTitleView = null;
            if (!serviceBound)
            {
            	bindRequested = true;
            	// Binding with the same intent lets onServiceConnected finish the UI update once
            	// the service is reachable.
            	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
	}
	private boolean isPlayingThisPlaylist ()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean canWriteSettings ()
	{
    	// Before Android 6.0 system settings need no runtime grant, so this is always true there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		return Settings.System.canWrite(this);
    	return true;
	}
    private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
    /**
     * Stores the action and row, then offers the system write-settings screen for this package;
     * its result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission (final int requestCode, final int id)
    {
		pendingRequestCode = requestCode;
		pendingRequestArg = id;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener()
	    {
	    	@Override
	    	public final void onClick (DialogInterface dlg, int item)
	        {
	    		switch (item)
	    		{
	    		case DialogInterface.BUTTON_POSITIVE:
	    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
	    			startActivityForResult(intent, 50);
	    			break;
	    			
	    		case DialogInterface.BUTTON_NEGATIVE:
	    		default:
	    			pendingRequestCode = -1;
	    			pendingRequestArg = -1;
	    			break;
	    		}
	        }
	    };
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
	    {
	    	@Override
	    	public final void onCancel (DialogInterface dlg)
	        {
    			pendingRequestCode = -1;
    			pendingRequestArg = -1;
	        }
	    };
	    showPermissionDialog(title, confirm, cancel);
    }
    private void setTrackTitle (String text)
    {
    	// statusText is kept even when the view is missing, because onSaveInstanceState stores it
    	// and onCreate restores the title from it.
    	statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    private void setCurrentTimeText (String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private String ringtoneTypeName (int ringtone_type)
    {
    	String type_name;
        switch (ringtone_type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            type_name = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
            type_name = getString(R.string.notification_sound);
        	break;
        case RingtoneManager.TYPE_ALARM:
            type_name = getString(R.string.alarm_sound);
        	break;
    	default:
    		// Only the three RingtoneManager types used by this screen have names; any other value
    		// throws.
    		throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        }
        return type_name;
    }
	/**
	 * Does nothing unless the service plays this screen's list; otherwise it sets the title when
	 * none is cached, shows the position or "0:00", restarts the progress loop while playing and
	 * sets the play/pause buttons.
	 */
	private void updatePlaybackUi ()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
	            int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps a single pending progress runnable on this
						// view even when this method runs repeatedly.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise true when the path the
	 * cache service resolves exists on disk.
	 */
	private boolean isCachedFile (String cachePath)
	{
		return audioCacheService != null && cachePath != null && cachePath.length() > 0
			&& new File(audioCacheService.getFilePath(cachePath)).exists();
	}
	private void savePlaylist ()
	{
		// The list itself is not put in the intent; it is handed over through setCurrentPlaylist
		// before the service is started.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.action.SAVE", null, Radio195623.this, Radio195623_PlaylistManager.class);	
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195623_playlist.json");
        Radio195623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	/**
	 * Rebuilds the playlist from resource arrays through the manager: an expander playlist with
	 * shuffle from getPlaylistMode and repeat OFF becomes current, the four array ids travel as
	 * extras, and the manager is asked to save when done. The spinner runs until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist ()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio195623_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195623/radio_playlist_586937_236164_195623";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195623_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195623_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195623_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195623_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195623_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195623_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
	}
	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queuing another
	 * toast.
	 */
	private void showToast (String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString(R.string.Radio195623_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Radio";
	}
	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable ()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}
	/**
	 * Code 50 returns from the write-settings screen; if access is now granted the pending action
	 * continues to the storage-permission step, otherwise it is abandoned.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
    	if (requestCode == 50)
    	{
    		if (canWriteSettings())
    		{
        		if (pendingRequestCode != -1 && pendingRequestArg != -1)
        			requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
    		}
    		else
    		{
    			pendingRequestCode = -1;
    			pendingRequestArg = -1;
    		}
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed ()
    {
		super.onBackPressed();
    }
    /**
     * Play, pause and stop go straight to the service; previous and next go to the service only
     * when it plays this list, and otherwise move this list's index and redraw.
     */
    @Override
    public void onClick (View view)
    {
    	if (view == null)
    		return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio195623.this, audioService.getClass());                        
                // Playback starts at the list's current index, or 0 without a list.
                int trackIndex = 0;
                if (playlist != null)
                	trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio195623.this, audioService.getClass());                        
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio195623.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
        	if (isPlayingThisPlaylist())
        	{
                Intent intent = new Intent(audioService.getPreviousAction(),
					null, Radio195623.this, audioService.getClass());
                startService(intent);
        	}
        	else if (playlist != null)
    		{
	        	playlist.previous();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
			        adapter.notifyDataSetChanged();
	            }
    		}
    		else
    		{
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        }
        else if (id == R.id.next)
        {
        	if (isPlayingThisPlaylist())
        	{
                Intent intent = new Intent(audioService.getNextAction(), null, Radio195623.this, audioService.getClass());
                startService(intent);
        	}
        	else if (playlist != null)
    		{
	        	playlist.next(Playlist.AdvanceReason.MANUAL);
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
			        adapter.notifyDataSetChanged();
	            }
    		}
    		else
    		{
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        }
        else if (id == R.id.indicator_shuffle)
        {
			// Any saved mode other than SEQUENTIAL counts as on, so one click always lands on a
			// definite state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        }
        else if (id == R.id.indicator_repeat)
        {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no list the cycle starts from
			// OFF.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(com.renbelix.narodnamuzika.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(com.renbelix.narodnamuzika.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(com.renbelix.narodnamuzika.R.string.repeat_is_off));
				break;
			default:
				break;
			}
        }
    }
	/**
	 * Keeps or removes the share action by showShareAction, keeps the refresh action only when
	 * needRefresh is set, and replays a spinner request that came in before the menu existed.
	 */
	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
    	if (showShareAction)
		{
			// Share menu item
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null)	
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
        if (needRefresh)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady)
        		startRefreshSpinner();
        }
        else
        {
        	refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad ()
    {
    	super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running info fetch and stops blinking before the activity goes; audioService is
     * dropped here rather than in onServiceDisconnected.
     */
    @Override
    protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingInfoItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    	audioService = null;
        super.onDestroy();
    }
    /**
     * The shuffle items leave handled false, so the superclass also sees them after the mode has
     * changed.
     */
    @Override
	public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
        	{
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        	}
        	break;
        case R.id.refresh:
        	{
        		saveListPosition();
        		expandPlaylist();
        		getEventName();
        		getActivityTitleForAnalytics();
                handled = true;
        		break;
        	}
        case R.id.repeat_mode_all:
        	if (playlist != null)
        	{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	           	handled = true;
        	}
			break;
        case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
	           	handled = true;
			}
			break;
        case R.id.repeat_mode_single:
        	if (playlist != null)
        	{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	           	handled = true;
        	}
			break;
        case R.id.share:
        {
            String shareText = "";
            // The service's now-playing text is shared unless it is empty or the no_track string;
            // a shareable uri of its current item is appended. Without a current track on the
            // service, the list's current item is formatted instead.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                	shareText = getString(R.string.listening_to, text);
                AudioItem serviceItem = audioService.getCurrentItem();
            	if (serviceItem != null)
            	{
            		if (serviceItem.hasShareableUri())
            		{
            			if (shareText.length() > 0)
            				shareText += " ";
            			shareText += serviceItem.uri;
            		}
            	}
            }
    		else if (playlist != null && playlist.getCurrentIndex() != -1)
    		{
				shareText = buildNowPlayingText(playlist.getCurrentItem());
    		}

            // backup method
            if (shareText.length() == 0)
            {
    			shareText = getString(R.string.listening_to,
    				StationNames.getName(this, stationIndex));
            }

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(i);
            handled = true;
        	break;
       	}
    	case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
        case R.id.stop:
        	{
        		if (audioService != null)
            	{
                	Intent intent = new Intent(audioService.getStopAction(), null, Radio195623.this, audioService.getClass());                        
                    startService(intent);
            	}
                handled = true;
        	}
        	break;
        default:
        	break;
		}
        if (!handled)
        {
        	if (super.onOptionsItemSelected(item))
        		handled = true;
        }
		return handled;
    }
	/**
	 * Saves the scroll position on every pause so refreshList can restore it after recreation.
	 */
	@Override
	protected void onPause ()
    {
    	super.onPause();
        saveListPosition();
        activityRetained = false;
    }
	/**
	 * For id 2, fills each section of the info dialog and hides heading, line and text of any
	 * empty section. For id 3, starts the fetch for pendingInfoItem: stream metadata for live
	 * streams, asset metadata for bundled files, remote metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
    	super.onPrepareDialog(id, dialog);
    	if (id == 2)
    	{
    		// Skipped after the dialog was dismissed or before its view exists.
    		if (!showingTrackInfo || trackInfoView == null)
    			return;
    		// Info for selected audio item
   			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
   				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
   					? trackInfoTitle
  					: getString(R.string.track_has_no_title));
			// Artist info
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
   			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
   				if (heading != null)
					heading.setVisibility(View.VISIBLE);
   				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleText != null)
				{
					titleText.setText(trackInfoArtist);
					titleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
   				if (heading != null)
					heading.setVisibility(View.GONE);
   				if (line != null)
					line.setVisibility(View.GONE);
				if (titleText != null)
					titleText.setVisibility(View.GONE);
			}
			// Album info
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
   			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
   				if (heading != null)
					heading.setVisibility(View.VISIBLE);
   				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleText != null)
				{
					titleText.setText(trackInfoAlbum);
					titleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
   				if (heading != null)
					heading.setVisibility(View.GONE);
   				if (line != null)
					line.setVisibility(View.GONE);
				if (titleText != null)
					titleText.setVisibility(View.GONE);
			}
			// Year info
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
   			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
   				if (heading != null)
					heading.setVisibility(View.VISIBLE);
   				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleText != null)
				{
					titleText.setText(trackInfoYear);
					titleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
   				if (heading != null)
					heading.setVisibility(View.GONE);
   				if (line != null)
					line.setVisibility(View.GONE);
				if (titleText != null)
					titleText.setVisibility(View.GONE);
			}
			// Shoutcast info
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
   			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
   				if (heading != null)
					heading.setVisibility(View.VISIBLE);
   				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleText != null)
				{
					titleText.setText(trackInfoShoutcast);
					titleText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
   				if (heading != null)
					heading.setVisibility(View.GONE);
   				if (line != null)
					line.setVisibility(View.GONE);
				if (titleText != null)
					titleText.setVisibility(View.GONE);
			}
			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
   			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
   				if (heading != null)
					heading.setVisibility(View.VISIBLE);
   				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (titleText != null)
				{
					titleText.setText(trackInfoDescription);
					titleText.setVisibility(View.VISIBLE);
					// restore the saved scroll position
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						scroll.post(
							new Runnable()
							{
								@Override
								public final void run ()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else
			{
   				if (heading != null)
					heading.setVisibility(View.GONE);
   				if (line != null)
					line.setVisibility(View.GONE);
				if (titleText != null)
					titleText.setVisibility(View.GONE);
			}
    	}
    	else if (id == 3)
    	{
			final AudioItem infoItem = pendingInfoItem;
    		if (infoItem != null)
    		{
    			if (infoItem.type.isLiveStream())
    			{
    				// Retrieve metadata from the stream
            		if(differsFromLastBad(infoItem.uri))
		    		{
	    				pendingInfoItem = infoItem;
	    				StreamInfoTask task = new StreamInfoTask(
	    					new TrackInfoTask.Listener()
						{
	    						@Override
							public final void onTrackInfo (StreamInfo streamInfo)
	    						{
	    							showTrackInfoDialog(infoItem, streamInfo);
	    						}
	    					}
	    				);
	    				infoTask = task;
	    				task.execute(new String[]{ infoItem.uri });
	    				return;
		    		}
    				showTrackInfoDialog(infoItem, StreamInfo.empty());
    				return;
    			}
    			pendingInfoItem = infoItem;
    			TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo (StreamInfo streamInfo)
					{
						showTrackInfoDialog(infoItem, streamInfo);
					}
				};
    			// Bundled assets are read through an AssetInfoTask. Every other item goes to a
    			// RemoteInfoTask with its uri.
    			if(infoItem.isAsset())
    			{
    				AssetInfoTask task = new AssetInfoTask(listener);
    				infoTask = task;
    				try
    				{
	    				String fileName = infoItem.uri;
	    				String folder = (playlist != null) ? playlist.folder : null;
	    				// Assets are opened at folder/uri when the list has a non-empty folder,
	    				// otherwise at the bare uri.
	    				String storage_path = folder != null && !"".equals(folder)
	    					? folder + "/" + fileName
	    					: fileName;
	    				task.execute(new AssetFileDescriptor[]{ getAssets().openFd(storage_path) });
	    				return;
    				}
    				catch(IOException e)
    				{
    					// A failed open still ends in the info dialog, built from the item alone
    					// with null info.
    					e.printStackTrace();
    					infoTask = null;
    					pendingInfoItem = null;
    					if (handler != null)
    					{
				    		handler.post(
				    			new Runnable()
								{
				    				@Override
									public final void run ()
				    				{
				    					showTrackInfoDialog(infoItem, null);
									}
				    			}
				    		);
    					}
    					return;
    				}
    			}
    			RemoteInfoTask task = new RemoteInfoTask(listener);
    			infoTask = task;
    			task.execute(new String[]{ infoItem.uri });
    			return;
    		}
			// No pending item: the progress dialog is removed again, posted so it happens after
			// onPrepareDialog returns.
			if (handler != null)
			{
				handler.post(
					new Runnable()
					{
						@Override
						public final void run ()
						{
							removeDialog(3);
						}
					}
				);
			}
    	}
	}
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
    /**
     * Codes 1, 2 and 3 mirror the action codes used when requesting; a grant runs the action on
     * the stored row, a denial does nothing, and the pending values are cleared either way.
     */
    @Override
	public void onRequestPermissionsResult (int requestCode,
		String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    	case 1:
    	{
            if (grantResults.length > 0
            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        		setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
    	}
    	break;
    	
    	case 2:
    	{
            if (grantResults.length > 0
            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        		setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
    	}
    	break;
    	
    	case 3:
    	{
            if (grantResults.length > 0
            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        		setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
    	}
    	break;

    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
    }
    /**
     * Only for expandable lists: a manager status of EXPANDED triggers a fresh expansion, SAVED
     * reloads the file with a one-day age limit, any other status does nothing.
     */
    @Override
	protected void onRestart ()
	{
		super.onRestart();
		
        if (playlistExpandable)
        {
        	AdManager.refresh();
			PlaylistStatus status = Radio195623_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistService(86400000L);
			}
        }
	}
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
	protected void onResume ()
    {
    	super.onResume();
	}
    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
    	activityRetained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Stores info-dialog state and UI flags; the dialog's scroll offset is captured only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
    	super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null)
        {
        	View title = trackInfoView.findViewById(R.id.scrollview);
        	if (title != null)
        	{
        		trackInfoScrollY = title.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
    	outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the playback service with a START intent unless bound or binding, binds the cache
     * service unless bound, registers the three receivers once each through localBroadcastManager,
     * which onCreate must already have set, and refreshes the playback UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
        	Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Unlike the playback bind there is no in-flight flag here, so only cacheBound
			// prevents a second bind.
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195623.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        updatePlaybackUi();
	}
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, stops the progress loop and
     * forgets cached views so they are looked up again.
     */
    @Override
	protected void onStop()
    {
    	super.onStop();
    	
        if (playlistExpandable) {
            if (!Radio195623_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
        	unbindService(playbackConnection);
        	serviceBound = false;
        	bindRequested = false;
        }
        if (cacheBound)
        {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();	
    }
    @Override
    protected void onUserLeaveHint ()
    {
    }
    @Override
    protected void setContentView ()
    {
		// Supplies the audio_main layout that the superclass installs and whose views onCreate
		// looks up.
		setContentView(R.layout.audio_main);
    }
    /**
     * Order matters: the broadcast manager is set first for onStart, the controls stub is inflated
     * before the buttons are looked up, and the recycler is set up before any refreshList call.
     */
    @Override
	public void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195623_activity_title);
		
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
	        controls.setLayoutResource(R.layout.radio_controls);
	        // With View.NO_ID the inflated controls keep the id from their own layout.
	        controls.setInflatedId(View.NO_ID);
        	// If inflation yields nothing the stub is hidden so the controls area takes no space.
        	if (controls.inflate() == null)
        	{
        		controls.setVisibility(View.GONE);
        	}
		}

    	if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
        
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is assumed present in the layout; later methods call it without a null
		// test.
		recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);
		
		// A restored pendingInfoItem marks the state as expired, which makes the load below use an
		// age limit of 0.
		boolean expired = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            	expired = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The auto-play extra is honoured only on first creation, so a rotation does not replay
        // it.
        if (intent != null && savedInstanceState == null)
        {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // With the manager idle, an expandable list is loaded through the manager and arrives by
        // broadcast, while a non-expandable one is built here from the resource arrays and shown
        // at once.
        if (!Radio195623_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
			    			R.array.Radio195623_track_types, R.array.Radio195623_track_files);
			if (playlistExpandable)
		    {
				needRefresh = true;
        		loadPlaylistService((showingTrackInfo || expired)
        			? 0L
        			: 86400000L);
		    }
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195623/radio_playlist_586937_236164_195623";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
	    			R.array.Radio195623_track_files,
	    			R.array.Radio195623_track_titles,
	    			R.array.Radio195623_track_descriptions,
	    			R.array.Radio195623_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
        }
		else
		{
			// The manager is busy, so no new request is sent; expandable and needRefresh are
			// computed only on first creation, and the spinner is shown while an expansion is
			// running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Radio195623_track_types, R.array.Radio195623_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio195623_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
			displayRotation = display.getRotation();
        
		applyThemeColors(-1);
	}
    /**
     * Id 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog; its OK and
     * cancel both clear showingTrackInfo. Id 3 is the indeterminate progress dialog, whose cancel
     * stops a running info task and removes the dialog.
     */
    @Override
	protected Dialog onCreateDialog (int id)
	{
        if (id == 2)
        {
            // Track info for a local player object
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, 
                	new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick (DialogInterface dialog, int which)
                    {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(
                	new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialog)
                    {
                    	showingTrackInfo = false;
                    }
                })
                .create();
        }
        else if (id == 3)
    	{
    		// wait for track info
    		ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						// Without a running task the cancel leaves pendingInfoItem and the dialog
						// as they are.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
					        pendingInfoItem = null;
							removeDialog(3);
						}
					}
				}
			);
			return dialog;
    	}
        return super.onCreateDialog(id);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
