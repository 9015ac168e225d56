/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives
 * playback by binding to AudioService and sending it intents, while AudioCacheService records
 * which tracks have files on disk. A fixed playlist is built straight from resource arrays; an
 * expandable one is requested from Radio195633_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into the shown playlist and hands to the service. onStart binds
 * both services and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so service calls here are guarded by null checks on the bound references. Track info is
 * fetched by background tasks behind a progress dialog and then shown in a second dialog whose
 * text lives in fields saved across rotation. Ringtone actions pass through a write-settings check
 * and a storage permission request, with two pending fields carrying the user's choice across
 * those asynchronous answers.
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
 * Screen controller that receives clicks from the transport buttons and from PlaylistAdapter rows
 * and their context menus; refreshPlaylistView passes this activity three times to the adapter
 * constructor so all three listener roles point back here.
 */
public class Radio195633 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/** Permissions request code for writing to external storage. */
	private final static int
		RC_WRITE_STORAGE_PERMISSION_RINGTONE = 1,
		RC_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2,
		RC_WRITE_STORAGE_PERMISSION_ALARM_SOUND = 3;
	/** Request code to handle returning from system settings dialog. */
	private final static int RC_REQUEST_WRITE_SETTINGS = 50;

	/** Track which option menu item we're handling, while waiting for result from ask permission dialog. */
	private int pendingPermAction = -1;
	/** Request code we used to ask for permission, while waiting for result from ask permission dialog. */
	private int pendingPermRequest = -1;
	/** Rotation of the screen when the activity was created. */
	private int rotation = -1;
	/** Used for checking whether the parent activity is reachable. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/** Seekbar which displays time into the current track. */
	private SeekBar seekBar;
	/** TextView which shows current time into the song. */
	private TextView currentTimeView;
	/** TextView which shows the status text for the music track. */
	private TextView trackTitleView;
	/** Buttons which can take action on running service.  Actual pause and stop don't happen in this activity,
	 * but instead are implemented in the service. */
	private ImageButton playButton, pauseButton, stopButton;
	/** Used for showing hints. */
	private Toast toast = null;
	/** Color of title text. */
	private int themeTextColor = -536870913;
	/** Accent color. */
	private int accentTextColor = -536870913;
	/** Whether the context menu actions are enabled. */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareMenuEnabled = true;
	/** Keep track of which view to show as visible -- used for actually blinking. */
	private boolean blinkVisible = false;

	/** Manage timers and stuff. */
	private final Handler handler = new Handler();
	/** The playlist shown in this activity. */
	private Playlist playlist;
	/** Blinks the current time while playback is paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run applies blinkVisible and then flips it, so successive runs alternate the
			// time label between VISIBLE and INVISIBLE; nothing happens until setCurrentTime has
			// looked the view up.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/** Receives updates from PlaylistManagerService. */
	private PlaylistManagerReceiver playlistReceiver;
	/** Receives updates from audio service. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Receives notifications from SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** For registering local broadcast receivers. */
	private LocalBroadcastManager broadcastManager;
	/** Task which gets all remote track info. */
	TrackInfoTask trackInfoTask;
	/** Item we're getting metadata for. */
	AudioItem pendingTrackItem;
	/** Which track to autoplay if not already playing.  Index must be in playlist bounds. */
	private int autoPlayTrack = -1;
	/** If playlist should be automatically started once it's been loaded. */
	private boolean autoPlayPending;

	/** If we can expand a new playlist. */
	private boolean playlistExpandable;
	/** So we don't have to read it from preferences every time we need it. */
	private PlayerType streamMode = PlayerType.STREAM;
	/** True while this instance is being retained for a configuration change. */
	private boolean retainedInstance;
	/** Last raw HTML we tried and failed to parse for Shoutcast metadata.  This is so we don't try more than once for each new track. */
	volatile String lastBadHtml;

	/** RecyclerView which shows titles we can click on. */
	protected RecyclerView recyclerView;
	/** Layout manager for recyclerView. */
	protected LinearLayoutManager layoutManager;

	/** To make service control easier. */
	private AudioService audioService;
	/** Used to check if service is really running or not, after connection may have been dropped for some reason. */
	private boolean serviceBound, bindRequested;
	/** Last status text shown for the track. */
	private String
		statusText;
	/** To make cache service control easier. */
	private AudioCacheService audioCacheService;
	/** If the cache service is bound or not. */
	private boolean cacheBound;
	private CacheLoader playlistHandle;
	/** Used to sync the playlist with the file-level cache. */
	private CacheSyncTask cacheSyncTask;
	/** Refresh button in action bar while we're loading a new playlist. */
	private MenuItem refreshMenuItem;
	/** True if we want to show the refresh button, until the playlist is refreshed. */
	private boolean refreshInProgress, needRefreshAction;
	/** If the track info dialog is showing. */
	boolean showingTrackInfo;
	/**
	 * Holds the palette swatch color from onToolbarSwatchReady once one is delivered; it stays 0
	 * until then and is used as the background of the controls strip.
	 */
	private int toolbarColor;
	/** Content view of the track info dialog. */
	private View trackInfoView;
	/** Contents of the track info dialog. */
	String
		trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	/** Info dialog scroll position. */
	int
		trackInfoScrollY;
	/** Station used for sharing when there is no track to describe. */
	int stationIndex = -1;

	/**
	 * Inflates audio_main as the content; the ViewStub music_controls and the recycler list that
	 * onCreate looks up must be part of that layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Builds the views, restores dialog and status fields from the bundle, then chooses how the
	 * playlist arrives: an expandable playlist is requested from the playlist manager and shown
	 * later by PlaylistManagerReceiver, while a fixed one is built synchronously from resource
	 * arrays. Playback state is only shown after the service binding made in onStart connects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195633_activity_title);

		// inflate the controls layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps whatever id radio_controls gives it instead of taking
		// the stub's id; a null inflation result hides the stub.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not cached yet and get this activity as click listener,
		// and onClick tells them apart by view id. Missing buttons are tolerated; the recycler
		// below, in contrast, must exist since it is used without a null check.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip resizing itself when the adapter contents change;
		// the adapter itself is attached later by refreshPlaylistView.
		recyclerView.setHasFixedSize(true);// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationIndex starts at -1, so the default from StationNames is taken on the first
		// create; it names the station in share text when no track description is available.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean gotMetadata;

		// gotMetadata ends up true when the saved state had the info dialog open or an info fetch
		// in progress; it then forces a maximum age of 0 for the playlist load below.
		if (savedInstanceState != null)
		{
			gotMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gotMetadata;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null pending item means the progress dialog was fetching info when the state
			// was saved, so a fetch can be started again from it when DIALOG_STATUS is prepared.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
			{
				gotMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the label through setTrackTitle also writes it back into statusText, so it
			// survives further rotations even before the service reports anything.
			if (statusText != null)
				setTrackTitle(statusText);

			// These three flags let the refresh spinner and the refresh menu item survive rotation
			// without asking the playlist manager again.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			gotMetadata = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start; a restored bundle skips them so an
		// autoplay request is not repeated on rotation.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle this create chooses the playlist source itself; otherwise the
		// load or expansion already running will broadcast its result to the receiver registered
		// in onStart.
		if (!Radio195633_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
			R.array.Radio195633_track_types, R.array.Radio195633_track_files);
			if (playlistExpandable)
			{
				// Expandable playlists get the refresh menu item. A normal start passes 86400000
				// ms, which is 24 * 60 * 60 * 1000, as the maximum age; restoring the info dialog
				// or a pending fetch passes 0 instead.
				needRefreshAction = true;
				// load a fresh playlist unless we're restoring track info
				long maxAge = (!showingTrackInfo && !gotMetadata) ?
				86400000L :
				0L;
				loadPlaylist(maxAge);
			} else
			{
				// A fixed playlist needs no manager round trip: it is built from the track arrays
				// at once and shown, with the shuffle mode from getPlaylistMode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195633/radio_playlist_586937_236164_195633";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
				this,
				R.array.Radio195633_track_files,
				R.array.Radio195633_track_titles,
				R.array.Radio195633_track_descriptions,
				R.array.Radio195633_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else
		{
			// With a bundle the expandable and refresh flags were already restored above; a fresh
			// start recomputes them so the menu matches the job that is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio195633_track_types, R.array.Radio195633_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the spinner now, or once the menu exists through
			// refreshInProgress.
			if (Radio195633_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// setup ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember actual device rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Stores the display rotation at create time; a missing display leaves it at -1.
		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyToolbarTheme to take the text color from the theme attribute instead of a
		// palette result.
		applyToolbarTheme(-1);
	}

	/**
	 * Binds both services and registers the three local receivers; each step is skipped when
	 * already done, and onStop undoes them all, so start and stop can alternate any number of
	 * times.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is cached on each start so later code can read the field
		// instead of preferences.
		streamMode = PodcastPreferences.getPlayerType(this);

		// if service is not bound at first (lost connection), bind again
		if (!serviceBound && !bindRequested)
		{
			// bindRequested stops a second bind while the first connection is still pending;
			// onStop clears it together with serviceBound. The player type extra 3 matches the
			// value written to audioService.playerType elsewhere in this class.
			bindRequested = true;
			Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is independent of the player binding; cacheConnection sets cacheBound
		// when it connects.
		if (!cacheBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only while the field is null, and onStop nulls them after
		// unregistering, which keeps registration to one per start.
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// for setting ringtones
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// playlist
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// If the service is not connected yet this does nothing visible; onServiceConnected calls
		// it again once audioService is set.
		updatePlaybackUi();
	}

	/** Synchronizes the playlist with the file-level cache, and notifies the adapter when something changed. */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since every step below reads the activity's playlist
		 * and services through it.
		 */
		Radio195633 activity;

		/**
		 * Walks the playlist off the main thread and reconciles each cached entry: the downloaded
		 * flag and the DOWNLOADED state are matched to whether the file exists, queued items are
		 * handed to the downloader when the network allows, and play states follow the service.
		 * Returns Boolean true when any cache entry was rewritten.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			// we are in a different thread, so don't touch the UI here
			Playlist currentPlaylist = activity.playlist;
			boolean needUpdate = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Read once per run, so a network change during the walk does not affect this
				// pass.
				boolean canDownloadNow = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service plays another playlist an empty item is compared against,
					// so isSameAs matches nothing and any PLAYING or STREAMING mark in this list
					// is reset to STOPPED below.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentPlaylistItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each step, so cancel(true) from onStop ends
					// the walk early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean trackIsCurrentTrack = item.isSameAs(currentPlaylistItem);

						// if the track is known to the cache
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							// A download in progress is abandoned when its file is missing.
							if (cacheItem.downloaded)
							{
								if (!activity.cachedFileExists(cacheItem.fileName))
								{
									// the file is gone.  abandon download request.
									activity.audioCacheService.setDownloaded(uri, false);
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// State DOWNLOADED without the flag is the reverse mismatch: the
								// flag is set when the file is present, otherwise the state drops
								// to NONE; both count as a change.
								if (activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(uri, true);
								} else
								{
									// file is gone, so reset cache status
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries go to the downloader only while downloads are allowed
							// and only for downloadable, non-live items; otherwise they stay
							// QUEUED and are looked at again on the next run.
							if (canDownloadNow && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
							cacheState == CacheItem.CacheState.STREAMING) &&
							(!playingThisPlaylist || !trackIsCurrentTrack))
							{
								// PLAYING or STREAMING marks left on rows that are not the
								// service's current track in this playlist become STOPPED.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								needUpdate = true;
							}
						}

						// For the current track the cache state is copied from the service:
						// STREAMING or PLAYING while playing, PAUSED while paused. A track that is
						// neither playing nor paused keeps whatever state the checks above left.
						if (playingThisPlaylist && trackIsCurrentTrack)
						{
							// mirror the state of the track that's playing
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							} else
							{
								if (!activity.audioService.isPaused())
									continue;
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(uri, state);
							needUpdate = true;
						}
					}// for
				} else
				{
					// Without a bound audio service only the file existence checks run; play
					// states are left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Entries that are already consistent continue without counting as a
							// change; reaching the end of this block means a flag or state was
							// rewritten.
							if (cacheItem.downloaded)
							{
								if (activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(uri, false);
							} else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							needUpdate = true;
						}
					}// for
				}
			}

			// Boxed because the raw AsyncTask signature returns Object; onPostExecute unboxes it.
			return new Boolean(needUpdate);
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, so a task cancelled in
		 * onStop does not notify the adapter.
		 */
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean needUpdate = ((Boolean)result).booleanValue();
			// Runs on the main thread, so the adapter can be notified here; the isCancelled check
			// also covers a cancel that arrives after the background work finished.
			if (!isCancelled() && needUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Tears down in order: the playlist is saved while it is still current, the sync task is
	 * cancelled before the cache service is unbound, then both services are unbound and the
	 * receivers removed. View references are dropped and the spinner collapsed so onStart and the
	 * menu start fresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// No save is sent while the manager is already saving or expanding; expansions started
		// here ask the manager to save afterwards through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Radio195633_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags reset so the next onStart binds again; audioService itself keeps its
		// reference until onDestroy.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Removes progressUpdater runs that were queued on the time view.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		// views are looked up again when needed
		trackTitleView = null;
		seekBar = null;
		// stopBlinking also makes the time label visible again in case a blink left it hidden.
		stopBlinking();
		// Collapses the spinner and clears refreshInProgress; a later expansion calls
		// showRefreshAction again.
		hideRefreshAction();
	}

	/**
	 * Saves the list scroll position and playlist state on every pause, so the next
	 * refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		// about to go off screen
		super.onPause();
		savePlaybackState();

		// During a configuration change onRetainCustomNonConfigurationInstance runs after onPause
		// and sets the flag true; this reset marks any later pause as an ordinary one.
		retainedInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable playlists are refreshed here. If the manager's last status is EXPANDED a new
	 * expansion is started and the method returns; SAVED reloads the file; any other status leaves
	 * the shown playlist as it is. The ad is refreshed on the same path.
	 */
	@Override
	protected void onRestart()
	{
		// about to come back
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// update playlist
			PlaylistStatus status = Radio195633_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// load the playlist, one day max age
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference before the
	 * superclass destroys the activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Analytics labels: a fixed type string here and the localized screen title below.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195633_activity_title);
	}

	/**
	 * Class names of the possible parent screens come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One static checker is shared by every instance of this screen.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After a delayed ad load the content ad is loaded again into the same container that onCreate
	 * used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 means none was found, so the controls keep their background; the text color
	 * still goes to applyToolbarTheme, where -1 again means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/** Name of the analytics event for this activity. */
	private static String getAnalyticsEventName()
	{
		// Lower-casing "Radio" yields "radio", so this returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Chooses the text color for the controls strip and tints the play, pause and stop icons and
	 * the title and time labels with it; accentTextColor is derived from the toolbar theme, with
	 * the text color passed along.
	 */
	void applyToolbarTheme(int toolbarTextColor)
	{
		int toolbarTheme;

		// -1 asks for the theme's text color; if the toolbar_theme attribute resolves to 0 the
		// field keeps its previous value, which on the first call is its initializer.
		if (toolbarTextColor == -1)
		{
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else
		{
			themeTextColor = toolbarTextColor;
		}

		accentTextColor = themeTextColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeTextColor);
		}

		// SRC_IN keeps each icon's alpha shape and replaces its pixels with the tint, so the icons
		// take the text color whatever their own colors are.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeTextColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeTextColor);

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * Inflates the menu, then removes items that do not apply: share when disabled and refresh
	 * when the playlist is not expandable. The refresh item reference is kept for
	 * showRefreshAction and hideRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// show as an icon instead of a title if possible
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			// no menu item
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed is replayed here through refreshInProgress;
		// without the refresh action the item reference is cleared, so later show calls only set
		// the flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshAction();
		} else
		{
			// not allowed to refresh at all
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items left with handled true return true; anything false falls through to the superclass,
	 * which also covers the home and parent action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistView can restore
				// it once the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				// Repeat changes need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.share:
				String description = "";
				// Share text is built in three tiers. With a current service track it is the
				// listening_to text around the now-playing text, skipped when that text is the
				// no_track placeholder, plus a space and the item's URI when shareable. Otherwise
				// the playlist's current item is described. If the result is still empty, the
				// station name is used.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, trackTitle);
					}

					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasShareableUri())
					{
						if (description.length() > 0)
							description += " ";
						description += serviceItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeTrack(playlist.getCurrentItem());
				}

				Intent i;
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to,
						StationNames.getName(this, stationIndex));
				}

				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(i);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				// Stopping is done by the service itself; the activity only starts it with the
				// service's own stop action.
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
					startService(svcIntent);
				}
				break;

			default:
				handled = false;
				break;
		}

		// let superclass handle parent action or any other unknown item
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Brings the title, time label, progress loop and play/pause buttons in line with the service,
	 * but only while the service is bound and playing this screen's playlist; otherwise nothing
	 * changes.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is re-read only when the view reference has been cleared, as onStop
				// and playTrack do; otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int currentTime = audioService.getPosition();
				String timeString;
				// A position of -1 is shown as 0:00; any other value is rendered by TimeFormatter.
				if (currentTime != -1)
				{
					timeString = TimeFormatter.format(currentTime);
				} else
				{
					timeString = "0:00";
				}

				setCurrentTime(timeString);

				// The pending run is removed before posting so repeated calls keep a single
				// one-second chain instead of stacking several.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Keys written here must match those read in onCreate. The info dialog's live scroll position
	 * is stored only while that dialog is showing; otherwise no scroll key is written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs: each id is created once and reused by showDialog until removeDialog
	 * discards it. The info dialog's content view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog
					.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both the OK button and cancel clear the flag, so a later
								// rotation does not reopen the dialog through onPrepareDialog.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;


			case DIALOG_STATUS:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops the fetch, clears the pending
							// item and removes the dialog, so the next showDialog builds a fresh
							// one.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								Radio195633.this.removeDialog(DIALOG_STATUS);
							}
						}
					}
				);

				dialog = pd;

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Dialog ids for showDialog; other ids go to the superclass.
	 */
	public static final int DIALOG_TRACK_INFO = 2, DIALOG_STATUS = 3;

	/**
	 * Runs before each display of a managed dialog. For the info dialog it copies the trackInfo
	 * fields into the views; for the progress dialog it starts the matching info task for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					// actually show info about selected track
					TextView tv;
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					// A null or empty title falls back to the track_has_no_title string.
					if (tv != null)
					{
						// track title
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
						tv.setText(title);
					}

					// Each optional section, artist here and then album, year, stream status and
					// description, shows its heading, divider and text together when the value is
					// non-empty and hides all three with GONE otherwise; missing views are
					// skipped.
					View section = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (section != null)
							section.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (section != null)
							section.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					section = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (section != null)
							section.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (section != null)
							section.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					section = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (section != null)
							section.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (section != null)
							section.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					section = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (section != null)
							section.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (section != null)
							section.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					section = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (section != null)
							section.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the new text has been laid
								// out; before layout the content height would limit the scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (section != null)
							section.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;

			// Dispatches on the pending item: live streams query stream info unless the URL
			// matches lastBadHtml, packaged assets are read through an asset file descriptor, and
			// anything else goes to RemoteInfoTask. Each task reports through a listener to
			// showTrackInfo.
			case DIALOG_STATUS:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
					{
						if (hasNewTrackInfo(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									showTrackInfo(trackItem, info);
								}
							});
							// Storing the task lets the progress dialog's cancel listener and
							// onDestroy cancel it.
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{trackItem.uri});
							return;
						}
						// When the URL matches lastBadHtml no request is made and an empty
						// StreamInfo is shown, which setTrackInfo treats as no metadata.
						showTrackInfo(trackItem, StreamInfo.empty());
						return;
					}

					pendingTrackItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							showTrackInfo(trackItem, info);
						}
					};
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String uri = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e)
						{
							// If the asset cannot be opened the info dialog is still shown, with
							// only the item's own fields, through a handler post.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(trackItem, null);
									}
								});
							}
							return;
						}
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{trackItem.uri});
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later message rather than from inside its own preparation.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_STATUS);
						}
					});
				}
				break;
		}
	}

	/** Show remote track metadata.
	 * @param response Track info, or null if we could not get anything.
	 * @param itemClicked The item that the user picked. */
	private void showTrackInfo(final AudioItem itemClicked, final StreamInfo response)
	{
		// The task references are cleared at once; the dialog swap happens in a handler post,
		// which runs on the main thread because the handler was created with the activity.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters: the fields are filled and showingTrackInfo set before
					// showDialog, because onPrepareDialog reads them; the scroll is reset to the
					// top for new info.
					removeDialog(DIALOG_STATUS);
					setTrackInfo(itemClicked, response);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackInfo(itemClicked.uri);
				}
			});
		}

	}

	/** Fills the track info dialog contents from the item and the remote metadata. */
	private void setTrackInfo(AudioItem item, StreamInfo response)
	{
		// With real stream info the title gains the song title after a blank line: item title
		// "Radio" and song "Song" become "Radio", two line separators, then "Song". The stream
		// block lists online or offline by status, then listeners, peak, maximum and bitrate, one
		// per line. Artist, album and year are cleared so their sections hide; the description
		// comes from the item.
		String shoutcast;
		if (response != null && response != StreamInfo.empty())
		{
			String eol = System.getProperty("line.separator");
			trackInfoTitle = response.getSongTitle().length() > 0 ?
				item.title + eol + eol + response.getSongTitle()
				: item.title;
			shoutcast = getString(response.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline) +
				eol +
				getString(R.string.metadata_current_listeners,
					response.currentListeners,
					response.uniqueListeners) + eol +
				getString(R.string.metadata_peak_listeners, response.peakListeners) + eol +
				getString(R.string.metadata_max_listeners, response.maxListeners) + eol +
				getString(R.string.metadata_bitrate, response.bitrate);
		} else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Shows a dialog with confirm and cancel buttons. */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; callers tell them apart by the which argument.
		new android.support.v7.app.AlertDialog
			.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Builds share text for an item. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)"; with only artist "B" it gives "Song (B)". A shareable URI is
	 * appended after a space. Without a title the URI alone is used, and every result is wrapped
	 * in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String
					album = item.album,
					artist = item.artist,
					year = item.year;

				boolean
					gotAlbum = album != null && album.length() > 0,
					gotArtist = artist != null && artist.length() > 0,
					gotYear = year != null && year.length() > 0;

				if (gotAlbum || gotArtist || gotYear)
				{
					title += " (";
					if (gotAlbum)
					{
						title += album;

						if (gotArtist)
						{
							title += ", " + artist;
						}
						if (gotYear)
						{
							title += ", " + year;
						}
					} else
					{
						if (gotArtist)
						{
							title += artist;

							if (gotYear)
							{
								title += ", " + year;
							}
						} else if (gotYear)
						{
							title += year;
						}
					}

					title += ")";
				}

				description =
					item.hasShareableUri() ?
						(title.length() > 0 ? title + " " : title) + item.uri :
						title;
			} else
			{
				// no title, use the URL instead
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		return getString(
			R.string.listening_to,
			description);
	}

	/** Check if we need a new shoutcast request for this track. */
	private boolean hasNewTrackInfo(String url)
	{
		// False for a null URL or one equal to lastBadHtml, so a live stream is queried again only
		// when its URL differs from the stored one.
		return
			url != null &&
			!url.equals(lastBadHtml);
	}

	/** Whether the cache service has a file at the given cache location. */
	private boolean cachedFileExists(String location)
	{
		// False without a bound cache service or with an empty location; the service turns the
		// location into a path that is then checked on disk.
		return audioCacheService != null && location != null && location.length() > 0 &&
			new File(audioCacheService.getFilePath(location)).exists();
	}

	void showToast(String msg)
	{
		// Null or empty messages are ignored. One Toast is created lazily and reused, so a new
		// message replaces the text of the same toast.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/** Check if we can save to storage, and then set ringtone if we can.
	 * @param permRequestCode Which kind of sound to set, also used as the permission request code.
	 * @param item Index of the playlist item to use.
	 */
	private void setRingtoneWithPermission(int permRequestCode, int item)
	{
		// The request code doubles as the sound kind: 1 ringtone, 2 notification, 3 alarm. Both
		// values are stored because the answer can arrive later in the rationale dialog or
		// onRequestPermissionsResult; each path that finishes resets them to -1.
		pendingPermRequest = permRequestCode;
		pendingPermAction = item;

		int manifestPermission = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (manifestPermission != PackageManager.PERMISSION_GRANTED)
		{
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// When the system says a rationale is due, the confirm dialog explains first and its
			// OK button makes the actual request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, permission))
			{
				// Show an explanation to the user, then request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the field, since the click
									// arrives after this method has returned.
									ActivityCompat.requestPermissions(
										Radio195633.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermRequest = -1;
									pendingPermAction = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermRequest = -1;
							pendingPermAction = -1;
						}
					});
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this, new String[]{permission}, permRequestCode);
			}
		} else
		{
			// Already granted: the sound is set right away with the matching RingtoneManager type.
			switch(permRequestCode)
			{
				case RC_WRITE_STORAGE_PERMISSION_RINGTONE:
					setAsRingtone(pendingPermAction, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
					setAsRingtone(pendingPermAction, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
					setAsRingtone(pendingPermAction, RingtoneManager.TYPE_ALARM);
					break;
			}

			// clear the request at hand
			pendingPermRequest = -1;
			pendingPermAction = -1;
		}
	}

	/**
	 * Maps each request code to its RingtoneManager type and proceeds only if the first result is
	 * a grant; an empty result array, as for an interrupted request, counts as denied. Other codes
	 * go to the superclass, and pending fields are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RC_WRITE_STORAGE_PERMISSION_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermAction,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RC_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermAction,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RC_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermAction,
						RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermAction = -1;
	}

	/** Receives notifications from SetRingtoneService. */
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

	/** Receives broadcasts from AudioCacheService. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Receives updates from AudioService, as long as it's this playlist playing. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are dropped while the service plays another playlist, so this screen mirrors
		 * its own tracks only.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant exactly.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState)
				{
					// Preparing shows the new title and the pause button before audio starts, and
					// resets the position to 0:00.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// A stopped track's label is blanked unless it already shows the no_track
					// text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// A paused track shows the play button and blinks its time label.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}// switch

				// Rows are redrawn after every state change so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is optional; the time label is updated either way from the
				// SEEK_POSITION extra, with 0 when it is missing.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else
				{
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusLabel = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and the label shows something other than the placeholder,
				// matching the Stopped case above.
				if (statusLabel == null || statusLabel.length() == 0)
				{
					statusLabel = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
					statusLabel = "";
				setTrackTitle(statusLabel);
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// Service error messages replace the track label; a missing message is ignored.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}


	/**
	 * Writes the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index into this activity's own preferences; commit writes them
	 * synchronously.
	 */
	void savePlaybackState()
	{
		// save the list position and playlist state to preferences
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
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

	private SharedPreferences getAudioPreferences()
	{
		// This named file is separate from getPreferences and holds the shuffle and repeat modes.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The time view is looked up lazily and cached; onStop keeps this reference, while it clears
	 * the title view and seek bar.
	 */
	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState keeps the latest
	 * label.
	 */
	private void setTrackTitle(String statusLabel)
	{
		statusText = statusLabel;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusLabel);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Nothing is stopped until the time view is known; once stopped, the label is forced
		// visible because the blink may have left it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// Looks the seek bar up again if onStop dropped it, then zeroes it and the time label.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/** Service connection for the audio service. */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// On connect the UI is synced, a paused track resumes blinking, and the playlists are
		// reconciled: a non-empty service playlist that is the same playlist replaces the local
		// object so both share one instance, while an empty or missing one receives the local
		// playlist. A service holding a different playlist keeps it. Pending auto-play then
		// starts.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			// may have lost the bound refs, now back in action
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// adopt the service's instance of our playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// autoPlayTrack takes precedence over autoPlayPending and consumes both; the
				// return skips the pending start.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only serviceBound is cleared here; audioService keeps its old reference and
		// bindRequested stays set until onStop.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// set to false so we can rebind
			serviceBound = false;
		}
	};

	/** Service connection for the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is taken from the binder's reference; the calls below select the shared
			// cache file and then pass this screen's own cache file name to mergeAndDeleteCache.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195633_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistHandle = null;
		}
	};

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, stores it under PLAYLIST_MODE, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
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
			showToast(message);
	}

	/**
	 * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
	 * is set, and REPEAT_MODE is stored for the next load.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/** Current shuffle mode. */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Lookup order: the stored PLAYLIST_MODE preference, then the local playlist, then the
		// service, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes
		// valueOf throw.
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/** Handles a click on a list item.  Starts playback. */
	@Override
	public void onItemClick(int filteredIndex)
	{
		// Negative indexes are ignored; others go straight to playTrack, which uses the same
		// number as playlist index and adapter position.
		if (filteredIndex < 0)
			return;

		playTrack(filteredIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item carries the action in its group id and the playlist index in its item id;
	 * onContextItemSelected reads both back. The ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone())
				menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/** Context menu groups. */
	private final static int
		MENU_GROUP_RINGTONE = 1,
		MENU_GROUP_NOTIFICATION = 2,
		MENU_GROUP_ALARM = 3,
		MENU_GROUP_SHARE = 4,
		MENU_GROUP_TRACK_INFO = 6,
		MENU_GROUP_PLAY_FROM_CACHE = 11,
		MENU_GROUP_CACHE = 12,
		MENU_GROUP_CANCEL_CACHE = 13,
		MENU_GROUP_PLAY = 14,
		MENU_GROUP_START = 15,
		MENU_GROUP_PAUSE = 16,
		MENU_GROUP_STOP = 17,
		MENU_GROUP_REWIND = 18,
		MENU_GROUP_DELETE_FROM_CACHE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 did not come from a playlist row and goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		boolean logEvent = false;
		switch (item.getGroupId())
		{
			// Sound actions first make sure system settings may be written; if not, the user is
			// sent to the settings screen and the flow resumes in onActivityResult. Both paths
			// then go through the storage permission check.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(RC_WRITE_STORAGE_PERMISSION_RINGTONE, position);
					else requestWriteSettings(RC_WRITE_STORAGE_PERMISSION_RINGTONE, position);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(RC_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
					else requestWriteSettings(RC_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(RC_WRITE_STORAGE_PERMISSION_ALARM_SOUND, position);
					else requestWriteSettings(RC_WRITE_STORAGE_PERMISSION_ALARM_SOUND, position);
				}
				break;
			case MENU_GROUP_SHARE:
				// Sharing a row uses describeTrack, with the station name when the text is empty;
				// a missing item or playlist gives an error toast instead.
				if (shareEnabled)
				{
					String description;
					Intent i = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							description = describeTrack(track);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to,
									StationNames.getName(this, stationIndex));
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, description);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null)
					{
						startActivity(i);
					}
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						track.type.isLiveStream();
						// pendingTrackItem must be set before showDialog, since onPrepareDialog
						// starts the fetch from it.
						pendingTrackItem = track;
						showDialog(DIALOG_STATUS);
					}
				}
				break;

			// Play from cache: a PendingIntent that starts playback of this row is built first and
			// handed to the cache with the download request. A second PendingIntent, stored as an
			// extra, carries a playlist load request for the same playlist file.
			case MENU_GROUP_PLAY_FROM_CACHE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets its own IdGenerator code, because PendingIntents
						// that differ only in extras would otherwise match an existing one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = track.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195633_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
						}

						Intent loadPlaylistIntent = Radio195633_PlaylistManager.createLoadIntent(this, "Radio195633_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// download to the cache, then play
							if (audioCacheService != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes by intent with the AUTOPLAY extras, starting the
								// service if needed.
								audioCacheService.download(track.uri, false, true, playPendingIntent);
							} else
							{
								Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							logEvent = true;
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case MENU_GROUP_CACHE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					// Only downloadable, non-live tracks can be cached; the cache receives a
					// queued download rather than a download followed by playback.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(track.uri);
						} else
						{
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			case MENU_GROUP_CANCEL_CACHE:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;
			}

			case MENU_GROUP_PLAY:
			case MENU_GROUP_START:
				playTrack(position);
				logEvent = true;
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the row the service is currently playing in this
				// playlist; other rows are ignored.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;

			case MENU_GROUP_REWIND:
			{
				// Rewinding the current track stops playback and resets its stored progress to 0;
				// for another row only the stored progress is reset, which needs the cache
				// service.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case MENU_GROUP_DELETE_FROM_CACHE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						} else
						{
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}// switch

		if (logEvent)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Marks the index as current, gets the item through the adapter at that position, then hands
	 * the whole playlist to the service and starts it with TRACK_INDEX. When the service is not
	 * bound the same play intent is used to bind; otherwise the UI is refreshed right away.
	 * Without a service or item nothing plays, but the current index has still moved.
	 */
	private void playTrack(int filteredIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(filteredIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(filteredIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", filteredIndex);
			startService(intent);

			// Clearing the title view makes updatePlaybackUi re-read the now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackUi();
			}
		}
	}


	/**
	 * The playlist object travels through the manager's static setter, not the intent; the file
	 * name must match the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.SAVE",
			null, this, Radio195633_PlaylistManager.class);
		saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195633_playlist.json");
		Radio195633_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/** Gets a new list of tracks. */
	private void expandPlaylist()
	{
		// Builds a template playlist with the same path and modes as the fixed case and parks it
		// in the manager, then passes the resource ids of the four track arrays so the manager can
		// expand it and save it to the same file. The spinner shown here is collapsed by
		// PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio195633_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195633/radio_playlist_586937_236164_195633";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195633_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195633_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195633_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195633_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195633_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195633_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/** Ask the playlist manager to load the saved playlist. */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Asks the manager for the saved file no older than the given age; PlaylistManagerReceiver
		// shows a LOADED playlist and starts an expansion on NOT_LOADED.
		Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.LOAD", null, this,
			Radio195633_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195633_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(loadIntent);
	}

	/** Shows the pause button while playing this playlist, otherwise the play button. */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		// trackPaused is true only when isPlaying holds and this playlist is the one playing; true
		// shows the pause button and hides play, false does the reverse. Example: playing another
		// playlist gives false, so the play button shows.
		boolean trackPaused;
		if (isPlaying && isPlayingThisPlaylist())
			trackPaused = true;
		else
			trackPaused = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (trackPaused)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (trackPaused)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/** See if the device has a phone radio.
	 * @return false only if the phone type is PHONE_TYPE_NONE
	 */
	private boolean isPhone()
	{
		// A missing telephony service counts as a phone; otherwise any phone type other than NONE
		// does.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Gets a String that displays the ringtone type.
	 * @param ringtoneType RingtoneManager.TYPE_ALARM, NOTIFICATION, RINGTONE
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int labelRes;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelRes);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
	 * phone radio when the type is ringtone; each failure shows its own toast. If all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else
					{
						if(isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(setIntent);
						} else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType))
				, Toast.LENGTH_LONG).show();
		}
	}

	/** Moves the service's current track into the new playlist, and hands the playlist to the service. */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Acts only when the service holds a playlist that matches newPlaylist. If the service's
		// playlist is not identical to the playlist field, which callers have already set to
		// newPlaylist, the service's current index is carried over; when that index is -1 or
		// points at another item, the playing item is searched in newPlaylist by item, then by
		// URI. Example: service at index 4 with the track now at 2 makes 2 current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int servicePlayingIdx = servicePlaylist.getCurrentIndex();
					if (servicePlayingIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayingIdx), audioService.getCurrentItem()))
					{
						AudioItem currentPlayed = audioService.getCurrentItem();
						if (currentPlayed != null)
						{
							servicePlayingIdx = newPlaylist.indexOf(currentPlayed);
							if (servicePlayingIdx == -1)
								servicePlayingIdx = newPlaylist.indexOfUri(currentPlayed.uri);
						} else
						{
							servicePlayingIdx = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlayingIdx))
					{
						newPlaylist.setCurrentIndex(servicePlayingIdx);
					}
				}
				// The service's playback state is copied, then the new playlist is handed over; a
				// service without a playlist receives it directly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Manage playlist. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// gotIt is computed before the playlist field is replaced, so it compares the service
			// against the old playlist.
			boolean gotIt = false;
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				gotIt = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				SharedPreferences prefs = getAudioPreferences();
				String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				// Loaded playlists take the stored repeat mode, OFF when none is stored, and the
				// current shuffle mode; expanded ones below reset repeat to OFF.
				Playlist.RepeatMode repeat = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist newPlaylist = Radio195633_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving right after a load writes the playlist back with the modes just
					// applied.
					savePlaylist();

					if (gotIt)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// nothing saved, so expand a new one
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				gotIt = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio195633_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);
					refreshPlaylistView();

					if (gotIt)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING changes the UI, by collapsing the spinner; save and
					// load errors are ignored.
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Updates the seek bar and current time once per second while playing. */
	private final Runnable progressUpdater = new Runnable()
	{
		// Uses the seek bar as host for the next post when it exists, otherwise the time view. A
		// position of -1 shows 0:00, and the chain reposts itself every 1000 ms only while the
		// service plays.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else
					{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				} else
				{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						setCurrentTime(TimeFormatter.format(currentTime));
					} else
					{
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, a playlist exists and the service holds the same
		// playlist, judged by isSamePlaylist rather than identity.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API level M writing settings needs no runtime grant and counts as allowed.
		boolean result;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	void hideRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Without a menu item yet, refreshInProgress remembers the request so onCreateOptionsMenu
	 * expands the item once it exists.
	 */
	void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else
			refreshInProgress = true;
	}

	/** Asks the user to allow this app to modify system settings. */
	private void requestWriteSettings(int permRequestCode, int item)
	{
		// Stores the pending request, then offers the system write-settings screen for this
		// package; OK opens it for a result, while Cancel or dismissal clear the pending request.
		pendingPermRequest = permRequestCode;
		pendingPermAction = item;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent, RC_REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermRequest = -1;
							pendingPermAction = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermRequest = -1;
					pendingPermAction = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen returns no grant result, so canWriteSettings is checked again; if it
		// now passes and a request is pending, the flow continues to the storage permission step.
		if (requestCode == RC_REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingPermRequest != -1 && pendingPermAction != -1)
				{
					setRingtoneWithPermission(
						pendingPermRequest, pendingPermAction);
				}
			} else
			{
				pendingPermRequest = -1;
				pendingPermAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Transport buttons send intents to the service. Play hands over the playlist and starts at
	 * its current index, or 0 without a playlist. Previous and next go to the service while this
	 * playlist plays; otherwise they move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent svcIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					svcIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(svcIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
					startService(svcIntent);
				} else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null)
						adapt.notifyDataSetChanged();
				} else
				{
					Toast.makeText(Radio195633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(svcIntent);
				} else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null)
						adapt.notifyDataSetChanged();
				} else
				{
					Toast.makeText(Radio195633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode =
					getPlaylistMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, with a
				// toast naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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
						break;
				}
			}
		}
	}

	/** Shows the playlist in the list, and starts any pending auto-play. */
	private void refreshPlaylistView()
	{
		// Creates the adapter on the first call and swaps its playlist later, then scrolls to the
		// saved listIndex.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist, R.layout.audio_list_row_radio195633));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			// Auto-play runs only with a bound service. The condition reads stopped OR (paused AND
			// another playlist), since && binds tighter than ||. Example: a service paused on this
			// playlist does not start, while a stopped one starts the track. autoPlayTrack is
			// consumed even when nothing starts.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}
}
