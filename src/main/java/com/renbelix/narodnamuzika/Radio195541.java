/*
 * Runs a radio playlist screen: a RecyclerView of tracks above play, pause and stop controls, with
 * playback handed to AudioService and downloads to AudioCacheService, both bound in onStart (the
 * audio service also from playTrack) and unbound in onStop. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Radio195541_PlaylistManager service, which passes the finished list back through its static
 * current playlist and a local broadcast. Three local receivers registered in onStart keep the
 * controls, title, elapsed time and rows in step with service broadcasts. Context menu groups
 * route per-track actions such as sharing, track info, ringtones and downloads, and track info is
 * fetched by background tasks behind managed dialogs whose state survives recreation through the
 * saved-instance bundle.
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
 * Receives play, pause and stop button clicks, which are wired in onCreate, and row clicks and
 * context menu requests from PlaylistAdapter, which is given this activity as its listeners in
 * refreshPlaylistView.
 */
public class Radio195541 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog;
	 * this one shows the gathered track details.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while a track info task runs; preparing this dialog is
     * what starts the fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Key for the first fully visible row. savePlaybackState writes it to the activity's own
     * preferences, and refreshPlaylistView reads it to scroll back to that row.
     */
    private static final String CONFIG_LIST_INDEX = "listIndex";
	/**
	 * These two keys hold the playlist's current index and the name of its playback state;
	 * savePlaybackState writes both.
	 */
	private static final String CONFIG_TRACK = "currentTrack";
	private static final String CONFIG_PLAYER_STATE = "playerState";
	/**
	 * Asset path handed to every PlaylistExpander this screen builds, in onCreate and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST="Radio195541/radio_playlist_586937_236164_195541";
    /**
     * File name the playlist manager loads from, saves to and expands into; it also builds the
     * reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME="Radio195541_playlist.json";

	/**
	 * Stays -1 until onCreate fills it from StationNames; the share paths fall back to the station
	 * name at this index when no track text is found.
	 */
	int stationIndex = -1;
	/**
	 * Ringtone request held across a permission prompt: the menu group chosen and the row it was
	 * for. Both go back to -1 once the request is carried out, declined or cancelled, and
	 * onActivityResult acts only when both are set.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last toolbar swatch colour other than -1, painted behind the music controls.
	 */
	private int toolbarColor;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast; its text is replaced before each show.
     */
    private Toast toast = null;

	/**
	 * The list shown in the rows. onServiceConnected can swap it for the service's own instance
	 * when that holds the same playlist, and the playlist manager receiver swaps it for the
	 * manager's list after a load or expand, so code should read this field instead of keeping its
	 * own reference.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Colour for the control icons, title and elapsed time until applyThemeColors replaces it from
     * the toolbar theme or swatch.
     */
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
	/**
	 * Feature switches: each one gates both adding its entry in onCreateItemContextMenu and acting
	 * on it in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays and is pinned to the toolbar, or
	 * is removed.
	 */
	private boolean shareVisible = true;
    /**
     * Contents of the track info dialog. onSaveInstanceState saves them and onCreate restores
     * them, so a dialog reopened after rotation shows the same text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured only while it is showing and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
	/**
	 * Inflated for each new info dialog in onCreateDialog; null until the first one is created.
	 */
	private View trackInfoView;

	/**
	 * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the
	 * dialog only while it is true, and a restored true value makes onCreate request the playlist
	 * with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is parcelled into the saved state, so a recreated
	 * activity still has it; onContextItemSelected sets it before showing the progress dialog
	 * whose prepare step reads it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI for which isNewBadHtml reports false: a live stream with this URI skips the
	 * network fetch and opens with empty stream info. onCreate restores it from the bundle key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Views cached after their first lookup. onStop clears trackTitleView and progressBar, and
	 * playTrack clears trackTitleView, so onListenTextAndAudioChanged sets the title again on its
	 * next call.
	 */
	private TextView currentTimeView;
	private SeekBar progressBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader cacheBinding;
	private ImageButton stopButton;
    /**
     * Background reconciliation of cache entries with files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

	private boolean retainingInstance;
	/**
	 * When set and no explicit track index is waiting, the next service connection or playlist
	 * refresh starts track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the playlist comes through the playlist manager service; it chooses loading in
	 * onCreate and onRestart and saving in onStop, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh item held while the menu exists. refreshSpinning records a spinner request that came
	 * before the menu did, so onCreateOptionsMenu can show the spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;

    /**
     * Each receiver is non-null exactly while it is registered, between onStart and onStop, which
     * is how both methods avoid registering or unregistering twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted here run there; it moves
     * dialog changes out of onPrepareDialog and out of the info task callbacks.
     */
    private final Handler handler = new Handler();

	/**
	 * serviceBinding marks a bind call in flight so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * References taken from the service binders; null until the matching connection reports in,
	 * and audioService is cleared again in onDestroy.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private boolean cacheBound;

    /**
     * Flipped by each blink tick so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * Row to start once the service and list are ready, read from the "AutoPlayTrack" launch
     * extra; -1 means none, and it returns to -1 after use.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Refreshes the controls first, then reconciles playlists: a service with no list receives
		// this screen's list, and a service already holding the same playlist keeps its own
		// instance, which this screen adopts so both sides share the current index and state. A
		// service holding a different playlist is left alone. Any pending autoplay runs last, once
		// the service has the right list.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        onListenTextAndAudioChanged();
	        if (audioService != null && isPlayingThisPlaylist()) {
	        	AudioService.PlaybackState state = audioService.getState();
	        	if (state == AudioService.PlaybackState.Paused && blinkRunnable != null) {
	        		blinkRunnable.start();
	        	}
	        }
	        if (playlist != null && audioService != null) {
		        Playlist serviceList = audioService.getPlaylist();
		        if (serviceList == null || serviceList.size() == 0) {
		        	audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
	        		audioService.setAutoStart(false);
		        }
		        else if (playlist.isSamePlaylist(serviceList)) {
		        	// Adopting the service's instance means index changes made by either side are
		        	// seen by both; the adapter is repointed so the rows draw from it.
		        	playlist = serviceList;
		        	audioService.playerType = 3;
	        		audioService.setAutoStart(false);
			        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.setPlaylist(serviceList);
		        	}
		        }
		        // An explicit index takes priority over the generic autoplay flag, and both are
		        // cleared so a later reconnect does not start the track again.
		        if (autoPlayTrackIndex >= 0) {
		        	playTrack(autoPlayTrackIndex);
		        	autoPlayTrackIndex = -1;
		        	autoPlayPending = false;
		        }
		        else if (autoPlayPending) {
		        	playTrack(0);
		        	autoPlayPending = false;
		        }
	        }
		}

        @Override
        public final void onServiceDisconnected(ComponentName name) {
	        serviceBound = false;
		}
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// On every connection the cache service is pointed at the shared "audio_cache.dat"
			// file and then asked to merge in this screen's own cache file, in that order.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.mergeAndDeleteCache("Radio195541_cache.dat");
		}
        @Override
        public final void onServiceDisconnected(ComponentName name) {
	        cacheBound = false;
	        cacheBinding = null;
		}
    };

    /**
     * Blinks the elapsed time while paused: each tick flips its visibility. It is started on
     * Paused states and stopped, with the view made visible again, on Stopped, Preparing and
     * Playing broadcasts when the time view exists, and in onStop.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
	            currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
	            blinkVisible ^= true;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service reports
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows as 0:00. The
     * repost goes through the seek bar when it exists, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	if (audioService != null) {
	        	if (progressBar != null) {
		            int seekPosition = audioService.getPosition();
		            if (seekPosition != -1) {
		            	progressBar.setProgress(seekPosition);
		                setCurrentTimeText(TimeFormatter.format(seekPosition));
		            }
		            else {
		                progressBar.setProgress(seekPosition);
		                setCurrentTimeText("0:00");
		            }
		            if (audioService.isPlaying()) {
		                progressBar.postDelayed(progressUpdater, 1000L);
		            }
	        	}
	        	else {
		            int seekPosition = audioService.getPosition();
		            if (seekPosition != -1) {
		                setCurrentTimeText(TimeFormatter.format(seekPosition));
		            }
		            else {
		                setCurrentTimeText("0:00");
		            }
		            if (audioService.isPlaying()) {
		                currentTimeView.postDelayed(progressUpdater, 1000L);
		            }
	        	}
        	}
        }
    };

	/**
	 * A negative index means no row and is ignored; any other index starts that row through
	 * playTrack.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index, which
	 * onContextItemSelected reads back with getItemId. Nothing is added for an invalid index; a
	 * null item still gets the other entries under a generic header, but no info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with a phone radio, as isPhoneDevice reports.
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195541_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isToolbarEnabled()  {
        return true;
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Saves the list scroll position and the playlist's index and state each time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only for manager-backed lists: refreshes ads, then asks the manager what it last did.
	 * EXPANDED starts a fresh expand and SAVED reloads the file with a max age of 86400000; any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		    PlaylistStatus status = Radio195541_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    }
		    else if (status == PlaylistStatus.SAVED) {
			    loadPlaylistFromFile(86400000L);
		    }
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any info fetch so its result is not delivered to a destroyed activity, and drops the
	 * service reference; unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
	}

	/**
	 * Rebuilds what onStop tore down: binds the audio service with a START intent carrying the
	 * player type, binds the cache service, registers the three local receivers and refreshes the
	 * controls. The flag and null checks make a repeated call harmless while a bind is still
	 * pending.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // The same START intent serves as the bind intent, and BIND_AUTO_CREATE creates the
            // service when it is not running.
            final Intent audioIntent = new Intent(
                    "com.renbelix.narodnamuzika.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(
            		audioIntent,
            		audioServiceConnection,
            		Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts this screen reacts to; AudioServiceReceiver ignores them unless
            // the service plays this screen's playlist.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }

        }
        if (setRingtoneReceiver == null) {
        	// Results of SetRingtoneService, which setRingtone starts.
        	IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
        	// These actions carry this screen's manager prefix, so only this screen's load, save
        	// and expand results are delivered here.
        	IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }
        // Fills title and time at once when the service is already bound; before binding this call
        // changes nothing.
        onListenTextAndAudioChanged();
	}

    /**
     * Tears down what onStart set up. The playlist is saved first, while the list and services are
     * still reachable, and only when the manager reports that it is not already saving or
     * expanding.
     */
    @Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio195541_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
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
        // Ends the one-second position polling chain.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        progressBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinkRunnable != null) {
            blinkRunnable.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
	    // Collapses the refresh spinner and clears refreshSpinning, so a spinner request still
	    // waiting for the menu is dropped.
	    hideRefreshAction();
	}

	/**
	 * Order matters here: the broadcast manager must exist before onStart registers receivers, and
	 * the recycler and its layout manager must exist before any playlist is shown or played.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195541_activity_title);
        // Replaces the music_controls stub with the radio controls layout; NO_ID as the inflated
        // id lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();
            if (inflatedContent == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, then routed to onClick.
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
        // Becomes true when the saved state shows the info dialog open or a fetch pending; the
        // load request below then carries a max age of 0 instead of 86400000.
        boolean startProgress = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Kept if already set; -1 means not chosen yet.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		// Restores dialog contents, status text, the spinner request and the expandable flag; a
		// saved status text is shown in the title at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			startProgress = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				startProgress = true;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        final Intent intent = getIntent();
        // With a saved state present the autoplay extra is not read again, so recreation after
        // rotation does not start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request goes out and the list
		// arrives through PlaylistManagerReceiver. On a first creation the expandable flag is
		// worked out here, and the spinner shows if an expand is under way.
		if (Radio195541_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195541_track_types, R.array.Radio195541_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio195541_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// Otherwise the list is either requested from the manager, when expandable, or built
			// at once from the resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195541_track_types, R.array.Radio195541_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a normal launch sends 86400000 as MAX_AGE_MILLISECS, while a recreation
				// with the info dialog open or a fetch pending sends 0.
				final long tooOld = (showingTrackInfo || startProgress) ? 0L : 86400000L;
				loadPlaylistFromFile(tooOld);
			}
			else {
                // Non-expandable path: the expander takes the asset path and the four resource
                // arrays and builds a list with automatic expansion, the saved shuffle mode and
                // repeat off, shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195541_track_files, R.array.Radio195541_track_titles, R.array.Radio195541_track_descriptions, R.array.Radio195541_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
			    refreshPlaylistView();
			}
		}
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		// Passing -1 makes applyThemeColors take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds a managed dialog once per id, while onPrepareDialog fills it on every showDialog;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // recording the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// When a task is running, cancelling the wait stops it, forgets the pending
					// track and removes the dialog, so the next request builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
            dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields; a section whose value is
	 * null or empty has its heading, divider and text all set to GONE. For the waiting dialog,
	 * starts the fetch that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill when the dialog has been closed or was never inflated.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title falls back to the track_has_no_title string.
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist section; the album, year, shoutcast and description sections below follow the
            // same visible-when-non-empty pattern.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Holds the stream details showTrackInfo builds (status, listeners, bitrate); it stays
            // empty for file tracks and for empty stream info.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description section is the one that restores the scroll offset, posted so
            // scrollTo runs after the new text has been laid out.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Waiting dialog: the fetch starts here, so each showDialog of this id starts a new
            // task.
            final AudioItem selectedTrack = pendingTrackInfoItem;
            // With no pending track there is nothing to fetch; the dismissal is posted rather than
            // done inside the prepare call.
            if (selectedTrack == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } else if (selectedTrack.type.isLiveStream()) {
                // Live streams get a StreamInfoTask on the URI, unless the URI equals lastBadHtml,
                // in which case the info dialog opens at once with empty stream info.
                String badHtml = selectedTrack.uri;
                if (isNewBadHtml(badHtml)) {
                    final AudioItem contextTrack = selectedTrack;
                    pendingTrackInfoItem = selectedTrack;
                    TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final StreamInfo streamInfo) {
                            showTrackInfo(contextTrack, streamInfo);
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{selectedTrack.uri});
                } else {
                    showTrackInfo(selectedTrack, StreamInfo.empty());
                }
            } else {
                // Other tracks: assets are read through an AssetFileDescriptor, anything else
                // through RemoteInfoTask on the URI; either way the listener passes the result to
                // showTrackInfo.
                final AudioItem contextTrack = selectedTrack;
                pendingTrackInfoItem = contextTrack;
                TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final StreamInfo trackInfo) {
                        showTrackInfo(contextTrack, trackInfo);
                    }
                };
                if (contextTrack.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "music" with uri "a.mp3" opens "music/a.mp3"; with no folder the uri is
                        // used as it is.
                        String assetPath = contextTrack.uri;
                        String dataPath = playlist != null ? playlist.folder : null;
                        if (!(dataPath == null || "".equals(dataPath))) {
                            assetPath = dataPath + "/" + assetPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and the info dialog
                        // still opens through the handler, showing title and description without
                        // stream details.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(contextTrack, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{contextTrack.uri});
                }
            }
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores everything onCreate reads back. The scroll offset is written only while the info
	 * dialog is showing; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Pins the share item as an icon when shareVisible, otherwise removes it. The refresh item is
	 * kept only when needRefreshAction, and a spinner request that came before the menu existed is
	 * shown now. The superclass three-argument variant finishes the menu.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
	    if (shareVisible == true) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null) {
				    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    item.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    }
	    else {
		    menu.removeItem(R.id.share);
	    }
	    if (needRefreshAction == true) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning == true) {
	        	showRefreshAction();
	        }
	    }
	    else {
	        refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
	    }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles this screen's own items and passes anything left unhandled to the superclass,
	 * returning true when either side handled it. The shuffle entries change the mode without
	 * setting handled, so the superclass is consulted for them too.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The go-to-current-track entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
	        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;
        case R.id.shuffle_mode_off:
	        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;
	    case R.id.repeat_mode_off:
	    	// Repeat entries count as handled only when a playlist exists; without one the
	    	// superclass decides.
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
		        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        handled = true;
	    	}
	    	break;
        // Saves scroll and playback state, then asks the manager to rebuild the list from the
        // resource arrays; the result comes back as PLAYLIST_EXPANDED.
        case R.id.refresh:
        	savePlaybackState();
        	expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        	break;
        case R.id.share:
        	{
        		// Share text comes from, in order: the service's now-playing text plus a shareable
        		// URI of its current track; the local current item through buildListeningText; the
        		// station name. Example: now-playing text Song and a shareable URI U give
        		// listening_to formatted with Song, then a space and U.
        		String text = "";
			    if (audioService != null && audioService.hasCurrentTrack()) {
				    String trackTitle = audioService.getNowPlayingText();
				    // Text equal to the no_track string counts as no title.
				    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					    text = getString(R.string.listening_to, trackTitle);
				    }
				    AudioItem playingTrack = audioService.getCurrentItem();
				    if (playingTrack != null && playingTrack.hasShareableUri()) {
					    if (text.length() > 0) {
						    text += " ";
					    }
					    text += playingTrack.uri;
				    }
			    }
			    else if (playlist != null && playlist.getCurrentIndex() != -1) {
				    text = buildListeningText(playlist.getCurrentItem());
			    }
			    // If nothing else gave text, the share names the station chosen by stationIndex.
			    if (text.length() == 0) {
				    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			    }
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			    startActivity(sendIntent);
		    }
            handled = true;
	    	break;
        case R.id.stop:
	    	// The stop intent is built from the service's own action name and class, so it needs a
	    	// connected service.
	    	if (audioService != null) {
	            final Intent stopIntent = new Intent(
	                    audioService.getStopAction(),
	                    null,
	                    this,
	                    audioService.getClass());
	            startService(stopIntent);
	    	}
        	handled = true;
	    	break;
	    }
    	if (!handled) {
	        boolean superHandled = super.onOptionsItemSelected(item);
	        if (!superHandled) {
		        return false;
	        }
    	}
        return true;
	}

    /**
     * The item id is the row index and the group id the action. Id -1 is not a track entry and
     * goes straight to the superclass, as do unknown groups. The analytics getters run only for
     * the play-related groups 11, 14 and 15.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 act only when their switch is on. With write-settings access they go
            // through the storage permission step in setRingtoneWithPermission; without it
            // requestWriteSettingsPermission asks first and onActivityResult resumes the request.
            case 1: // Ringtone
                if (ringtoneAllowed == true) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationSoundAllowed == true) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmSoundAllowed == true) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Sharing one row: a valid item gives its listening text, while a missing item or
            // playlist gives an error toast instead of a share.
            case 4: // Share
                if (shareAllowed == true) {
                    int errorId = 0;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String text = buildListeningText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    } else if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Track info records the row and opens the waiting dialog, whose prepare step picks
            // and starts the right info task.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        pendingTrackInfoItem = selectedTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: builds a PLAY PendingIntent for this row for the cache service
            // to fire, carrying the playlist id, manager prefix, title and a second PendingIntent
            // that reloads this playlist from its file. Live streams and items that are not
            // downloadable are ignored.
            case 11: // Start download and play when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            selectedItem.type.isLiveStream() == false) {
                        // The play and reload PendingIntents each get their own request code from
                        // IdGenerator, so the system's PendingIntent matching does not fold them
                        // into earlier ones.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        final Intent playIntent = new Intent(
                                "com.renbelix.narodnamuzika.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195541_PlaylistManager.getPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent reloadIntent = Radio195541_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache bound the download is handed over directly; otherwise
                            // a DOWNLOAD intent starts the cache service with the same URI, the
                            // autoplay flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Start download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            selectedItem.type.isLiveStream() == false) {
                        // Plain download: queued directly when the cache is bound, else sent as a
                        // DOWNLOAD intent with autoplay false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; with none bound nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14: // Download queued
            case 15: // Download streaming
                // Rows whose download is queued or streaming play through the normal playTrack
                // path.
                playTrack(trackIndex);
                trackEvent = true;
                break;
            case 16: // Pause
                // Pause and stop act only when the service holds this same playlist and the row is
                // playable; autostart is turned off before the intent is sent.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // Reset download
                // Reset download: when the service plays this list and the row is playable,
                // playback stops and the cached progress for the row's URI goes to 0; otherwise
                // only the progress is reset, which needs a bound cache. Rows are redrawn only
                // when something was reset.
                if (audioService != null && playlist != null) {
                    boolean resetDownload = false;
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        resetDownload = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex),
                                    0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(trackIndex),
                                0);
                        resetDownload = true;
                    }
                    if (resetDownload == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete download
                // Deletion goes to the bound cache service, or as a DELETE intent when it is not
                // bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. On return, a granted permission resumes the held ringtone
     * request through the storage permission step, and a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Reloads the content ad into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Routes the control buttons. Play hands this screen's list to the service and starts the
     * current index, or 0 without a list; pause and stop send the service's own actions. Prev and
     * next go through the service when it plays this list, otherwise they only move the local
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getPlaylistMode reports, with a short toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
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
	 * A background of -1 leaves the controls' colour alone; the text colour is passed on, where -1
	 * means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild through the manager. A bare list with path, modes and owner is stored
     * as the manager's current list before the EXPAND intent goes out with the four resource array
     * ids and the file name, asking the manager to save after expanding. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
        		"com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.EXPAND",
        		null,
        		getApplicationContext(),
        		Radio195541_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195541_PlaylistManager.setCurrentPlaylist(expander.build());
	    expandIntent.putExtra(
	            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
	            R.array.Radio195541_track_files);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195541_track_titles);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195541_track_descriptions);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195541_track_types);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows the current list: the adapter is created on the first call and repointed afterwards,
     * and the list scrolls to the row saved by savePlaybackState. With both list and service
     * present, a waiting autoplay starts only if the service is stopped, or paused on a different
     * playlist; a paused track of this same list stays paused.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }
	    if (recyclerView.getAdapter() == null) {
		    final PlaylistAdapter adapter = new PlaylistAdapter(
				    this,
				    this,
				    this,
				    playlist,
				    R.layout.audio_list_row_radio195541);
	    	recyclerView.setAdapter(adapter);
	    }
	    else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(playlist);
			}
	    }
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(CONFIG_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	    if (playlist != null && audioService != null) {
	        // Example: autoPlayTrackIndex 3 with the service stopped plays row 3; with the service
	        // paused on this same list nothing plays, and the index still goes back to -1.
	        if (autoPlayTrackIndex >= 0) {
	            // A track index was passed in.
	            Playlist replacementList = audioService.getPlaylist();
	            boolean matches = playlist.isSamePlaylist(replacementList);
	            boolean paused = audioService.isPaused();
	            if (audioService.isStopped() || (paused && !matches)) {
	                playTrack(autoPlayTrackIndex);
	            }
	            autoPlayTrackIndex = -1;
	            autoPlayPending = false;
	        }
	        else if (autoPlayPending) {
	        	Playlist replacementList = audioService.getPlaylist();
	    		boolean matches = playlist.isSamePlaylist(replacementList);
	        	boolean paused = audioService.isPaused();
	        	if (audioService.isStopped() || (paused && !matches)) {
		        	playTrack(0);
	        	}
	        	autoPlayPending = false;
	        }
	    }
    }

    /**
     * Moves the local cursor, then plays only if the adapter has an item at that row and the
     * service is connected. The service gets this list first so the index refers to it. If not yet
     * bound, the play intent also binds, and onServiceConnected refreshes the controls; otherwise
     * they are refreshed now.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
    		audioService.setAutoStart(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null; // Force refresh
			if (serviceBound == false) {
		        serviceBinding = true;
		        bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
		    	onListenTextAndAudioChanged();
			}
		}
    }

    /**
     * Writes the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * list's playback state name and current index to the activity's private preferences. commit
     * writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	            listIndex = 0;
	        }
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
			        editor.putInt(CONFIG_LIST_INDEX, listIndex);
			        Playlist prefsList = playlist;
			        if (prefsList != null) {
			        	editor.putString(CONFIG_PLAYER_STATE, prefsList.playbackState.name());
			        	editor.putInt(CONFIG_TRACK, prefsList.getCurrentIndex());
			        }
				    editor.commit();
		        }
	        }
        }
    }

    /**
     * The list reaches the manager through its static current-playlist slot, set just before the
     * SAVE intent; only the file name goes in the intent.
     */
    private void savePlaylist() {
	    final Intent saveIntent = new Intent(
	    		"com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.SAVE",
	    		null,
	    		this,
	    		Radio195541_PlaylistManager.class);
	    saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    Radio195541_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved file, sending tooOld as MAX_AGE_MILLISECS. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a full expand.
     */
    private void loadPlaylistFromFile(final long tooOld) {
        final Intent loadIntent = new Intent(
        		"com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.LOAD",
        		null,
        		this,
        		Radio195541_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOld);
        startService(loadIntent);
    }

    /**
     * Lookup order: the saved PLAYLIST_MODE preference, then the local list's mode, then the
     * service's, then SEQUENTIAL. The stored value is a ShuffleMode constant name as
     * setPlaylistMode writes it; valueOf throws IllegalArgumentException for any other string.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	if (mode == null) {
    		if (playlist != null) {
    			return playlist.shuffleMode;
    		}
    		if (audioService != null) {
			    return audioService.getShuffleMode();
    		}
    		mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return mode;
    }

    /**
     * Sets the mode on both the local list and the service's list, which may be different objects,
     * stores it as PLAYLIST_MODE and shows the toast when one is given; the options menu passes
     * null and gets no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
	    if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
	    }
    	Playlist audioPlaylist = null;
    	if (audioService != null) {
    		audioPlaylist = audioService.getPlaylist();
    	}
    	if (audioPlaylist != null) {
    		audioPlaylist.shuffleMode = shuffleMode;
    	}
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
		        editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
        	}
        }
	    if (toast != null && toast.length() > 0) {
	    	showToast(toast);
	    }
    }

    /**
     * Same pattern for repeat: the service setter, the local field and the REPEAT_MODE preference,
     * which PlaylistManagerReceiver applies to a freshly loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
		        editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
        	}
        }
	    if (toast != null && toast.length() > 0) {
	    	showToast(toast);
	    }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's scroll and track values.
     */
    private SharedPreferences getAppPreferences() {
    	return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Compares with isSamePlaylist rather than by reference, so a reloaded copy of the same
     * playlist still counts; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (
                (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * When the menu item exists its action view is expanded and nothing is left pending; otherwise
     * refreshSpinning stays true so onCreateOptionsMenu expands it later. The flag is also saved
     * across recreation.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes title, elapsed time, buttons and polling from the service, but only when it plays
     * this screen's list. The title is set only when trackTitleView is null, which happens on the
     * first call or after playTrack or onStop cleared it. Removing callbacks before posting keeps
     * a single polling chain.
     */
    private void onListenTextAndAudioChanged() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service and a new list; when the service holds no
        // list, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // A service list that isIdentical does not match must still be the same playlist,
                // or the service is left untouched; the current track is then carried over. Its
                // index is the service list's current index when that points at the service's
                // current item, else the new list is searched by item and then by URI. Example:
                // the service plays URI U at index 4; if the new list holds U at 6, the index
                // becomes 6.
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem oldCurrent = audioService.getCurrentItem();
                        if (oldCurrent != null) {
                            index = newPlaylist.indexOf(oldCurrent);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(oldCurrent.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm.
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Without storage permission, a rationale dialog or a direct request is shown and the
        // method returns; onRequestPermissionsResult then finishes the job using pendingTrackIndex
        // for the row. With permission the group maps to a RingtoneManager type and the held
        // request is cleared.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio195541.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(explanation, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, explains it and, on OK, opens the system write-settings screen for this
     * package with request code 50; the negative button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio195541.this.startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(explanation, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and its rationale dialog. The row is taken
     * from pendingTrackIndex, and the held request is cleared afterwards for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies service broadcasts to this screen, ignoring all of them while the service plays some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for any
                // other string.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    // Stopped: seek bar and time back to zero, play button shown, blink ended, and
                    // the title blanked when a status text other than no_track is showing.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        onListenTextAndAudioChanged();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (progressBar != null) {
                    int progressValue = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progressValue);
                    setCurrentTimeText(TimeFormatter.format(progressValue));
                } else {
                    int progressValue = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progressValue));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text while the service is
                // stopped is shown blank when a status text other than no_track is showing;
                // otherwise the new text is shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line.
                String statusMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the main thread closes the waiting dialog,
     * fills the trackInfo fields and opens the info dialog. Artist, album and year are set empty,
     * so onPrepareDialog hides those sections; the description comes from the track.
     */
    private void showTrackInfo(final AudioItem selectedTrack, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final StreamInfo finalStreamInfo = streamInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only the shared empty
                    // instance skips the stream details.
                    if (finalStreamInfo != null && finalStreamInfo != StreamInfo.empty()) {
                        // Example: track title Station and song title Song give Station, two line
                        // separators, then Song; an empty song title leaves just Station.
                        String newLine = System.getProperty("line.separator");
                        String serverName = finalStreamInfo.getSongTitle();
                        trackInfoTitle = (serverName.length() > 0) ?
                                (selectedTrack.title + newLine + newLine + serverName) :
                                selectedTrack.title;
                        // A non-zero status reads as online. The stream details are then five
                        // lines: status, current with unique listeners, peak, max and bitrate.
                        int textId = (finalStreamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(textId) + newLine +
                                getString(R.string.metadata_current_listeners,
                                finalStreamInfo.currentListeners,
                                finalStreamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        finalStreamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        finalStreamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, finalStreamInfo.bitrate);
                    } else {
                        trackInfoTitle = selectedTrack.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedTrack.description;
                    // The dialog scrolls from the top for each new result.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(selectedTrack.uri);
                }
            });
        }
    }

	/**
	 * textColor -1 means take the toolbar theme's text colour when the theme attribute resolves;
	 * otherwise the given colour is used. SRC_IN tints the play, pause and stop icons in that
	 * colour while keeping their shapes, and the title and time text take it too.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
		else {
			this.textColor = textColor;
		}
		// The secondary colour defaults to the text colour and becomes the toolbar theme's accent
		// when the theme resolves.
		secondaryTextColor = this.textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Counts as a phone when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml, so a null
     * lastBadHtml makes every non-null URI new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null && badHtml.equals(lastBadHtml) == false);
    }

    /**
     * Builds the share line for one item. With a title, non-empty artist, album and year follow in
     * that order inside parentheses, separated by commas: title T with artist A and year Y gives T
     * (A, Y), album B alone gives T (B). A shareable URI follows after a space. Without a title
     * the URI stands alone. The result is formatted into listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String trackText = "";
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.hasShareableUri()) {
                    listeningText = (trackText.length() > 0) ? trackText + " " : trackText;
                    listeningText += item.uri;
                }
                else {
                    listeningText = trackText;
                }
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResid);
    }

    /**
     * Needs external storage in the mounted state, a playlist and a valid row. Live streams are
     * refused, and so is the phone ringtone on devices without a phone radio. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Environment reports the literal state "mounted" when external storage can be read and
        // written.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem selectedTrack = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedTrack = playlist.getItem(trackIndex);
                }
                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                    ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use; with no such view the text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingThisList = (isPlaying == true) && (isPlayingThisPlaylist() == true);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility((View.GONE));
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with
     * no_track by the service receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings cache records in line with the files on disk and with what the service is playing,
     * off the main thread, and reports whether anything changed. It has no constructor, so the
     * activity field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio195541 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a service connected the loop also fixes playback and queue states; without
                // one, the else branch only runs the file checks.
                if (activity.audioService != null) {
                    boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of a current track.
                    AudioItem playingTrack = (isPlayingThis == true) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    CacheItem item;
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each row, so onStop's cancel ends the
                        // loop early while rows already handled keep their updates.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackUrl = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameAs(playingTrack);
                            boolean hasItem = activity.audioCacheService.hasItem(trackUrl);
                            if (hasItem == true) {
                                item = activity.audioCacheService.getCacheItem(trackUrl);
                                // Not marked downloaded but in the DOWNLOADED state: a file at the
                                // cache path confirms it and sets the flag, while a missing or
                                // unnamed file resets the state to NONE.
                                if (item.downloaded == false) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileFound = false;
                                        if (activity.audioCacheService != null) {
                                            String url = item.fileName;
                                            if (url != null && url.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(url);
                                                boolean fileExists = (new File(filePath)).exists();
                                                if (fileExists) {
                                                    isFileFound = true;
                                                }
                                            }
                                        }
                                        if (isFileFound) {
                                            activity.audioCacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // Marked downloaded: a missing or unnamed file clears the
                                    // flag.
                                    boolean isFileFound = false;
                                    if (activity.audioCacheService != null) {
                                        String url = item.fileName;
                                        if (url != null && url.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(url);
                                            boolean fileExists = (new File(filePath)).exists();
                                            if (fileExists) {
                                                isFileFound = true;
                                            }
                                        }
                                    }
                                    if (isFileFound == false) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are requeued only while downloads are allowed, and only for
                                // cacheable, non-live items.
                                if (downloadAllowed == true && state == CacheItem.CacheState.QUEUED) {
                                    boolean isDownloadable = playlistItem.isDownloadable() && (playlistItem.type.isLiveStream() == false);
                                    if (isDownloadable) {
                                        activity.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (isPlayingThis == false || isPlayingTrack == false) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of this list becomes STREAMING or PLAYING while
                            // the service plays, or PAUSED while it is paused.
                            if (isPlayingThis == true) {
                                if (isPlayingTrack == true) {
                                    if (activity.audioService.isPlaying() == true) {
                                        if (activity.audioService.isStreaming() == true) {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused() == true) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    CacheItem item;
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackUrl = playlistItem.uri;
                            boolean hasItem = activity.audioCacheService.hasItem(trackUrl);
                            if (hasItem == true) {
                                item = activity.audioCacheService.getCacheItem(trackUrl);
                                if (item.downloaded == false) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileFound = false;
                                        if (activity.audioCacheService != null) {
                                            String url = item.fileName;
                                            if (url != null && url.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(url);
                                                boolean fileExists = (new File(filePath)).exists();
                                                if (fileExists) {
                                                    isFileFound = true;
                                                }
                                            }
                                        }
                                        if (isFileFound) {
                                            activity.audioCacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean isFileFound = false;
                                    if (activity.audioCacheService != null) {
                                        String url = item.fileName;
                                        if (url != null && url.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(url);
                                            boolean fileExists = (new File(filePath)).exists();
                                            if (fileExists) {
                                                isFileFound = true;
                                            }
                                        }
                                    }
                                    if (isFileFound == false) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            final boolean resultHasChanged = changed;
            return new Boolean(resultHasChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task finished without being cancelled and reported a
            // change.
            Boolean hasChanged = (Boolean) result;
            if (isCancelled() == false && hasChanged == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes this screen's playlist manager results and installs the manager's current list as the
     * screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service holds no list or the
                // same playlist as the old local one.
                boolean matches = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list takes the saved repeat mode (off when none is saved), and the
                // shuffle mode comes from getPlaylistMode, whatever the file stored.
                final String savedRepeat = getAppPreferences().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio195541_PlaylistManager.getCurrentPlaylist();
                // The loaded list gets the repeat and shuffle modes, is synced into the service,
                // shown and saved straight back to file; the service receives it again when
                // matches was true. The controls are then refreshed and a paused track resumes
                // blinking.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (matches == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    onListenTextAndAudioChanged();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists follow the loaded path but start with repeat OFF and are not
                // saved here, since the expand request asked the manager to save; the spinner is
                // collapsed either way.
                boolean matches = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio195541_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (matches == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, collapsing the spinner; loading and saving
                // errors are ignored. The STATUS extra must name a PlaylistStatus constant for
                // valueOf.
                String statusValue = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
}
