/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the play, pause and stop buttons, the
 * title line and the elapsed-time text in step with both. The playlist either comes from
 * Radio195260_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts, or is built at once from resource arrays when it cannot be expanded.
 * Playback state comes back from the service as local broadcasts and from a once-a-second position
 * poll, and most of that handling touches the controls only while the service plays this same
 * playlist. A per-track context menu can show track info, share a track, or set it as ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted.
 * Services are bound and receivers registered in onStart and released in onStop, so callbacks have
 * to cope with a missing service or view.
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
 * Serves as the adapter's item-click and context-menu listener and as the click listener for the
 * control buttons, so all user input from the list and the control bar comes through onItemClick,
 * onCreateItemContextMenu and onClick.
 */
public class Radio195260 extends AndromoActivity
	implements PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter.ItemClickListener {

	// Time in milliseconds for which to cache parsed playlist
	private static final long MAX_CACHE_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the values 1 to 3, which setSoundWithPermission uses as storage-permission
	 * request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sound types handed to SetRingtoneService in the RINGTONE_TYPE extra and mapped to a label by
	 * getSoundTypeName, which throws for any value other than 1, 2 or 4.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Used as context menu group ids, while the menu item id carries the playlist position. The
	 * first three also serve as storage-permission request codes, which is why
	 * onRequestPermissionsResult switches on them.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ADD_TO_CACHE = 11;
	private static final int CONTEXT_MENU_PREFETCH_ONLY = 12;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_PLAY_SELECTED = 14;
	private static final int CONTEXT_MENU_PLAY_SELECTED_PL = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_ACTIVATE_OFFLINE = 18;
	private static final int CONTEXT_MENU_DEACTIVATE_OFFLINE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while tags are fetched, and
	 * DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean controlsVisible = true;

	// Playlist
	private Playlist playlist;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Starts at -1, which onCreate treats as unresolved and replaces with the station default. It
	 * picks the station name for the share text when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Last swatch color passed to onToolbarSwatchReady; it also becomes the control bar
	 * background.
	 */
	private int toolbarColor;
	// Saved text for widgets
	private String statusText;

	// Broadcast receiver for receiving status updates from the service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every action unless the service plays this screen's playlist. STATE_CHANGED
		 * switches the buttons, seek bar and blinking, POSITION_CHANGED moves the time display,
		 * NOW_PLAYING_TEXT_CHANGED updates the title and ERROR shows the message in the title
		 * line.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Without this check, a service playing another screen's playlist would overwrite
			// these controls with its own state.
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts for other playlists
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String extraPlaybackState = intent.getStringExtra(
						"com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the STATE extra is missing,
				// so the service must always send a constant name.
				switch (AudioService.PlaybackState.valueOf(extraPlaybackState)) {
					case Stopped:
						// On stop the seek bar and time go back to 0 and 0:00, and the play button
						// replaces pause.
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Don't clear error messages in the text view
						if (Radio195260.this.statusText != null
								&& !Radio195260.this.statusText.equals(
										getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// A new track is starting, so the title is taken from the service and the
					// position is zeroed before the first POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						isPlayerIdle();
						isPlaybackActive();
						// refreshPlaybackUi also restarts the one-second progress poll, which
						// stops rescheduling itself whenever the service is not playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the elapsed time blinks through timeBlinker until a later
						// state stops it.
						startTimeBlink();
						break;

					default:
						break;
				}

				// Rows show per-track state, so the whole list is redrawn after every state
				// change. recyclerView is assumed non-null because onCreate sets it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar
				if (seekBar != null) {
					// The service position goes straight into the seek bar, so the bar's maximum
					// must use the same units as the positions the service sends.
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				} else if (isPlaybackActive()) {
					// Without a seek bar, only the time text follows the position.
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if (hasNowPlaying()) {
					String nowPlayingText = intent.getStringExtra(
							"com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// A missing or empty text becomes the no-track string. Non-empty text is
					// replaced by an empty string while the service is stopped and the title
					// already holds something other than the no-track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Don't clear error messages in the text view
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here for audio
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title as it is.
				String errorMsg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Broadcast receiver for receiving status updates from the service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Broadcast receiver for receiving status updates from the service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isUpdatePending();
		}
	}

	// Broadcast receiver for receiving status updates from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the results of the playlist manager service. LOADED and EXPANDED adopt the
		 * manager's playlist, NOT_LOADED falls back to expanding from resources, and ERROR only
		 * matters for a failed expansion, which collapses the refresh action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Load successful

				boolean needToPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The saved repeat mode wins over the default OFF. A stored value that is not a
				// RepeatMode constant makes valueOf throw.
				SharedPreferences prefs = getAudioPreferences();
				String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				// The manager hands the playlist over through static state, not through the
				// intent. When that state is null the broadcast changes nothing on screen.
				Playlist loadedPlaylist = Radio195260_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the list redraws, so the service already holds the
					// new playlist with its current track kept when the adapter shows it.
					syncPlaylist(playlist);
					updateRecyclerView();

					// The loaded playlist is written back through the manager, which also stores
					// it again as the manager's current playlist.
					savePlaylist();
					// needToPlay was computed before syncPlaylist, from the old playlist. The
					// playlist is given to the service only when the service had none or was
					// already on this one, so another playing playlist is not replaced here.
					if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPlayerIdle();
					isPlaybackActive();
					refreshPlaybackUi();
					// After a reload the time display resumes blinking if the service is paused on
					// this playlist.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}

					isUpdatePending();
				}
			} else if ("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load unsuccessful
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expand successful
				boolean needToPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Unlike the loaded case, an expanded playlist starts with repeat OFF instead of
				// the saved REPEAT_MODE preference. The shuffle mode still comes from
				// currentPlaylistMode.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist loadedPlaylist = Radio195260_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateRecyclerView();

					if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isUpdatePending();
				}
				// The refresh spinner is collapsed even when the manager had no playlist to hand
				// over.
				hideRefreshAction();
			} else if ("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Save successful
			} else if ("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Load, save, or expand unsuccessful
				String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				// The status name must be a PlaylistStatus constant or valueOf throws. Only
				// ERROR_EXPANDING changes the UI, because only an expansion shows the refresh
				// spinner.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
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

	// Handles service connect/disconnect
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder carries a reference to the service. The UI is refreshed first, then the two
		// playlists are reconciled: an empty service gets this playlist, and a service on the same
		// playlist gives its own copy to this screen and the adapter. A service on another
		// non-empty playlist is left alone. Last comes any queued auto-play, with an explicit
		// track taking precedence over track 0.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The cast assumes the binder is a ServiceBinder, otherwise it throws
			// ClassCastException. If the reference has been cleared, audioService is null and the
			// steps below that need it are skipped.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			isPlaybackActive();
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isUpdatePending());
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Sharing the service's playlist object means current index, playback state
					// and modes seen here are the ones the service uses.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(isUpdatePending());
					isUpdatePending();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				isUpdatePending();
				// autoPlayTrack comes from the AutoPlayTrack extra in onCreate. Both requests are
				// reset after use so they play only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	// Handles cache service connect/disconnect
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The cache service is given a shared current file name before the per-screen file
			// name is passed to mergeAndDeleteCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195260_cache.dat");
			isUpdatePending();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The notice dialog reference is dropped together with the cache binding.
			noticeDialog = null;
			isUpdatePending();
		}
	};

	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart checks both so a second bind is not issued while the first is pending, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop so that it cannot post a list refresh after the screen
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask; // Defined down below

	/**
	 * These flags gate both the context menu entries and their handlers. With these defaults only
	 * track info and share appear in the menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Null until the options menu is built, and whenever the refresh action is not needed.
	 * updateRefreshAction records a pending request instead when it is null.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	private CacheLoader noticeDialog;

	/**
	 * Starting colors; applyToolbarColors replaces them from the toolbar theme or the swatch.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * Returns true, so NOW_PLAYING_TEXT_CHANGED is always applied to the title.
	 */
	private static boolean hasNowPlaying() {
		return true;
	}

	/**
	 * Looked up lazily by resetProgress and nulled in onStop. While it is null, progress is shown
	 * only as the time text.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private Toast toast = null;
	/**
	 * Flipped on every blink tick and decides whether the time view is shown or hidden on the next
	 * one.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from track info callbacks
	 * change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the elapsed time while paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		// Each run applies the current flag and then flips it. Starting from false, the first tick
		// hides the time, the second shows it, and so on.
		@Override
		public final void run() {
			// Does nothing until setTimeText has looked up the time view.
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so pausing or stopping ends the loop. refreshPlaybackUi starts it and
	 * onStop removes it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			AudioService playerService = audioService;
			if (playerService != null) {
				if (seekBar != null) {
					int currentPosition = playerService.getPosition();
					// -1 means the service has no position yet. The bar still receives -1, and the
					// text shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						// When a seek bar exists, the next poll is posted on it; otherwise it is
						// posted on the time view.
						seekBar.postDelayed(this, 1000);
					}
				} else {
					isPlaybackActive();
					int currentPosition = playerService.getPosition();
					if (currentPosition != -1) {
						setTimeText(formatTime(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Data for handling track info
	AudioItem pendingTrackItem;
	/**
	 * Kept so the info fetch can be cancelled from the progress dialog's cancel listener or from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Hold the chosen context menu id and track position while the write-settings screen or the
	 * storage-permission prompt is open; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * URI of the last stream whose info lookup returned no metadata. isUntriedUrl skips that
	 * stream next time, and the value is saved in the instance state. volatile makes a write from
	 * another thread visible to readers.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is persisted by the manager service, false when it is rebuilt from
	 * resources on every create. Only expandable playlists get the refresh action and are saved in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the playlist are ready. onCreate sets it
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track position requested through the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set true when the activity hands over a retained instance for a configuration change, and
	 * false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A refresh spinner was requested before the menu item existed; onCreateOptionsMenu replays
	 * it. It is also kept across recreation.
	 */
	private boolean refreshPending;
	// Data for track info dialog
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and restored in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Filled before DIALOG_TRACK_INFO is shown and read in onPrepareDialog. They are saved with
	 * the instance state so a recreated dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the control bar and list, restores saved state, then obtains a playlist in one of
	 * three ways. An expandable playlist is loaded through the manager, a non-expandable one is
	 * built from resources at once, and nothing is requested while the manager is still busy,
	 * because its broadcast will deliver the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195260_activity_title);

		// The stub is replaced by the radio controls layout. With the inflated id set to NO_ID,
		// the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live in the inflated controls, so they can only be found after the stub is
		// inflated. Each routes its clicks to onClick.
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

		// The layout must contain the recycler view, otherwise the following calls throw.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the station index has not been resolved yet.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// True when the info dialog was on screen or an info fetch was in progress. It later
		// forces a max cache age of 0 instead of one day.
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			// The key, including its spelling, must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status, including an error message, goes back into the title line at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreated screen does not auto-play
		// the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no second request is sent, because its
		// broadcast will reach the receiver registered in onStart. Only the flags are recomputed,
		// and the spinner is shown for a running expansion.
		if (!Radio195260_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195260_track_types,
					R.array.Radio195260_track_files);
			if (playlistExpandable) {
				// Load or expand
				needRefreshAction = true;

				// Use the saved playlist if it is recent enough, unless track
				// info is being shown or fetched
				long cacheMaxageMillis = !showingTrackInfo && !trackInfoRequested ?
						MAX_CACHE_AGE : 0L;
				// A max age of MAX_CACHE_AGE, which is 86,400,000 ms (one day), accepts a saved
				// playlist up to a day old. 0 is passed while track info is involved.
				loadPlaylist(cacheMaxageMillis);
			} else {
				// This playlist can't be expanded, so use an expander to build it every time
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The resource arrays give files, titles, descriptions and types, and build()
				// returns the playlist synchronously without a service round trip.
				expander.path = "Radio195260/radio_playlist_586937_236164_195260";
				expander = expander.withResources(this, R.array.Radio195260_track_files, R.array.Radio195260_track_titles,
						R.array.Radio195260_track_descriptions,
						R.array.Radio195260_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = currentPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				updateRecyclerView();
			}
		} else {
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation both flags come from the
				// saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195260_track_types, R.array.Radio195260_track_files);
			}
			if (Radio195260_PlaylistManager.isExpanding(this)) {
				// Shows the spinner, or records it as pending when the menu is not built yet.
				updateRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Inflates the menu, then pins or removes share and keeps or removes refresh based on the
	 * flags, before passing the menu to the base class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh exists only for expandable playlists. A spinner requested earlier through
		// refreshPending is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true when the item was handled here; false hands it to the base class. After
	 * changing the shuffle mode, the item is also passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			case R.id.stop:
				AudioService playerService = audioService;
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				break;
			// Builds the share text from the service's current track. The listening_to template is
			// filled with the now-playing text, then a space and the item URI are added when the
			// item has a shareable URI.
			case R.id.share:
				String msg = "";
				String nowPlaying;
				if (audioService != null && audioService.hasCurrentTrack()) {
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						msg += getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg += buildNowPlayingText(playlist.getCurrentItem());
				}
				// Falls back to the station name when no track text could be built.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				// Share message
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

				startActivity(sendIntent);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item goes to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				success = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				success = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				success = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				success = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				success = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The list position is saved before expanding, so updateRecyclerView can scroll back
			// to it when the expanded playlist arrives.
			case R.id.refresh:
				// Refresh (reparse and save the playlist)
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				success = false;
				break;
		}
		return success ? success : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every key written here must match the key read in onCreate. The dialog's scroll offset is
	 * read live from its scroll view, so it survives rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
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
	 * Binds AudioService with a START intent carrying player type 3 and binds the cache service.
	 * It then registers the three local receivers, each only when its field is null, so every
	 * onStart and onStop pair registers and unregisters exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the playback service if it was not bound before
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
			// later in playerConnection.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache binding is guarded only by cacheBound, which is set once the connection
		// arrives.
		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Set up an intent filter to receive broadcasts from the audio
			// service
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a ResponseReceiver
			audioReceiver = new AudioServiceReceiver();
			// Register to receive Intents with this action

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Set up an intent filter to receive broadcasts from the ringtone
			// service
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a ResponseReceiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			// Register to receive Intents with this action

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set up an intent filter to receive broadcasts from the playlist
			// manager
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a ResponseReceiver
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// Register to receive Intents with this action
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the service state at once when the service was already bound.
		refreshPlaybackUi();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers, stops the progress
	 * poll and drops view references so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio195260_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Handle service start and stop
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			// Unregister since the activity is about to be closed.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			// Unregister since the activity is about to be closed.
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			// Unregister since the activity is about to be closed.
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Release any widget references
		trackTitleView = null;
		seekBar = null;
		stopTimeBlink();
		hideRefreshAction();
	}

	/**
	 * -1 means no swatch color, so the background stays. The text color is still applied, and -1
	 * there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarContainer != null) {
				toolbarContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Picks the text color and tints the control icons and texts with it. SRC_IN keeps each icon's
	 * shape and replaces its color. toolbarTextColor is the theme's accent derived from that text
	 * color.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// Use the Toolbar theme's background color to create a contrasting
			// text color
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// 0 means the theme defines no toolbar theme, and the previous text color is kept.
			if (toolbarThemeResId != 0) {
				Context toolbarBackground = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				this.textColor = ThemeUtils.getTextColor(toolbarBackground);
			}
		} else {
			this.textColor = textColor;
		}

		toolbarTextColor = this.textColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarBackground = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			toolbarTextColor = ThemeUtils.getAccentColor(toolbarBackground, this.textColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.textColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.textColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only for expandable playlists: the manager's stored status decides whether the playlist is
	 * expanded again (EXPANDED) or reloaded with a one-day max age (SAVED). Any other status
	 * leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Load playlist in case it changed
			AdManager.refresh();
			PlaylistStatus status = Radio195260_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_CACHE_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with a fixed style key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels a running info fetch so its callback does not open dialogs on a destroyed screen,
	 * then drops the pending item and service references.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted right moves the pending choice on to
		// the storage-permission step. A refusal clears it.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the context menu ids used in setSoundWithPermission. For example, a grant
	 * for code 3 (alarm) calls setSound with type 4. The pending choice is cleared whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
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
	 * Routes clicks by view id. Play, pause and stop go to the service as intents, and prev and
	 * next go to the service when it plays this playlist, otherwise they only move the local
	 * cursor. The shuffle and repeat indicators cycle modes, persist them and show a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The screen's playlist is handed to the service before play, so the play intent's
				// track index refers to it. A null playlist sends index 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// The service moves the track when it plays this playlist; otherwise only the
			// highlighted row changes and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A null repeat mode counts as OFF. Each click steps OFF to ONE_TRACK to ALL_TRACKS
			// and back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id carries the action and the item id the position, and onContextItemSelected
		// reads them back in that form. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes group id as the action and item id as the playlist position. Sound actions check the
	 * write-settings right first, cache actions use the bound cache service or fall back to
	 * starting it with an intent, and pause and stop act only on the current track of the playlist
	 * the service plays.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_VIEW_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					// Only the item is stored here. onPrepareDialog for the progress dialog starts
					// the actual fetch.
					pendingTrackItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Below API 23 this is always true. Otherwise the system write-settings screen
					// is requested and the choice waits in the pending fields.
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
					} else {
						requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, itemId);
					}
				}
				return true;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION, itemId);
					} else {
						requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION, itemId);
					}
				}
				return true;
			case CONTEXT_MENU_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_SET_ALARM, itemId);
					} else {
						requestWriteSettings(CONTEXT_MENU_SET_ALARM, itemId);
					}
				}
				return true;
			case CONTEXT_MENU_SHARE_TRACK:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							// An empty text falls back to the station name in the listening_to
							// template.
							String text = buildNowPlayingText(selected);
							String msg = text.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
									: text;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				return true;
			case CONTEXT_MENU_ADD_TO_CACHE:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Each PendingIntent gets its own request code, because two PendingIntents
						// whose intents differ only in extras would otherwise be treated as the
						// same one and share extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio195260_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}
						// The play intent carries a second PendingIntent that reloads this
						// playlist, so it can be played after the download.
						Intent loadIntent = Radio195260_PlaylistManager.createLoadIntent(this,
								"Radio195260_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD intent carrying the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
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
				return true;
			// Queues the download without autoplay, again only for downloadable items that are not
			// live streams.
			case CONTEXT_MENU_PREFETCH_ONLY:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selected.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_REMOVE_FROM_CACHE:
				// Only works while the cache service is bound; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				return true;
			case CONTEXT_MENU_PLAY_SELECTED:
			case CONTEXT_MENU_PLAY_SELECTED_PL:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing. Auto-start is turned off first.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case CONTEXT_MENU_ACTIVATE_OFFLINE:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current track is stopped before its cache progress is reset to 0. The
					// list is redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case CONTEXT_MENU_DEACTIVATE_OFFLINE:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						// A bound cache service deletes the file directly; otherwise the service
						// is started with a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selected.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the
	 * scroll offset. Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored
	 * after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
			// Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
			// fresh one through onCreateDialog.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called on every showDialog. For the info dialog it fills the fields and hides each optional
	 * section whose value is empty. For the progress dialog it starts the fetch that later
	 * replaces it with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless the info dialog is meant to be shown and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty or null title shows the track_has_no_title string.
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Artist, album, year, shoutcast and description each show their heading, line and
			// text together, or hide all three with GONE when the value is null or empty.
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

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
					// Restore the scroll position of the dialog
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
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks one of three ways to get info. A live stream uses StreamInfoTask unless its
			// URI is the remembered bad one. An asset uses AssetInfoTask with a descriptor from
			// the assets. Anything else uses RemoteInfoTask with the URI.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isUntriedUrl(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo metadata) {
								// A stream that gave no metadata is remembered, so the next
								// request for it skips the lookup, and the dialog still opens with
								// empty stream info.
								if (metadata == null) {
									// Don't ask this stream again
									lastBadHtml = item.uri;
									metadata = StreamInfo.empty();
								}
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// A stream already known to give no metadata shows only the item's own title
					// and description.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback tagsListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo tags) {
						final String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						// A tag title wins when present, otherwise the playlist title is used. The
						// shoutcast section stays empty for files.
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						// Dialog changes are posted through the main-thread handler, so they run
						// on the UI thread whichever thread delivers the callback.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes the asset path: folder music and URI a.mp3
						// give music/a.mp3, while a null or empty folder leaves a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is just
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	// Loads the saved playlist if it is not older than the given age
	private void loadPlaylist(long cacheMaxAgeMillis) {
		Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.action.LOAD",
				null,
				this, Radio195260_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio195260_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillis);
		startService(loadIntent);
	}

	// Asks the playlist manager to expand the playlist and save it afterwards
	private void expandPlaylist() {
		// Sets a playlist built from the path and modes as the manager's current playlist, passes
		// the resource ids by intent and asks the manager to save after expanding. The answer
		// comes as PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio195260_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195260/radio_playlist_586937_236164_195260";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio195260_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resource ids in files, titles, descriptions, etc.
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio195260_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio195260_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio195260_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio195260_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195260_playlist.json");
		startService(expandIntent);
		// Starts the refresh spinner, or records it as pending when the menu item is not built
		// yet.
		updateRefreshAction();
	}

	private void updateRefreshAction() {
		// Stays true only when there is no menu item to animate, so onCreateOptionsMenu can start
		// the spinner later.
		boolean refreshPending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		this.refreshPending = refreshPending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	// Saves the user's position in the list and the playlist's state.
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Save index of first visible item
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) {
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					// Save the first visible item in the list
					ed.putInt("listIndex", itemIndex);

					// Save the playlist state and current track (if any)
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// may be killed after onPause.
					ed.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through static state, and the intent only names the file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195260.PlaylistManager.action.SAVE", null, this,
				Radio195260_PlaylistManager.class);
		saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195260_playlist.json");
		Radio195260_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195260_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen, by
	 * isSamePlaylist. Most UI updates are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		AudioService playerService = audioService;
		return playerService != null && null != playlist && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	private static boolean isPlaybackActive() {
		return true;
	}

	private static boolean isPlayerIdle() {
		return false;
	}

	private static boolean isUpdatePending() {
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * A null URI counts as tried, so no stream lookup runs for it.
	 */
	private boolean isUntriedUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks on disk whether the cache service's file for this name exists. It is false without a
	 * bound cache service or for a null or empty name.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands a loaded playlist to the service, keeping its current track if
	// the service plays the same playlist
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is the very object this screen holds, the index step
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A service on a different playlist keeps it, and the new one is not handed
					// over.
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
				// The new playlist takes the service's playback state so its rows show the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved list
	 * position. A pending auto-play starts only when the service is stopped, or paused on another
	 * playlist, because && binds tighter than ||.
	 */
	private void updateRecyclerView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195260));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on this same playlist is not restarted, but one
				// paused on another playlist is.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Sets the current index, then starts the service with a play intent for that index if the
	 * adapter has an item there and the service exists. When the service is not bound yet, it is
	 * bound with the same intent and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the view reference makes refreshPlaybackUi write the new title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Only while the service plays this playlist: it sets the title, the time text and the
	 * buttons, and restarts the progress poll when the service is playing. removeCallbacks comes
	 * first so repeated calls do not stack several polls.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service is playing this screen's playlist; in every other
		// case play is shown.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Visibility is restored only when the time view exists, so a stop during a hidden tick
		// leaves it visible.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even without a view, so onSaveInstanceState keeps it, including error
		// messages, across recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so rapid mode toggles replace the message instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Holds PLAYLIST_MODE and REPEAT_MODE as enum constant names, shared by name with any
		// screen that opens the same preferences file.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then this playlist's mode, then the service's mode, then
	 * SEQUENTIAL. A stored value that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
	 * Updates both the local and the service's playlist object, because they may be separate
	 * instances, then persists the mode and shows the optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service sets its own repeat mode; the local playlist and the preference are updated as
	 * well, so a reload picks it up.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS needs the runtime check only from API 23 (M); earlier versions return
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Positive and negative buttons share one listener, which tells them apart by the which
		// argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void clearPendingSound() {
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// Sets the sound once storage may be written, asking for the permission first
	private void setSoundWithPermission(int menuType, int itemIndex) {
		pendingRingtoneType = menuType;
		pendingTrackIndex = itemIndex;
		// When the permission is missing, the pending fields are kept until the permission result
		// arrives. The switch below runs only when storage may already be written.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog comes first, and its positive button
			// sends the request using the stored pending type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Radio195260.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								} else {
									clearPendingSound();
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								clearPendingSound();
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuType);
			return;
		}
		switch (menuType) {
			case CONTEXT_MENU_SET_RINGTONE:
				setSound(itemIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				setSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SET_ALARM:
				setSound(itemIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the choice, then offers to open the system write-settings screen for this package.
	 * The result comes back in onActivityResult with REQUEST_WRITE_SETTINGS; declining or
	 * cancelling clears the choice.
	 */
	private void requestWriteSettings(int menuType, int itemIndex) {
		pendingRingtoneType = menuType;
		pendingTrackIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						} else {
							clearPendingSound();
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						clearPendingSound();
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, the playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that telephony exists. Each failure shows
	 * a toast and returns, and only then is SetRingtoneService started with the item, folder and
	 * type.
	 */
	private void setSound(int itemIndex, int ringtoneType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}

	/**
	 * Returns the label used in toasts. Types other than 1, 2 and 4 throw
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * The task fields are cleared at once, and the dialog swap is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isUntriedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata that is null or the same object as StreamInfo.empty() gives just the item title and
	 * an empty shoutcast section. Otherwise the song title is added after a blank line, so item
	 * Radio and song Tune give Radio, an empty line, then Tune.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcast;
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// One line each, in this order: online or offline status (online when status is
			// nonzero), current and unique listeners, peak listeners, max listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no tags, so artist, album and year are emptied and those sections are
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Worked cases: title Song with album A and artist B gives Song (A, B), artist B and year 1999
	 * give Song (B, 1999), and year alone gives Song (1999). A shareable URI is added after a
	 * space. Without a title the URI is used, or an empty string, and the result always goes
	 * through the listening_to template.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							title += year;
						}
					} else {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					title += ")";
				}
				if (!item.hasShareableUri()) {
					nowPlaying = title;
				} else if (title.length() > 0) {
					nowPlaying = title + " " + item.uri;
				} else {
					nowPlaying = title + item.uri;
				}
			} else {
				nowPlaying = item.uri;
				if (nowPlaying == null || nowPlaying.length() <= 0) {
					nowPlaying = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	// Brings the cache states of the playlist's items in line with the files
	// and the player
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled on each pass, so cancel(true) in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// Reconciles the downloaded flag with the disk. A flagged entry whose
							// file is gone loses the flag, and an entry in state DOWNLOADED
							// without the flag gets it when the file exists, or is reset to NONE
							// when it does not.
							if (cacheItem.downloaded) {
								// An offline item loses the offline flag when its file is gone.
								if (!isCachedFileExisting(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isCachedFileExisting(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are downloaded only while downloads are allowed, and
							// never for live streams.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									audioCacheService.enqueueDownload(track.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrent)) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track gets the player's live state: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change in any other state.
						if (playingThisPlaylist && isCurrent) {
							CacheItem.CacheState status;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								} else {
									status = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								status = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setStatus(uri, status);
							changed = true;
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (isCachedFileExisting(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCachedFileExisting(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Unboxing the result assumes doInBackground always returns a Boolean, which it does
			// on every path.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
