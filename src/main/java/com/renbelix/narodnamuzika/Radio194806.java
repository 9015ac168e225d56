/*
 * Drives a radio-playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and registers local broadcast receivers in onStart. onStop releases both bindings
 * and all receivers. Service broadcasts are mirrored into the play/pause buttons, seek bar, time
 * text and title. The playlist is either built at once from the track resource arrays or, when
 * expandable, loaded or expanded in the background by Radio194806_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into the shared playlist field. Context and options
 * menus lead to sharing, track-info dialogs, cache downloads and ringtone setting, and the pending
 * permission request is kept in permissionRequestCode and permissionRequestType.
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
 * Implements PlaylistAdapter's click and context-menu callbacks itself, so refreshPlaylistView
 * passes this activity to the adapter three times. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, the service connections, the menu handlers
 * and CacheSyncTask, and each of them checks for null before use.
 */
public class Radio194806 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The onReceive body is empty, so any broadcast delivered here produces no change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so it only
	 * updates the controls while the activity is started. Every broadcast is ignored unless the
	 * bound service is playing this activity's playlist, which keeps playback from another
	 * playlist from overwriting these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				// PlaybackState.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing. The sender must therefore
				// always supply a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE"));
				int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				switch (state) {
					// A stop resets the seek position and shows the play button. The title is
					// blanked unless it already shows the no-track string, so a stopped player
					// shows either nothing or no-track, never a stale track name.
					case Stopped:
						resetSeekPosition();
						updatePlayPauseButtons(false);
						// Stop blinking the position
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// The pause button appears as soon as preparation starts, and the seek bar and
					// time text are zeroed. The new track then reads 0:00 until the first
					// POSITION_CHANGED broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stop blinking the position
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// refreshPlaybackUi restarts the one-second positionUpdater loop, which stops
					// itself when the service stops playing.
					case Playing:
						// Update the UI
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						// Stop blinking the position
						stopBlinking();
						break;

					// Paused is the only state that starts the blink timer. Every other state
					// stops it and leaves the time view visible.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking the position
						startBlinking();
						break;
				}
				// Update the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is null until refreshPlaylistView has run. Otherwise every row is
				// redrawn so that per-row playback indicators follow the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// Track position has changed
				if (seekBar != null) {
					// The seek bar and the time text use the same position value, formatted by
					// TimeFormatter. Without a seek bar only the text changes.
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));

				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Song title changed
				String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty or missing title falls back to the no-track string. A real title that
				// arrives while the service is stopped is blanked, but only when the current
				// status text is something other than no-track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Don't set the title when we're not playing
					title = "";
				}
				// Update title
				setTrackTitle(title);

			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed

			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// An error occurred during playback
				String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place. Otherwise the message
				// replaces the title until the next state or title broadcast.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED adopt
	 * Radio194806_PlaylistManager.getCurrentPlaylist() as this activity's playlist. NOT_LOADED
	 * falls back to expansion. An ERROR during expansion stops the refresh indicator. Saving and
	 * other errors are received but change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				// isPlaying is computed before playlist is replaced, because isSamePlaylist has to
				// compare against the old object. It is also true when the service holds no
				// playlist at all.
				if (audioService != null) {
					isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// Take ownership of the playlist
				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// The repeat mode comes from the REPEAT_MODE preference that setRepeatMode writes,
				// and is OFF when nothing was saved. valueOf throws if the stored name is not a
				// RepeatMode constant.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Radio194806_PlaylistManager.getCurrentPlaylist();
				// A null current playlist in the manager leaves the old playlist, the service and
				// the view untouched.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Assign to AudioService
					assignPlaylistToService(playlist);

					// Binds the new playlist to the adapter, restores the saved scroll position
					// and may start a pending auto-play.
					refreshPlaylistView();
					// Save the updated status
					savePlaylist();

					// isPlaying can only be true when audioService was non-null. In that case the
					// service is handed the new playlist even when assignPlaylistToService
					// returned early because the service held an unrelated playlist.
					if (isPlaying) {
						// Reestablish ownership of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Update the UI
					refreshPlaybackUi();

					// Start blinking the position if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Restores the paused-state blinking that a reload would otherwise lose,
						// since the time view keeps blinking only while the timer runs.
						startBlinking();
					}
				}

			} else if ("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is rebuilt through
				// expandPlaylist. The result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Adopts the playlist the same way as LOADED, but repeat is forced to OFF instead
				// of being read from preferences. No save is requested here, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// Take ownership of the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Radio194806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Assign to AudioService
					assignPlaylistToService(playlist);

					refreshPlaylistView();

					if (isPlaying) {
						// Reestablish ownership of the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not the manager had a playlist, so the refresh indicator always
				// stops after an expansion answer.
				hideRefreshAction();

			} else if ("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the statusText field. The title text is not changed
				// by playlist errors.
				String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// PlaylistStatus.valueOf throws if the STATUS extra is not one of its constant
					// names.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered and unregistered together with the other receivers. Both action branches are
	 * empty, so ringtone results give no feedback on this screen.
	 */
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
	 * Decides whether the parent of this activity can be reached.
	 */
	private static AndromoActivity.ParentChecker settingsHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return settingsHelper.isReachable(this, "material");
	}

	private static boolean defaultFlag = true;

	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";

	/**
	 * Dialog ids passed to showDialog: DIALOG_PROGRESS is shown during a track-info lookup, and
	 * the literal 2 used elsewhere is the track-info dialog itself. REQUEST_WRITE_SETTINGS is
	 * matched in onActivityResult when the system write-settings screen returns.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;


	/**
	 * Station identifier used for the default share text.
	 */
	int stationIndex = -1;

	/**
	 * The activity's audio cache service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Determines if we are currently bound to the cache service
	 */
	private boolean audioCacheBound;

	/**
	 * The activity's audio service. We keep track of this so we can make direct binder method calls.
	 */
	private AudioService audioService;

	/**
	 * Determines if the first track should be played as soon as the playlist is ready
	 */
	private boolean autoPlayPending;

	/**
	 * Set this to automatically start playing a track when we get connected to AudioService, or if the playlist is
	 * expanded or refreshed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created in onCreate. onStart and onStop register and unregister every receiver through it,
	 * so it must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Together with ringtoneAllowed, notificationSoundAllowed and shareAllowed, these flags decide
	 * which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
	 * None of the four is reassigned anywhere in this class.
	 */
	private boolean alarmSoundAllowed = false;

	/**
	 * The blink timer that makes the position text blink while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible, and titleBlinkVisible
			// holds the state for the next tick. Before setTimeText has found the view, a tick
			// does nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Current visibility state of the blinking position text
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Task that checks the playlist items against the audio cache
	 */
	private CacheSyncTask syncTask;

	private CacheLoader cacheTask;

	/**
	 * The last known display rotation
	 */
	private int displayRotation = -1;

	/**
	 * The handler is created while the activity is constructed, on the main thread. Runnables that
	 * task callbacks post to it therefore touch views and dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last streaming source that was blocked.
	 */
	volatile String lastBadHtml;

	/**
	 * The track whose information is being looked up.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The task that's downloading/looking for track information.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Mirrors playlistExpandable and decides whether onCreateOptionsMenu keeps the refresh item.
	 * It is saved and restored across recreation.
	 */
	private boolean needRefresh;

	/**
	 * Non-null only while the menu contains the refresh item. showRefreshAction and
	 * hideRefreshAction expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * TextView that holds the text of the seek position
	 */
	private TextView timeCurrentView;

	/**
	 * The entire track information dialog view
	 */
	private View trackInfoView;

	/**
	 * The name of the track whose information we're displaying.
	 */
	String trackInfoTitle;

	/**
	 * The album part of the track information dialog
	 */
	String trackInfoAlbum;

	/**
	 * The artist part of the track information dialog
	 */
	String trackInfoArtist;

	/**
	 * The scroll position of the track information dialog
	 */
	int trackInfoScrollY;

	/**
	 * The year part of the track information dialog
	 */
	String trackInfoYear;

	/**
	 * The shoutcast part of the track information dialog.
	 */
	String trackInfoShoutcast;

	/**
	 * The description part of the track information dialog
	 */
	String trackInfoDescription;

	/**
	 * The text shown in the track title view
	 */
	private String statusText;

	/**
	 * The colors applied to the playback controls
	 */
	private int themeColor = -536870913;
	private int themeColorAlt = -536870913;

	/**
	 * This is the color of the controls' background
	 */
	private int toolbarColor;

	private TextView trackTitleView;

	/**
	 * Determines if we are bound, or binding, to the audio service
	 */
	private boolean serviceBound = false;
	/**
	 * serviceBinding stops onStart from binding twice while a bind is still outstanding. onStop
	 * clears both flags only when the bind had completed, that is, when serviceBound was true.
	 */
	private boolean serviceBinding = false;

	/**
	 * Preserved for onActivityResult() and onRequestPermissionsResult()
	 */
	private int permissionRequestCode = -1;
	/**
	 * A value of -1 in both fields means no request is pending. onActivityResult resumes only when
	 * both hold saved values. onRequestPermissionsResult, setRingtoneWithPermission and every
	 * dialog exit reset both to -1.
	 */
	private int permissionRequestType = -1;


	private ServiceConnection playServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder. If its serviceRef yields null, audioService
			// stays null and the rest of this callback only sets serviceBound, because every later
			// step checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Reflect the current status.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists in three cases. If the service has none or an empty
			// one, it takes ours without auto-starting. If it has the same playlist, we switch to
			// the service's instance so both share one current index and the adapter shows it. If
			// it plays another playlist, that playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// AudioService doesn't have a playlist; give it the current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);

				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// AudioService has our current playlist; switch our reference to it
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the start intent wins over autoPlayPending. Both are cleared
				// after playTrack, so each auto-play happens at most once per connection.
				if (autoPlayTrack >= 0) {
					// We're auto-playing a given position
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					// We're auto-playing the first track in the playlist
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared audio_cache.dat file and passes this screen's
			// own cache file name to mergeAndDeleteCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio194806_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Also drops cacheTask.
			cacheTask = null;
		}
	};

	/**
	 * Receives status messages from the ringtone service
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean shareAllowed = true;

	/**
	 * Whether the share option is shown in the options menu
	 */
	private boolean shareVisible = true;

	/**
	 * Whether the track info dialog is showing
	 */
	boolean showingTrackInfo;

	/**
	 * Which audio type this class is
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	private SeekBar seekBar;

	/**
	 * Receives messages from the playlist manager
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The current playlist
	 */
	private Playlist playlist;

	/**
	 * onCreate sets this from R.id.recycler. playTrack, the receivers and several menu cases use
	 * it without a null check, so it must be set before any of them runs.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction is called before the options menu exists. onCreateOptionsMenu
	 * then starts the indicator once refreshMenuItem has been found. It is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Set while the activity is handing over state for a configuration change, and cleared again
	 * in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Determines if set ringtone is allowed
	 */
	private boolean ringtoneAllowed = false;

	/**
	 * Determines if set notification sound is allowed
	 */
	private boolean notificationSoundAllowed = false;

	/**
	 * Polls the service once, writes the position to the seek bar and time text, then reposts
	 * itself after 1000 ms only while the service reports playing. The loop therefore ends by
	 * itself on pause or stop, and onStop also removes it. A position of -1 is shown as 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}

				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title followed by a parenthesised list of its
	 * non-empty artist, album and year, then the URI when hasShareableUri allows it, all formatted
	 * into listening_to. With title Song, artist A, no album and year 1999 the inner text is "Song
	 * (A, 1999)". An untitled item uses its URI, and a null item formats an empty argument.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				if (showArtist || showAlbum || showYear) {
					title += " (";

					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}

					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackTitle = title;

			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Negative indices are ignored. Any other tapped row starts playing at once through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		// Track the event
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses the row position as its id and the action as its group: 6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected reads both back. The
	 * ringtone entry also requires a device with telephony, and the track-info entry requires a
	 * non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

//region Lifecycle

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Runs when the system write-settings screen returns. If the permission was granted, the saved
	 * group and position continue into setRingtoneWithPermission. If it was refused, the saved
	 * request is discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle request for permission to write_settings
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles taps on the control bar. Play, pause and stop do nothing until the service is bound,
	 * because each one builds its intent from audioService's own action names and class.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the service this playlist and starts it at the playlist's current index,
			// or at 0 when there is no playlist, always with player type 3.
			if (audioService != null) {
				// Give AudioService the current playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(audioIntent);
				// Track the event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			// toggle pause
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go through the service.
			// Otherwise they only move the local current index and redraw the list, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				// We're playing a track from this playlist; go to the previous or restart the current
				startService(new Intent(audioService.getPreviousAction(), null
						, this, audioService.getClass()));
			} else {
				// Move the current playlist position back
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// We're playing a track from this playlist; go to the next
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				// Move the current playlist position forward
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			// Toggle between shuffle on and off
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode first (see
			// getPlaylistMode), and shows a toast for the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
			// counts as OFF, so the first tap then selects ONE_TRACK.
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

	/**
	 * Called when an item's context menu option is selected.
	 *
	 * @param menuItem The context menu item selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position set in onCreateItemContextMenu, and the group id
		// selects the action. An id of -1 is passed straight to the superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Both branches store the item and show the progress dialog. onPrepareDialog then
			// chooses a stream, asset or remote lookup from the item's type.
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.type.isLiveStream()) {
							pendingTrackItem = item;
							showDialog(DIALOG_PROGRESS);

						} else {
							pendingTrackItem = item;
							showDialog(DIALOG_PROGRESS);
						}
					}
				}
				break;

			// Groups 1, 2 and 3 share one path. With write-settings access the group and row go
			// straight to setRingtoneWithPermission. Without it they are saved and the user is
			// sent to the system screen, and onActivityResult resumes from there.
			case 1:
				// Set as ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				// Set as notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				// Set as alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				// Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String message = buildTrackLabel(item);
							// When the built label is empty, the station name for stationIndex is
							// shared instead.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Builds a PLAY intent for this row that carries the playlist id, the manager prefix,
			// an optional title and a pending intent that reloads the saved playlist file. The
			// cache service fires it after the download. A bound cache service is called directly;
			// otherwise a DOWNLOAD intent goes through startService.
			case 11:
				// Download the track, then play it
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so one
						// download's autoplay intent does not match and replace another's.
						int requestCode = IdGenerator.next();
						Playlist playlistClone = playlist;
						String trackTitle = item.title;
						// Create an intent that plays the track once it is downloaded
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (playlistClone != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlistClone.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194806_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio194806_PlaylistManager.createLoadIntent(this, "Radio194806_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, autoplayIntent);
							} else {
								// Queue the song for download
								Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
							// Track the event
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues a downloadable, non-live row without autoplay, either directly on the bound
			// cache service or through a DOWNLOAD intent.
			case 12:
				// Download the track later
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Queue the song for download
							audioCacheService.enqueueDownload(item.uri);
						} else {
							// Create an intent to queue the file for download
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// Resume the download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the row now, exactly like a tap.
			case 14:
			case 15:
				// Play now
				playTrack(position);
				// Track the event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing. For any other row they do nothing. Auto-start is switched off
			// before the service intent is sent.
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;

			case 17:
				// Stop the current track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;

			// Resets the row's stored cache progress to 0. If the row is the track now playing,
			// playback is stopped first. Without a cache service a non-current row is left
			// unchanged. The list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the row's cached file, either on the bound cache service or through a DELETE
			// intent.
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							// Create an intent to delete the cached file
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				// Something unknown, let Android deal with it
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group returns true, even when a precondition failed and nothing happened.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local copy of the restored dialog flag. The field is set too. The local is also raised
		// when a track-info lookup was pending, and that stops the playlist load below from using
		// the 24-hour age limit.
		boolean showingTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio194806_activity_title);

		// Get our views
		ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from radio_controls into the stub. With View.NO_ID they keep
		// the ids from their own layout, which the findViewById calls below rely on. A failed
		// inflate hides the stub.
		if (controlsContainer != null) {
			controlsContainer.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			controlsContainer.setInflatedId(View.NO_ID);
			View inflatedView = controlsContainer.inflate();
			if (inflatedView == null) {
				controlsContainer.setVisibility(View.GONE);
			}
		}

		// Buttons missing from the layout get no listener. updatePlayPauseButtons looks them up
		// again later.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is assumed to exist in audio_main, so neither call checks for null.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationIndex is only filled when it still holds -1, and it names the station in the
		// share fallback text.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		if (savedInstanceState != null) {
			// Get saved values
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// Each key read here must match the one written in onSaveInstanceState, including the
			// spelling LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Handle a pending track info lookup
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending lookup counts as a showing dialog. Re-showing DIALOG_PROGRESS
			// then restarts the lookup in onPrepareDialog.
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Handle status text
			statusText = savedInstanceState.getString("StatusText");

			// The restored title is written back into the title view before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Only a fresh start reads AutoPlayTrack. After recreation the extra is ignored so the
		// track is not started again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		boolean autoPlayDefaultFile = false;
		// When the manager is not already busy, an expandable playlist is loaded from its saved
		// file, while a fixed playlist is built synchronously from the resource arrays.
		if (!Radio194806_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194806_track_types, R.array.Radio194806_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Load playlist if it's not too old, expand if it is
				autoPlayDefaultFile = !this.showingTrackInfo && !showingTrackInfo;
				// 86400000 ms is 24 hours, the maximum file age handed to the manager. While a
				// track-info dialog is being restored, 0 is passed instead. The outcome arrives as
				// a broadcast to PlaylistManagerReceiver.
				loadPlaylist(autoPlayDefaultFile ? 86400000L : 0L);

			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194806/radio_playlist_586937_236164_194806";

				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio194806_track_files,
						R.array.Radio194806_track_titles, R.array.Radio194806_track_descriptions,
						R.array.Radio194806_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = getClass().getName();
				// The fixed playlist uses AUTOMATIC expansion, the saved shuffle mode, repeat OFF,
				// and this class as owner, then is shown at once.
				playlist = resources.build();

				// Refresh the data displayed on-screen
				refreshPlaylistView();
			}

		} else {
			// The playlist manager is in the middle of processing a playlist
			if (savedInstanceState == null) {
				// After recreation, playlistExpandable and needRefresh come from the saved state.
				// Only a fresh start recomputes them while the manager is busy.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194806_track_types, R.array.Radio194806_track_files);
			}

			// Start indicating ui work if an expansion is in progress
			if (Radio194806_PlaylistManager.isExpanding(this)) {
				// Runs before the menu exists, so it only sets progressWhenReady.
				// onCreateOptionsMenu shows the indicator later.
				showRefreshAction();
			}
		}
		// Set to the music stream so the volume buttons will naturally work from the start
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the content ad into contentAdLayout. onDelayedAdLoad repeats this call.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyThemeColors take the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does something only while a lookup task is running.
						// removeDialog drops the managed dialog, so the next showDialog builds a
						// fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							// Dismiss the dialog
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;

			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position. Both OK and cancel clear
			// showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called when the options menu is created.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return Returns whether the menu should be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareVisible the share item is pinned to the toolbar with its icon. Otherwise it is
		// removed from the menu.
		if (shareVisible) {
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

		// The refresh item is kept only while the playlist can be refreshed. If a refresh started
		// before the menu existed, progressWhenReady makes it show progress now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Call AndromoActivity.onCreateOptionsMenu to add the options menu
		boolean gotSettings = false;
		// Hands the inflater and menu to the AndromoActivity overload, with gotSettings false.
		return super.onCreateOptionsMenu(inflater, menu, gotSettings);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info lookup and drops the service reference. Unbinding already
		// happened in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	// endregion

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Default to true
		boolean returnValue = true;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				String message = "";

				// Share first prefers the service's now-playing text plus the current item's
				// shareable URI, then the playlist's current item, then the station name. Each
				// step is used only when the earlier one produced an empty message.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// Share what the audio service is playing
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += playingItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Share the playlist's current track
					message = buildTrackLabel(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;

			// The list position is saved before expansion so that refreshPlaylistView can restore
			// it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				// Save current playlist state
				savePlaylistState();
				// Refresh the playlist
				expandPlaylist();
				// Track the event
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// The repeat options work only with a playlist. Without one they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					returnValue = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					returnValue = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					returnValue = super.onOptionsItemSelected(item);
				}
				break;

			// The shuffle options change the mode and also pass the item to the superclass, whose
			// result is returned.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				returnValue = super.onOptionsItemSelected(item);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				returnValue = super.onOptionsItemSelected(item);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position and playback state each time the activity leaves the
		// foreground.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs every time a managed dialog is shown. In the track-info dialog, a field with empty
		// text hides its heading, divider line and text, and a field with text shows all three.
		if (id == 2) {
			// Show/hide track info fields as appropriate
			if (showingTrackInfo && trackInfoView != null) {
				// Show title
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Enable/disable artist line
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Enable/disable album line
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Enable/disable year line
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Enable/disable shoutcast line
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Enable/disable description line
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// Scroll to the saved location
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll restore is posted so it runs after layout, when the scroll
						// view knows its content height and can reach trackInfoScrollY.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_PROGRESS) {
			// Re-showing the progress dialog starts the lookup again, so a restored
			// pendingTrackItem resumes its lookup after recreation.
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream()) {
					// Live streams query for track information based on the stream URL
					String trackInfoUrl = item.uri;

					// Check for a known bad source
					if (isDifferentFromLastBad(trackInfoUrl)) {
						// Not a known bad source; start the asynchronous task
						pendingTrackItem = item;
						// A stream URL equal to the last blocked one skips this network lookup and
						// shows only the item's own fields. The listener's isCancelled and
						// setCancelled are not part of an overridden interface here.
						StreamInfoTask task = new StreamInfoTask(new Downloader.DownloadListener() {
							boolean isCancelled = false;
							boolean blocked;
							String url;

							public boolean isCancelled() {
								return isCancelled;
							}

							// The task reports a failed lookup before its result: codes -1 and -3
							// block the stream address.
							@Override
							public void onError(String url, int code) {
								blocked = code == -1 || code == -3;
								this.url = url;
							}

							@Override
							public void onResult(StreamInfo trackInfo) {
								// After setCancelled the result is dropped, so a dismissed lookup
								// never opens the info dialog.
								if (!isCancelled) {
									if (blocked) {
										// Keep track of the bad source to avoid downloading it again
										lastBadHtml = url;
									}
									showTrackInfo(item, trackInfo);
								}
							}

							public void setCancelled() {
								isCancelled = true;
							}
						});
						pendingTask = task;
						task.execute(trackInfoUrl);

					} else {
						// Stream has been blocked; show what we have
						showTrackInfo(item, StreamInfo.empty());
					}

				} else {
					// Non-streams read the information from an asset or a remote file
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						boolean isCancelled = false;

						@Override
						public boolean isCancelled() {
							return isCancelled;
						}

						@Override
						public void onTrackInfo(StreamInfo trackInfo) {
							if (!isCancelled) {
								showTrackInfo(item, trackInfo);
							}
						}

						@Override
						public void setCancelled() {
							isCancelled = true;
						}
					};
					// Asset paths are relative to the playlist folder when one is set. A failure
					// to open the asset clears the pending lookup, then, on the handler, removes
					// the progress dialog and shows an error toast.
					if (item.isAsset()) {
						// Local track
						AssetInfoTask task = new AssetInfoTask(listener);

						pendingTask = task;

						try {
							String dataSource = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								dataSource = folder + "/" + dataSource;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(dataSource);
							task.execute(descriptor);

						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);

										CharSequence message = getString(R.string.metadata_asset_error);
										int duration = Toast.LENGTH_LONG;
										Toast.makeText(Radio194806.this, message, duration).show();
									}
								});
							}
						}

					} else {
						// Remote track
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}

			} else {
				// With nothing to look up, the dialog is removed through the handler rather than
				// inside this prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the result of the storage permission request.
	 *
	 * @param requestCode  The context menu group that asked for the permission
	 * @param permissions  Requested permissions
	 * @param grantResults Grant results (should include PackageManager#PERMISSION_GRANTED)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the context-menu groups 1 to 3, mapped to the ringtone, notification
		// and alarm types, and permissionRequestType holds the row position. Both saved values are
		// cleared afterwards, whether or not the permission was granted.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to a stopped activity checks the manager's status again. EXPANDED re-expands,
		// SAVED reloads within the 24-hour limit, and any other status leaves the playlist as it
		// is.
		if (playlistExpandable) {
			// Check to see if we need to fetch a remote playlist
			AdManager.refresh();
			PlaylistStatus status = Radio194806_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it's not too old to use again
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being handed over for a configuration change. onPause clears the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position if relevant
		if (showingTrackInfo && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status message
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Handle stream type
		streamType = PodcastPreferences.getPlayerType(this);

		// bindService returns before the connection exists, and onServiceConnected runs later. On
		// the first start audioService is therefore still null, so the refreshPlaybackUi call at
		// the end of this method does nothing and the connection callback repeats it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			// Bind to the service
			bindService(audioIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start where it is not bound, and onStop always
		// unbinds it.
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so one start and stop cycle registers each receiver exactly
		// once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Initialize the view
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio194806_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding.
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding happens only when the bind had completed. A bind still pending leaves
		// serviceBinding set.
		if (serviceBound) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}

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

		// Removes the position loop if it was posted on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
		}

		// The views are nulled so the setters look them up again. timeCurrentView is kept so
		// stopBlinking can restore its visibility.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();

		hideRefreshAction();
	}

	/**
	 * Applies the toolbar colors to the playback controls.
	 *
	 * @param toolbarColor The background color for the controls
	 * @param decorColor   The color for the control icons and texts
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int decorColor) {
		// A toolbar color of -1 leaves the control background as it is. The decor color is applied
		// either way.
		if (toolbarColor != -1) {
			// Toolbar
			this.toolbarColor = toolbarColor;
			// Have to change the color of the controls too
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(decorColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
// endregion

	/**
	 * Show a dialog that sends the user to the system activity for granting the WRITE_SETTINGS permission
	 *
	 * @param requestCode The context menu group that needs the permission
	 * @param position    The position of the item to be set
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Save values for onActivityResult()
		permissionRequestCode = requestCode;
		// The request is saved so onActivityResult can resume it. OK opens the system
		// write-settings screen for this package and returns with REQUEST_WRITE_SETTINGS. Cancel,
		// any other button, or dismissing the dialog clears the saved request.
		permissionRequestType = position;

		// Guide the user to allow write_settings permission
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Show Android write_settings dialog
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								// Set up to ignore onActivityResult()
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
							}

							default: {
								// Set up to ignore onActivityResult()
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Set up to ignore onActivityResult()
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}

	/**
	 * A decorColor of -1 asks for the toolbar theme's text color. If the theme attribute does not
	 * resolve, themeColor keeps its earlier value. themeColorAlt takes that theme's accent color,
	 * falling back to themeColor. Play, pause and stop are tinted with SRC_IN, and the title and
	 * time text are recolored.
	 */
	private void applyThemeColors(int decorColor) {
		if (decorColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				decorColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				themeColor = decorColor;
			}
		} else {
			themeColor = decorColor;
		}
		themeColorAlt = themeColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Determines if the stream URL differs from the last one that was blocked.
	 *
	 * @param streamUrl The full stream URL for a song
	 */
	private boolean isDifferentFromLastBad(String streamUrl) {
		// Returns false for a null URL or one equal to lastBadHtml, and true for any other URL,
		// including when nothing has been blocked yet.
		return streamUrl != null && !streamUrl.equals(lastBadHtml);
	}

	/**
	 * Detect the ability to make phone calls.
	 *
	 * @return true unless the device reports that it has no phone
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;

		} else {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Name of the analytics event for this activity type.
	 */
	private static String getAnalyticsEventName() {
		// Lower-cases the type name, so the result is radio_event.
		return "Radio".toLowerCase().concat("_event");
	}

	/**
	 * Get the shuffle mode to use for the playlist.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved PLAYLIST_MODE preference comes first, then the playlist's mode, then the
		// service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
		// constant.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		// Repeat and shuffle preferences live in this named file, separate from the
		// activity-private getPreferences store that holds the list position and playback state.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Load a cached playlist file, expand if the file does not exist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the manager service to read the saved JSON file with the given maximum age. The
		// outcome arrives through PlaylistManagerReceiver.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.action.LOAD", null, this, Radio194806_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194806_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.action.SAVE", null, this, Radio194806_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194806_playlist.json");
		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent, so the slot is set before the service starts.
		Radio194806_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// When no row is fully visible, NO_POSITION is stored as 0. commit writes synchronously,
		// so the values are stored before onPause returns.
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shows the playlist in the list view and starts any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and afterwards only given the new playlist, so the list
			// keeps its adapter across reloads.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194806));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Scrolls to the index that savePlaylistState stored, or to 0 when none was stored.
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and a bound service, and runs only when the service is
		// stopped or paused on a different playlist, so playback of this playlist is left alone.
		// autoPlayTrack is cleared whether or not it played.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a newly loaded playlist to AudioService, keeping its current track when it plays the same playlist.
	 */
	private void assignPlaylistToService(Playlist newPlaylist) {
		// When the service holds a playlist, the new one takes the service's playback state. If
		// the new one is a reloaded copy of it, it also takes the service's track index: the
		// service playlist's current index when that matches the current item, else a search by
		// item, then by URI. An invalid index keeps the new playlist's own index. Index matching
		// is skipped when the service playlist is identical to the activity's playlist. An
		// unrelated service playlist makes the method return without assigning.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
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
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks whether a cached file exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// False without a cache service or with an empty name. Otherwise the file the cache
		// service maps the name to must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Clears the pending lookup at once, then posts the rest to the handler so the progress dialog
	 * is removed and dialog 2 shown on the UI thread. Null, or the object returned by
	 * StreamInfo.empty(), leaves only the item title. Artist, album and year are always emptied,
	 * so their rows stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Ensure the method runs on the UI thread
			handler.post(new Runnable() {
				public void run() {
					// Dismiss the dialog
					removeDialog(DIALOG_PROGRESS);

					// Format the info
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");

						// A stream song title is shown below the item title after a blank line.
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// A nonzero status reads as online. Listener counts, peak, maximum and
						// bitrate follow on separate lines.
						trackInfoShoutcast += (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);

					} else {
						// Nothing to show
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Show track info
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	private void setRingtoneOrSound(int position, int ringtoneType) {

		// Requires mounted external storage, a valid row and a non-live item, and a ringtone also
		// needs telephony. Each failed check shows a toast that names the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {
				AudioItem chosenItem = null;
				if (playlist.isValidIndex(position)) {
					chosenItem = playlist.getItem(position);
				}
				if (chosenItem != null) {
					if (chosenItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Can't set ringtone without telephone feature
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {
						// The item, the playlist folder and the ringtone type are sent to
						// SetRingtoneService, and its answers go to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", chosenItem);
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
			// Audio file cannot be stored
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the ringtone, but first ensure that permissions are in place
	 *
	 * @param requestCode The context menu group that asked for the operation
	 * @param position    The position of the item to be set
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		// Save values for onActivityResult() and onRequestPermissionsResult()
		permissionRequestCode = requestCode;
		// The request is saved first so the rationale dialog and onRequestPermissionsResult can
		// resume it. Without storage permission the request code is the menu group, and the grant
		// continues in onRequestPermissionsResult.
		permissionRequestType = position;

		// Set the desired ringtone only if this app has permission to use the SD card
		int alarmSoundCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (alarmSoundCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Tell the user this permission is required before performing the requested operation
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Permission request results will be handled by onRequestPermissionsResult()
										ActivityCompat.requestPermissions(Radio194806.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Set up to ignore onRequestPermissionsResult()
										permissionRequestCode = -1;
										permissionRequestType = -1;
										break;

									default:
										// Set up to ignore onRequestPermissionsResult()
										permissionRequestCode = -1;
										permissionRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Set up to ignore onRequestPermissionsResult()
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		} else {
			// Permission has been granted, so perform the action
			int ringtoneType;
			// Groups 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
			// nothing. The saved request is cleared in every case.
			switch (requestCode) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneOrSound(position, ringtoneType);
					break;

				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneOrSound(position, ringtoneType);
					break;

				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneOrSound(position, ringtoneType);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local playlist and the REPEAT_MODE preference. A null
		// or empty message, as the options menu passes, skips the toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Some sort of feedback is good
		if (message != null && message.length() >  0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Sets the mode on both the local playlist and the service's playlist, which may be the
		// same instance after onServiceConnected. It is saved as PLAYLIST_MODE, which
		// getPlaylistMode reads before anything else.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Some sort of feedback is good
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTimeText(String time) {
		// Finds the view lazily and caches it. The cached view survives onStop.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title survives into
		// onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service and the playlist both exist and isSamePlaylist matches. The
		// receivers, controls and blinking use this as their gate.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Determine if this app can change the ringtone
	 */
	private boolean canWriteSettings() {
		// Permission to write_settings is checked from API 23 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before API 23 write-settings access is treated as granted.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Show an alert dialog that requests a permission
	 *
	 * @param message        The message displayed in the dialog
	 * @param yesListener    The OnClickListener for the dialog buttons
	 * @param cancelListener The OnCancelListener for the dialog
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel and tells them apart by BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.ok, yesListener)
				.setNegativeButton(R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows a temporary toast for a short period of time.
	 *
	 * @param value The value to display for the toast.
	 */
	private void showToast(String value) {
		// Reuse the toast so a prior message is replaced
		if (value != null && value.length() > 0) {
			// One Toast is kept and its text replaced, so quick repeated taps update a single
			// toast instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(value);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Pause is shown only when requested and the service is playing this playlist.
			// Otherwise play is shown, so exactly one of the two buttons is visible.
			if (showPause && isPlayingThisPlaylist()) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause && isPlayingThisPlaylist()) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stops only once the time view is known, and forces the view visible so a blink does not
		// leave the time hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekPosition() {
		// The seek bar is looked up lazily. The time text resets even when there is no seek bar.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void expandPlaylist() {
		// Seeds the manager's current playlist with one built from the folder, modes and owner
		// class but without the resource arrays. The array ids and target file go into the intent.
		// SAVE_AFTER_EXPANDING asks the manager to write the result, which returns as
		// PLAYLIST_EXPANDED.
		Intent expansionIntent = new Intent("com.renbelix.narodnamuzika.Radio194806.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194806_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194806/radio_playlist_586937_236164_194806";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio194806_PlaylistManager.setCurrentPlaylist(expander.build());

		expansionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194806_track_files);
		expansionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194806_track_titles);
		expansionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194806_track_descriptions);
		expansionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194806_track_types);
		expansionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194806_playlist.json");
		expansionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the playlist manager service
		startService(expansionIntent);

		// Start indicating ui work
		showRefreshAction();
	}

	/**
	 * Returns the display name of a ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = R.string.ringtone;
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private void refreshPlaybackUi() {
		// Touches the controls only when the service plays this playlist. The title comes from the
		// service only while trackTitleView is null, as after onStop or playTrack. The updater is
		// removed before being reposted, so only one one-second loop runs.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				// Start update timer if playing
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}

			} else {
				// Nothing is loaded
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showRefreshAction() {
		// Without the menu item yet, progressWhenReady remembers the request for
		// onCreateOptionsMenu.
		progressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the playlist before the row is read from the adapter. A row the
			// adapter cannot return stops here, before the service is touched, and without a
			// service nothing plays.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item == null) {
			return;
		}

		if (audioService != null) {
			// Give AudioService the current playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(audioIntent);

			// Nulling the view makes refreshPlaybackUi write the new track's title. When not
			// bound, the same play intent is also used to bind.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, playServiceConnection, Context.BIND_AUTO_CREATE);

			} else {
				// Reflect the current status.
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Walks every playlist row in the background. It reconciles the cache service's records with
	 * the files on disk and, when a service is known, with what it is playing. It returns whether
	 * any record changed, and onPostExecute then redraws the list unless cancelled. Cancellation
	 * is checked between rows, and the activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist is checked against the audio cache.
		 */
		Radio194806 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			// Loop through items and check the cache state of each
			boolean changedCache = false;

			// Does nothing and reports no change without a playlist or a cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {

				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A record flagged as downloaded whose file is gone is unflagged.
								// A DOWNLOADED state without the flag is either confirmed or reset
								// to NONE.
								if (cacheItem.downloaded) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changedCache = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri, true);

									} else {
										// File is not available; reset to NONE to allow re-download
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}

								// See if any downloads should be queued
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are re-enqueued only when downloads are allowed and the
								// item is a downloadable non-live track.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									// A row shown as playing or streaming that is no longer the
									// service's current track is set to STOPPED.
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changedCache = true;
								}
							}

							// Reflect the media player state on the current track
							if (isCurrentPlaylist && isCurrentTrack) {
								// The current track's record then follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, unchanged otherwise.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changedCache = true;

								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changedCache = true;
								}
							}
						}
					}

				} else {
					// No current audio service
					int itemCount = activity.playlist.size();
					// Without a service only the file checks run, and no playback states change.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changedCache = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri, true);

									} else {
										// File is not available; reset to NONE to allow re-download
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}
							}
						}
					}
				}
			}
			return changedCache;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object o) {
			// The background result is always a Boolean, so the unboxing cannot fail.
			boolean changedCache = (Boolean) o;
			if (!isCancelled()) {
				if (changedCache) {
					// Refresh the playlist adapter
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Implementations must ignore onTrackInfo once setCancelled has been called.
	 */
	public interface TrackInfoListener extends TrackInfoTask.Listener {

		/**
		 * Checked before a result is shown, and returns true once setCancelled has run.
		 */
		boolean isCancelled();

		void setCancelled();
	}
}
