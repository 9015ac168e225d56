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

public class Radio194787 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * fills it on every show, and for DIALOG_PROGRESS also starts the info fetch.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;	
	
	/**
	 * Intent extra naming the track to start once a playlist and a bound service are both
	 * available; it is read only on a fresh start, not after recreation.
	 */
	private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming a key on one
	 * side only loses that value when the activity is recreated.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML="LastBad7Html";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes select ringtone, notification or alarm in
	 * requestStoragePermissionAndSetRingtone and are also the request codes handed to
	 * requestPermissions, so onRequestPermissionsResult switches on the same values.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	
	private static boolean enabledByDefault = true;
	
	/**
	 * StationNames index used as the fallback share text; -1 until onCreate picks the default.
	 */
	int stationIndex = -1;
	private int toolbarColor;
	
	/**
	 * Carry a ringtone action across the permission prompts: the code is one of the
	 * REQUEST_WRITE_EXTERNAL_STORAGE constants and the type holds the playlist index of the chosen
	 * track; both go back to -1 when the flow ends, is declined or is cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	
	/**
	 * True while the track info dialog is open; cleared by its OK and cancel handlers and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info the progress dialog is fetching; a non-null value means a fetch is pending,
	 * which onCreate treats as track info being active.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	
	/**
	 * Stream uri that isNotLastBadHtml compares against to skip the live-stream info fetch;
	 * volatile so a write from any thread is seen by the reads here.
	 */
	volatile String lastBadHtml;
	
	private String statusText;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarPrimaryColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	
	/**
	 * Whether the playlist goes through Radio194787_PlaylistManager (load, expand, save) rather
	 * than straight from resources; it decides the onCreate path, the onRestart reload and the
	 * onStop save.
	 */
	private boolean playlistExpandable;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows; it can be replaced by the service's copy or by a freshly loaded
	 * one, so methods read the field each time instead of keeping their own reference.
	 */
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * refreshProgress asks for the refresh spinner once the menu item exists; refreshAvailable
	 * decides whether the refresh item stays in the menu at all.
	 */
	private boolean refreshProgress;
	private boolean refreshAvailable;
	
	/**
	 * Views are looked up lazily; trackTitleView and seekBar are nulled in onStop, and
	 * trackTitleView also in playTrackAt, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private CacheLoader pendingDialog;
	/**
	 * serviceBinding is set when bindService is called and cleared only when onStop unbinds, so
	 * onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean audioCacheBound;
	private boolean serviceBinding = false;
	/**
	 * Gate which context menu entries are added and which groups onContextItemSelected acts on; as
	 * written, ringtone, notification and alarm start off and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	private final Handler handler = new Handler();
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Index from AUTO_PLAY_TRACK_INDEX, or -1 for none; consumed by whichever of
	 * onServiceConnected and updateListAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configurationChanging;
	private int displayRotation = -1;
	private boolean timeVisible = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// serviceRef.get() can return null, which is why the steps below check audioService
			// again before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshing first shows the current title, time and buttons before the playlists are
			// reconciled below.
			refreshPlaybackUi();

            // A service paused on this list makes the time label start blinking straight away,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
			
			// Reconcile the two lists: an empty service gets this list, and a service list with
			// the same id replaces ours; a different non-empty list is left alone, so
			// isPlaylistPlaying stays false and playback broadcasts are ignored.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// AudioService has no playlist or an empty list - give it ours
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// AudioService list has same list ID but possibly different status
					playlist = audioServicePlaylist; 
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
					
					// audio service may have playlist with updated download status, so update list if available
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				
				// A requested index wins over autoPlayPending; each is cleared once used so a
				// later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Points the cache service at the shared file name and passes this screen's own cache
			// file name to mergeAndDeleteCache each time the connection comes up.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194787_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			pendingDialog = null;
		}
	};
	
	// toggles the visibility of the current time while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips timeVisible, so the label shows on one tick and hides on the next;
			// BlinkTimer decides the interval between ticks.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so it stops
			// on its own after pause or stop; refreshPlaybackUi removes it before posting so a
			// single copy stays queued.
			if(audioService != null) {
				if(seekBar != null){
					final int p = audioService.getPosition();
					// A position of -1 means the service has none; the seek bar is given -1 and
					// the label shows 0:00.
					if(p != -1) {
						seekBar.setProgress(p);
						setCurrentTimeText(TimeFormatter.format(p));
					} else {
						seekBar.setProgress(p);
						setCurrentTimeText("0:00");
					}
					
					if(audioService.isPlaying() == true) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					final int p = audioService.getPosition();
					if(p != -1) {
						setCurrentTimeText(TimeFormatter.format(p));
					} else {
						setCurrentTimeText("0:00");
					}
					
					if(audioService.isPlaying() == true) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "radio_event": "Radio" lowercased followed by the "_event" suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194787_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Private preferences file, named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE
	 * as enum constant names.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}
	
    /**
     * The saved PLAYLIST_MODE takes priority; only when none is stored does the overload fall back
     * to the playlist, then the service, then SEQUENTIAL. The stored string must be a ShuffleMode
     * constant name, as setPlaybackMode writes it, since valueOf rejects any other.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
    	String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    	return getPlaybackMode(savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
    }
    
    /**
     * A non-null argument is returned unchanged. Example: with nothing saved, playlist null and
     * the service bound, the service's shuffle mode is returned; with neither, SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode(Playlist.ShuffleMode defaultValue) {
    	if(defaultValue == null) {
	    	if(playlist != null){
	    		return playlist.shuffleMode;
	    	} else if(audioService != null){
	    		return audioService.getShuffleMode();
	    	}
    		defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return defaultValue;
    }

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the maximum age of the saved file. The result comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which expands a new list in the second case.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.action.LOAD", null, this, Radio194787_PlaylistManager.class);
		
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194787_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist object travels through the static setCurrentPlaylist, set before startService,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.action.SAVE", null, this, Radio194787_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194787_playlist.json");
		Radio194787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194787_activity_title);
		// Inflates the radio control bar into the stub so the play, pause and stop lookups below
		// can find their buttons.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if not yet found and is wired to this activity's onClick.
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null){
			stopButton.setOnClickListener(this);
		}
		// audio_main must contain the recycler, since later calls such as playTrackAt use
		// recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
	
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A recreated activity is a new instance, so the default station index is read again on
		// each creation.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		
		// true while track info is shown or still being fetched
		boolean trackInfoActive;
		if (savedInstanceState != null) {
			// recreating activity including when configuration changes
			
			trackInfoActive = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoActive;			
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);		
			
			// A pending fetch saved by onSaveInstanceState counts as active track info even if the
			// dialog itself was not showing.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			
			if (pendingTrackItem != null) {
				trackInfoActive = true;				
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			
			// Restores the last title text so the control bar shows it before the service
			// reconnects.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshAvailable = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoActive = false;
		}
		
		final Intent intent = getIntent();
		
		// The auto-play extra is read only on a fresh start, so recreation does not read it a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.autoPlayPending = false;
		
		// While the manager is still loading or expanding, no new request is sent; its pending
		// broadcast delivers the list.
		final boolean isLoading = Radio194787_PlaylistManager.isLoadingOrExpanding(this);
		
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194787_track_types, R.array.Radio194787_track_files);
			
			if (playlistExpandable) {
				// automatically load the last saved playlist, or expand a new one if it doesn't exist or is too old
				refreshAvailable = true;
				long playlistLoadExpirationMilliSecs;
				// With track info active, 0 is passed as the maximum age instead of the 24 hours
				// used otherwise.
				if (showingTrackInfo || trackInfoActive) {
					playlistLoadExpirationMilliSecs = 0;
				} else {
					// load a new playlist if the last saved one is more than 24 hours (86400000 millisecs) old
					playlistLoadExpirationMilliSecs = 86400000;
				}
				loadPlaylist(playlistLoadExpirationMilliSecs);
			} else {
				// build the playlist from the app's resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);					
				expander.path = "Radio194787/radio_playlist_586937_236164_194787";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio194787_track_files,
						R.array.Radio194787_track_titles, R.array.Radio194787_track_descriptions,
						R.array.Radio194787_track_types);
				// A list built here expands automatically, takes its shuffle mode from
				// getPlaybackMode and always starts with repeat OFF.
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;												
				resourceExpander.shuffleMode = this.getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				Playlist expandedPlaylist = resourceExpander.build();
				playlist = expandedPlaylist;
			
				// Installs the list in the adapter, restores the scroll position and handles any
				// auto-play request.
				updateListAdapter();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are worked out from
			// the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194787_track_types, R.array.Radio194787_track_files);
				refreshAvailable = playlistExpandable;
			}
			
			// check if playlist is expanding
			if (Radio194787_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    	
    	final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	final Display display = window.getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
		
		// -1 makes applyThemeColor resolve the colour from the toolbar theme.
		applyThemeColor(-1);
	}

    @Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				
				// trackInfoView is inflated in onCreateDialog, so it exists once the info dialog
				// has been created.
				if (trackInfoView != null) {
					
					final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title;
						
						// A null or empty title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						
						titleText.setText(title);
					}							

					// Each optional section has a heading, a line and a text; all three are shown
					// only for a non-empty value and set to GONE otherwise, so no empty heading is
					// left. setTrackInfo stores empty artist, album and year, so info built there
					// hides those three sections.
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {						
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {						
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {						
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {						
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {						
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the new text has been laid out
							// and the scroll range matches it; trackInfoScrollY is the offset
							// saved across recreation, or 0 for fresh info.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Without a pending item there is nothing to fetch, so the dialog is removed through
			// the handler, after this prepare call has returned.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml, or whose uri is null, skips the
					// fetch and shows empty info at once.
					if (isNotLastBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						
						final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(final StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						final StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can cancel it.
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					
					final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(final StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(streamListener);						
						trackInfoTask = task;
						AssetFileDescriptor afd = null;
						try {							
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "music" and uri "a.mp3" open "music/a.mp3".
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable(){
									@Override
									public final void run() {
										streamListener.onTrackInfo(StreamInfo.empty());
									}
								});
							}
						}																
					} else {					
						// Any item that is neither live nor an asset is fetched remotely by its
						// uri.
						final RemoteInfoTask task = new RemoteInfoTask(streamListener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}					
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the pending fetch right away, then posts the dialog switch to the handler so it runs
	 * on the main thread after the current callback; trackInfoScrollY is reset so new info opens
	 * at the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private void setTrackInfo(final AudioItem item, final StreamInfo info) {
		String shoutcast;
		// Empty info is recognised by reference to StreamInfo.empty(). For an item titled "A" with
		// song "B", the title becomes "A", two line separators, then "B". With no song title it is
		// just "A".
		if (info != null && info != StreamInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The shoutcast section has five lines: online or offline (a non-zero status means
			// online), current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null uri counts as bad, so no fetch is started for it.
	 */
	private boolean isNotLastBadHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * cache service maps the name to; CacheSyncTask calls it from its background thread.
	 */
	private boolean hasDownloadedFile(final String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any track info fetch still running and drops the pending item and the service
		// reference before the activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			// since onCreate, the playlist may have been saved or expanded, so ask the PlaylistManager to load or expand it
			
			AdManager.refresh();
			// EXPANDED makes the manager expand again and SAVED reloads with the 24-hour limit;
			// any other status leaves the current list.
			PlaylistStatus status = Radio194787_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
				
		// Saves the list scroll position and playback state each time the screen loses focus.
		savePlaylistState();
		
		configurationChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type from PodcastPreferences is read again on each start.
		streamType = PodcastPreferences.getPlayerType(this);
		// The START intent with the player type is the one used for binding; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection callback sets up the cache file.
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so at most one of each is registered at a time.
		if (audioServiceReceiver == null) {
			final IntentFilter playerManagerFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			playerManagerFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerManagerFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			playerManagerFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			playerManagerFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			playerManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerManagerFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
		// Shows the state of an already bound service; on a first start audioService is still null
		// and onServiceConnected refreshes later.
		refreshPlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio194787_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Stops the once-a-second position updates while the screen is hidden.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Dropping these makes setTrackTitle and the Stopped handler look the views up again, and
		// a null trackTitleView also makes refreshPlaybackUi set the now-playing title.
		trackTitleView = null;
		seekBar = null;
		// Stops blinking with the time left visible, so the next start does not begin with a
		// hidden label.
		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		
		hideRefreshAction();
	}

	/**
	 * Acts only when the service is on this playlist. The title is set only when trackTitleView is
	 * null, which after onStop or playTrackAt forces one refresh of the now-playing text. The
	 * progress updater is removed before posting so repeated calls never queue two copies.
	 */
	private void refreshPlaybackUi() {
    	if (audioService != null) {
    		if (isPlaylistPlaying()) {    		
    			if (audioService.hasCurrentTrack()) {
    				if (trackTitleView == null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
                    final int p = audioService.getPosition();
                    if(p != -1) {
                    	setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                    	setCurrentTimeText("0:00");
                    }
        			
        			if (audioService.isPlaying() == true && currentTimeView != null) {
        				currentTimeView.removeCallbacks(progressUpdater);
        				currentTimeView.postDelayed(progressUpdater, 1000);
        			}
    			} else {
            		setCurrentTimeText("0:00");
            	}

    			setPlayControlsVisible(audioService.isPlaying());        		
    		}
    	}
	}

	/**
	 * The gate used by the receivers and controls: the service must be bound and its list must
	 * match this one by isSamePlaylist.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * If the menu is not built yet, refreshProgress stays true and onCreateOptionsMenu calls back
	 * here once the item exists.
	 */
	private void showRefreshAction() {
		refreshProgress = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshProgress = false;
		}
	}
	
	/**
	 * Collapses the spinner if the item exists and always clears any pending request for it.
	 */
	private void hideRefreshAction() {		
		if (this.refreshMenuItem != null) {
			MenuItem menuItem = this.refreshMenuItem;
			android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
		}
		this.refreshProgress = false;
	}
	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {    	
    	final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuVisible) {
	        MenuItem item = menu.findItem(R.id.share);
	        if(item != null){
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null){
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
       
        if (refreshAvailable) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshProgress) {
	        	showRefreshAction();
	        }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		
		int itemId = item.getItemId();
		switch (itemId) {
		// Always answers with the no_current_track message.
		case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;        	
			break;
			
		// Saves the scroll position and state, then expands a fresh list from resources; the
		// spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		
		case R.id.shuffle_mode_off:
    		setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    		
		case R.id.shuffle_mode_on:
    		setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
			
    	// Repeat items are handled here only when a playlist exists; otherwise the superclass gets
    	// the item.
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	handled = true;
	        } else {
	        	handled = false;
	        }
    		break;
    		
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	handled = true;
	        } else {
	        	handled = false;
	        }
    		break;
    		
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	handled = true;
	        } else {
	        	handled = false;
	        }
    		break;
    		
		case R.id.share:
			// Share text is chosen in order: the service's now-playing text plus a shareable uri,
			// else the playlist's current item, else the station name.
			String shareMessage = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				final String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, title);
				}
				
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareMessage = buildNowPlayingText(audioItem);
				}
			}
			
			// stationIndex is the StationNames index chosen in onCreate.
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(share);
			
			handled = true;
			break;
			
		// Stop goes through the service's own stop action, as the control bar's stop button does.
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				// handled in parent
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState keeps it
	 * and the Stopped handler checks it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * The playlist index is set first, but playback also needs the adapter to return an item at
	 * position and a bound service; otherwise only the index changes. The service receives this
	 * playlist before the PLAY intent with TRACK_INDEX.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Nulling trackTitleView lets refreshPlaybackUi set the title of the new track.
			trackTitleView = null;
			// When not yet bound, the same PLAY intent is used to bind, and onServiceConnected
			// refreshes the UI once connected.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The first call creates the adapter; later calls swap in the current playlist on the existing
	 * adapter. The listIndex saved by savePlaylistState restores the scroll position, defaulting
	 * to the top.
	 */
	private void updateListAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194787));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play happens only when the service is stopped, or paused on a different playlist.
		// Example: index 2 requested while the service is paused on this list plays nothing, yet
		// the index is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean fSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !fSamePlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				final boolean fSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !fSamePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Writes listIndex for updateListAdapter plus the playlist's playback state name and current
	 * index. NO_POSITION, when no row is fully visible, is stored as 0. commit writes
	 * synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();		
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null) {			
				final SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Sets the mode on both the shown list and the service's list, which can be different objects,
	 * then persists it as PLAYLIST_MODE, which getPlaybackMode prefers over either list.
	 */
	private void setPlaybackMode(final Playlist.ShuffleMode mode, final String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		if(audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null) {
				currentPlaylist.shuffleMode = mode;
			}
		}
		
		final SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null){
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * REPEAT_MODE is persisted for the PLAYLIST_LOADED handler, which restores it onto a loaded
	 * list.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		
		final SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Pause shows only when asked for and the service is on this list; otherwise play shows.
	 * Example: fWholeControl true while the service plays another list still shows play.
	 */
	private void setPlayControlsVisible(boolean fWholeControl) {
		final boolean fPlaying = fWholeControl && isPlaylistPlaying();
		
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null){
			if(fPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(fPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}		
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);		
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshProgress);		
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshAvailable);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch(id) {
    		case DIALOG_TRACK_INFO: {
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			return new android.support.v7.app.AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    				.setView(trackInfoView)
    				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
    				})
    				.create();
    		}
    		
    		case DIALOG_PROGRESS: {
    			final ProgressDialog dialog = new ProgressDialog(this);
    			dialog.setMessage(getString(R.string.getting_track_info));
    			dialog.setIndeterminate(true);
    			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public final void onCancel(final DialogInterface dialog) {
    					// Cancelling the wait cancels the running fetch, drops the pending item
    					// and removes the dialog, so the next request builds a new one.
    					if(trackInfoTask != null) {
    						trackInfoTask.cancel(true);
    						trackInfoTask = null;
    			        	pendingTrackItem = null;
    						removeDialog(DIALOG_PROGRESS);
    					}
    				}
    			});
    			return dialog;
    		}
    	
    		default:
    			return super.onCreateDialog(id);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back or a tap
	 * outside goes to the cancel listener.
	 */
	private void showAlert(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int themeColor, final int primaryColor) {
		if (themeColor != -1) {
			toolbarColor = themeColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsLayout!=null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(primaryColor);
	}

	/**
	 * -1 means resolve the text colour from the toolbar_theme attribute; if that attribute is
	 * missing the previous toolbarPrimaryColor is kept. Icons, title and time are tinted with
	 * SRC_IN so only the icon shapes take the colour.
	 */
	private void applyThemeColor(int primaryColor) {
		if(primaryColor == -1) {
        	int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        	if(styleId != 0){    		
        		primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
        		toolbarPrimaryColor = primaryColor;
        	}
		} else {
			toolbarPrimaryColor = primaryColor;
		}
		toolbarTextColor = toolbarPrimaryColor;
		
    	int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(styleId != 0) {    		
    		toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), toolbarPrimaryColor);
    	}
		
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
		}
	
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(toolbarPrimaryColor);
		}
		
		final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarPrimaryColor);
		}
		
		final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
		}		
	}
	
	@Override
	public void onClick(final View view) {
		if(view != null) {
			final int id = view.getId();
			
			// Play hands this list to the service and starts at its current index, or at 0 without
			// a list.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				// With the service on this list, previous and next are sent to it; otherwise only
				// the local selection moves and the rows are redrawn.
				if(isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if(isPlaylistPlaying()){
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
			    // Toggles from the effective mode of getPlaybackMode, so the saved preference
			    // decides which way it flips.
			    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			    	setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			    } else {
			    	setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			    }
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * Joins the title with any of album, artist and year in parentheses and then a shareable uri;
	 * e.g. title "T", album "A", year "1999" and no artist give "T (A, 1999)". Without a title the
	 * uri alone is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final boolean fAlbum = item.album != null && item.album.length() > 0;
				final boolean fArtist = item.artist != null && item.artist.length() > 0;
				final boolean fYear = item.year != null && item.year.length() > 0;
				String b = item.title;
				if (fAlbum || fArtist || fYear) {
					b += " (";
					if (fAlbum) {
						b += item.album;
						if (fArtist) {
							b += ", " + item.artist;
						}
							
						if (fYear) {
							b += ", " +  item.year;
						}
					} else if (fArtist) {
						b += item.artist;
						
						if (fYear) {
							b += ", " +  item.year;
						}
					} else if (fYear) {
						b +=  item.year;
					}
					b += ")";
				}
				
				if (item.hasShareableUri()) {
					if (b.length() > 0) {
						b += " ";
					}
					b += item.uri;
				}
				text = b;
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * One Toast is reused so a new message replaces the one showing instead of queuing behind it.
	 */
	private void showToast(final String toastText) {
    	if(toastText != null && toastText.length() > 0) {
    		if(this.toast == null) {
    			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		
    		if(this.toast != null){
    			this.toast.setText(toastText);
    			this.toast.show();
    		}
    	}
	}

	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
    
	@Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
		// Item id -1 carries no row position and is passed to the superclass.
		final int index = menuItem.getItemId();
		
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		final int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			// track info
    		if (this.playlist != null) {
    			final AudioItem item = this.playlist.getItem(index);
    			if (item != null) {
    				// The fetch starts in onPrepareDialog for DIALOG_PROGRESS, which reads
    				// pendingTrackItem.
    				pendingTrackItem = item;
    				showDialog(DIALOG_PROGRESS);            				
    			}
    		}
			return true;
		}
		
		Intent intent = null;
		
		// 1-3: ringtone, notification and alarm sound; 4: share; 11-19: playback and download actions
		switch (groupId) {
            case 1:
            	// Write-settings permission is checked first; the storage check follows either
            	// directly or after returning from the settings screen.
            	if (ringtoneEnabled) {
            		if (canWriteSettings()) {
                		requestStoragePermissionAndSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
            		} else{
            			requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
            		}
            		return true;
            	}
            	break;
            	
            case 2:
            	if (notificationEnabled) {
            		if (canWriteSettings()) {
                		requestStoragePermissionAndSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
            		} else {
            			requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
            		}
            		return true;
            	}
            	break;
            	
            case 3:
            	if (alarmEnabled) {
            		if (canWriteSettings()) {
                		requestStoragePermissionAndSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
            		} else{
            			requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
            		}
            		return true;
            	}
            	break;
            	
            case 4:
            	if (shareEnabled) {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {	        						
							String toShare = buildNowPlayingText(item);
							if (toShare.length() == 0) {
								toShare = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
        					intent = new Intent(Intent.ACTION_SEND);
        			        intent.setType("text/plain");
        			        intent.putExtra(Intent.EXTRA_TEXT, toShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
            	}
            	break;

            case 11: {
            	// download the track, then play it
            	if (this.playlist != null) {
            		final AudioItem item = this.playlist.getItem(index);
            		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {	            				
        				// Separate request codes from IdGenerator keep the two PendingIntents
        				// distinct, since a PendingIntent with an equal intent and equal request
        				// code would match an existing one.
        				int requestId = IdGenerator.next();
        				
        				final Playlist playlist = this.playlist;         	                
        	            final String title = item.title;
        				
            	        // The PLAY intent carries what AudioService needs to play this track after
            	        // the download, including a pending intent that reloads the saved
            	        // playlist.
            	        final Intent playerIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
            	        playerIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            	        playerIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

            	        if (playlist != null) {
                			playerIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
            	        }
            	        playerIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194787_PlaylistManager.getPrefix());
            	        if (title != null && !title.isEmpty()) {
            	        	playerIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
            	        }

            	        final Intent loadPlaylistIntent = Radio194787_PlaylistManager.createLoadIntent(this, "Radio194787_playlist.json");
    	        		playerIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
    	        				PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
    	        		
    	        		PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playerIntent, 0);

    	 				// With the cache service bound the download is requested directly;
    	 				// otherwise a DOWNLOAD intent carrying the same autoplay intent is sent.
    	 				if (pendingIntent != null) {
        	 				if (audioCacheService != null) {
        	 					audioCacheService.download(item.uri, false, true, pendingIntent);
        	 				} else {
        	 					Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                				downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                				downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                				downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                				startService(downloadIntent);
        	 				}
        	 				getAnalyticsEventName();
        	 				getActivityTitleForAnalytics();
        	 				return true;
    	 				}
    	 				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            	        return true;
            		}
            	}
                break;
            }
                
            case 12: {
            	// download the track without playing it
            	if (this.playlist != null) {
            		final AudioItem item = this.playlist.getItem(index);
            		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            			// A bound cache service queues the download directly; otherwise DOWNLOAD
            			// is started with AUTOPLAY false.
            			if (audioCacheService != null) {
            				audioCacheService.enqueueDownload(item.uri);
            				return true;
            			}
            			intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            			intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
            			intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
            			startService(intent);
            			return true;
            		}
            	}
                break;
            }
                
            // Cancelling a download needs the bound cache service.
            case 13: {
            	if (this.playlist != null && audioCacheService != null) {
            		final AudioItem item = this.playlist.getItem(index);
            		if (item != null) {
            			audioCacheService.cancelDownload(item.uri);
            			return true;
            		}
            	}
            	break;
            }

            case 14:
            case 15:
        		playTrackAt(index);
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
        		return true;
        		
            case 16:
            	// Pause and stop act only when the chosen row is the service's current track on
            	// this list.
            	if (audioService != null && this.playlist != null
            			&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                	audioService.playerType = 3;
                	audioService.setAutoStart(false);
        			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        			startService(intent);
        			return true;
            	}
        		break;
        		
            case 17:
            	if (audioService != null && this.playlist != null
            			&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                	audioService.playerType = 3;
                	audioService.setAutoStart(false);
        			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
        			return true;
            	}
        		break;
        		
            case 18:
            	// Stopping resets the stored progress to 0; for a row that is not playing only the
            	// progress is reset. Rows are redrawn if either happened.
            	if (audioService != null && this.playlist != null) {
        			boolean fStopped = false;
	        		if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
	                	audioService.playerType = 3;
	                	audioService.setAutoStart(false);
	                	audioService.stopPlayback();
	        			if (audioCacheService != null) {
	        				audioCacheService.setProgress(this.playlist.getUri(index), 0);
	        			}
	                	fStopped = true;
	        		} else if (audioCacheService != null) {
        				audioCacheService.setProgress(this.playlist.getUri(index), 0);
        				fStopped = true;
	        		}
	        		
        			if (fStopped) {
        				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.notifyDataSetChanged();
        					return true;
        				}
        			}
            	}
                break;

            case 19: {
            	if (this.playlist != null) {
            		final AudioItem item = this.playlist.getItem(index);
            		if (item != null) {
            			// Deletes the cached copy directly when bound, or through a DELETE intent
            			// otherwise.
            			if (audioCacheService != null) {
            				audioCacheService.deleteCachedFile(item.uri);
            				return true;
            			}
            			intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            			intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
            			startService(intent);
            			return true;
            		}
            	}
            	break;
            }
				
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Groups whose checks fail fall out of the switch and still report the item as handled.
		return true;
	}

	/**
	 * Stores the pending action, then asks the user before opening the system screen that grants
	 * write-settings to this package. The answer returns to onActivityResult under
	 * REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestType = index;
		showAlert(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                         case DialogInterface.BUTTON_POSITIVE:
                     		final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     		intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                     		startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                             break;
                             
                         case DialogInterface.BUTTON_NEGATIVE:
                        	 permissionRequestCode = -1;
                        	 permissionRequestType = -1;
                             break;

                         default:
                        	 permissionRequestCode = -1;
                        	 permissionRequestType = -1;
                             break;
                        }
                     }
                 },
                 new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                     	 permissionRequestCode = -1;
                    	 permissionRequestType = -1;
                     }
                 }
             );
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
        	 if(canWriteSettings()) {
        		 if (permissionRequestCode != -1 && permissionRequestType != -1) {
        			 requestStoragePermissionAndSetRingtone(permissionRequestCode, permissionRequestType);
        		 }
        	 } else {
        		 permissionRequestCode = -1;
        		 permissionRequestType = -1;
        	 }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without storage permission the method returns after showing the rationale or asking, leaving
	 * the stored action for onRequestPermissionsResult. With permission it applies the sound type
	 * chosen by requestCode and clears the stored action.
	 */
	private void requestStoragePermissionAndSetRingtone(final int requestCode, final int position) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestType = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showAlert(
	                    getString(R.string.file_save_permission_request),
	                    new DialogInterface.OnClickListener() {
	                         @Override
	                         public void onClick(DialogInterface dialog, int which) {
	                             switch (which) {
	                             case DialogInterface.BUTTON_POSITIVE:
	                            	 // permissionRequestCode is read when the button is pressed,
	                            	 // so it must still hold the value stored above.
	                            	 ActivityCompat.requestPermissions(Radio194787.this,
	                            			 new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
	                                 break;
	                                 
	                             case DialogInterface.BUTTON_NEGATIVE:
	                            	 permissionRequestCode = -1;
	                            	 permissionRequestType = -1;
	                                 break;

	                             default:
	                            	 permissionRequestCode = -1;
	                            	 permissionRequestType = -1;
	                                 break;
	                            }
	                         }
	                     },
	                     new DialogInterface.OnCancelListener() {
	                         @Override
	                         public void onCancel(DialogInterface dialog) {
                            	 permissionRequestCode = -1;
                            	 permissionRequestType = -1;
	                         }
	                     }
	                 );
        	} else {
        		ActivityCompat.requestPermissions(this,
        				new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        				requestCode);
        	}                        		
            return;
		}
        
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
    		break;
			
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
	        if (grantResults.length > 0
	             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
	        }
	    	break;
	        
	    case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:        
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
	        }
	    	break;

	    case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:        
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
	        }
	    	break;

	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}
	
	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams cannot be
	 * used, and a ringtone needs a phone device; each failure shows a toast. The item, its folder
	 * and the type are sent to SetRingtoneService.
	 */
	private void setAsRingtone(final int index, final int ringtoneType){
		final String mediaState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(mediaState)) {
    		if (this.playlist != null) {
            	final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            	
            	if (item != null) {
    				if(item.type.isLiveStream()) {
    					// give the user some feedback if they are trying to set the ringtone from a live stream
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    					// give the user some feedback if they are trying to set the ringtone when on a device that isn't a phone
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
		                final Intent intent = new Intent(this, SetRingtoneService.class);
		                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
		                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
	}

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        
        return true;
    }

    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without one.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(final int type){
		// Only the three RingtoneManager types have names; any other value throws.
		int stringId = -1;
		
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringId);
	}

	/**
	 * Moves the service onto newPlaylist while keeping its current track. Unless the service's
	 * list isIdentical to the shown one, a list with a different id is refused and nothing
	 * changes. The index comes from the service's list if it still points at the service's current
	 * item; otherwise the item is searched in the new list, first by item and then by uri. The
	 * service's playback state is copied onto the new list before the hand-over.
	 */
	private void updatePlaybackFromPlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is playing selected in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range, such as for a track no longer in the list,
					// leaves the new list's own index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Receives the playlist manager's results; registered in onStart and unregistered in onStop,
	 * so results sent while the screen is stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null) {			
				final String action = intent.getAction();
				if (action != null) {
		            if ("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		            	// Decided before the list is replaced: the service is updated only if it
		            	// has no list or is on the list shown so far.
		            	boolean updateAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null 
		            			|| audioService.getPlaylist().isSamePlaylist(playlist));
		            	String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
		            	// Repeat comes from the saved REPEAT_MODE, default OFF; shuffle comes from
		            	// getPlaybackMode.
		            	Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
		            	Playlist.ShuffleMode mode = getPlaybackMode();
		            	
		            	// The loaded list is handed over through the manager's static slot, not
		            	// the intent.
		            	Playlist loadedPlaylist = Radio194787_PlaylistManager.getCurrentPlaylist();
		            	
		            	if (loadedPlaylist != null) {
		            		playlist = loadedPlaylist;
			            	playlist.repeatMode = repeatMode;
			            	playlist.shuffleMode = mode;
			            	
			            	updatePlaybackFromPlaylist(playlist);
			            	updateListAdapter();
			            	// Saving right away stores the list with its restored modes.
			            	savePlaylist();
			            	
			            	if (updateAudioServicePlaylist) {
			            		audioService.setPlaylist(playlist);
			            		audioService.playerType = 3;
			            	}
			            	
							refreshPlaybackUi();

                            if (audioService != null && isPlaylistPlaying()) {
                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                    if (blinkTask != null) {
                                        blinkTask.start();
                                    }
                                }
                            }
		            	}
		            } else if ("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    			 // Didn't get playlist from automatic load, so expand original app playlist
						expandPlaylist();
		            } else if ("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		            	boolean updateAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null 
		            			|| audioService.getPlaylist().isSamePlaylist(playlist));
		            	// A newly expanded list always starts with repeat OFF and is not saved
		            	// here, since expandPlaylist already asked the manager to save after
		            	// expanding.
		            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		            	Playlist.ShuffleMode mode = getPlaybackMode();
		            	
		            	Playlist loadedPlaylist = Radio194787_PlaylistManager.getCurrentPlaylist();
		            	
		            	if (loadedPlaylist != null) {
		            		playlist = loadedPlaylist;
			            	playlist.repeatMode = repeatMode;
			            	playlist.shuffleMode = mode;
			            	
			            	updatePlaybackFromPlaylist(playlist);
			            	updateListAdapter();
			            	
			            	if (updateAudioServicePlaylist) {
			            		audioService.setPlaylist(playlist);
			            		audioService.playerType = 3;
			            	}
		            	}
		            	// The spinner is hidden even when no list came back.
		            	hideRefreshAction();
		            } else if ("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		            } else if ("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.broadcast.ERROR".equals(action)) {
		            	// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING
		            	// needs the spinner hidden.
		            	final String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
		            	
		            	if (status != null) {
		                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		                    
		                    switch (playlistStatus) {
		                    case ERROR_EXPANDING:
		    	            	hideRefreshAction();
		    	            	break;
		    	            	
		                    case ERROR_LOADING:
		                    case ERROR_SAVING:
		        	            break;
		        	            
	                    	default:
	                    		break;
		                    }
		            	}
		            }
				}
			}
		}	
	}

	/**
	 * Seeds the manager's static slot with a playlist built from the expander settings, then sends
	 * the resource ids, the file name and SAVE_AFTER_EXPANDING. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194787_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194787/radio_playlist_586937_236164_194787";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio194787_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194787_track_files);
    	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194787_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194787_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194787_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194787_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshAction();
	}
	
    /**
     * Mirrors the audio service's local broadcasts onto the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			final String action = intent.getAction();
			
            if (!isPlaylistPlaying()) {
            	// ignore broadcasts for a playlist other than the one shown here
            	return;
            }
			
        	if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
        		final String stateValue = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                
                switch(state) {
                	case Paused:
                		// Paused shows the play button and blinks the time.
                		setPlayControlsVisible(false);
                		if (blinkTask != null) {
                			blinkTask.start();
                		}
               			break;
                       	   
                   case Playing:
                   	   // Playing restarts the position updater through refreshPlaybackUi and
                   	   // leaves the time steady.
                   	   refreshPlaybackUi();
                   	   setPlayControlsVisible(true);
                   	   if (blinkTask != null) {
                   		   if (currentTimeView != null) {
                   			   blinkTask.stop();
                   			   currentTimeView.setVisibility(View.VISIBLE);
                   		   }
                   	   }
                   	   break;
                   	               	
                   // Preparing shows the new title and resets time and seek bar to the start.
                   case Preparing:                      	   
                	   if (audioService != null){
                		   setTrackTitle(audioService.getNowPlayingText());
                	   }
                       setPlayControlsVisible(true);
                       if(blinkTask != null){
                    	   if(currentTimeView != null){
                    		   blinkTask.stop();
                    		   currentTimeView.setVisibility(View.VISIBLE);
                    	   }
                       }
                       if(seekBar != null){
                    	   seekBar.setProgress(0);
                       }
                       setCurrentTimeText("0:00");
                	   break;
                  	   
                   case Stopped:
                	   if(seekBar == null){
                		   seekBar = (SeekBar)findViewById(R.id.seekbar);
                	   }
                	   if(seekBar != null){
                 		   seekBar.setProgress(0);
                	   }
                	   setCurrentTimeText("0:00");
                       setPlayControlsVisible(false);
                       if(blinkTask != null) {
                    	   if(currentTimeView != null) {
                    		   blinkTask.stop();
                    		   currentTimeView.setVisibility(View.VISIBLE);
                    	   }
                       }
                       // The title is cleared after a stop unless it is the no_track placeholder.
                       if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {                    	   
                    	   setTrackTitle("");
                       }
	                   break;
                   
                   default:
                       break;
                }
        		
                // Rows are redrawn after every state change so row indicators follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
        	} else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is updated only if it has been
                // found.
                if(seekBar != null){
                    final int p = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                } else {
                    final int p = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(p));
                }
        	} else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");  
        		// Empty or missing text becomes the no_track placeholder.
        		if((text == null) || (text.length() == 0)){
        			text = getString(R.string.no_track);
        		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && 
                		(statusText != null && !statusText.equals(getString(R.string.no_track)))) {                    	   
                	   // Still receiving track text from Stopped state, so clear until actually play
                	   text = "";
               }
        	    setTrackTitle(text);
        	} else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
        		// An error message replaces the title; without one the title stays.
        		String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
        		if(error != null){
        			setTrackTitle(error);
        		}
        	}
        }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {  
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			final String action = intent.getAction();			
			if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}		
	}

	// brings the cache state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Radio194787 activity;
		
		@Override
		protected final Boolean doInBackground(final Object[] params) {
			boolean fChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
	    		
				if (activity.audioService != null) {
					final boolean fUs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// fUs says whether the service plays this list; when it does not,
					// AudioItem.empty is used as the current item.
					final AudioItem currentItem = fUs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
		    			final AudioItem item = activity.playlist.getItem(i);
		    			if (item != null) {
		    				final String path = item.uri;
		    				final boolean fIsCurrentItem = item.isSameAs(currentItem);
		    				
		    				if (activity.audioCacheService.hasItem(path)) {
		    					final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
		    					if (cacheItem.downloaded) {
		    						// A downloaded row whose file is gone has its downloaded flag
		    						// cleared.
		    						final boolean fFileExists = activity.hasDownloadedFile(cacheItem.fileName);
		    						if (!fFileExists) {
			    						activity.audioCacheService.setDownloaded(path, false);
	    								fChanged = true;
		    						}
		    					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    						final boolean fFileExists = activity.hasDownloadedFile(cacheItem.fileName);
		    						if (fFileExists) {
		    							activity.audioCacheService.setDownloaded(path, true);
		    						} else {
			    						activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
		    						}
	    							fChanged = true;
		    					}
		    					final CacheItem.CacheState state = cacheItem.state;
		    					// Queued downloads are sent again only while downloads are allowed.
		    					if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
		    						// Only downloadable, non-live items are queued again.
		    						boolean fCacheable = item.isDownloadable();
		    						if (fCacheable && !item.type.isLiveStream()) {
		    							activity.audioCacheService.enqueueDownload(item.uri);	    						
		    						}
		    					} else {
			    					// A PLAYING or STREAMING record on any item other than the
			    					// service's current one on this list is set to STOPPED.
			    					if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
			    						if (!fIsCurrentItem || !fUs) {
			    							activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
			    							fChanged = true;
			    						}
			    					}
		    					}
		    				}
	    					
	    					// The current item's record follows the service: STREAMING or PLAYING
	    					// while playing, PAUSED while paused; a stopped service leaves it as
	    					// it is.
	    					if (fIsCurrentItem && fUs) {
		    					if (activity.audioService.isPlaying()) {
			    					if (activity.audioService.isStreaming()) {
			    						activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
			    						fChanged = true;
			    					} else {
			    						activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
			    						fChanged = true;
			    					}    		    							    						
		    					} else if (activity.audioService.isPaused()) {
		    						activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
	    							fChanged = true;
		    					}
		    				}
		    			}
					}
				} else {
					// Without a bound AudioService only the file checks run.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
		    			final AudioItem item = activity.playlist.getItem(i);
		    			if (item != null) {	    				
		    				final String path = item.uri;
		    				
		    				if (activity.audioCacheService.hasItem(path)) {
		    					final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
		    					if (cacheItem.downloaded) {
		    						final boolean fFileExists = activity.hasDownloadedFile(cacheItem.fileName);
		    						if (!fFileExists) {
			    						activity.audioCacheService.setDownloaded(path, false);
			    						fChanged = true;
		    						}
		    					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    						final boolean fFileExists = activity.hasDownloadedFile(cacheItem.fileName);
		    						if (fFileExists) {
		    							activity.audioCacheService.setDownloaded(path, true);
		    						} else {
			    						activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
		    						}
		    						fChanged = true;
		    					}
		    				}
		    			}
					}
				}
			}
			
			return Boolean.valueOf(fChanged);
		}
		
		@Override
		protected final void onPostExecute(final Boolean result) {
			// Redraws the rows only when a record changed and the task was not cancelled.
			if (!this.isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Loads the content ad again when the superclass reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
