/*
 * Shows a radio playlist screen. It builds or loads a playlist of stations, lists it in a
 * RecyclerView and drives playback through a bound AudioService, while a bound AudioCacheService
 * keeps download records. Service connections, local broadcast receivers and click handlers all
 * work on shared fields (playlist, audioService, audioCacheService) and refresh the title, time,
 * seek bar and play/pause buttons. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the receivers act only between those
 * two calls. Loading, expanding and saving run in Radio195565_PlaylistManager, which hands results
 * back through its static current playlist and a broadcast.
 */
package com.renbelix.narodnamuzika;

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
 * Acts as the adapter's item-click and context-menu listener itself, so setupPlaylistAdapter
 * passes this activity in for those roles.
 */
public class Radio195565 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Group ids for context menu entries. The ringtone, notification and alarm values also serve
	 * as permission request codes: setRingtoneWithPermission passes the group as the request code,
	 * and onRequestPermissionsResult switches on the same constants.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_EPISODE_IMMEDIATELY = 11;
	private static final int MENU_GROUP_DOWNLOAD_EPISODE_LATER = 12;
	private static final int MENU_GROUP_DELETE_EPISODE = 13;
	private static final int MENU_GROUP_PLAY_EPISODE = 14;
	private static final int MENU_GROUP_RESUME_EPISODE = 15;
	private static final int MENU_GROUP_PAUSE_EPISODE = 16;
	private static final int MENU_GROUP_STOP_EPISODE = 17;
	private static final int MENU_GROUP_RESET_SEEK_POSITION = 18;
	private static final int MENU_GROUP_DELETE_EPISODE_DOWNLOAD = 19;

	/**
	 * Set to -1 until onCreate replaces it with StationNames.getDefaultIndex. The share actions
	 * use it to name the station when no track text is available.
	 */
	int stationIndex = -1;

	/**
	 * Holds a sound request that is waiting on a permission answer, as a menu group constant and a
	 * playlist index; -1 in either field means nothing is pending. The values survive the
	 * rationale dialog and the system settings round trip, and are reset once the request is
	 * carried out or refused.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is set only in onServiceConnected. bindRequested marks a bind call in flight,
	 * so onStart does not issue a second bind before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;
	private boolean showShareAction = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready.
	 * autoPlayTrack below does the same for a specific index and takes precedence over this flag.
	 */
	private boolean playFromStartPending;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private Playlist playlist;
	private CacheLoader audioCacheHandle;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether to blank the title
	 * when playback stops.
	 */
	private String statusText;

	/**
	 * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * needRefreshAction keeps the refresh item in the options menu. progressPending records that
	 * the refresh action should be expanded once the menu exists, because refreshMenuItem is null
	 * until onCreateOptionsMenu runs.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * Flipped on each blink tick to alternate the time view between shown and hidden.
	 */
	private boolean timeVisible = false;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity. Track
	 * info results are posted through it, so the dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
	 * them and onSaveInstanceState writes them out, so the dialog can be rebuilt after recreation
	 * with the same text and scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
	 * when results arrive, and saved so a fetch in progress counts as track info to restore.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	/**
	 * isNewHtml compares this value with a live stream's uri. When they are equal, the stream
	 * lookup is skipped and empty info is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask trackInfoTask;
	private int displayRotation = -1;
	/**
	 * Read from the launching intent's AutoPlayTrack extra; -1 means no request. It is consumed
	 * once, by onServiceConnected or by setupPlaylistAdapter, whichever finds both the playlist
	 * and the service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service. It takes the service instance from the binder's serviceRef.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Refreshes the now-playing bar, then reconciles playlists. A service with no playlist is
		// given this one. A service already holding the same playlist keeps its copy, and this
		// screen and the adapter adopt that copy, so both share one object and its current index.
		// A pending auto-play runs last, because it needs both the service and the playlist.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the audio service
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			// On reconnecting to a paused session, the time blink is stopped.
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.stop();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				// If the service holds some other playlist, neither branch below runs and the
				// service keeps its playlist; playTrack replaces it later when a track is chosen.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Make sure the audio service has our playlist loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Replace our playlist with the service's
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// Get the current adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					// If there is one, we need to send it the playlist
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track wins over playing from the start. Both flags are cleared so
				// the request runs only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStartPending = false;
				}
				else if (playFromStartPending)
				{
					playTrack(0);
					playFromStartPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps pointing at the last instance until
		// onDestroy sets it to null.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Records the cache service instance, points it at the shared cache file and merges this
		// screen's own cache file into it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the audio cache service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195565_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The cache handle is dropped together with the connection.
			cacheServiceBound = false;
			audioCacheHandle = null;
		}
	};

	// Toggles the time display on each tick while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		// Applies the current flag and then flips it, so starting from false the first tick hides
		// the time, the next shows it, and so on. Nothing happens until setTimeText has looked up
		// currentTimeView.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes title, time and buttons from the service, but only when the service holds this
	 * playlist; otherwise it returns without touching the UI. The title is pushed only while
	 * trackTitleView is null, which playTrack and onStop force so the next refresh reloads it.
	 * While playing, it removes any pending progressUpdater before posting a new one, so repeated
	 * calls keep a single one-second update loop instead of stacking several.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService == null || !isPlaylistPlaying())
		{
			return;
		}

		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int playerPosition = audioService.getPosition();

			// A position of -1 means the service has none to report, and the time shows 0:00.
			if (playerPosition != -1)
			{
				String timeString = TimeFormatter.format(playerPosition);
				setTimeText(timeString);
			}
			else
			{
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && currentTimeView != null)
			{
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls. Every action is ignored unless the
	 * service holds this playlist, so a session started from another screen leaves this one alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives as an enum constant name and is turned back into a value with
				// valueOf, so the sender must use PlaybackState names exactly.
				String newState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

				switch (state)
				{
					case Playing:
					{
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkController != null)
						{
							blinkController.stop();
						}

						break;
					}

					// On stop, the seek bar is looked up again in case onStop cleared it, then
					// reset along with the time. The title is blanked unless it already shows the
					// no_track text, so a stopped player shows either no_track or nothing.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkController != null && currentTimeView != null)
						{
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						String currentTitle = "";

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(currentTitle);
						}
						break;
					}

					default:
						break;
				}

				// Every state change redraws the whole list so each row can show its current
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position drives both the bar progress and the formatted time; without a
				// seek bar, only the time changes.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Null or empty text shows the no_track string. Non-empty text is blanked instead
				// when the service is stopped and the title is not currently no_track, which
				// matches the Stopped case above.
				String newTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				String currentTitle = getString(R.string.no_track);

				if (newTitle != null && newTitle.length() != 0)
				{
					currentTitle = newTitle;

					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							currentTitle = "";
						}
					}
				}

				setTrackTitle(currentTitle);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results. Loaded and expanded playlists are read from the manager's
	 * static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// shouldPlay is computed before playlist is replaced, so isSamePlaylist compares
				// the service with the playlist this screen held before loading.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat mode comes from the saved REPEAT_MODE preference and falls back to OFF.
				// The stored name must match a RepeatMode constant for valueOf to accept it.
				String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio195565_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Repeat comes from the saved mode and shuffle from getPlaylistMode, so
					// values stored in the loaded playlist are overridden.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Use reconciled playlist to update the service (if one is connected)
					syncServicePlaylist(playlist);

					// The adapter is given the new playlist, and the playlist is saved back so the
					// applied modes persist in the playlist file.
					setupPlaylistAdapter();
					savePlaylist();

					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.stop();
							}
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is built afresh by expanding it,
				// which later answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as a load, with three differences: repeat is forced to OFF, the result
				// is not saved here because the expand request asked the manager to save after
				// expanding, and the refresh progress is hidden whatever the outcome.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist loadedPlaylist = Radio195565_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Use reconciled playlist to update the service (if one is connected)
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expanding error hides the refresh progress; loading and saving errors
				// lead to no action. The status extra must be a PlaylistStatus constant name.
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							return;
						}

						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Background pass that checks the cache service's record for each playlist item against the
	 * files on disk and against current playback. It reads everything through the activity field,
	 * stops early once cancelled (onStop cancels it) and returns whether any record changed, which
	 * onPostExecute turns into a single list refresh.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195565 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// With the audio service available, the current item is taken from the service
				// only if the service holds this playlist; otherwise rows are compared against
				// AudioItem.empty().
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					changed = false;

					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean sameItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								String fileName = cacheItem.fileName;
								boolean exists = activity.hasCachedFile(fileName);

								// Two repairs happen here. A record marked downloaded whose file
								// is gone loses the flag. A record in DOWNLOADED state without the
								// flag gets the flag if the file exists, or drops back to NONE if
								// not. Example: state DOWNLOADED, downloaded false and the file
								// present lead to setDownloaded(url, true), and changed becomes
								// true.
								if (cacheItem.downloaded)
								{
									if (!exists)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (exists)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// A QUEUED item is handed to the download queue only while
								// downloads are allowed, and only if it is downloadable and not a
								// live stream. A PLAYING or STREAMING record that is not the
								// service's current track is marked STOPPED.
								CacheItem.CacheState state = cacheItem.state;

								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !sameItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update any active states
							if (samePlaylist && sameItem)
							{
								// The current track is recorded as STREAMING or PLAYING while
								// playing and as PAUSED while paused. Any other service state
								// leaves the record as it is through continue.
								CacheItem.CacheState state = CacheItem.CacheState.NONE;

								if (activity.audioService.isPlaying())
								{
									// What type of player is active?
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Not playing, no state change to record
									continue;
								}

								activity.audioCacheService.setStatus(url, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file repairs run. continue skips the
					// changed flag for records that are already consistent, so changed is set only
					// after a repair call.
					int n = activity.playlist.size();
					changed = false;

					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String url = item.uri;

						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							String fileName = cacheItem.fileName;
							boolean exists = activity.hasCachedFile(fileName);

							if (cacheItem.downloaded)
							{
								if (!exists)
								{
									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									continue;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (exists)
								{
									activity.audioCacheService.setDownloaded(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. A cancelled task, or a pass that changed nothing, leaves the
		 * list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean) result;

			if (!isCancelled() && boolResult.booleanValue())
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
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service maps the name to; a missing service counts as no file.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands loadedPlaylist to the service after carrying the service's position into it. Callers
	 * assign playlist = loadedPlaylist first, so the isIdentical check compares the service's
	 * playlist with the loaded one. If the two differ and are not the same playlist, it returns
	 * without touching the service. When the service has no playlist, the loaded one is simply
	 * given to it.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					// Sync up the current track with the service
					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service's current index is trusted only if it still points at the
					// playing item; otherwise that item is searched for in the loaded playlist,
					// first by item and then by uri. Example: the service's playlist says index 4
					// but the playing item sits at index 2 of the loaded list, so the loaded
					// playlist's index becomes 2. An index that isValidIndex rejects leaves the
					// loaded index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Formats an item for sharing. The title comes first, then artist, album and year in
	 * parentheses joined by commas, skipping empty ones, then the uri if it is shareable. With no
	 * title, the uri alone is used. Example: title Song, no artist, album B and year 1999 give
	 * Song (B, 1999). The result is always passed through the listening_to string, even when it is
	 * empty or the item is null.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";

					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							text += album;

							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else if (hasYear)
						{
							text += year;
						}
					}

					text += ")";
				}
				else
				{
					text = title;
				}

				if (item.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then checks for the write external storage permission. Without it, it
	 * either shows a rationale dialog whose OK button asks for the permission, or asks directly.
	 * In both cases the request code is the menu group, so onRequestPermissionsResult can finish
	 * the work, and this method returns early. With the permission, it maps the group to a
	 * RingtoneManager type, applies it and clears the pending values.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses pendingRingtoneType, set above, as the request code.
								ActivityCompat.requestPermissions(Radio195565.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}

							default:
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});

				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}

		// Already have permission
		switch (type)
		{
			case MENU_GROUP_RINGTONE:
			{
				setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case MENU_GROUP_ALARM_SOUND:
			{
				setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by its which argument.
	 * Cancelling the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Handles the return from the system write-settings screen, started with request code 50 by
	 * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
	 * the sound flow resumes at the storage permission step; otherwise the pending request is
	 * dropped. Every request code is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes taps on the control bar. Play, pause and stop are sent to the service as start
	 * intents and do nothing while the service is not bound. Previous and next go to the service
	 * only when it holds this playlist; otherwise they move the local playlist's cursor and redraw
	 * the list without playing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before play so that the track index extra
					// refers to it; with no playlist, the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which
				// prefers the saved preference over the playlist's own field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
				// starts from OFF, so the next mode is ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
	 * different object. It then stores the mode's name under PLAYLIST_MODE, where getPlaylistMode
	 * reads it back; commit writes synchronously. A null or empty message, as the options menu
	 * passes, skips the toast.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Repeat goes through the service's setRepeatMode rather than its playlist field. It is stored
	 * under REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shared preferences file for the shuffle and repeat modes. It is separate from the activity's
	 * own getPreferences file, which holds the list position and playback state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on the first call; afterwards it only gives the existing adapter the
	 * current playlist. It then scrolls to the listIndex saved by savePlaybackState and runs a
	 * pending auto-play, but only if the service is stopped, or paused on a different playlist.
	 * Example: autoPlayTrack 3 with the service stopped plays track 3, while with the service
	 * playing the request is dropped. Without a playlist or service, the pending flags stay set
	 * for onServiceConnected.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// Wire up the adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195565));
		}
		else
		{
			// Get the current adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			// If there is one, we need to send it the playlist
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (playFromStartPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			playFromStartPending = false;
		}
	}

	/**
	 * Completes a sound request after the storage permission dialog, keyed by the menu group used
	 * as the request code. Only a granted first result applies the sound, for the index saved in
	 * pendingItemIndex. The pending values are cleared afterwards in every case, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_GROUP_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * A negative index is ignored. Any other index goes to playTrack, which looks the item up
	 * through the adapter.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the controls and the list, restores the track info and refresh state from a saved
	 * bundle, then obtains a playlist. If the playlist manager is idle, an expandable playlist is
	 * loaded asynchronously and arrives as a broadcast, while a fixed one is built at once from
	 * resource arrays. If the manager is already loading or expanding, this instance waits for its
	 * broadcast and only restores the refresh indicator.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195565_activity_title);

		// Change the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			// Set layout
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id.
			stub.setInflatedId(View.NO_ID);

			// Inflate
			View inflated = stub.inflate();

			if (inflated == null)
			{
				// Try to hide the control bar
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up the controls
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// A track info item in the bundle means a fetch was under way, which also counts as
			// restoring track info.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
		// not play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFromStartPending = false;

		if (!Radio195565_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195565_track_types, R.array.Radio195565_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Passes 86400000 ms as the MAX_AGE_MILLISECS extra when no track info is being
				// shown or restored, and 0 otherwise.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built here from the track resource arrays,
				// with the saved shuffle mode and repeat OFF, and is wired to the list without
				// going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195565/radio_playlist_586937_236164_195565";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195565_track_files, R.array.Radio195565_track_titles, R.array.Radio195565_track_descriptions, R.array.Radio195565_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				setupPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195565_track_types, R.array.Radio195565_track_files);
				// Only a fresh start recomputes expandability; after recreation the restored flags
				// are kept.
				needRefreshAction = playlistExpandable;
			}

			if (Radio195565_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad banner
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * progressPending, so onCreateOptionsMenu can apply it once the item is found.
	 */
	private void updateRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh action if the menu exists, and clears any deferred request either way.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * When sharing is shown, the share item is pinned to the toolbar with its icon; otherwise it
	 * is removed. The refresh item is kept, and remembered in refreshMenuItem, only when
	 * needRefreshAction is set, and a deferred progress request is applied here. The superclass's
	 * three-argument overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the playlist index, which
	 * onContextItemSelected reads back with getItemId, and the group says which action to take. An
	 * invalid index produces no entries. The ringtone entry also needs isNonPhoneDevice to return
	 * true.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed)
		{
			if (isNonPhoneDevice())
			{
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationAllowed)
		{
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Get the analytics title for this Activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195565_activity_title);
	}

	/**
	 * Returns radio_event: the activity type in lower case followed by _event.
	 */
	private static String getEventPrefix()
	{
		String result = "Radio";

		return result.toLowerCase() + "_event";
	}

	/**
	 * Last step of setting a sound. It needs mounted external storage, a playlist and a valid
	 * index, and it rejects live streams; each failure shows a toast and stops. TYPE_RINGTONE also
	 * requires isNonPhoneDevice to be true, while notification and alarm sounds skip that check.
	 * The work is handed to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneForItem(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					// Live streams can't be used as sounds
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					int ringtoneType = type;
					boolean canSetRingtone = isNonPhoneDevice();

					if (canSetRingtone || type != RingtoneManager.TYPE_RINGTONE)
					{
						// Request the operation
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Cancels any running info fetch and the blink, and drops the service reference; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		if (blinkController != null)
		{
			blinkController.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles toolbar actions and returns true for those handled here. The shuffle items, and the
	 * repeat items when there is no playlist, also go to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean callSuper = false;
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Refresh first saves the list position and playback state, then starts a full
			// expansion. Progress stays visible until the PLAYLIST_EXPANDED broadcast or an
			// expanding error hides it.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			// The share text is chosen in this order: the service's now-playing text plus the
			// current uri if it is shareable; otherwise the playlist's current item formatted by
			// buildListeningText; otherwise the station name. The no_track text is never shared as
			// a title.
			case R.id.share:
			{
				String shareTextString = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					// Get the current title
					String shareTitleString = audioService.getNowPlayingText();

					if (shareTitleString != null && shareTitleString.length() > 0 && !shareTitleString.equals(getString(R.string.no_track)))
					{
						shareTextString = getString(R.string.listening_to, shareTitleString);
					}

					// Append the url
					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.hasShareableUri())
					{
						if (shareTextString.length() > 0)
						{
							shareTextString += " ";
						}

						shareTextString += shareItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareTextString = buildListeningText(playlist.getCurrentItem());
				}

				if (shareTextString.length() == 0)
				{
					shareTextString = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextString);
				startActivity(shareIntent);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlayOrder(shuffle, null);
				callSuper = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlayOrder(shuffle, null);
				callSuper = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				}
				else
				{
					callSuper = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				}
				else
				{
					callSuper = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				}
				else
				{
					callSuper = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			default:
			{
				callSuper = true;
				break;
			}
		}

		if (callSuper)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates each managed dialog once; the framework then reuses it, and onPrepareDialog fills it
	 * in each time it is shown. Closing the info dialog with OK or cancel clears showingTrackInfo,
	 * so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds a fresh one; nothing else happens when no
						// task is running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * True for a non-null string that differs from lastBadHtml. Example: while lastBadHtml is
	 * null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Fills the info view from the trackInfo fields. The title falls back to
				// track_has_no_title. Artist, album, year, stream block and description each hide
				// their heading, divider and text when empty, so the dialog shows only rows with
				// content.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
					{
						String title = trackInfoTitle;

						if (title == null || title.length() <= 0)
						{
							title = getString(R.string.track_has_no_title);
						}

						titleView.setText(title);
					}

					// Update/hide artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					// Update/hide album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					// Update/hide year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					// Update/hide shoutcast
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}

					// Update/hide description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the current setup returns,
								// restoring the offset saved in onSaveInstanceState; the offset is
								// restored only when a description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}

			// Preparing the progress dialog is what starts the fetch. Live streams go to
			// StreamInfoTask unless their uri matches lastBadHtml, assets go to AssetInfoTask, and
			// anything else goes to RemoteInfoTask. Every task reports back through showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;

							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public final void onTrackInfo(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						trackInfoItem = item;

						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try
							{
								String assetPath = item.uri;
								// Asset paths get the playlist folder as a prefix when one is set.
								// Example: folder radio and uri a.mp3 open radio/a.mp3.
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}

								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException ex)
							{
								// An asset that cannot be opened still ends in the info dialog,
								// with empty info, posted so the dialog switch happens after this
								// preparation returns.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item there is nothing to fetch, so the progress dialog is removed on
					// a later message rather than while it is being prepared.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(Radio195565.DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Saves the list position and playback state on every pause and clears the retain flag set in
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Writes to the activity's private preferences the first fully visible row (0 when there is
	 * none) and, with a playlist, its playback state name and current index. Nothing is written
	 * without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whatever its playback
	 * state. Most of the UI updates depend on this check.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, returning to the screen refreshes the ads and resumes from the
	 * manager's stored status: an expanded playlist is expanded again, and a saved one is reloaded
	 * with a maximum age of 86400000 ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist is refreshable
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio195565_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Seeds the manager's current playlist with a builder set up the same way as in onCreate. It
	 * then asks the manager to expand it from the track resource arrays and save the result to
	 * Radio195565_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * and the refresh indicator is shown until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195565_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195565/radio_playlist_586937_236164_195565";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195565_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195565_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195565_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195565_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195565_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195565_playlist.json");
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshAction();
	}

	/**
	 * Asks the manager to read Radio195565_playlist.json, with maxAge in milliseconds. Replies
	 * arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.action.LOAD", null, this, Radio195565_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195565_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The manager saves its static current playlist, so this playlist is placed there before the
	 * SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.action.SAVE", null, this, Radio195565_PlaylistManager.class);
		saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195565_playlist.json");
		Radio195565_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves what onCreate reads back. The info dialog's scroll offset is read from the live view
	 * only while the dialog is showing; otherwise no offset is saved, and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers each time the activity becomes
	 * visible, and onStop undoes all of it. The audio service is bound with the START action,
	 * player type 3 and BIND_AUTO_CREATE, and bindRequested blocks a second bind before the first
	 * connects. Each receiver is created only when null, which onStop restores, so each is
	 * registered once per start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Update player type
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the service receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195565.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds both services, unregisters the receivers and stops the progress
	 * updates. trackTitleView and seekBar are cleared so the next refresh looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio195565_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			// Resetting bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A vibrant colour other than -1 paints the control bar. The text colour is then applied to
	 * the controls through applyToolbarTheme, where -1 means the colour is taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int textColor)
	{
		if (vibrant != -1)
		{
			toolbarColor = vibrant;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * Tints play, pause and stop, and colours the title and time text. The argument is a text
	 * colour; -1 means it is read from the toolbar_theme attribute, and if that attribute is
	 * missing the previous textColor stays. accentColor is derived from the text colour through
	 * that theme when one is set.
	 */
	private void applyToolbarTheme(int vibrant)
	{
		if (vibrant == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				vibrant = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = vibrant;
			}
		}
		else
		{
			// Keep new theme color
			textColor = vibrant;
		}

		accentColor = textColor;

		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the text in statusText even when the view is absent, so it can be saved and restored.
	 * The view is looked up lazily and cached.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks the time view up lazily. The blink callback and the progress updates act on
	 * currentTimeView only after a call here has found it.
	 */
	private void setTimeText(final String string)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(string);
		}
	}

	/**
	 * Polls the service once a second while it plays: it updates the bar and the time, then posts
	 * itself again, and it stops rescheduling once playback stops. A position of -1 shows 0:00. It
	 * reschedules on the seek bar when one is present, and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets the playlist's current index. Then, if the adapter has an item at that index and the
	 * service is bound, it gives the service this playlist and sends a play intent for the index.
	 * trackTitleView is cleared so updateNowPlayingUi pushes the new title. If the binding has
	 * dropped, the same intent is used to bind again, and the UI refresh waits for
	 * onServiceConnected.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Get the current adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Start playback
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(startIntent);

			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlayingUi();
		}
	}

	/**
	 * Shows pause while playing and play otherwise. Playing counts only when the service holds
	 * this playlist, so a session from another screen shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlaylistPlaying();

		// Get the views
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the fetch state at once. Then, on the handler, it closes the progress dialog, fills
	 * the trackInfo fields and opens the info dialog. Null or empty info shows only the item
	 * title; otherwise the song title is added after a blank line and a block of stream status
	 * lines is built. Artist, album and year are reset, so only the title, the stream block and
	 * the description appear.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(Radio195565.DIALOG_GETTING_TRACK_INFO);

					// Empty info is detected by identity with StreamInfo.empty().
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						String string = "";
						trackInfoShoutcast = string;
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The status reads online for any non-zero status and offline for 0. The
						// block lists status, current and unique listeners, peak, maximum and
						// bitrate, one per line.
						String statusPart = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
						String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
						String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
						String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
						String shoutcastTitle = statusPart + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;

						trackInfoShoutcast = shoutcastTitle;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	/**
	 * Reuses a single Toast, so a new message replaces the previous text rather than queuing
	 * another toast.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// See if we can create a toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, it falls back to the playlist's mode, then the
	 * service's, then SEQUENTIAL. A saved name must be a ShuffleMode constant for valueOf to
	 * accept it.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffle == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	/**
	 * Before API level 23 (M) there is no runtime write-settings check, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Request the system permission to allow us to set the ringtone.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		// Saves the pending request, then asks whether to open the system write-settings screen
		// for this package; the result comes back to onActivityResult under request code 50.
		// Declining or cancelling clears the pending request.
		pendingRingtoneType = type;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(requestIntent, 50);
						break;
					}

					default:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu, and the group selects the
	 * action. The sound groups check write settings first, then storage permission. Every case
	 * that returns or breaks out of the switch yields true; only unknown groups, or an id of -1,
	 * reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id != -1)
		{
			int group = item.getGroupId();
			Intent shareIntent = null;

			switch (group)
			{
				case MENU_GROUP_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(MENU_GROUP_RINGTONE, id);
						}
						else
						{
							// Ask for permission
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, id);
						}

						return true;
					}
					break;
				}

				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
						}
						else
						{
							// Ask for permission
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
						}

						return true;
					}
					break;
				}

				case MENU_GROUP_ALARM_SOUND:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(MENU_GROUP_ALARM_SOUND, id);
						}
						else
						{
							// Ask for permission
							requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, id);
						}

						return true;
					}
					break;
				}

				case MENU_GROUP_SHARE:
				{
					if (shareAllowed)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								String shareTextString = buildListeningText(audioItem);

								if (shareTextString.length() == 0)
								{
									shareTextString = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextString);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				}

				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD_EPISODE_IMMEDIATELY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct; with a repeated code and a matching intent, getService
							// would return the existing PendingIntent instead.
							int requestCode = IdGenerator.next();
							Playlist playlistToSet = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

							if (playlistToSet != null)
							{
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlistToSet.id);
							}

							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195565_PlaylistManager.getPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
							}

							// The play request carries a PendingIntent that reloads this screen's
							// playlist file. The play PendingIntent itself is handed to the cache
							// service together with the download. Without a bound cache service,
							// the same request is sent as a DOWNLOAD intent with AUTOPLAY true.
							Intent refreshIntent = Radio195565_PlaylistManager.createLoadIntent(this, "Radio195565_playlist.json");
							int token = IdGenerator.next();
							PendingIntent refreshOp = PendingIntent.getService(this, token, refreshIntent, 0);

							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", refreshOp);
							PendingIntent playOp = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playOp != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playOp);
								}
								else
								{
									Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playOp);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD_EPISODE_LATER:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Queues the download without autoplay, either directly or, when the
							// cache service is not bound, through a DOWNLOAD intent.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}

							return true;
						}
					}
					break;
				}

				case MENU_GROUP_DELETE_EPISODE:
				{
					// Needs a bound cache service; it cancels the item's download by uri.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}

				case MENU_GROUP_PLAY_EPISODE:
				case MENU_GROUP_RESUME_EPISODE:
				{
					playTrack(id);
					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;
				}

				case MENU_GROUP_PAUSE_EPISODE:
				{
					// Pause and stop act only when the service holds this playlist and the index
					// is playable; otherwise they fall through and still return true.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				}

				case MENU_GROUP_STOP_EPISODE:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				}

				case MENU_GROUP_RESET_SEEK_POSITION:
				{
					// Resets the stored progress for the item to 0. If the service holds this
					// playlist and the index is playable, playback is stopped first; otherwise
					// only the stored progress changes, which needs the cache service. The list is
					// redrawn when anything changed.
					boolean touched = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								String url = playlist.getUri(id);
								int startPosition = 0;
								audioCacheService.setProgress(url, startPosition);
							}

							touched = true;
						}
						else if (audioCacheService != null)
						{
							String url = playlist.getUri(id);
							int startPosition = 0;
							audioCacheService.setProgress(url, startPosition);
							touched = true;
						}
					}

					if (touched)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}

					break;
				}

				case MENU_GROUP_DELETE_EPISODE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							// Deletes the cached file directly through a bound cache service, or
							// otherwise with a DELETE intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}

							return true;
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE. Both the ringtone menu entry and the TYPE_RINGTONE path require true.
	 */
	private boolean isNonPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// The array of parent Activity class names
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Delegates to the shared parentChecker, passing this activity and the material key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
}
