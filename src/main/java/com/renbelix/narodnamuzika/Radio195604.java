/*
 * Shows a radio station playlist and keeps its list, play/pause/stop controls, elapsed time and
 * now-playing title in step with the audio playback service and the audio cache service it binds
 * to. The playlist is built either directly from resource arrays or, when it is expandable, by a
 * playlist manager service that loads, expands and saves it as a JSON file and reports back
 * through local broadcasts. onStart binds the services and registers the receivers, and onStop
 * unbinds and unregisters them, so updates driven by the services only arrive between those two
 * calls. Context-menu, options-menu and button commands become intents started on those services.
 * Ringtone requests pass through write-settings and storage permission steps, with the pending
 * request held in fields until the answers arrive, and track info is fetched by a background task
 * and shown in a legacy dialog.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all these events land in methods of this class.
 * Adapter positions are used directly as playlist indexes and as context menu item ids.
 */
public class Radio195604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	// Used to check at runtime if parent activity is reachable
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases the fixed word and appends a suffix, which gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Fixed answers for this player type: it is a live-stream player, caching is off, it is not a
	 * file player, and it shows now-playing text. isCacheEnabled is the one passed on, through
	 * AudioService.setAutoStart, so the service is told not to auto-start.
	 */
	private static boolean isLiveStreamPlayer() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static boolean isFilePlayer() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	// Background color of the music controls
	private int controlsBackgroundColor;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous
	 * and the service may not be connected yet, which is why each use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Guards against a second bind in onStart and decides whether onStop unbinds the cache
	 * connection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Null until the cache connection is made. Offline download, make-available and delete
	 * commands then fall back to starting AudioCacheService with an intent, while cancel needs
	 * this reference.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheLoader audioCacheClient;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the started state.
	 */
	private CacheSyncTask cacheSyncTask;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. Preparing the
	 * progress dialog starts the track-info fetch, and the info dialog then shows its result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Station
	int stationIndex = -1; // -1 is undefined

	// Colors
	private int toolbarIconColor = 0xdfffffff;
	/**
	 * Both toolbar colors are recomputed by applyToolbarTheme. The text color becomes the theme
	 * accent when a toolbar theme attribute resolves, and otherwise equals the icon color.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * The last text given to setTrackTitle. It is kept so the title survives recreation through
	 * onSaveInstanceState, and so the receivers can tell whether the title currently shows the
	 * no-track string.
	 */
	private String statusText;

	// State
	private boolean serviceBound = false;
	/**
	 * True from the call to bindService until onStop. Together with serviceBound it keeps onStart
	 * from binding again while a connection is still pending.
	 */
	private boolean serviceBinding = false;

	// Preferences
	private boolean ringtoneEnabled = false;
	/**
	 * These flags alone decide which notification, alarm and share entries onCreateItemContextMenu
	 * adds and whether onContextItemSelected acts on them; the ringtone entry also needs a phone
	 * radio.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// UI elements
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Toggled on each blink tick. The view's visibility is set from the old value before the flip.
	 */
	private boolean blinkVisible = false;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
	 * view, onPrepareDialog restores it with a posted scrollTo, and each new result resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, filled by setTrackInfo and saved across recreation, so
	 * onPrepareDialog can redraw the same dialog after a rotation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the info dialog is meant to be open. onPrepareDialog leaves the dialog's views
	 * untouched when it is false, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	// Handlers
	private final Handler handler = new Handler();
	/**
	 * Item whose info is being fetched. Non-null marks a fetch in progress; it is saved as a
	 * parcelable so a recreated activity can prepare the dialog again, and it is cleared when the
	 * result or a cancel arrives.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	// Bad website lockout
	volatile String lastBadHtml;

	// Progress
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
	 * expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available;
	 * each path that acts on it then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected or refreshPlaylistView first finds both the playlist and the service
	 * consumes it and resets it to -1, so it starts at most once.
	 */
	private int autoPlayTrack = -1;

	// Playlist
	private Playlist playlist;

	// Activity's UI
	private SeekBar seekBar;

	// Control buttons
	private ImageButton playButton;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Pending ringtone request and track index; -1 is undefined
	private int pendingRingtoneRequest = -1;
	/**
	 * This pair is held while a permission dialog or the system write-settings screen is open.
	 * Both are reset to -1 together once the request is carried out, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart with the player type stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu groups
	private static final int PHONE_RINGTONE = 1;
	/**
	 * Group ids for context menu entries. The item id carries the list position, so
	 * onContextItemSelected switches on the group to pick the action. The three sound groups (1 to
	 * 3) also serve as storage permission request codes.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int PLAY_OFFLINE = 11;
	private static final int MAKE_AVAILABLE_OFFLINE = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_TRACK = 14;
	private static final int PLAY_TRACK_FROM_POSITION = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int RESET_PROGRESS = 18;
	private static final int DELETE_LOCAL_COPY = 19;

	/**
	 * Maps a RingtoneManager type to its display string for messages. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three supported types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int messageResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageResId);
	}


	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ring tones only, that there is a phone radio. It
	 * shows a toast and stops at the first failure; otherwise it hands the item, folder and type
	 * to SetRingtoneService, which reports back later by broadcast.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		// Verify that external storage is available
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		Playlist p = playlist;
		if (p == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// The index is range-checked before getItem, so a position outside the playlist leads to
		// the error toast instead of an exception.
		AudioItem item = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(Radio195604.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are allowed on devices without a phone radio; only the
		// ringtone type is refused there.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(Radio195604.this, SetRingtoneService.class);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", p.folder);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	// Toast
	private Toast toast = null;

	// Return true if the AudioService is playing the same playlist as this activity.
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped. Receivers and button updates use it to ignore events that concern other
		// playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// ServiceConnection listener for AudioService
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// On connect, adopts the service's playlist object when it is the same list, so both sides
		// share one instance. Otherwise it hands our list to a service that has none yet, and then
		// it runs any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Refresh the UI, in case we have a track loaded already
			isLiveStreamPlayer();
			refreshPlaybackUi();

			// Refresh progress and play/pause buttons
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A non-empty service playlist that is a different list is left untouched, so
				// opening this activity alone does not replace what the service holds.
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// Audio service playlist is the same as our playlist. Use the shared playlist.
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();

						// Update adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Audio service does not have a playlist yet. Give it our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				}
				isCacheEnabled();

				// An explicit auto-play index takes priority over autoPlayPending. Both are
				// cleared, so the track starts only once even if the connection is made again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			// Set current file
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Merge existing cache
			audioCacheService.mergeAndDeleteCache("Radio195604_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg) {
			cacheServiceBound = false;
			audioCacheClient = null;
			isCacheEnabled();
		}
	};

	// Timer to blink the progress
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the elapsed-time view's visibility. blinkVisible starts false, so the
			// first run hides the view and the second shows it again.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//
	// BroadcastReceivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the five playback broadcasts registered in onStart. Each one is dropped unless
		 * the service currently holds this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing counts as playing for the buttons, so pause shows at once; the
					// time resets to 0:00 and blinking starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is set to null in onStop, so it is looked up again here before
					// it is reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already reads the no-track string, so a
						// stopped player shows either that string or nothing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isFilePlayer();
						isLiveStreamPlayer();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Only Paused stops the blink; Preparing, Stopped and Playing all start it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the whole list rather than a single row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Refresh list view UI elements
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) { // Update playback position
				// Without a seek bar only the time text is updated. The position extra defaults to
				// 0 when it is absent.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					isLiveStreamPlayer();
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. Non-empty text is blanked
				// while the service is stopped and the title is not already the no-track string,
				// as in the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title; an error without a message
				// leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to playlist manager results. A loaded or expanded playlist replaces ours and is
		 * pushed to the service, a missing saved playlist starts a fresh expansion, and an
		 * expansion error hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed before the playlist field is replaced, so it compares
				// against the old list. It is true when the service has no playlist or holds the
				// same one as before.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				SharedPreferences prefs = getAudioPreferences();
				// A loaded playlist gets the saved repeat mode, while the expanded case below
				// always resets repeat to OFF. valueOf throws if the stored name is not a
				// RepeatMode constant.
				String savedRepeatMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands its result over through its static current playlist rather
				// than inside the intent.
				Playlist p = Radio195604_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the view refresh, so the current index
					// copied from the service is already set when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving also makes this list the manager's current playlist again, because
					// savePlaylistToFile sets it before it starts the SAVE intent.
					savePlaylistToFile();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isFilePlayer();
					isLiveStreamPlayer();
					refreshPlaybackUi();

					// Refresh progress and play/pause buttons
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
					isCacheEnabled();
				} // if (p != null)
			} else if ("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist loaded, the code falls back to a full expansion from the
				// resource arrays.
				loadDefaultPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio195604_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				} // if (p != null)

				// Progress is hidden whether or not a playlist came back, so an expansion always
				// closes the spinner that loadDefaultPlaylist opened.
				hideRefreshProgress();
			} else if ("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Save and load errors change nothing on screen; only an expansion error
						// closes the refresh progress. valueOf above throws on an unknown status
						// name.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Let the service use the (updated) playlist, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compares the service list with the current playlist field. If the two are not
				// identical and the service holds a different playlist altogether, the method
				// returns without touching the service at all.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Use the same trackIndex as the service.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						// Current index not set or changed. Look up current item.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so that savePlaybackPosition records it
				// under playerState.
				newPlaylist.playbackState = audioService.getState();
			}

			// Let service know there is a new (updated) playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Runnable to update the progress
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing. After a pause
			// or stop the chain ends, and refreshPlaybackUi is what posts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					// A position of -1 means none is known: the bar is given -1, which SeekBar
					// clamps to its minimum, and 0:00 is shown.
					if (i != -1) {
						seekBar.setProgress(i);
						setTimeText(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(i);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					// setTimeText runs first and looks the view up if needed, which is what makes
					// timeCurrentView available for the repost below.
					isLiveStreamPlayer();
					int i = audioService.getPosition();
					if (i != -1) {
						setTimeText(TimeFormatter.format(i));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: the title, then whichever of artist, album and year are present, in
	 * parentheses and joined by commas, then the URI when it is shareable. With no title the URI
	 * is used alone. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". The result is always passed through the listening_to format, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String trackText = item.title;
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
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}

				// A non-empty title makes the text non-empty here, so the URI is always preceded
				// by a space.
				if (item.hasShareableUri()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}

				nowPlaying = trackText;
			} else {
				// Without a title the URI is used; if the URI is empty too, an empty string goes
				// into the format.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Looks up the elapsed-time view lazily because other code clears cached views. If the layout
	 * lacks the view, the text is dropped without error.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	// Playlist options

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		// Applies the shuffle mode to our list and to the service's list, which may be separate
		// objects, then stores it so that getPlaylistMode returns it next time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Save playlist mode to preferences
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread and returns whether the write
				// succeeded.
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its own setter. It is stored under
	 * REPEAT_MODE, which is read back when a loaded playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save repeat mode to preferences
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated taps replace the message instead of queueing
	 * several toasts.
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

	/**
	 * Shuffle and repeat modes live in this preferences file, which is named explicitly; the list
	 * position goes into getPreferences, a file specific to this activity class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then the current playlist's mode, then the
	 * service's mode, then SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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

	// Play specified track in playlist. Create service if none exists already.
	private void playTrackAt(int trackIndex) {
		// The index is set first, so the selection moves even when no service is bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter, not from the playlist, so nothing plays before an
		// adapter exists.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

		// Without a connected service nothing is started; only the index change above remains.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Create intent to play track
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Radio195604.this, audioService.getClass());
			// The play request goes through startService even while bound, so the service keeps
			// running after the activity unbinds in onStop.
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear trackTitleView field to force it to be reloaded.
			trackTitleView = null;

			// If not bound yet, the code binds with the same play intent and returns;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the saved title survives even
	 * when the view is missing. The view is looked up lazily because playTrackAt and onStop clear
	 * it.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist; otherwise play
	 * shows. Example: playing=true while the service plays another activity's list still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Save list position and playlist state in preferences.
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Determine first visible view in list
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example with an empty list, and is stored
			// as 0.
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null) {
				SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// The playback state is stored under its enum name next to the current
						// index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Save...
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the saved list position and consumes any pending auto-play, which starts a track
	 * only when the service is stopped, or paused on another playlist, so playback that is running
	 * is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195604));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
		if (savedValues != null) {
			int listIndex = savedValues.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: the track plays when the service is stopped, or when
				// it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// The index is cleared even when nothing was started, so auto-play is tried only
				// once.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Toolbar

	private void applyToolbarTheme(int toolbarColor) {
		// Determine icon color based on current theme
		if (toolbarColor == -1) {
			// -1 asks for the toolbar theme's text color; any other value is used directly as the
			// icon color.
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarIconColor = toolbarColor;
		}
		toolbarTextColor = toolbarIconColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarIconColor);
		}

		// Update control color
		ImageView iv;
		// SRC_IN tints each icon's shape with the color while keeping the icon's alpha.
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Update progress color
		TextView tv;
		// The title and time text take the icon color, not toolbarTextColor.
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Null until a menu that keeps the refresh item is built, and null again after a menu without
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a show request made before the menu existed. onCreateOptionsMenu replays it, and
	 * it is saved across recreation.
	 */
	private boolean refreshProgressStarted;

	// Show Refresh progress
	private void showRefreshProgress() {
		// Expanding the action view shows the progress. If the menu is not built yet, the request
		// is deferred by setting the flag.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressStarted = false;
		} else {
			refreshProgressStarted = true;
		}
	}

	// Hide Refresh progress
	private void hideRefreshProgress() {
		// Collapses the action view when the menu exists and always clears the deferred flag, so a
		// later menu build does not replay a finished refresh.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressStarted = false;
	}

	// Context menu

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The list position becomes each entry's item id, and the entries are grouped by action.
		// The track info entry is added only when the item exists.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both its preference flag and a phone radio.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(PHONE_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			menu.add(NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1) { // -1 means that created context menu was not from our list view, so let it fall to base class
			switch (item.getGroupId()) {
				case PHONE_RINGTONE: {
					if (ringtoneEnabled) {
						// From API 23 on, changing system sounds needs the write-settings grant.
						// Without it the request is parked and the user is sent to settings, and
						// onActivityResult resumes it. The click counts as handled even when the
						// feature is disabled.
						if (canWriteSettings()) {
							setAsRingtoneOrSound(PHONE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PHONE_RINGTONE, position);
						}
					}
					return true;
				}
				case NOTIFICATION_SOUND: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setAsRingtoneOrSound(NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
						}
					}
					return true;
				}
				case ALARM_SOUND: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setAsRingtoneOrSound(ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(ALARM_SOUND, position);
						}
					}
					return true;
				}
				case SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									// Fall back to using station name instead of song title
									text = getString(R.string.listening_to,
											StationNames.getName(this, stationIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					return true;
				}
				case TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Storing the item before showDialog matters: preparing the progress
							// dialog reads trackInfoItem to decide what to fetch.
							trackInfoItem = audioItem;
							// Show progress dialog
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					return true;
				}
				case PLAY_OFFLINE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable items that are not live streams can be played offline;
						// other rows still count as handled.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps each PendingIntent
							// separate. With flags 0, a matching intent under the same code would
							// return the earlier PendingIntent with its old extras.
							int pId = IdGenerator.next();

							// Build play intent
							Playlist p = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
							if (p != null) {
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
									Radio195604_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
							}
							// A PendingIntent that reloads the saved playlist file travels inside
							// the play intent.
							Intent loadIntent = Radio195604_PlaylistManager.createLoadIntent(this, "Radio195604_playlist.json");
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// Wrap in PendingIntent
							PendingIntent intent = PendingIntent.getService(this, pId, playIntent, 0);

							// Without a PendingIntent, the error toast below is shown instead of
							// starting the download.
							if (intent != null) {
								// With the cache service bound, the request goes to it directly
								// with the play PendingIntent. Otherwise the same request is sent
								// as a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, intent);
								} else {
									// Start download service (which will also play the file when it is ready)
									Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", intent);
									startService(cacheIntent);
								}

								// Send event to Analytics
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				}
				case MAKE_AVAILABLE_OFFLINE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Queues the download without autoplay; when the cache service is not
							// bound, it uses a DOWNLOAD intent with AUTOPLAY false.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
								return true;
							}
							// Start download service
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
					return true;
				}
				case CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service; unlike download and delete, it has
					// no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}
				case PLAY_TRACK:
				// Both play entries are handled the same way, through playTrackAt.
				case PLAY_TRACK_FROM_POSITION: {
					playTrackAt(position);

					// Send event to Analytics
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case PAUSE_TRACK: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the row that is the current track of the
						// playlist the service holds.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					return true;
				}
				case STOP_TRACK: {
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					return true;
				}
				// For the current track, playback is stopped first and the stored progress is then
				// set to 0 if the cache is bound. For other rows only the cache progress is reset.
				// The list is redrawn whenever something changed.
				case RESET_PROGRESS: {
					if (audioService != null && playlist != null) {
						boolean itemChanged = false;
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							// Stop current item
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							itemChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							itemChanged = true;
						}

						if (itemChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				}
				case DELETE_LOCAL_COPY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
							return true;
						}
					}
					return true;
				}
				// Unknown groups go to the base class, as do menus from other views, whose id is
				// -1.
				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	//
	// Interface ItemClickListener implementation

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
		if (position < 0) {
			return;
		}

		// Start playing the track
		playTrackAt(position); // Handles both service creation and playback
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195604_activity_title);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when the write-settings screen is opened. On return, the
		// parked request is retried if the grant was given, and dropped otherwise.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// setAsRingtoneOrSound may still ask for storage permission, so the pending pair
				// is not cleared here.
				if (pendingRingtoneRequest != -1 && pendingTrackIndex != -1) {
					setAsRingtoneOrSound(pendingRingtoneRequest, pendingTrackIndex);
				}
			} else {
				pendingRingtoneRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//
	// OnClickListener implementation

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play always hands our playlist to the service and plays the playlist's current
			// index. With no playlist, the index sent is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					// Start playback, if not already playing
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					// Send event to Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause current playback
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop current playback
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only the playlist's current index moves and the list is redrawn,
				// without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// Set current track to prev
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged(); // Refresh UI elements in the list
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						// Set current track to next
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged(); // Refresh UI elements in the list
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String toastText = "";
				// Toggles based on the stored mode, so the toast describes the new mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					toastText = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastText);
				} else {
					toastText = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
				}
			} else if (id == R.id.indicator_repeat) {
				String toastText = "";
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
				// cycle starts from OFF, and the new mode still reaches the service and
				// preferences.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						setRepeatMode(mode, toastText);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, toastText);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(mode, toastText);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195604_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from a stub. With NO_ID the inflated root keeps whatever id
		// its own layout gives it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control found in the inflated layout routes its clicks to onClick.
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

		// recyclerView is used without null checks here and in other methods, so the layout must
		// contain this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationIndex starts at -1 on a new instance, so the default station is chosen here.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restores the info dialog state. A saved in-flight item also counts as restoring,
			// which makes the playlist load below pass a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The launching intent is read only on first creation, so a recreated activity does not
		// auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Clearing the pending flag here leaves autoPlayTrack as the only trigger for automatic
		// playback after creation.
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// max age of 86400000 ms, which is 24 hours, or 0 while info is being restored. A
		// non-expandable playlist is built directly from the resource arrays and shown at once.
		if (!Radio195604_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195604_track_types,
					R.array.Radio195604_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195604/radio_playlist_586937_236164_195604";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio195604_track_files,
						R.array.Radio195604_track_titles,
						R.array.Radio195604_track_descriptions,
						R.array.Radio195604_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, its result arrives later through PlaylistManagerReceiver.
			// On first creation the flags are still computed so that the refresh menu item
			// appears.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195604_track_types,
						R.array.Radio195604_track_files);
			}
			if (Radio195604_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once, at creation.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarTheme take the toolbar theme's text color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The legacy mechanism creates each dialog once and reuses it until removeDialog. Each
		// creation of the info dialog inflates a fresh trackInfoView, which onPrepareDialog fills.
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK or cancel clears the flag, so a later recreation does not
								// reopen the dialog.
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling stops the running fetch and removes the dialog, so the next
						// request creates and prepares it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share stays as an always-visible action with its own icon, unless shareMenuVisible
		// removes it.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set, and a progress request made
		// before the menu existed is replayed now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressStarted) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and stops the blink timer before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	//
	// Command processing

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// This entry always answers with the no-current-track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			// We handled the command
			handled = true;
		} else if (id == R.id.refresh) {
			// Save current position so that it can be restored
			// after the playlist gets refreshed.
			savePlaybackPosition();

			// The list position was saved just before, so refreshPlaylistView can restore it when
			// the expanded playlist arrives.
			loadDefaultPlaylist();

			// Send event to Analytics
			getEventName();
			getActivityTitleForAnalytics();

			// We handled the command
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			// Turn repeat all on
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			// Turn repeat mode off
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			// Turn repeat single on
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String text = "";
			// Share text prefers the service's now-playing text plus a shareable item URI, then
			// the selected playlist item, and finally the station name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) { // playlist exists and a track selected
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				// Fall back to using station name instead of song title
				text = getString(R.string.listening_to,
						StationNames.getName(this, stationIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			// We handled the command
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			// Turn shuffle mode off
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			// Let it fall through and report to base class
		} else if (id == R.id.shuffle_mode_on) {
			// Turn shuffle mode on
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

			// Let it fall through and report to base class
		} else if (id == R.id.stop) {
			// Stop current playback
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}

			// We handled the command
			handled = true;
		}

		if (!handled) { // Let it fall through and report to base class
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		// The position is saved on every pause, so a refresh or a recreation can restore it.
		super.onPause();

		// Remember the current view position and playlist state
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) { // pre-show sequence
			case DIALOG_TRACK_INFO: {
				// Runs on each showDialog and fills the views only while the dialog is meant to be
				// showing.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				// Each section below shows its heading, divider and text when the value is
				// non-empty, and hides all three when the value is null or empty.
				TextView tv;
				// Title
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title falls back to the no-title string, so this line is never
					// blank.
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View hv;
				View mv;
				TextView ev;

				// Artist
				hv = trackInfoView.findViewById(R.id.artist_heading);
				mv = trackInfoView.findViewById(R.id.artist_line);
				ev = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (mv != null) {
						mv.setVisibility(View.VISIBLE);
					}
					if (ev != null) {
						ev.setText(trackInfoArtist);
						ev.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (mv != null) {
						mv.setVisibility(View.GONE);
					}
					if (ev != null) {
						ev.setVisibility(View.GONE);
					}
				}

				// Album
				hv = trackInfoView.findViewById(R.id.album_heading);
				mv = trackInfoView.findViewById(R.id.album_line);
				ev = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (mv != null) {
						mv.setVisibility(View.VISIBLE);
					}
					if (ev != null) {
						ev.setText(trackInfoAlbum);
						ev.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (mv != null) {
						mv.setVisibility(View.GONE);
					}
					if (ev != null) {
						ev.setVisibility(View.GONE);
					}
				}

				// Year
				hv = trackInfoView.findViewById(R.id.year_heading);
				mv = trackInfoView.findViewById(R.id.year_line);
				ev = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (mv != null) {
						mv.setVisibility(View.VISIBLE);
					}
					if (ev != null) {
						ev.setText(trackInfoYear);
						ev.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (mv != null) {
						mv.setVisibility(View.GONE);
					}
					if (ev != null) {
						ev.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				hv = trackInfoView.findViewById(R.id.shoutcast_heading);
				mv = trackInfoView.findViewById(R.id.shoutcast_line);
				ev = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (mv != null) {
						mv.setVisibility(View.VISIBLE);
					}
					if (ev != null) {
						ev.setText(trackInfoShoutcast);
						ev.setVisibility(View.VISIBLE);
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (mv != null) {
						mv.setVisibility(View.GONE);
					}
					if (ev != null) {
						ev.setVisibility(View.GONE);
					}
				}

				// Description
				hv = trackInfoView.findViewById(R.id.description_heading);
				mv = trackInfoView.findViewById(R.id.description_line);
				ev = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (hv != null) {
						hv.setVisibility(View.VISIBLE);
					}
					if (mv != null) {
						mv.setVisibility(View.VISIBLE);
					}
					if (ev != null) {
						ev.setText(trackInfoDescription);
						ev.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// before that the offset could not apply.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Defer until next event loop is run
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (hv != null) {
						hv.setVisibility(View.GONE);
					}
					if (mv != null) {
						mv.setVisibility(View.GONE);
					}
					if (ev != null) {
						ev.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Preparing the progress dialog starts the fetch. Live streams query their stream
				// URL, assets read the bundled file, and other items fetch the remote file; each
				// path reports through showTrackInfo.
				final AudioItem item = trackInfoItem;
				// With nothing to fetch, removal is posted rather than done inline, so it runs
				// after the current showDialog call has finished.
				if (item == null) {
					// Nothing to get; dismiss progress dialog
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}

				if (item.type.isLiveStream()) { // live stream
					// A URL that failed last time skips the fetch and shows empty info at once.
					if (!isNewHtml(item.uri)) {
						// Bad website that we have seen before. Don't try it again.
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					// Keep the item whose info is being retrieved.
					trackInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							// A null result marks the URL as bad, so the next request for it skips
							// the fetch.
							if (info == null) {
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, info);
						}
					};

					// Create and launch task
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// Keep the item whose info is being retrieved.
				trackInfoItem = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(item, info);
					}
				};

				if (item.isAsset()) { // asset
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is folder/name when the playlist has a non-empty folder,
						// and the name alone otherwise. Example: folder "music" and uri "a.mp3"
						// give "music/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}

				// remote file
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			} // case DIALOG_GETTING_TRACK_INFO
			default:
				break;
		} // switch
	} // onPrepareDialog


	/**
	 * Can be called from a task callback. It clears the in-flight state at once, then posts the
	 * dialog swap to the handler, which was created with the activity and so runs on its main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real info, the song title is appended after a blank line and the status section lists
	 * status, listeners, peak, maximum and bitrate on separate lines. Null or empty info keeps
	 * only the item title. Artist, album and year are always cleared, so those sections stay
	 * hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String newTrackInfoShoutcast;
		// The != comparison checks identity, so only the very object returned by empty() counts as
		// empty.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + info.getSongTitle() :
					item.title;
			// A status of 0 selects the offline text, and any other value selects the online text.
			newTrackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			newTrackInfoShoutcast = "";
		}
		trackInfoShoutcast = newTrackInfoShoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null URL other than the last one that failed. Only one bad URL is remembered,
	 * so two bad streams opened in turn are each fetched again.
	 */
	private boolean isNewHtml(String m3uUrl) {
		return m3uUrl != null && !m3uUrl.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks that the resolved path
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so older versions skip the check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true; // Permission is not required below v23
	}

	/**
	 * Parks the request, asks the user, and on OK opens the system write-settings page with
	 * request code 50, where onActivityResult retries it. Any other answer, or a cancel, clears
	 * the parked pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneRequest, int position) {
		pendingRingtoneRequest = ringtoneRequest;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new
				DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI must name this app so that settings opens this
								// app's own page.
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRingtoneRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The request constant doubles as the storage permission request code, so
	 * onRequestPermissionsResult can combine it with pendingTrackIndex to choose the sound type.
	 */
	private void setAsRingtoneOrSound(int ringtoneRequest, int trackIndex) {
		pendingRingtoneRequest = ringtoneRequest;
		pendingTrackIndex = trackIndex;

		// Verify permission to access external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) { // We don't have permission yet
			// When a rationale should be shown, a confirm dialog comes first; OK then requests the
			// permission with the still-parked request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user asynchronously, then request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new
						DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneRequest = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio195604.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneRequest);
										break;
									default:
										pendingRingtoneRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequest);
			return;
		}

		// We already have permission to access the external storage
		switch (ringtoneRequest) {
			// With storage permission already granted, the work runs now and the pending pair is
			// cleared below.
			case PHONE_RINGTONE:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRingtoneRequest = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which value.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, buttonListener)
				.setNegativeButton(R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only codes 1 to 3 belong to this class; other codes go to the base class. The pending
		// pair is cleared in every case, denial included.
		switch (requestCode) {
			case PHONE_RINGTONE:
				// An empty result array, as after an interrupted request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneRequest = -1;
		pendingTrackIndex = -1;
	}

	private void loadDefaultPlaylist() {
		// Sets the manager's current playlist to one built without the resource arrays, then asks
		// the manager to expand from those arrays and save to the JSON file. The answer comes back
		// as PLAYLIST_EXPANDED or ERROR, both of which hide the progress shown here.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio195604_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195604/radio_playlist_586937_236164_195604";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195604_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195604_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195604_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195604_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195604_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195604_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON file with the given age limit. The outcome arrives
	 * as one of the broadcasts handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.action.LOAD", null, this, Radio195604_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195604_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to a stopped activity, an expandable playlist is refreshed according to the
		// manager's last status: EXPANDED starts a new expansion, SAVED reloads the file with a
		// 24-hour limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio195604_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadDefaultPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
		// is no phone radio.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the in-flight item lets onCreate treat the recreated activity as restoring track
		// info.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Keep info of what the dialog is currently showing (if anything)
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live scroll view, so the reopened dialog returns to
		// the same spot.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressStarted);

		// Keep track of whether our menu needs the refresh action
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Keep current song text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind service to this activity to receive and update playback position and state
		if (!serviceBound && !serviceBinding) {
			// BIND_AUTO_CREATE creates the service if needed, and serviceBinding blocks a second
			// bind until onStop resets it.
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// The cache service is bound in the same way, with the flag set only once the
			// connection arrives.
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register BroadcastReceivers to listen to notifications from AudioService, SetRingtoneService, and PlaylistManager
		if (audioServiceReceiver == null) {
			// The receivers use local broadcasts, so only senders in this process reach them. Each
			// is registered once per start and released in onStop.
			IntentFilter audioServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerIntentFilter);
			}
		}

		// Update the UI, in case the service is already running.
		refreshPlaybackUi();
	}

	/**
	 * Does nothing unless the service holds this playlist. Otherwise it sets the title only when
	 * the title view was cleared, shows the position, and restarts the one-second progress loop
	 * while playing. removeCallbacks comes first so only one loop runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update time
				int i = audioService.getPosition();
				String s = i != -1 ? TimeFormatter.format(i) : "0:00";
				setTimeText(s);

				// If playing, also update progress
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// Update play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save current playlist to file.
		if (playlistExpandable && !Radio195604_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved only when the manager is not already saving or expanding.
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audioService.
		if (serviceBound) {
			// This undoes the bind made in onStart; resetting both flags lets the next onStart
			// bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
		}

		// Unregister BroadcastReceivers for AudioService, SetRingtoneService, and PlaylistManager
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

		// Stops the progress loop, which would otherwise keep reposting itself while the service
		// plays.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Clear variables
		trackTitleView = null;
		// Cached views are dropped and looked up again lazily after the next start.
		seekBar = null;
		hideRefreshProgress();
	}

	// Save current playlist to a file.
	private void savePlaylistToFile() {
		// The playlist travels through the manager's static current playlist, set before the SAVE
		// intent starts.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195604.PlaylistManager.action.SAVE", null, this, Radio195604_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195604_playlist.json");
		Radio195604_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//
	// ToolbarActivity implementation

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color, so the background is kept; the text color is applied either
		// way.
		if (color != -1) {
			controlsBackgroundColor = color;

			// Update control background color
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Updates the cache state of the playlist's items in the background.
	final class CacheSyncTask extends AsyncTask {
		Radio195604 activity;

		/**
		 * Walks every playlist item off the main thread and reconciles cache records with files on
		 * disk and with playback. Downloaded items whose file is gone lose the flag, finished
		 * downloads gain it or reset to NONE, and queued items are queued again when downloads are
		 * allowed. Stale PLAYING or STREAMING marks become STOPPED, and the current item's state
		 * is set from the service. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a playlist the service does not hold, the current item is
					// AudioItem.empty(), the value isSameAs compares against below.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// An item marked offline whose file is gone
									// loses the offline flag.
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// When the service is neither playing nor paused, the current
									// item's cache state is left unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; queue and playback
					// states are not touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only after an uncancelled pass that changed something, and only
			// while the view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
