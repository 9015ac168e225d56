/*
 * Runs a radio playlist screen. It lists the station's tracks in a RecyclerView and drives a
 * playback service and an audio cache service through bindings, start intents and local
 * broadcasts. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so service-dependent paths null-check audioService and cacheService. The
 * playlist is either built from array resources or loaded and expanded by the playlist manager
 * service, whose broadcasts install it here and pass it on to the playback service. Context menu
 * entries fetch track info in background tasks, share text, set sounds after permission checks, or
 * manage cached downloads.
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
 * Handles clicks on the player buttons itself and receives row taps and row context-menu requests
 * from PlaylistAdapter, which is built with this activity as both listeners in refreshList.
 */
public class Radio195560 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable is the only
	 * place in this class that queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text handed to setTrackTitle. It is kept even when the title view is missing, is saved
	 * and restored across recreation, and the Stopped handling compares it with the no-track
	 * string before blanking the title.
	 */
	private String statusText;

	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, and onCreate uses it to ask the playlist manager for a fresh load with a maximum
	 * age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * The view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog is showing
	 * and is reapplied by a posted scrollTo once the description has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are written by showTrackInfo and survive recreation through the
	 * bundle, so onPrepareDialog can rebuild the dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context menu choice until
	 * showTrackInfo or a cancel clears it, and it is parcelled so a recreated activity knows a
	 * fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and it is cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A URI for which no live-stream fetch is started: isDifferentFromLastBad compares against it.
	 * It is volatile so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Index of the station name, resolved from StationNames in onCreate. Sharing falls back to
	 * that name when there is no track text.
	 */
	int stationIndex = -1;
	/**
	 * Whether the track resources describe a playlist that the playlist manager must expand. It
	 * decides between loading and building in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of onServiceConnected or refreshList first sees both a playlist and a
	 * bound service plays track 0 and then clears the flag.
	 */
	private boolean startFromFirst;
	/**
	 * The playlist shown in the list. It may be replaced by the playback service's instance of the
	 * same playlist, or by the manager's instance after a load or an expansion.
	 */
	private Playlist playlist;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheLoader cacheHandle;
	private boolean cacheBound;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again. onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Context menu values
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Options menu values
	private boolean showShare = true;
	/**
	 * Keeps the Refresh item in the options menu. It is set when the playlist is expandable and
	 * survives recreation.
	 */
	private boolean needRefresh;

	// Receivers and receiver registration
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. The playlist it holds may
	 * be the same object as playlist after reconciliation.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	// Main controls
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Pending request for permission(s) because we have to wait for user to grant permission
	private int pendingRequestType = -1;
	private int pendingRequestId = -1;

	// Refresh action UI
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	
	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the activity, which
	 * is the main thread, so runnables posted from task callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track requested by the launching intent's "AutoPlayTrack" extra. It is read only on a fresh
	 * start, is consumed once by onServiceConnected or refreshList, and is -1 when there is no
	 * request.
	 */
	private int autoPlayTrack = -1;

	// Used to blink the time display when paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
			// With no time view found yet, a tick changes nothing and blinkOn stays unchanged.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
    });

	// This is also used to update the time display for a currently playing item
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				// The chain is posted on the seek bar when one is present, otherwise on the time
				// view. seekBar is only looked up in the Stopped handler, so the time-view branch
				// is the usual one.
				if (seekBar != null) {
					int time = audioService.getPosition();
					if (time != -1) { // -1 means we're still preparing for playback
						seekBar.setProgress(time);
						setTimeText(formatTime(time));
					} else { // while preparing
						seekBar.setProgress(time);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				// The result is not used, and the time display is updated regardless.
				isTimeShown();
				int time = audioService.getPosition();
				if (time != -1) { // -1 means we're still preparing for playback
					setTimeText(formatTime(time));
				} else { // while preparing
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// currentTimeView was looked up by setTimeText just above.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };
	
	// Attach to the playback service
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder. Any other binder type would throw
			// ClassCastException at this cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
			isTimeShown();
			// If we're already playing, switch the UI to playing mode
			syncPlayerUi();
			// onStop stops the blinker, so reconnecting to a paused playback of this playlist
			// restarts it here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// If we've already loaded (or created) a playlist, make sure the service has it.
			// Otherwise, if the service has the same playlist, take its copy and refresh our view.
			// Then start playing the track requested by the caller, if any.
			if (playlist != null && audioService != null) {
				// Reconciles the two playlists. If the service holds a non-empty playlist that
				// isSamePlaylist matches, the activity adopts the service's instance, so the
				// current index and the state are shared. For example, if the service is on track
				// 3 of this playlist, the list then highlights track 3. If the service's playlist
				// is empty or missing, the service receives ours instead.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
 				} else { // no playlist in service, give it the one we loaded or created
					// A non-empty but different service playlist falls through untouched, so
					// another screen's playback is not replaced just by opening this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit track from the intent wins over startFromFirst, and both requests
				// are cleared so they cannot replay on a later reconnect. If playlist was still
				// null at connection time, refreshList performs the request later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
					return;
				}
				if (startFromFirst) {
					playTrack(0);
					startFromFirst = false;
				}
			}
		}

        @Override
        public void onServiceDisconnected(ComponentName className) {
			// Called only when the connection is lost, not on unbindService, which is why onStop
			// resets the flags itself.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared cache file and merges this activity's own
			// cache file into it, which is then deleted.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio195560_cache.dat");
			isCachingEnabled();
		}

        @Override
        public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the handle so the next onStart binds to the cache service
			// again.
			cacheBound = false;
			cacheHandle = null;
			isCachingEnabled();
		}
	};
	
	

	//
	// Lifecycle
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls stub is inflated before the buttons are looked up, the
		// RecyclerView and its layout manager exist before any refreshList, and the saved state is
		// restored before choosing how to obtain the playlist.
		super.onCreate(savedInstanceState);
	    broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195560_activity_title);
		// Set up playback controls
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				// An error occurred while inflating the layout
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields, and only play, pause and stop get this activity as
		// listener here.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip relayout of its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		// Restore some values
		boolean needToWaitForTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needToWaitForTrackInfo = showingTrackInfo;
			// The bundle keys here must match those written in onSaveInstanceState exactly,
			// including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needToWaitForTrackInfo = true;
			}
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// See if the caller wants us to start off with a specific track
		Intent i = getIntent();
		// Extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		
		// Load the playlist, wait for the playlist manager, or build one from resources
		startFromFirst = false;
		// Three paths. If the manager is idle and the playlist is expandable, ask it to load,
		// accepting a cached copy up to 86400000 ms old (24 × 60 × 60 × 1000, one day). If the
		// manager is idle and the playlist is not expandable, build the playlist here from the
		// resource arrays and show it at once. If the manager is busy, wait for its broadcast and
		// only show the spinner when it is expanding.
		if (!Radio195560_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195560_track_types, R.array.Radio195560_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Don't use a cached copy if we're showing track info
				loadPlaylist(showingTrackInfo || needToWaitForTrackInfo ? 0 : (86400000*1));
			} else {
				// The path and the settings mirror those in expandPlaylist, so a playlist built
				// here and one expanded by the manager match in isSamePlaylist checks.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195560/radio_playlist_586937_236164_195560";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
								R.array.Radio195560_track_files,
								R.array.Radio195560_track_titles,
								R.array.Radio195560_track_descriptions,
								R.array.Radio195560_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getDefaultPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// After recreation the restored playlistExpandable and needRefresh are kept. Only a
			// fresh start recomputes them from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195560_track_types, R.array.Radio195560_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio195560_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Banner at the bottom
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		// Keep track of the screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the foreground color from the toolbar theme.
		// onToolbarSwatchReady repaints later with the real color.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 3 both creates the service if needed
			// (BIND_AUTO_CREATE) and tells it which player kind is asking. The same value 3 is
			// written to audioService.playerType throughout this class.
			Intent i = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up receiver for events from the playback service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) { // Make sure it got allocated
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up receiver for events from the ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) { // Make sure it got allocated
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up receiver for events from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) { // Make sure it got allocated
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// This returns immediately until the service is connected, and onServiceConnected calls it
		// again.
		syncPlayerUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// See if we need to expand or reload the playlist
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195560_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Check for updates, but not more than once a day.
				loadPlaylist(1000*60*60*24);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// If we are expandable and the playlist manager isn't already saving or expanding, then save
		if (playlistExpandable && !Radio195560_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Disconnect from broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null) {
			// Only chains posted on the time view are removed here, and a chain on the seek bar
			// stops once seekBar is nulled below.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Release view references
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		
		hideRefreshAction();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first fully visible row, the playback state and the current track in
		// per-activity preferences on every pause. refreshList reads the row index back.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels the running info fetch and drops the references to it and to the service before
		// the base class tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Raised here and reset to false in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	//
	// Audio/Ringtone service event receiver
	// ---------------------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	// Respond to broadcasts from the playback service
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore everything if we're not playing our playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or holds a name that
				// PlaybackState lacks.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				switch (ps) {
					// Stopped resets the progress to zero, shows the play button and a steady
					// time, and blanks the title unless it already reads "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Make sure Status text is empty, unless "No Track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows play and starts blinking the frozen time.
					case Paused:
						updatePlayPauseVisibility(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Playing reruns syncPlayerUi, which restarts the one-second progress chain,
					// and shows pause with a steady time.
					case Playing: {
						isSeekEnabled();
						isTimeShown();
						syncPlayerUi();
						updatePlayPauseVisibility(true);
						// Just in case we're resuming from pause
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Preparing shows the service's now-playing text and a zeroed time, and
					// already swaps play for pause.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Every state change redraws all rows so their per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when it is absent.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					isTimeShown();
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingShown();
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is stopped unless the status already reads "no track". For example,
				// "Song A" arriving after a stop with status "Song B" shows "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					// When stopped, blank the text unless the status shows "No Track"
					AudioService.PlaybackState ps = audioService.getState();
					if ((ps == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}; // End of AudioServiceReceiver

	// Handle broadcast events from the ring/notification/alarm sound service
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}; // End of SetRingtoneReceiver

	// Handle broadcast events from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so the comparison is against the old
				// playlist. The service keeps receiving updates when it has no playlist or holds
				// this one.
				boolean isPlaying = audioService != null &&
										(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// Enum.valueOf throws if the stored name is not a RepeatMode.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist prefs = Radio195560_PlaylistManager.getCurrentPlaylist();
				if (prefs != null) {
					// The loaded playlist always takes the saved repeat mode (OFF when none is
					// saved) and the default shuffle mode, whatever was stored with it.
					playlist = prefs;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService();
					// Build new playlist
					refreshList();
					// Saves the freshly loaded playlist back right away with the modes just
					// applied.
					savePlaylist();
					// Update service
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isTimeShown();
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
					isCachingEnabled();
				}
			} else if ("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist doesn't exist, so expand it
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null &&
										(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// After an expansion the repeat mode goes back to OFF, unlike a load, which
				// restores the saved one. No save is requested here; expandPlaylist passed
				// SAVE_AFTER_EXPANDING true.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist prefs = Radio195560_PlaylistManager.getCurrentPlaylist();
				if (prefs != null) {
					playlist = prefs;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService();
					refreshList();
					// Update service
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				hideRefreshAction();
			} else if ("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only a failed expansion needs a UI change: stopping the refresh spinner started
				// by expandPlaylist.
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}

		// Ensure service has the same data as we have in our playlist
		private void syncPlaylistWithService() {
			if (audioService == null || playlist == null) {
				return;
			}
			Playlist service = audioService.getPlaylist();
			if (service != null) {
				Playlist.prepare();
				if (!service.isIdentical(playlist)) {
					if (!service.isSamePlaylist(playlist)) {
						return; // It's an entirely different playlist
					}
					// Try to match up the current tracks
					int track = service.getCurrentIndex();
					// If the service index is -1 or no longer points at the item actually playing,
					// our playlist is searched for that item, first by identity and then by URI.
					// For example, if the service plays X while its index is stale and our list
					// has X at position 2, the current index becomes 2.
					if (track == -1
							|| !AudioItem.areSame(service.getItem(track), audioService.getCurrentItem())) {
						// Find the service's current item in our playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = playlist.indexOf(item);
							if (track == -1) {
								track = playlist.indexOfUri(item.uri);
							}
						} else {
							track = -1; // Service currently has no track selected
						}
					}
					if (playlist.isValidIndex(track)) {
						playlist.setCurrentIndex(track);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			// Reached both when the service held no playlist and after matching, so the service
			// always ends up with ours here.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}; // End of PlaylistManagerReceiver



	//
	// Call to action
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isPhoneCapable()) {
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (vid == R.id.prev) {
				// While the service plays this playlist, previous and next go through the service.
				// Otherwise only the local current index moves and the list is redrawn, with no
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (vid == R.id.indicator_shuffle) {
				// The toggle reads the saved mode, falling back to the playlist's own, so it flips
				// what the user last chose rather than the service's state.
				if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else { // is shuffling
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (vid == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle starts
				// from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The mode goes onto both our playlist and the service's playlist, which may be the same
	 * object, and is persisted as PLAYLIST_MODE. commit writes synchronously. A null or empty
	 * message shows no toast.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// Do it for service's playlist, too
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through its setter, to our playlist directly, and into
	 * REPEAT_MODE, which the next playlist load reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
			}
			case 3: { // GET_TRACK_INFO_DIALOG:
				ProgressDialog asyncDialog = new ProgressDialog(this);
				asyncDialog.setMessage(getString(R.string.getting_track_info));
				asyncDialog.setIndeterminate(true);
				asyncDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3); // GET_TRACK_INFO_DIALOG
							}
						}
					});
				return asyncDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int bkgColor, int textColor) {
		int bkg = bkgColor;
		if (bkg != -1) {
			toolbarColor = bkg;
			LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * value.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Refuses when external storage is not mounted, when there is no playlist or no item at the
	 * index, and for live streams. The literal 1 equals RingtoneManager.TYPE_RINGTONE, so
	 * ringtones also need a phone. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setRingtoneOfType(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						String typeString = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					} else if ((ringtoneType == 1) && !isPhoneCapable()) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	

	//
	// General Utilities
	// ---------------------------------------------------------------------------------------------

	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed feature switches of the radio player
	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeShown() {
		return true;
	}

	private static boolean isNowPlayingShown() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	// True if the cache service has the given file on disk
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	private void expandPlaylist() {
		// Stores a default-configured playlist in the manager's static slot before starting it, so
		// the expansion starts from these settings. Then it passes the four resource arrays and
		// the save file name, and starts the refresh spinner.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195560_PlaylistManager.class);
		// Hand the playlist manager a new playlist with our default settings
		Playlist.PlaylistExpander newDefaults = new Playlist.PlaylistExpander(this);
		newDefaults.path = "Radio195560/radio_playlist_586937_236164_195560";
		newDefaults.expandMode = Playlist.ExpandMode.AUTOMATIC;
		newDefaults.shuffleMode = getDefaultPlaylistMode();
		newDefaults.repeatMode = Playlist.RepeatMode.OFF;
		newDefaults.ownerClassName = getClass().getName();
		Radio195560_PlaylistManager.setCurrentPlaylist(newDefaults.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195560_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195560_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	R.array.Radio195560_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195560_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",	"Radio195560_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}
	
	// Show the current playlist in the list, and start any pending autoplay
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		PlaylistAdapter adapter = null;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195560);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingOld = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingOld)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startFromFirst) {
				boolean playingOld = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingOld)) {
					playTrack(0);
				}
			} else {
				// Leaves startFromFirst set when neither request is pending.
				return; // Nothing to do
			}
			startFromFirst = false;
		}
	}
	
	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, unlike getPreferences, which
	 * is per activity class and holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Order of precedence: the saved PLAYLIST_MODE, then our playlist's mode, then the service's,
	 * then SEQUENTIAL. Enum.valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode != null) return mode;
		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// Save visible item of the list, plus the player state
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example an empty list, so position 0 is stored
		// instead.
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	/**
	 * False until the service is bound and a playlist exists. The service's playlist may be null
	 * when passed to isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// See if we're allowed to set system settings.
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API level M, and earlier levels need no grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Prior to Marshmallow, there was no permission needed
		return true;
	}

	// If device is not phone-capable, no sense in having a ringtone set menu item
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE rules the
		// device out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	
	// Start the refresh action animation, or remember to do so once the menu item exists
	private void updateRefreshAction() {
		// Expands the action view at once if the menu item exists, otherwise remembers the request
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	
	// Stop the refresh action animation
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
		
	}
	
	// View state vs playback state
	// ---------------------------------------------------------------------------------------------

	// Set the text in the main views
	private void setTrackTitle(String text) {
		// Caches the title view on first use. onStop and playTrack null the cache, so the next
		// syncPlayerUi sets the title again.
		statusText = text; // Keep this for later

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	// Make the view match the state of the playback service
	private void syncPlayerUi() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int time = audioService.getPosition();
			setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseVisibility(audioService.isPlaying());

	}
	
	/**
	 * The parameter shadows the accentColor field. A value other than -1 becomes the text color;
	 * -1 reads the toolbar theme's text color. The field accentColor is then derived from the
	 * theme. Play, pause and stop icons are tinted with SRC_IN and both text views take textColor.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor != -1) { // Use the given color for the foreground of controls
			textColor = accentColor;
		} else { // Else take it from the toolbar theme
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		// Set the accent color
		this.accentColor = textColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
		}
		
		ImageView pb = (ImageView)findViewById(R.id.play);
		if (pb != null) {
			pb.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pab = (ImageView)findViewById(R.id.pause);
		if (pab != null) {
			pab.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}
		ImageView sb = (ImageView)findViewById(R.id.stop);
		if (sb != null) {
			sb.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play and pause are shown exclusively. Pause appears only when playing is true and the
	 * service holds this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = playing;
		if (showPause && !isPlayingThisPlaylist()) {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	// Playlist
	// ---------------------------------------------------------------------------------------------

	// Have the playlist manager load the playlist, using a cached copy no older than 'cacheTime'
	private void loadPlaylist(long cacheTime) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.action.LOAD", null, this, Radio195560_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",	"Radio195560_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
		startService(intent);
	}
	
	/**
	 * Puts our playlist in the manager's static slot before the SAVE intent, so the manager writes
	 * this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195560.PlaylistManager.action.SAVE", null, this, Radio195560_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195560_playlist.json");
		Radio195560_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	

	//
	// Activity and dialog management
	// ---------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195560_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Share builds its text from the service's now-playing text plus a shareable URI, else from
	 * our current item, else from the station name. For example, "Song" with a shareable URI gives
	 * the listening_to text for "Song" followed by a space and the URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.share: {
				handled = true;
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String actualTitle = audioService.getNowPlayingText();
					if (actualTitle != null && actualTitle.length() > 0 && !actualTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, actualTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					String stationName = StationNames.getName(this, stationIndex);
					message = getString(R.string.listening_to, stationName);
				}
				
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(i);
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off: 
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
				
			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
		}
		
		// Unhandled ids, including the shuffle entries, return whatever the base class decides.
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share is always pinned as an action. Refresh is kept only for an expandable playlist, and a
	 * spin requested before the menu existed is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShare) {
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
		// Show Refresh only for an expandable playlist
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	

	//
	// Media / Audio
	// ---------------------------------------------------------------------------------------------

	private boolean playlistContextMenuItemSelected(MenuItem item) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(item.getItemId());
			if (audioItem != null) {
				audioItem.type.isLiveStream();
				pendingItem = audioItem;
				showDialog(3);
			}
		}
		return true;
	}

	/**
	 * Moves the current index first, then takes the item from the adapter, so nothing plays when
	 * the adapter has no item there or the service is unbound. If not yet bound, the same play
	 * intent is also used to bind.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist); // update service playlist
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				// Not connected to the service yet, so bind now
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}
	
	/**
	 * Writes to external storage need the storage permission. The request code is the sound type
	 * (1 to 3), which onRequestPermissionsResult maps back. If the rationale is due, a confirm
	 * dialog asks first. With the permission already granted, the sound is set at once and the
	 * pending values are cleared.
	 */
	private void setAsRingtoneWithPermission(int type, int itemId) {
		pendingRequestType = type;
		pendingRequestId = itemId;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio195560.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestId = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), handler,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestId = -1;
						}
					});
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		switch (type) {
			case 1: setRingtoneOfType(itemId, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtoneOfType(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtoneOfType(itemId, RingtoneManager.TYPE_ALARM); break;
		}
		pendingRequestType = -1;
		pendingRequestId = -1;
	}

	/**
	 * Item ids are row positions and -1 goes to the base class. Groups 1 to 4 and 6 come from
	 * onCreateItemContextMenu. Groups 11 to 19 act on cached downloads and playback of one row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: // Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings() == true) {
						setAsRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2: // Notification
				if (notificationAllowed) {
					if (canWriteSettings() == true) {
						setAsRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3: // Alarm
				if (alarmAllowed) {
					if (canWriteSettings() == true) {
						setAsRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			case 4: { // Share
				if (!shareAllowed) {
					return true;
				}
				Intent nextIntent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0) { // Just in case
							String stationName = StationNames.getName(this, stationIndex);
							message = getString(R.string.listening_to, stationName);
						}
						nextIntent = new Intent(Intent.ACTION_SEND);
						nextIntent.setType("text/plain");
						nextIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (nextIntent != null) {
					startActivity(nextIntent);
				}
				return true;
			}
			case 6: // Track info on tap-and-hold
				return playlistContextMenuItemSelected(item);
		}

		if (groupId == 11) { // Download to cache and play
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(position);
				if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next(), so
					// the autoplay and playlist load intents do not replace each other.
					int requestCode = IdGenerator.next();
					// The play intent carries the position, the player type, the playlist id, the
					// manager prefix, an optional title and a pending load intent for the playlist
					// file. The download goes through the bound cache service, or through a
					// DOWNLOAD intent when it is not bound.
					Playlist currentPlaylist = playlist;
					String title = listItem.title;
					Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
							Radio195560_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					}
					Intent loadIntent = Radio195560_PlaylistManager.createLoadIntent(this, "Radio195560_playlist.json");
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (cacheService != null) {
						cacheService.download(listItem.uri, false, true, autoplayIntent);
					} else {
						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
			
		} else if (groupId == 12) { // Add to cache
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(position);
				// Live streams and non-downloadable items are skipped, as in the autoplay download
				// above.
				if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.enqueueDownload(listItem.uri);
					} else {
						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
			
		} else if (groupId == 13) { // Cancel
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem listItem = playlist.getItem(position);
				if (listItem != null) {
					cacheService.cancelDownload(listItem.uri);
				}
			}
			return true;
		} else if (groupId == 14 || groupId == 15) { // Play && Update
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		} else if (groupId == 16) { // Pause (item pressed)
			// Pause, stop and restart act only when the row is the current track of the playlist
			// the service holds.
			if (audioService != null && playlist != null) {
				boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (currentlyPlaying && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		} else if (groupId == 17) { // Stop (item pressed)
			if (audioService != null && playlist != null) {
				boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (currentlyPlaying && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		} else if (groupId == 18) { // Restart (item pressed)
			if (audioService != null && playlist != null) {
				boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean update = false;
				// Restart stops playback and resets the cached progress to 0. For another row it
				// only resets the progress, and only with a bound cache service; the list is
				// redrawn only when something changed.
				if (currentlyPlaying && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					update = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					update = true;
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		} else if (groupId == 19) { // Delete from Cache
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(position);
				if (listItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(listItem.uri);
					} else {
						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the request, then asks for confirmation. The positive button opens the system
	 * write-settings page with request code 50; negative or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingRequestType = type;
		pendingRequestId = itemId;
		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Write permission is granted by directing the user to a separate activity
						Intent writeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						writeSettings.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(writeSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestId = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), handler,
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestId = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Back from the settings page, the stored sound request resumes through the storage
		// permission check if writing is now allowed.
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingRequestType != -1 && pendingRequestId != -1) {
					setAsRingtoneWithPermission(pendingRequestType, pendingRequestId);
				}
			} else {
				// If the user did not grant permission, set pending request params back to 'none'
				pendingRequestType = -1;
				pendingRequestId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one showing instead
			// of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", skipping empty parts, then appends a shareable URI.
	 * For example, title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no
	 * title only the URI is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String actualTitle = item.title;
			if (actualTitle != null && actualTitle.length() > 0) {
				boolean hasComposer = item.album != null && item.album.length() > 0;
				boolean hasLabel = item.artist != null && item.artist.length() > 0;
				boolean hasPerformer = item.year != null && item.year.length() > 0;
				if (hasComposer || hasLabel || hasPerformer) {
					actualTitle += " (";
					if (hasComposer) {
						actualTitle += item.album;
						if (hasLabel) {
							actualTitle += ", " + item.artist;
						}
						if (hasPerformer) {
							actualTitle += ", " + item.year;
						}
					} else if (hasLabel) { // No composer
						actualTitle += item.artist;
						if (hasPerformer) {
							actualTitle += ", " + item.year;
						}
					} else if (hasPerformer) { // No composer or label, but a performer
						actualTitle += item.year;
					}
					actualTitle += ")";
				}
				if (item.hasShareableUri()) {
					if (actualTitle.length() > 0) {
						actualTitle += " ";
					}
					actualTitle += item.uri;
				}
				text = actualTitle;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
						DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			} case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			} case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestId, RingtoneManager.TYPE_ALARM);
				}
				break;
			} default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Reset values for pending permission-based operations
                pendingRequestType = -1;
                pendingRequestId = -1;
        }

	// Stores the fetched track info and shows it in the track info dialog
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3); // GET_TRACK_INFO_DIALOG
						String text = "";
						// Compared by reference with StreamInfo.empty(), so only that instance or
						// null yields the title-only dialog. Otherwise the dialog gets the song
						// title plus five lines: on/offline status, listeners, peak, maximum and
						// bitrate.
						if (info != null && info != StreamInfo.empty()) {
							String NEWLINE = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							text += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE;
							text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE;
							text += getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE;
							text += getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE;
							text += getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = text;
						// Artist, album and year are emptied, so onPrepareDialog hides those
						// sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2); // TRACK_INFO_DIALOG

						isDifferentFromLastBad(item.uri);
					}
				});
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // TRACK_INFO_DIALOG
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			// Set text for the title
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() <= 0) {
					title = getString(R.string.track_has_no_title);
				}
				tv.setText(title);
			}
			
			View h;
			View v;
			
			// Set text for artist
			h = trackInfoView.findViewById(R.id.artist_heading);
			v = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (v != null) v.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (v != null) v.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			
			// Set text for album
			h = trackInfoView.findViewById(R.id.album_heading);
			v = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (v != null) v.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (v != null) v.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			
			// Set text for year
			h = trackInfoView.findViewById(R.id.year_heading);
			v = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (v != null) v.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (v != null) v.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			
			// Set text for Shoutcast info
			h = trackInfoView.findViewById(R.id.shoutcast_heading);
			v = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (v != null) v.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (v != null) v.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			
			// Remove description if no description, else show description
			h = trackInfoView.findViewById(R.id.description_heading);
			v = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (h != null) h.setVisibility(View.VISIBLE);
				if (v != null) v.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			} else {
				if (h != null) h.setVisibility(View.GONE);
				if (v != null) v.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		}	else if (id == 3) { // GET_TRACK_INFO_DIALOG:
			// With nothing to fetch, the progress dialog is removed in a posted runnable, after
			// this prepare call returns.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3); // GET_TRACK_INFO_DIALOG
							}
						});
				}
				return;
			}
			// A live stream is queried only when its URI differs from lastBadHtml; otherwise the
			// empty-info dialog is shown at once.
			if (item.type.isLiveStream()) { // Get Shoutcast info for a stream
				if (isDifferentFromLastBad(item.uri)) {
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
					StreamInfoTask stuff = new StreamInfoTask(callback);
					pendingTask = stuff;
					stuff.execute(item.uri);
				} else { // And tell the user we couldn't get it
					showTrackInfo(item, StreamInfo.empty());
				}
			} else { // Asset file vs. remote file
				pendingItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamInfo trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
				// Assets are opened relative to the playlist folder, for example folder "music"
				// and uri "a.mp3" give "music/a.mp3". An IOException clears the pending state and
				// posts the empty-info dialog.
				if (item.isAsset()) {
					AssetInfoTask stuff = new AssetInfoTask(callback);
					pendingTask = stuff;
					try {
						String filePath = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							filePath = playlistFolder + "/" + filePath;
						}
						AssetFileDescriptor afd = getAssets().openFd(filePath);
						stuff.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
						}
					}
				} else { // remote file
					RemoteInfoTask stuff = new RemoteInfoTask(callback);
					pendingTask = stuff;
					stuff.execute(item.uri);
				}
			}
		}
	}
	
	/**
	 * A null URL counts as not different, so no fetch starts for it.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the playback service,
	 * off the UI thread. activity must be set before execute. The result tells onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio195560 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean shouldNotify = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean okToDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) { // Us and the audio service
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listLength = activity.playlist.size();
					// The loop checks isCancelled on each pass, so cancel(true) from onStop ends
					// it between items.
					for (int index = 0; index < listLength && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem == null) {
							continue;
						}
						String uri = playlistItem.uri;
						boolean isPlayingItem = playlistItem.isSameAs(playingItem);
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A record marked downloaded whose file is gone is cleared back to
							// not downloaded.
							if (cacheItem.downloaded) {
								// Verify the existence of the cached file
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, false);
									shouldNotify = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								shouldNotify = true;
							}
							// Restart queued downloads, stop items that are no longer playing
							CacheItem.CacheState cs = cacheItem.state;
							// Queued downloads are re-enqueued only when downloading is allowed
							// and the item is a downloadable non-stream. PLAYING or STREAMING
							// records for anything but the playing item become STOPPED.
							if (okToDownload && cs == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(playlistItem.uri);
								}
							} else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
									&& (!playingThisList || !isPlayingItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								shouldNotify = true;
							}
						}
						// The playing item's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise.
						if (playingThisList && isPlayingItem) {
							// Mirror the audio service's state for the playing item
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								shouldNotify = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								shouldNotify = true;
							}
						}
					}
				} else { // No audio service: only verify the cached files
					// Without a playback service, only the downloaded flags are checked against
					// the files.
					int listLength = activity.playlist.size();
					for (int index = 0; index < listLength && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem == null) {
							continue;
						}
						String uri = playlistItem.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							shouldNotify = true;
						}
					}
				}
			}
			return new Boolean(shouldNotify);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean shouldNotify = (Boolean)result;
			// The list is redrawn only if some record changed and the task was not cancelled.
			if (!isCancelled() && shouldNotify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}; // End of CacheSyncTask

	
}
