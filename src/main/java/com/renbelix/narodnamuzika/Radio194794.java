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
 * Serves as its own click listener for the play, pause and stop buttons, and as both listeners
 * that refreshPlaylistAdapter passes to PlaylistAdapter, so row taps arrive in onItemClick and row
 * menus are built in onCreateItemContextMenu.
 */
public class Radio194794
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Saved playlist file name sent with every LOAD, SAVE and EXPAND request to the playlist
	 * manager, and with the load intent attached to download-and-play requests; it is
	 * package-private, unlike the other constants.
	 */
	static final String DEFAULT_PLAYLIST_FILE = "Radio194794_playlist.json";
	
	/**
	 * Permission request codes that also select the sound type: setRingtoneWithPermission and
	 * onRequestPermissionsResult map 1 to a ringtone, 2 to a notification sound and 3 to an alarm
	 * sound.
	 */
	private static final int REQUEST_AUDIO_PERMISSIONS = 1;
	private static final int REQUEST_WRITE_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_PERMISSIONS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the parked ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Ids for the managed dialogs: showDialog creates each through onCreateDialog once and fills
	 * it in onPrepareDialog every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Player type stamped on the audio service and on play intents whenever this activity hands
	 * its playlist over.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable delegates to it with the key "material".
	 */
	private static ParentChecker sParentChecker = new ParentChecker();
	
	/**
	 * Stays -1 until onCreate takes StationNames.getDefaultIndex; the station name it selects is
	 * the share text used when no track text can be built.
	 */
	int stationIndex = -1;
	private int toolbarColor;
	/**
	 * A ringtone request parked while permissions are sought: pendingPermissionType holds one of
	 * the codes 1 to 3 and pendingTrackIndex the playlist position; both return to -1 when the
	 * request finishes, is refused or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Start values replaced in applyToolbarColors, toolbarTextColor from the swatch or toolbar
	 * theme and iconColor from the theme accent.
	 */
	private int toolbarTextColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBinding is raised when bindService is called and, together with serviceBound, keeps
	 * onStart from binding a second time while a connection is pending; onStop resets both only
	 * when the binding had connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Visibility applied on the next blink tick; the blink runnable flips it each time it runs.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when there is none; the service
	 * connection or refreshPlaylistAdapter plays it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track info dialog, filled by setTrackInfo and saved and
	 * restored with the instance state so a recreated activity can show the dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info a background task is fetching; set while the progress dialog is up, cleared
	 * when the task reports back or is cancelled, and saved so onCreate can tell that a fetch was
	 * under way.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from and saved to the instance state under "LastBad7Html"; isNewBadHtml compares a
	 * stream URI against it to choose between fetching stream info and showing the dialog without
	 * it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the list comes from the playlist manager instead of
	 * being built in place; it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts as soon as both the playlist and the service are ready;
	 * onCreate clears it and each place that acts on it resets it afterwards.
	 */
	private boolean autoPlayOnLoad;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved with the
	 * instance state and compared with the no-track string before titles are blanked.
	 */
	private String statusText;
	/**
	 * refreshNeeded keeps the refresh item in the options menu; refreshInProgress records an
	 * expansion started before that menu item existed, so onCreateOptionsMenu can show its
	 * progress once the item is created.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean refreshNeeded;

	/**
	 * True from showTrackInfo until the info dialog is closed or cancelled; onCreate also reads it
	 * to request the saved playlist with a max age of 0.
	 */
	boolean trackInfoShowing;
	private Playlist playlist;
	private CacheLoader cacheStatusTask;
	private SeekBar currentSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * On connect, takes the service out of the binder, redraws the controls, and reconciles the
	 * two playlists before acting on any pending autoplay request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			
			// A service that is already paused on this playlist gets the blinking time display
			// right away.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}
			
			// A service with no tracks receives this playlist; one holding the same playlist keeps
			// its own instance, which this activity and its adapter adopt so both follow the
			// service's current index; a service on another playlist is left untouched.
			if (playlist != null && audioService != null)
			{
				// Did the playlist change while the service wasn't bound?
				Playlist newPlaylist = audioService.getPlaylist();

				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(newPlaylist))
				{
					playlist = newPlaylist;
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
				
				// A launch request wins over autoPlayOnLoad, and both flags are consumed here, so
				// a later reconnect does not start playback again. Nothing plays if the adapter is
				// not set yet, because playTrack looks the item up through it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad)
				{
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last value after a disconnect; onDestroy is where it is
			// cleared.
			serviceBound = false;
		}
	};
	
	/**
	 * Gives direct access to the cache service for the download, cancel, progress and delete menu
	 * actions and for CacheSyncTask; without a binding, most of those actions send intents to the
	 * service instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio194794_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStatusTask = null;
		}
	};
	
	/**
	 * While the service is paused the elapsed-time view blinks: each tick shows the view if
	 * blinkVisible was set and hides it otherwise, then flips the flag; stopBlinking halts the
	 * timer and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Once-a-second refresh of the seek bar and elapsed time that reposts itself only while the
	 * service reports playing, so it stops by itself after a pause or stop. A position of -1 shows
	 * 0:00. refreshPlaybackUi starts it and onStop removes it.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (currentSeekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						currentSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						currentSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentSeekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Registered in onStart for the ringtone service's set and error actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop; it returns at
	 * once unless the service holds this activity's playlist, so playback started from another
	 * screen does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a missing or unknown name, so the service has to send one
				// of the PlaybackState constant names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Playing:
					refreshPlaybackUi();
					updatePlayControls(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayControls(false);
					startBlinking();
					break;
				// A stop clears the title only when it is set and is not already the no-track
				// string, and brings the play button back in place of pause.
				case Stopped:
					resetProgress();
					updatePlayControls(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing swaps in the pause button, shows the service's now-playing text and
				// zeroes the progress before the new track starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					stopBlinking();
					if (currentSeekBar != null) {
						currentSeekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Every state change redraws all rows, not just the row of the affected track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// Without the extra the position reads 0, which shows as the start of the track.
				if (currentSeekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					currentSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no-track string; a non-empty one is replaced by a blank
				// title while the service is stopped and the current title is set to something
				// other than that string.
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Only a present error message replaces the title; a broadcast without one leaves
				// the title as it is.
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and goes to the service, a failed load starts an expansion, and an expansion error ends
	 * the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tests whether the service held
				// nothing or the previous copy of this playlist; only in that case is the new list
				// set on the service below.
				boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist gets the saved repeat mode (OFF when none is saved) and the
				// shuffle mode from getPlaylistMode, whatever it held before.
				String savedRepeat = getPlayerPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio194794_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist compares the service's list with this.playlist, which
					// was just set to the new list; refreshPlaylistAdapter may then autoplay from
					// it, and savePlaylistFile hands it to the manager as its current playlist
					// before saving.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylistFile();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					refreshPlaybackUi();
					// Resumes the blink when the service is paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file could not be loaded, the playlist is expanded from its
				// resource arrays instead.
				Radio194794.this.expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as PLAYLIST_LOADED except that the repeat mode resets to OFF instead of
				// coming from preferences, nothing is saved here because the EXPAND request
				// already sets SAVE_AFTER_EXPANDING, and the refresh indicator is hidden whether
				// or not a playlist arrived.
				boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio194794_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				hideRefreshItem();
			} else if ("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING changes the screen, by hiding the refresh indicator.
				String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass over the playlist that checks the cache service's flags against the files on
	 * disk and the audio service's playback, returning whether it changed anything; it reaches the
	 * activity's fields through activity, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio194794 activity;

		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Queued downloads are resubmitted only when NetworkState allows downloading.
				boolean queueAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean audioServicePlaylistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds a different playlist, AudioItem.empty() is the item
					// each row is compared with.
					AudioItem audioServiceItem = (audioServicePlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
					AudioCacheService cacheService = activity.cacheService;
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isAudioServiceItem = item.isSameAs(audioServiceItem);

							// Two repairs keep the downloaded flag in step with the disk: a
							// flagged item whose file is gone loses the flag, and an item in state
							// DOWNLOADED without the flag gains it if the file exists or drops to
							// NONE if it does not.
							if (activity.cacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								if (cacheItem.downloaded)
								{
									boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

									if (!fileExists)
									{
										cacheService.setDownloaded(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

									if (fileExists)
									{
										cacheService.setDownloaded(key, true);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items go back into the download queue when allowed,
								// except live streams and items that are not downloadable.
								if (queueAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Make sure this file isn't marked playing or streaming if it
									// isn't actually playing or the audio service isn't attached
									// to the correct playlist.
									if (!audioServicePlaylistMatch || !isAudioServiceItem)
									{
										cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item is updated last, so its status here
							// overrides any set above: STREAMING or PLAYING while playing, PAUSED
							// while paused; a stopped current item keeps whatever status it had.
							if (audioServicePlaylistMatch && isAudioServiceItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file-flag repairs run; QUEUED, PLAYING and
					// STREAMING states are left as they are.
					AudioCacheService cacheService = activity.cacheService;
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;

							if (activity.cacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.downloaded)
								{
									boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

									if (!fileExists)
									{
										cacheService.setDownloaded(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

									if (fileExists)
									{
										cacheService.setDownloaded(key, true);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(changed);
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled; onStop
		 * cancels the task.
		 */
		protected final void onPostExecute(Object returnValue)
		{
			Boolean changed = (Boolean) returnValue;
			if (!this.isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds share text from the item's metadata. Example: title "Song", artist "A", album "B" and
	 * a shareable URI "u" give "Song (A, B) u"; with only an album it becomes "Song (B)". An item
	 * without a title uses its URI, and a null item or one with neither gives an empty string; the
	 * result always goes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.hasShareableUri()) {
					String url = item.uri;
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += url;
				}
				nowPlaying = trackTitle;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Parks the request first so the permission callback can finish it. With storage write
	 * permission granted, it sets the sound at once, mapping 1, 2 and 3 to ringtone, notification
	 * and alarm, and clears the parked fields; otherwise it shows a rationale dialog or asks
	 * straight away, and onRequestPermissionsResult completes the request.
	 */
	private void setRingtoneWithPermission(int permissionType, final int itemIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasPermission = ContextCompat.checkSelfPermission(this, permission);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						// showPermissionDialog hands this listener to both buttons, so the button
						// id decides: positive requests the permission with the parked type as
						// request code, and anything else drops the request.
						switch (button) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio194794.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt, positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			switch (permissionType) {
			case REQUEST_AUDIO_PERMISSIONS:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_PERMISSIONS:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSIONS:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Parks the request, then offers the system screen that grants write-settings access to this
	 * package; onActivityResult checks canWriteSettings again and, if access was granted,
	 * continues with setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int permissionType, final int itemIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = itemIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt, positiveListener, cancelListener);
	}

	/**
	 * A tap on a row plays that track; a negative index is ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the playlist position as its item id and its action as the group id,
	 * which onContextItemSelected reads back. Entries appear only for a valid position and only
	 * when their allowed flag is set, and the ringtone entry also needs a phone radio according to
	 * hasTelephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194794_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		 String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		 return classNames;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Handles only the write-settings screen: when access is now granted and a request is parked,
	 * the request resumes; when access is still refused, the parked request is dropped. The base
	 * class receives every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the service as start intents and need a bound service;
	 * previous and next control the service only when it holds this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
		case R.id.play:
			// Play hands this playlist to the service and asks it to start at the playlist's
			// current index, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// getPlaylistMode reports.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
			// cycle starts from OFF, so the first click chooses ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				return;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position; an id of -1 goes straight to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1-4 and 6 come from this activity's menu, 11-19 from the playlist adapter's menu
		switch (item.getGroupId()) {
		case 6:
			// Parks the item and shows the progress dialog; onPrepareDialog picks the task that
			// fetches its info.
			if (this.playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(Radio194794.DIALOG_PROGRESS);
				}
			}
			return true;
		case 1:
			// On API 23 and later the write-settings grant comes first; once it is held, the
			// storage permission step follows and may prompt again.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					this.setRingtoneWithPermission(REQUEST_AUDIO_PERMISSIONS, position);
				} else {
					requestWriteSettingsPermission(REQUEST_AUDIO_PERMISSIONS, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					this.setRingtoneWithPermission(REQUEST_WRITE_PERMISSIONS, position);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSIONS, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					this.setRingtoneWithPermission(REQUEST_ALARM_PERMISSIONS, position);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareAllowed) {
				int errorMessage = 0;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String nowPlaying = buildNowPlayingText(trackItem);
						// If the text comes out empty, the share falls back to naming the station.
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				}
				
				if (errorMessage != 0) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			}
			break;
		// Download, then play: the play request becomes a PendingIntent for AudioService carrying
		// the position, the playlist id, the manager prefix and a second PendingIntent that
		// reloads the saved playlist file, and it is attached to the download. Each PendingIntent
		// gets a fresh IdGenerator request code, so two requests do not resolve to the same
		// PendingIntent.
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194794_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					}
					Intent loadIntent = Radio194794_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service gets the request directly; otherwise a DOWNLOAD intent
					// carries the same URI and autoplay intent.
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false, true, autoplayIntent);
					} else {
						Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(serviceIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Queues a download without autoplay, skipping live streams and items that are not
		// downloadable.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.enqueueDownload(audioItem.uri);
						return true;
					}
					else {
						Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the entry ends as handled with
			// no action.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both play the track at that position.
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only on the service's current track of this same playlist, and
			// turn autostart off before sending the intent.
			if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
			break;
		case 18:
			// Resets the item's saved progress to 0, first stopping playback when it is the
			// service's current track; the list redraws only when something changed.
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(this.playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(this.playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deleting goes through the bound cache service or, without one, a DELETE
					// intent.
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					else {
						Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
						return true;
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Entries whose condition failed end here and still count as handled.
		return true;
	}

	/**
	 * Builds the screen, restores the saved state, reads the launch extras once, and either starts
	 * loading the playlist through the manager or builds it at once; binding and receivers wait
	 * for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194794_activity_title);

		// The control bar is a ViewStub filled with radio_controls; setInflatedId(View.NO_ID)
		// keeps the root id of the inflated layout in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean alreadyGrabbingTrackInfo = false;
		// A saved pendingTrackItem means an info fetch was running; alreadyGrabbingTrackInfo then
		// makes the playlist request below use a max age of 0.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			alreadyGrabbingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras count only on a fresh start, so recreation does not replay the
		// AutoPlayTrack request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;

		// With the manager idle, an expandable playlist is requested from the saved file with a
		// max age of one day (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 while track info is
		// showing or being fetched, and the answer arrives through PlaylistManagerReceiver.
		// Otherwise the list is built from the resource arrays and shown straight away.
		if (!Radio194794_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194794_track_types, R.array.Radio194794_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				
				long maxFileAgeMillis = trackInfoShowing || alreadyGrabbingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistFile(maxFileAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194794/radio_playlist_586937_236164_194794";
				Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio194794_track_files, R.array.Radio194794_track_titles, R.array.Radio194794_track_descriptions, R.array.Radio194794_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = this.getClass().getName();
				playlist = loadedExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy: nothing new is started, the flags are recomputed only on a
			// fresh start, and the refresh indicator is shown while an expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194794_track_types, R.array.Radio194794_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			if (Radio194794_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume controls go to media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The display rotation at creation is kept in lastRotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates each managed dialog once; the track info view is kept in trackInfoView so
	 * onPrepareDialog can fill it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					trackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					trackInfoShowing = false;
				}
			})
			.create();
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog builds it again through onCreateDialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(Radio194794.DIALOG_PROGRESS);
					}
				}
			});
			return progressDialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * The share item is forced onto the action bar when shareMenuShown and removed otherwise. The
	 * refresh item stays only when refreshNeeded; its stored reference lets updateRefreshItem and
	 * hideRefreshItem expand and collapse its action view, and a refresh begun before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference kept since binding.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Items the switch does not mark as handled go on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the list position and playback state before a new expansion replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			String nowPlaying = "";
			// Share text prefers the service's now-playing text plus the current item's shareable
			// URI, then the playlist's current item through buildNowPlayingText, and last the
			// station name when both give nothing.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying += getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					String url = currentItem.uri;
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(track);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Leaving the screen stores the first fully visible row and the playlist state;
	 * refreshPlaylistAdapter later restores the scroll from that row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// Each optional section, made of heading, divider line and text, is shown only when its
		// text is non-empty and set to GONE otherwise; the title falls back to track_has_no_title.
		case DIALOG_TRACK_INFO:
			if (trackInfoShowing && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the description has been laid out,
							// restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_PROGRESS:
			// Picks the fetcher by item kind: live streams use StreamInfoTask unless the URI
			// equals lastBadHtml, which shows the dialog with empty stream info; assets go to
			// AssetInfoTask; anything else goes to RemoteInfoTask. Each callback ends in
			// showTrackInfo or dismissTrackInfoProgress.
			AudioItem currentItem = pendingTrackItem;
			if (currentItem != null)
			{
				final AudioItem item = currentItem;
				if (currentItem.type.isLiveStream())
				{
					if (isNewBadHtml(currentItem.uri))
					{
						pendingTrackItem = currentItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							public final void onTrackInfoFailed()
							{
								dismissTrackInfoProgress();
							}
						};

						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingTrackItem = currentItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}

					public final void onTrackInfoFailed()
					{
						dismissTrackInfoProgress();
					}
				};
				
				if (currentItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;

					try
					{
						AssetFileDescriptor fileDescriptor;
						String filePath = item.uri;
						// Asset paths are relative to the playlist folder when it has one: folder
						// "f" and uri "a.mp3" open "f/a.mp3".
						String assetFolder = playlist != null ? playlist.folder : null;

						if (assetFolder != null && !"".equals(assetFolder))
						{
							filePath = assetFolder + "/" + filePath;
						}

						fileDescriptor = this.getAssets().openFd(filePath);
						task.execute(new AssetFileDescriptor[] { fileDescriptor });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						// Removing the dialog and showing the toast are posted, so they run after
						// this preparation returns.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(Radio194794.DIALOG_PROGRESS);
									Toast.makeText(Radio194794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, the empty progress dialog is removed on a later pass of the
			// handler.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(Radio194794.DIALOG_PROGRESS);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Completes the parked ringtone request when the first result is a grant; the parked fields
	 * are cleared for every request code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_AUDIO_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Returning to an expandable playlist: status EXPANDED starts a new expansion and SAVED
	 * reloads the saved file with a one-day max age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio194794_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				long maxFileAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylistFile(maxFileAgeMillis);
				return;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys match those read in onCreate. The dialog's scroll offset is read from the view only
	 * while the dialog shows; otherwise it is not written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the player type preference, binds the audio service with a START intent and the cache
	 * service, and registers the three local receivers; each step is guarded, so a repeated start
	 * does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// On the first start audioService is still null, so this does nothing; the connection
		// callback makes the same call once the service is bound.
		refreshPlaybackUi();
	}
	
	/**
	 * Counterpart of onStart: saves an expandable playlist unless the manager is saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
	 * stops the ticker and the blink.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio194794_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressTicker);
		}
		// Dropping these view references makes the next update look them up again and makes
		// refreshPlaybackUi read the title anew.
		trackTitleView = null;
		currentSeekBar = null;
		stopBlinking();
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackground, int swatchText) {
		// A background of -1 means no swatch colour; the swatch text colour still goes to
		// applyToolbarColors.
		if (swatchBackground != -1) {
			toolbarColor = swatchBackground;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Radio" + "_event").toLowerCase();
	}
	
	/**
	 * Publishes a freshly built playlist with this screen's path, shuffle mode, repeat OFF and
	 * owner class as the manager's current playlist, then sends EXPAND with the four resource
	 * array ids and asks for a save into DEFAULT_PLAYLIST_FILE afterwards. The result comes back
	 * as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194794_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194794/radio_playlist_586937_236164_194794";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio194794_PlaylistManager.setCurrentPlaylist(newPlaylist);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194794_track_files);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194794_track_titles);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194794_track_descriptions);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194794_track_types);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		updateRefreshItem();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
	 * position stored under listIndex, then serves a pending autoplay request.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194794);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			// The launch track plays only when the service is stopped, or paused on a different
			// playlist; a service paused on this same playlist keeps its position, and the request
			// is dropped.
			if (autoPlayTrack >= 0) {
				boolean playNewList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playNewList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnLoad) {
					return;
				}

				// Start the first track if the service is stopped, or paused on another playlist
				boolean playNewList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playNewList)) {
					playTrack(0);
				}
			}
			
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position goes to
	 * getPreferences instead.
	 */
	private SharedPreferences getPlayerPrefs() {
		return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * A saved mode wins; without one, the local playlist's mode is used, then the service's, then
	 * SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and commits it so getPlaylistMode returns it from then on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null) {
			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist != null) {
				newPlaylist.shuffleMode = shuffleMode;
			}
		}
		SharedPreferences prefs = this.getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * The service takes the mode through setRepeatMode and the local playlist through its field;
	 * the saved value is what PLAYLIST_LOADED applies to a loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Called from the fetch callbacks; the fetch state is cleared at once, and the dialog swap is
	 * posted to the handler created with the activity on its thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Radio194794.DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Only the StreamInfo.empty() instance itself counts as no info, since the test compares
	 * references. Example: item "Radio X" with song "Y" gives a title of "Radio X", two line
	 * breaks, then "Y"; an empty song title leaves just "Radio X". Any non-zero status reads as
	 * online, and artist, album and year are always blank.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			trackInfoShoutcast = ""
					+ getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void dismissTrackInfoProgress() {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Radio194794.DIALOG_PROGRESS);
				}
			});
		}
	}
	
	/**
	 * One listener serves both buttons, so it switches on the button id; dismissing without a
	 * button goes to the cancel listener.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(R.string.ok, positiveListener).setNegativeButton(R.string.cancel, positiveListener).setOnCancelListener(cancelListener)
		.create().show();
	}
	
	/**
	 * Play and pause take each other's place: pause shows only when play is requested and the
	 * service holds this playlist; buttons that are not yet known are looked up first.
	 */
	private void updatePlayControls(boolean play)
	{
		boolean isBusy = play && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isBusy) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isBusy) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks
	 * whether the path the service gives for the name exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * With -1 the text colour comes from the toolbar theme and stays as it was if the theme
	 * attribute does not resolve; the colour tints play, pause and stop and colours the title and
	 * time texts.
	 */
	private void applyToolbarColors(int swatchText) {
		if (swatchText == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchText = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = swatchText;
			}
		} else {
			toolbarTextColor = swatchText;
		}
		
		iconColor = toolbarTextColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a phone radio is present when the type is a ringtone; each
	 * failure shows a toast, and success hands item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index even when playback cannot start; the item comes from the
	 * adapter, so nothing plays until refreshPlaylistAdapter has set one. Clearing trackTitleView
	 * makes refreshPlaybackUi fetch the new title; when not yet bound, the play intent is also
	 * used to bind, and the connection callback then updates the screen.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(itemIndex) : null;

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemIndex);
			startService(serviceIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Asks the manager to load DEFAULT_PLAYLIST_FILE if it is no older than maxAgeMillis; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.action.LOAD", null, this, Radio194794_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}
	
	private void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	// Keeps the service's position when a reloaded copy of the same playlist replaces it
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs after playlist already points at newPlaylist, so isIdentical compares the service's
		// list with the new one, and a service holding another playlist is left alone. Otherwise
		// the service's index is kept while its item is still the current one; if not, the current
		// item is looked up in the new list by item, then by URI. Example: the service list says
		// index 3 but its current item now sits at 5 in the new list, so the new list moves to 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, and, with a playlist, its playback
	 * state name and current index in the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int type;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			type = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(type);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime grant to check, so the method reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been found; otherwise stops the blink and leaves the
	 * time visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar if it is not known yet, then zeroes it and the elapsed time.
	 */
	private void resetProgress() {
		if (currentSeekBar == null) {
			currentSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (currentSeekBar != null) {
			currentSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Expands the refresh item's action view now or, with no menu item yet, sets refreshInProgress
	 * so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Collapses the action view if the item exists and clears the deferred request either way.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Does nothing unless the service holds this playlist. The title is read from the service only
	 * when trackTitleView has not been looked up, so callers clear it to force a new title; while
	 * playing, the ticker is restarted one second out after earlier posts are removed.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressTicker);
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}
	
	/**
	 * The intent carries only the file name; the playlist reaches the manager through
	 * setCurrentPlaylist, which is why that call comes before the SAVE request.
	 */
	private void savePlaylistFile() {
		Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio194794.PlaylistManager.action.SAVE", null, this, Radio194794_PlaylistManager.class);
		playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		Radio194794_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
}
