/*
 * Runs a radio playlist screen: it builds the track list from resources or has a playlist manager
 * service load, expand and save it, and shows it in a RecyclerView. Playback is delegated to
 * AudioService and downloads to AudioCacheService; both are bound in onStart and unbound in
 * onStop. Local broadcast receivers registered in the same window keep the title, time display and
 * play or pause buttons in step with the service. UI updates happen only while the service plays
 * this screen's playlist, as checked by isPlayingCurrent. Row context menus offer track info,
 * sharing, downloads and setting a track as ringtone, notification or alarm sound after the needed
 * permissions are granted.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the player control buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter. Each context menu entry carries the row position as
 * its item id, which onContextItemSelected reads back.
 */
public class Radio195548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean enabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Null until audioServiceConnection receives the binder, so every use is null-checked; it is
	 * also read from the background CacheSyncTask.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheLoader cacheListener;
	/**
	 * Together with bindingService, this stops onStart from calling bindService again while a
	 * binding exists or is in progress; both are cleared in onStop when the service is unbound.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	private boolean cacheServiceBound;

	private String statusText;
	/**
	 * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row index across
	 * the permission dialogs and the system settings screen; -1 in either means nothing is
	 * pending. pendingType also doubles as the runtime permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private Toast toast = null;

	/**
	 * Item whose track info is being fetched behind the progress dialog; it is saved as
	 * "GettingTrackInfo" so a recreated activity can resume the request.
	 */
	AudioItem pendingItem;
	/**
	 * A stream uri equal to this value gets an empty info result instead of a new StreamInfoTask;
	 * it is carried across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	TrackInfoTask currentTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Replaced by applyToolbarColors with the theme or swatch text color before any control is
	 * tinted.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * With these defaults the row context menu offers only track info and share; the ringtone,
	 * notification and alarm entries are also gated by these flags when selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private CacheSyncTask cacheSyncTask;
	boolean showingTrackInfo;

	private boolean retainingInstance;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;

	/**
	 * autoPlayTrack holds a row from the "AutoPlayTrack" intent extra, -1 meaning none; it is
	 * consumed once, either when the service connects or when the playlist view is refreshed.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted here run on the UI
	 * thread; the track-info tasks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Filled by fillTrackInfo, displayed by onPrepareDialog for dialog 2, and saved and restored
	 * with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	private int rotation = -1;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction sets
	 * startProgressWhenReady instead when the menu does not exist yet.
	 */
	private MenuItem refreshMenuItem;

	private int swatchColor;

	/**
	 * Passed to StationNames.getName for the fallback share text when nothing better is available.
	 */
	int stationIndex = Color.WHITE;

	/**
	 * On connect, the playlists are reconciled: if the service already holds a non-empty playlist
	 * that isSamePlaylist reports as this one, the activity adopts the service's object so both
	 * work on one instance; if the service holds none or an empty one, it is given this playlist.
	 * A different non-empty playlist is left in place. Pending auto-play runs last, a specific
	 * track taking precedence over track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through a reference whose get may yield null, which
			// is why the following checks test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			// A paused track shows no progress updates, so the blinking time display is restarted
			// here after a rebind; onStop stops it.
			if ((audioService != null) && isPlayingCurrent()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if ((otherPlaylist != null) && (otherPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(otherPlaylist)) {
						playlist = otherPlaylist;
						// The same player type value 3 is written wherever this activity hands a
						// playlist to the service.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// The return skips the track-0 branch, so a requested track is never followed by a
				// second play call.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file name and asked to fold
	 * this activity's own cache file into it through mergeAndDeleteCache.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195548_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the listener on disconnect keeps no callback object tied to a service that
			// is gone.
			cacheListener = null;
		}
	};

	// Toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Pulls the position from the service once a second; a position of -1 shows "0:00". It reposts
	 * itself only while isPlaying is true, so the loop ends on its own after pause or stop and
	 * syncPlaybackUi or a Playing broadcast restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// The reachability check is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195548_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers a
	 * new expansion, and SAVED reloads the stored file with a maximum age of 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195548_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Builds an empty playlist description and places it in the manager's static slot before
	 * starting the EXPAND service, since the intent carries only resource ids and the file name.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file. The expanded
	 * list comes back through the PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver,
	 * which also collapses the refresh action shown here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195548_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio195548/radio_playlist_586937_236164_195548";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaybackMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio195548_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195548_track_files);
		expandPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195548_track_titles);
		expandPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195548_track_descriptions);
		expandPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195548_track_types);
		expandPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195548_playlist.json");
		expandPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the "listIndex" row saved by savePlaybackState. Pending auto-play starts only when the
	 * service is stopped, or paused on a different playlist, so a paused track of this same
	 * playlist is left alone; autoPlayTrack is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this, this,
							playlist, R.layout.audio_list_row_radio195548));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean fromSameThread = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service paused on this playlist gives fromSameThread true, so the
				// condition is false and nothing plays, but autoPlayTrack is still reset to -1
				// below.
				if (audioService.isStopped() || (audioService.isPaused() && !fromSameThread)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean fromSameThread = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !fromSameThread)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The gate for nearly all UI updates: true only when both objects exist and the service's
	 * playlist is the same playlist as this screen's, so playback started from another screen
	 * leaves these controls alone.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu entries encode the action as the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the row position as the item id; onContextItemSelected decodes both. Invalid
	 * positions produce no entries at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry is only offered on devices with a phone radio, matching the check
			// in setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the event name from the activity type, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Radio".toLowerCase() + "_" + "event");
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter, so recyclerView must
	 * exist; with no adapter or item nothing is sent. The service gets this playlist and a play
	 * intent carrying the index. trackTitleView is cleared so the next syncPlaybackUi reloads the
	 * title. When not yet bound, the same intent is used to bind and the UI is synced from
	 * onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = adapter.getItem(position);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindingService = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * A file shared under the AudioActivity name holding PLAYLIST_MODE and REPEAT_MODE, separate
	 * from the activity-private preferences used for the list scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons, then decides where the
	 * playlist comes from: built in place from resources, loaded from the saved JSON file, or
	 * awaited from a manager that is already busy. Restored state decides the load age and whether
	 * the refresh action is needed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195548_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// a new one.
			stub.setInflatedId(View.NO_ID);
			View infalted = stub.inflate();
			if (infalted == null) {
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

        // Color.WHITE is 0xFFFFFFFF, which is -1 as a Java int. With the field's initial value
        // this test is therefore true on every fresh creation, and the field is set to
        // the default station index.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        
        // Despite the name, this is true only when a track-info request was pending at save time;
        // it makes the load below use a maximum age of 0 instead of one day.
        boolean musicServiceRunning = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                musicServiceRunning = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is shown right away rather than waiting for the service to
			// rebind.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so a recreated activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, expandability is computed now: an expandable playlist is
		// loaded from its file, whose broadcasts may lead on to expansion, while a plain one is
		// built from the resource arrays and shown at once.
		if (!Radio195548_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195548_track_types, R.array.Radio195548_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: no dialog and no pending request gives 24 * 60 * 60 * 1000 = 86,400,000
				// ms; either one present gives 0.
				loadPlaylist((showingTrackInfo || musicServiceRunning) ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195548/radio_playlist_586937_236164_195548";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio195548_track_files, R.array.Radio195548_track_titles,
								R.array.Radio195548_track_descriptions,
								R.array.Radio195548_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaybackMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed; after recreation the restored values
				// are kept, since the manager is still working on the playlist and will deliver it
				// by broadcast.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195548_track_types, R.array.Radio195548_track_files);
			}
			if (Radio195548_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}
		// Passing Color.WHITE tells applyToolbarColors to take the text color from the toolbar
		// theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate wait while it is fetched. Both
	 * ways of closing dialog 2 clear showingTrackInfo so it is not restored after recreation.
	 * Cancelling dialog 3 cancels the running task, drops the pending item and removes the dialog
	 * so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int title_bg, int title_text) {
		// White is treated as "no swatch", so the controls keep their background unless a real
		// color arrives.
		if (title_bg != Color.WHITE) {
			swatchColor = title_bg;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(title_text);
	}

	/**
	 * Color.WHITE acts as a marker meaning "use the toolbar theme's text color", looked up only
	 * when the theme attribute resolves to a non-zero resource. The chosen color tints the play,
	 * pause and stop icons and the title and time texts.
	 */
	private void applyToolbarColors(int color) {
		if (color == Color.WHITE) {
			int tintThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tintThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintThemeResId));
			}
		}
		else {
			textColor = color;
		}

		tintColor = textColor;
		int tintThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (tintThemeResId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tintThemeResId), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read from preferences on every start so a change made elsewhere
		// applies when the screen returns.
		PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
		playerType = newPlayerType;

		// Binding starts the service through the START action with player type 3; the result
		// arrives in audioServiceConnection.
		if (!serviceBound && !bindingService) {
			bindingService = true;

			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and set to null in onStop, so the null checks prevent
		// double registration across start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Covers the case where the service is already bound and no connection callback will fire.
		syncPlaybackUi();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written back to its file on every stop, unless the manager is
		// already saving or expanding and would race this save.
		if (playlistExpandable && !Radio195548_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling the sync task lets its loop stop at the next isCancelled check and keeps
		// onPostExecute from touching the adapter.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingService = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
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
		// Removing the callback ends the once-a-second progress loop while the screen is not
		// visible.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// The cached views are dropped so later calls look them up again; setTrackTitle,
		// setTimeText and resetProgress re-find them on demand.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		stopBlinking();
		hideRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
	 * playback state name and current index. It does nothing when the layout manager is missing.
	 * commit writes synchronously, so the values exist before the activity can be killed.
	 */
	private void savePlaybackState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Request code 50 is the one used when opening the system write-settings screen. Returning
		// with permission resumes the pending action at the storage permission step; returning
		// without it drops the pending action.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending group (1, 2 or 3), mapped to the matching
		// RingtoneManager type. An empty result array, which happens when the request is
		// interrupted, is treated as denied.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared after any result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareMenuItem;
		if (showShareAction) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. If showRefreshAction
		// ran before the menu existed, startProgressWhenReady is set and the action is replayed
		// now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base class's own menu overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int menuItemId = item.getItemId();
		// Repeat items require a playlist; shuffle items leave handled false, so after changing
		// the mode the item is also passed to the base class.
		switch(menuItemId) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			// Share text prefers the service's now-playing text, unless it is empty or equals the
			// no_track string, followed by the current item's uri when shareable. Otherwise the
			// playlist's current item goes through buildTitle, and finally the station name is
			// used. Example: "Song" with a shareable uri gives the listening_to text for "Song"
			// followed by a space and the uri.
			case R.id.share: {
				String shareText = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0)
						&& !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildTitle(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise the mode comes from the playlist, then the service,
	 * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, not the intent,
	 * which carries only the file name.
	 */
	private void savePlaylist() {
		Intent loadPlaylistIntent = new Intent("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.action.SAVE", null, this, Radio195548_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195548_playlist.json");
		Radio195548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadPlaylistIntent);
	}

	/**
	 * maxAge is in milliseconds and is passed as MAX_AGE_MILLISECS; callers use one day or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.action.LOAD", null, this, Radio195548_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195548_playlist.json");
		loadPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Play hands this playlist to the service and starts the current index, or 0 without a
	 * playlist. Previous and next go through the service only while it plays this playlist;
	 * otherwise they just move the local cursor and redraw the list. Shuffle toggles between the
	 * two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * Applies the mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE, which PlaylistManagerReceiver reads back on PLAYLIST_LOADED. A null or empty
	 * message shows no toast.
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
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps replace its text instead of
	 * queueing separate toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Sets the mode on both the local and the service's playlist, which may be the same object,
	 * and persists it under PLAYLIST_MODE where getPlaybackMode looks first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Joins title with any non-empty artist, album and year in parentheses, appends a shareable
	 * uri, and falls back to the uri alone when there is no title. The result is always wrapped in
	 * the listening_to string, even when empty. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (" then "A" then ", 1999" then ")", that is "Song (A, 1999)".
	 */
	private String buildTitle(AudioItem currentItem) {
		String title = "";
		if (currentItem != null) {
			String currentTitle = currentItem.title;
			if ((currentTitle != null) && (currentTitle.length() > 0)) {
				boolean hasArtist = (currentItem.artist != null) && (currentItem.artist.length() > 0);
				boolean hasAlbum = (currentItem.album != null) && (currentItem.album.length() > 0);
				boolean hasYear = (currentItem.year != null) && (currentItem.year.length() > 0);
				if (!hasArtist && !hasAlbum && !hasYear) {
					title = currentTitle;
				}
				else {
					currentTitle += " (";
					if (hasArtist) {
						currentTitle += currentItem.artist;
						if (hasAlbum) {
							currentTitle += ", " + currentItem.album;
						}
						if (hasYear) {
							currentTitle += ", " + currentItem.year;
						}
					}
					else if (hasAlbum) {
						currentTitle += currentItem.album;
						if (hasYear) {
							currentTitle += ", " + currentItem.year;
						}
					}
					else if (hasYear) {
						currentTitle += currentItem.year;
					}
					currentTitle += ")";

					title = currentTitle;
				}

				if (currentItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			}
			else {
				currentTitle = currentItem.uri;
				if ((currentTitle != null) && (currentTitle.length() > 0)) {
					title = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone radio when a ringtone is asked for. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and callers only pass those three.
	 */
	private String getSoundTypeName(int type) {
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringResId = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResId = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				stringResId = R.string.alarm_sound;
			}
			break;

			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * The item id is the row index and the group id the action. Groups 1 to 3 go through
	 * write-settings and storage permissions before setAsSound. Download groups call the bound
	 * cache service directly, or fall back to an intent to AudioCacheService when it is not bound.
	 * Every handled group returns true, and unknown groups or an id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			int grp = item.getGroupId();

			switch (grp) {
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}
				}
				break;

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}
				}
				break;

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}
				}
				break;

				case 4: {
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String audioTitle = buildTitle(audioItem);
								if (audioTitle.length() == 0) {
									audioTitle = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;

				case 6: { // InfoPanel
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean isShoutcast = (audioItem.type.isLiveStream());
							pendingItem = audioItem;
							// Showing dialog 3 makes onPrepareDialog start the info fetch for
							// pendingItem.
							showDialog(3);
						}
					}
				}
				break;

				// Download-then-play builds a play intent carrying the index, playlist id, manager
				// prefix, title and a pending intent that reloads the saved playlist file. It is
				// wrapped in a PendingIntent for the cache service to fire after the download.
				// IdGenerator supplies distinct request codes, because PendingIntents with equal
				// intents and the same request code would be reused.
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String audioTitle = audioItem.title;
							Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195548_PlaylistManager.getPrefix());
							if ((audioTitle != null) && !audioTitle.isEmpty()) {
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", audioTitle);
							}
							Intent loadIntent = Radio195548_PlaylistManager.createLoadIntent(this, "Radio195548_playlist.json");
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

				case 12: { // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

				case 13: { // Cancel download
					// Cancelling a download needs the bound service; there is no intent fallback
					// here.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

				case 19: { // Delete cached
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null)) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;

				case 14:
				case 15: {
					playTrack(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: { // Pause
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop only act when this row is the service's current track of
						// this same playlist.
						boolean copyPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (copyPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 17: { // Stop
					if ((audioService != null) && (playlist != null)) {
						boolean copyPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (copyPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				// Resets the saved cache progress of the row to 0; when the row is the one
				// playing, playback is stopped first, and the list is redrawn so the row shows the
				// reset.
				case 18: {
					boolean notifyAdapter = false;
					if ((audioService != null) && (playlist != null)) {
						boolean copyPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (copyPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							notifyAdapter = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								notifyAdapter = true;
							}
						}
					}
					if (notifyAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Expands the refresh item's action view; before the menu exists it sets
	 * startProgressWhenReady so onCreateOptionsMenu replays it, and the flag is saved with the
	 * instance state.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem == null) {
			startProgressWhenReady = true;
		}
		else {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a deferred request is not replayed later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) is
	 * shown only when its text is non-empty and hidden otherwise. For dialog 3, the fetch is
	 * chosen: live streams use StreamInfoTask unless the uri matches lastBadHtml, assets use
	 * AssetInfoTask on an opened file descriptor, and anything else uses RemoteInfoTask. Each task
	 * reports through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				}
				else {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				}
				else {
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				}
				else {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				}
				else {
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position saved with the instance state
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returning here skips nothing else, since description is the last section
						// filled.
						return;
					}
				}
				else {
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
				return;
			}
		}
		else if (id == 3) {
			final AudioItem requestedItem = pendingItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLiveStream()) {
					if (isNewHtml(requestedItem.uri)) {
						pendingItem = requestedItem;
						TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo trackInfo) {
								showTrackInfo(requestedItem, trackInfo);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						currentTask = streamTask;
						streamTask.execute(new String[] {requestedItem.uri});
						return;
					}
					showTrackInfo(requestedItem, StreamInfo.empty());
					return;
				}
				pendingItem = requestedItem;
				TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo trackInfo) {
						showTrackInfo(requestedItem, trackInfo);
					}
				};
				if (requestedItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
					currentTask = assetTask;
					try {
						String fileName = requestedItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses "a.mp3" as is.
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(requestedItem, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(fileCallback);
				currentTask = remoteTask;
				remoteTask.execute(new String[] {requestedItem.uri});
				return;
			}
			// With no pending item the progress dialog is removed on the next pass of the UI
			// thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is saved with the other fields.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A null uri is never new, and a uri equal to lastBadHtml is not new.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the task state right away on the calling thread, then on the UI thread removes the
	 * progress dialog, fills the fields, resets the scroll to the top and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		currentTask = null;
		this.pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
		String shoutcast;
		// StreamInfo.empty() is compared by identity. Only a real result adds the server status
		// lines and appends the song title after a blank line, e.g. "Station" + nl + nl + "Song".
		if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
					? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
			shoutcast = getString(trackInfo.status != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Brings the service's playlist in line with a freshly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is a different object and not the same playlist as the new
		// one, the service is left untouched. Otherwise the service's current item is looked up in
		// the new playlist, first by item and then by uri, with -1 when absent, and made current
		// when valid. The service's playback state is copied over before the new playlist is
		// handed to it. Both callers have already assigned newPlaylist to the playlist field
		// before calling.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isIdentical(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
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
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only while the service plays this playlist. The title is reloaded only when
	 * trackTitleView is null, which playTrack and onStop arrange. Removing the callback before
	 * posting keeps a single progress loop running.
	 */
	private void syncPlaybackUi() {
		if ((audioService != null) && isPlayingCurrent()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Restores visibility so the time is not left hidden mid-blink; without a time view nothing is
	 * stopped.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily and may be absent from the layout, in which case only the
	 * time text is reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file that exists at the
	 * service's path for it.
	 */
	private boolean isValidLocalFile(String localFile) {
		return (audioCacheService != null) && (localFile != null) && (localFile.length() > 0)
				&& new File(audioCacheService.getFilePath(localFile)).exists();
	}

	/**
	 * statusText is kept even when the view cannot be found, so the title survives recreation
	 * through the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Receives the playlist manager's results. Each handler decides whether the service was
	 * following this screen before replacing the local playlist, so the comparison uses the old
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// True when the service has no playlist or holds the same playlist as the one
				// about to be replaced.
				boolean fromSameThread = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// A missing REPEAT_MODE means OFF; an unknown stored name makes valueOf throw.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist otherPlaylist = Radio195548_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null) {

					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded playlist, now carrying the saved modes, is written straight back
					// to its file.
					savePlaylist();

					if (fromSameThread) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if ((audioService != null) && isPlayingCurrent()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}

				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean fromSameThread = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// An expanded playlist always starts with repeat OFF, while shuffle keeps the
				// saved or current mode; unlike the loaded case it is not saved here.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist otherPlaylist = Radio195548_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (fromSameThread) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.Radio195548.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING has a
					// visible effect, collapsing the refresh action.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING: {
							hideRefreshAction();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist on a background thread, reconciling each cache entry with the files on
	 * disk and with the service's playback, and returns whether the list must be redrawn. Every
	 * access goes through the activity field, which must reference the activity before execute is
	 * called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio195548 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean notifyAdapter = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no row matches as current.
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// isCancelled is checked on each row so a cancel from onStop ends the walk
					// early.
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem taskItem = activity.audioCacheService.getCacheItem(key);
								// A row flagged downloaded whose file is gone loses the flag; a
								// row in state DOWNLOADED without the flag gains it when the file
								// exists, and otherwise falls back to NONE.
								if (taskItem.downloaded) {
									if (!activity.isValidLocalFile(taskItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, false);
										notifyAdapter = true;
									}
								}
								else if (taskItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isValidLocalFile(taskItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									}
									else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									notifyAdapter = true;
								}
								CacheItem.CacheState status = taskItem.state;
								// Queued rows are sent to the download queue only while downloads
								// are allowed; a row still marked PLAYING or STREAMING that is not
								// the service's current track becomes STOPPED.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING)
									|| (status == CacheItem.CacheState.STREAMING))
									&& (!sameList || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									notifyAdapter = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused, even if the cache has no entry for it yet.
							if (sameList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									notifyAdapter = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									notifyAdapter = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; rows whose state
					// needs no change are skipped with continue, so notifyAdapter stays false for
					// them.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem taskItem = activity.audioCacheService.getCacheItem(key);
								if (taskItem.downloaded) {
									if (activity.isValidLocalFile(taskItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(key, false);
								}
								else {
									if (taskItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isValidLocalFile(taskItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									}
									else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								notifyAdapter = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(notifyAdapter);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean syncRequired = (Boolean) result;
			// The adapter is redrawn only when the walk changed something and the task was not
			// cancelled.
			if (!isCancelled() && syncRequired && (activity.recyclerView != null)) {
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

	/**
	 * Ignores every broadcast unless the service plays this screen's playlist. State changes
	 * update the buttons, blinking and progress, then redraw the list so row indicators follow.
	 * Position broadcasts move the seek bar and time, now-playing text updates the title, and
	 * errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean isPlayingCurrent = isPlayingCurrent();
			if (!isPlayingCurrent) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

					case Playing: {
						// syncPlaybackUi also restarts the once-a-second progress loop that
						// stopped when playback paused.
						syncPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayButtons(false);
						startBlinking();
					}
					break;

					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// A stop clears the title unless it already shows the no_track text.
						if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows the no_track string; a non-empty text arriving
				// while stopped, with a title other than no_track on screen, is replaced by "".
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				}
				else if ((audioService != null)) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the pending action and asks the user; OK opens the system write-settings screen for
	 * this package with request code 50, handled in onActivityResult. Cancel, any other button and
	 * dismissal clear the pending action.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingType = type;
		pendingIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(settingsIntent, 50);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingIndex = -1;
					}
					break;

					default: {
						pendingType = -1;
						pendingIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Without a TelephonyManager the device is assumed to have telephony; a phone type of
	 * PHONE_TYPE_NONE means it has none.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyService != null) {
			if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * When storage permission is missing, the request uses the group as request code so
	 * onRequestPermissionsResult can map it back, and a rationale dialog goes first if the system
	 * asks for one. When permission is already granted, the sound is set at once and the pending
	 * action cleared.
	 */
	private void requestStoragePermission(final int type, final int position) {
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio195548.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
									    pendingType);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
							}
							break;

							default: {
								pendingType = -1;
								pendingIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
							type);
			}
		}
		else {
			switch (type) {
				case 3: {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;

				case 2: {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 1: {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message,
	final DialogInterface.OnClickListener clickListener,
	final DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, clickListener)
				.setNegativeButton(R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		alertDialogBuilder.create().show();
	}

	/**
	 * Play and pause are shown mutually exclusively. The pause button appears only when the caller
	 * reports playing and the service also plays this screen's playlist; in every other case the
	 * play button is shown.
	 */
	private void updatePlayButtons(boolean isPlayingCurrent) {
		boolean isPlaying = false;
		if (isPlayingCurrent && isPlayingCurrent()) {
			isPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

}
