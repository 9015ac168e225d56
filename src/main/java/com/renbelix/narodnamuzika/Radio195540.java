/*
 * Shows one station's playlist screen and drives playback through a bound audio service, a bound
 * audio cache service and a playlist manager service. onCreate loads a saved playlist or builds
 * one from resource arrays, and onStart binds both services and registers local broadcast
 * receivers; onStop saves, unbinds and unregisters them again. Playlist manager broadcasts replace
 * the shared playlist field and hand it to the service. Audio service broadcasts and a one-second
 * ticker keep the title, elapsed time and play/pause buttons current. Context and options menus
 * cover sharing, track info dialogs, cache actions and setting a track as a ringtone after a chain
 * of permission requests.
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

public class Radio195540 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean DEBUG = true;

	/**
	 * Asset path given to the playlist expander, both in expandPlaylist and in the non-expandable
	 * branch of onCreate.
	 */
	private static final String PLAYLIST_PATH = "Radio195540/radio_playlist_586937_236164_195540";
	/**
	 * Name under which the playlist manager loads and saves this screen's playlist; loadPlaylist,
	 * expandPlaylist, savePlaylist and the download-and-play load intent all pass it.
	 */
	private static final String PLAYLIST_FILENAME = "Radio195540_playlist.json";
	/**
	 * When the cache service connects, TEMP_CACHE_FILENAME is set as its current file first and
	 * CACHE_FILENAME is then passed to mergeAndDeleteCache.
	 */
	private static final String CACHE_FILENAME = "Radio195540_cache.dat";
	private static final String TEMP_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
	 * the same constant for a value to survive recreation.
	 */
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_REFRESH_SPINNING = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_REFRESH_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * These three values serve as pendingRequestType and as permission request codes, so
	 * onRequestPermissionsResult can map each one back to a RingtoneManager type.
	 */
	private static final int REQ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
	 * hands its playlist to the service or starts playback.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected and the item id
	 * carries the playlist position. onCreateItemContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION = 2;
	private static final int MENUGROUP_ALARM = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACKINFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_CACHE_DOWNLOAD = 12;
	private static final int MENUGROUP_CACHE_CANCEL = 13;
	private static final int MENUGROUP_PLAY = 14;
	private static final int MENUGROUP_RESUME = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_RESET = 18;
	private static final int MENUGROUP_CACHE_DELETE = 19;

	/**
	 * Stays -1 until onCreate sets the default station; share messages fall back to this station's
	 * name when they have no other text.
	 */
	int stationIndex = -1;

	/**
	 * Remembers which sound type and which track a permission request is for, across dialogs and
	 * system screens; -1 means nothing is pending, and each outcome path resets both fields.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int toolbarTextColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * audioServiceBound is set by the connection callback and bindRequested when bindService is
	 * called; onStart binds only when both are false, which keeps a second bind from starting
	 * before the first connects.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * Last text passed to setTrackTitle, kept even if the view was missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a stopped state clears
	 * the title.
	 */
	private String statusText;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick, so the elapsed time alternates between shown and hidden while
	 * paused.
	 */
	private boolean blinkVisible = false;
	private boolean cacheBound;
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingAudioCache;
	/**
	 * Cancelled and dropped in onStop so the background pass stops touching the playlist once the
	 * screen is hidden.
	 */
	private CacheSyncTask cacheTask;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Track index from the AutoPlayTrack launch extra; -1 means none. It is consumed by playTrack
	 * either when the service connects or when the adapter is refreshed, whichever finds both
	 * playlist and service ready.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * needRefreshAction decides whether the refresh menu item is kept, and refreshSpinning records
	 * a spin that was requested before that item existed; both are saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	/**
	 * Contents of the track info dialog; they are kept in fields and saved in the bundle so a
	 * recreated activity can refill the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is up, and saved so a
	 * recreated activity can restart the fetch.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * URL compared by isNewBadHtml; while it equals a live stream's URL, that stream's info dialog
	 * opens without a network fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private View trackInfoView;

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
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

	/**
	 * Runs on each bind of the audio service: it takes the service instance, refreshes the
	 * controls and reconciles playlists before any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder b = (ServiceBinder) service;
			// The reference obtained through serviceRef may be empty, so the checks below test
			// audioService before using it.
			audioService = (AudioService) b.serviceRef.get();
			audioServiceBound = true;
			refreshPlaybackUi();

			// A service that is paused on this playlist when the screen binds starts the
			// elapsed-time blink at once, since no STATE_CHANGED broadcast will arrive for it.
			if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist activePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty copy of the same playlist, this
				// screen adopts the service's instance, so both share one object with its current
				// index and state; a different non-empty playlist in the service is left
				// untouched.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(activePlaylist)) {
						playlist = activePlaylist;

						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				}
				// Autoplay waits for the connection because playTrack needs audioService. An
				// explicit track wins over the pending flag, which plays index 0, and both are
				// cleared so the next reconnect does not replay them.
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
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps pointing at the old instance
			// until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder service) {
			final ServiceBinder b = (ServiceBinder) service;
			// setCurrentFile must run before the merge so merged entries land in the file now in
			// use.
			audioCacheService = (AudioCacheService) b.serviceRef.get();

			cacheBound = true;
			audioCacheService.setCurrentFile(TEMP_CACHE_FILENAME);
			audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Dropping the flag lets onStart bind again.
			cacheBound = false;
			pendingAudioCache = null;
		}
	};

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view may not be looked up yet; then ticks do nothing and blinkVisible stays
			// unchanged.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error. Each
	 * result that carries a playlist replaces the shared playlist field.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced: true when the service
				// has no playlist or holds this one, and it can be true only when audioService is
				// non-null, which the dereference below relies on.
				boolean playlistRefreshed = false;
				if (audioService != null) {
					playlistRefreshed = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}
				// The stored name must match a RepeatMode constant, otherwise valueOf throws; a
				// missing preference means OFF.
				final String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				final Playlist.RepeatMode defaultRepeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defaultShuffle = getPlaylistMode();
				final Playlist newPlaylist = Radio195540_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved repeat mode and the shuffle mode are applied, so settings from the
					// loaded file do not override this screen's choices.
					playlist.repeatMode = defaultRepeat;
					playlist.shuffleMode = defaultShuffle;
					// The order matters: the service first receives the playlist with its current
					// track carried over, then the list is redrawn, then the result is saved back
					// through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (playlistRefreshed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or unusable saved playlist is rebuilt from the resource arrays; the
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistRefreshed = false;
				if (audioService != null) {
					playlistRefreshed = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}
				// A freshly expanded playlist always starts with repeat OFF, unlike a loaded one,
				// which takes the saved repeat preference.
				final Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defaultShuffle = getPlaylistMode();
				final Playlist newPlaylist = Radio195540_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeat;
					playlist.shuffleMode = defaultShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (playlistRefreshed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}
				// The refresh spinner is stopped even when no playlist came back.
				stopRefreshAnimation();

			} else if ("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name, otherwise valueOf throws.
				final String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							// error loading playlist
							break;
						case ERROR_SAVING:
							// error saving playlist
							break;
						// Only an expansion error stops the spinner; loading and saving errors
						// leave the screen unchanged.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							// error expanding playlist
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts onto the controls: playback state, position,
	 * now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds another playlist, so another
			// screen's playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing:
						refreshPlaybackUi();
						// Passing true shows the pause button only while the service still holds
						// this playlist.
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// The seek bar cache is cleared in onStop, so it is looked up again here
						// before being reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop unless it already shows the no_track text,
						// which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing already shows the now-playing text and the pause button,
						// before any audio plays.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Any state change redraws the whole list so each row reflects the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and the time text both follow SEEK_POSITION; without a seek bar
				// only the text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while stopped is blanked unless the
				// title already shows no_track, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A service error replaces the track title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
	 * branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the seek bar and the elapsed time from the service's position, then posts itself
	 * again after 1000 ms while the service is playing, so the loop stops on its own at pause or
	 * stop. refreshPlaybackUi starts it and onStop removes it.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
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
	 * Builds the share text for a track. Example: title "Song", album "A", artist "B", year "1999"
	 * gives "Song (A, B, 1999)"; with no album it gives "Song (B, 1999)". A shareable URI is
	 * appended after a space. A track without a title falls back to its URI, and a null item
	 * leaves the inner text empty. The result is always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		String artistAlbumText = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				artistAlbumText = track;
				// The bracket is added only when at least one of album, artist or year is present,
				// so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear) {
					artistAlbumText = track + " (";
					if (hasAlbum) {
						artistAlbumText += album;
						if (hasArtist) {
							artistAlbumText += ", " + artist;
						}
						if (hasYear) {
							artistAlbumText += ", " + year;
						}
					} else if (hasArtist) {
						artistAlbumText += artist;
						if (hasYear) {
							artistAlbumText += ", " + year;
						}
					} else {
						if (hasYear) {
							artistAlbumText += year;
						}
					}
					artistAlbumText += ")";
				}
				if (item.hasShareableUri()) {
					if (artistAlbumText.length() > 0) {
						artistAlbumText += " ";
					}
					artistAlbumText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					artistAlbumText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, artistAlbumText);
	}

	/**
	 * Last step of the sound-setting chain. With storage permission already granted, the sound is
	 * set at once and the pending state is cleared. Otherwise a rationale dialog or a direct
	 * request follows, with requestType as the request code, and onRequestPermissionsResult
	 * finishes the job using pendingItemIndex.
	 */
	private void ensureStoragePermission(final int requestType, final int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			switch (pendingRequestType) {
				case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending fields are kept here because
										// onRequestPermissionsResult still needs pendingItemIndex.
										ActivityCompat.requestPermissions(Radio195540.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; maxAge is passed through
	 * as milliseconds, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.action.LOAD",
				null, this, Radio195540_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Receives the result of a track info task, drops the task references at once, then on the UI
	 * thread replaces the progress dialog with the info dialog.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// Null, or the same instance as StreamInfo.empty(), means no stream data. Only
					// the title and description are shown then.
					if (info != null && info != StreamInfo.empty()) {
						// With stream data, the title becomes the track title, a blank line, then
						// the current song title. Example: "Jazz FM" and song "Blue" give "Jazz
						// FM", an empty line and "Blue".
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						// The stream text joins five lines: online or offline status (from a
						// non-zero status), current and unique listeners, peak, maximum and
						// bitrate.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
										+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
										+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
										+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
										+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// their sections; the scroll position starts again at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * True when url is non-null and differs from lastBadHtml; with lastBadHtml null, every
	 * non-null url counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Example of the index carry-over: the service's list points at index 3, but the player is
		// on a track that sits at index 5 of the new list; the new list gets current index 5. An
		// index of -1 or any other invalid index leaves the new list's own index.
		if (audioService != null && newPlaylist != null) {
			final Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.isIdentical(playlist)) {
					// When the service is playing a different playlist, this screen must not
					// replace it, so the method returns without handing anything over.
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int activeTrack = activePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still names the player's
					// current item; otherwise the item is looked up in the new list, first by item
					// and then by URI.
					if (activeTrack == -1 || !AudioItem.areSame(activePlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
						AudioItem playerTrack = audioService.getCurrentItem();
						if (playerTrack != null) {
							activeTrack = newPlaylist.indexOf(playerTrack);
							if (activeTrack == -1) {
								activeTrack = newPlaylist.indexOfUri(playerTrack.uri);
							}
						} else {
							activeTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(activeTrack)) {
						newPlaylist.setCurrentIndex(activeTrack);
					}
				}
				// The new list takes the service's playback state, so row indicators stay right
				// after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Records the text in statusText even when no view exists. The view is re-found after
	 * playTrack or onStop drop the cached reference.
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

	/**
	 * Looks the time view up lazily, since onCreate never assigns timeCurrentView.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String question,
						   DialogInterface.OnClickListener listener,
						   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(question)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Plays the track at position in this screen's playlist. The playlist index is set first, even
	 * when no item is found and the method returns early.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) {
			return;
		}
		// Nothing is started until a service instance exists; autoplay waits in the connection
		// callback for that case.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			// refreshPlaybackUi rewrites the title only while trackTitleView is null, so dropping
			// the cached view makes it show the new track.
			trackTitleView = null;
			// A service reference whose bound flag was cleared by a disconnect is bound again with
			// the same play intent.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, then commits it under
	 * PLAYLIST_MODE, the key getPlaylistMode reads first; empty or null messages show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode rather than a field write; REPEAT_MODE is
	 * what a PLAYLIST_LOADED broadcast applies to the loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		// A single Toast is reused, so a new message changes the text of the existing toast
		// instead of stacking more toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int text) {
		// -1 means no primary colour came from the swatch; the control bar then keeps its current
		// background.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(text);
	}

	/**
	 * -1 takes the text colour from the toolbar theme attribute, or keeps the current value when
	 * that attribute resolves to 0. The chosen colour tints the play, pause and stop icons and
	 * colours both texts; tintColor becomes the theme's accent colour when the theme resolves.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (baseTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseTheme));
			}
		} else {
			toolbarTextColor = textColor;
		}
		tintColor = toolbarTextColor;
		int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (baseTheme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, baseTheme), toolbarTextColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTextColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, a non-live track, and
	 * telephony for the ringtone type; each failure shows a toast and stops. The work then goes to
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		final boolean mediaPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mediaPresent) {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem trackInfo = null;
		if (playlist.isValidIndex(position)) {
			trackInfo = playlist.getItem(position);
		}
		if (trackInfo == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackInfo.type.isLiveStream()) {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds go ahead without
		// it.
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", trackInfo);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static String analyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
	 * expander playlist is set as the manager's current playlist before the service starts. The
	 * resource ids travel as extras, and the result is saved after expanding and broadcast as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio195540_PlaylistManager.class);
		final Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.path = PLAYLIST_PATH;
		exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
		exp.shuffleMode = getPlaylistMode();
		exp.repeatMode = Playlist.RepeatMode.OFF;
		exp.ownerClassName = this.getClass().getName();
		Radio195540_PlaylistManager.setCurrentPlaylist(exp.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195540_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195540_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195540_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195540_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner, or marks it to start once the menu exists.
		updateRefreshAction();
	}

	/**
	 * Puts the current playlist in the list and restores the scroll position. Then it runs any
	 * pending autoplay, but only when both the playlist and the service are present.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once and later just receives new playlists, so the list keeps its
		// adapter across reloads.
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195540);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex lives in the activity's own preferences from getPreferences, a different store
		// from the one getPrefs returns; savePlaylistPosition writes it.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		int index = 0;
		if (preferences != null) {
			index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Autoplay fires only when the service is stopped, or paused on another playlist,
				// so a session of this playlist that is already playing or paused is not
				// restarted. The request is cleared either way.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Effective shuffle mode: the saved preference first, then the playlist's mode, then the
	 * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs() {
		// The shared preference file that holds PLAYLIST_MODE and REPEAT_MODE.
		return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), along with the playlist's
	 * playback state and current index, in the activity-private preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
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
	 * True whenever the service holds a playlist that isSamePlaylist as this one, whatever the
	 * playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no write-settings gate, so this is always true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	/**
	 * Asks for confirmation, then opens the system write-settings screen for this package;
	 * onActivityResult picks the chain up again with the pending type and index.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, REQ_WRITE_SETTINGS);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE
		// reports false.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updatePlayPauseButtons(boolean trackIsSelected) {
		// Exactly one of play and pause is shown: pause only when a track is selected and the
		// service holds this playlist.
		boolean playing = trackIsSelected && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateRefreshAction() {
		// The flag stays true only when the menu item does not exist yet, so onCreateOptionsMenu
		// can start the spin later.
		refreshSpinning = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Does nothing unless the service holds this playlist; with no current track only the time is
	 * reset.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = "0:00";
				if (position != -1) {
					time = TimeFormatter.format(position);
				}
				setTimeText(time);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing the callback first keeps progressTicker to a single pending
						// post when this runs repeatedly.
						timeCurrentView.removeCallbacks(progressTicker);
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves the playlist it holds as current, so that must be set before the SAVE
	 * service starts; the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.action.SAVE",
				null, this, Radio195540_PlaylistManager.class);
		saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio195540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int vid = v.getId();
		if (vid == R.id.play) {
			// Play resumes the playlist's current index; without a playlist it asks for index 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		if (vid == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (vid == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (vid == R.id.prev) {
			// With the service on this playlist, the service moves the track; otherwise only the
			// local index moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (vid == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (vid == R.id.indicator_shuffle) {
			// Toggles based on the effective mode from getPlaylistMode, so a mode never saved
			// counts as whatever playlist, service or default supplies.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		if (vid == R.id.indicator_repeat) {
			// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
			// the cycle starts from OFF.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Every entry uses the row position as its item id, which onContextItemSelected reads back;
	 * invalid positions produce an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENUGROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An id of -1 carries no position, so the base class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId()) {
			case MENUGROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings permission is obtained first; only then does
					// ensureStoragePermission check storage access before setting the sound.
					if (canWriteSettings()) {
						ensureStoragePermission(REQ_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
					return true;
				}
				break;
			case MENUGROUP_NOTIFICATION:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case MENUGROUP_ALARM:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case MENUGROUP_SHARE:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = getListeningText(audioItem);
							// An empty message falls back to the station name.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			case MENUGROUP_TRACKINFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for gettingTrackInfo.
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENUGROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two IdGenerator request codes keep the play and load PendingIntents
						// apart, so creating one does not return or reuse the other.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio195540_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}
						// The load intent travels with the play intent so the receiver can reload
						// this playlist file before playing.
						Intent loadIntent = Radio195540_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null) {
							// With the cache service bound the download is requested directly;
							// otherwise an AUTOPLAY DOWNLOAD intent carries the same play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pi);
							} else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case MENUGROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Bound service: the download is queued; unbound: a non-autoplay DOWNLOAD
						// intent is sent instead.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case MENUGROUP_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case MENUGROUP_PLAY:
			case MENUGROUP_RESUME:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENUGROUP_PAUSE:
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENUGROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENUGROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean trackChanged = false;
					// For the current track playback is stopped and the saved progress goes to 0;
					// for any other track only the progress is reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						trackChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						trackChanged = true;
					}
					if (trackChanged) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENUGROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups that fall through with nothing done still report the item as handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar when enabled and removed from the menu
		// otherwise.
		if (shareMenuEnabled) {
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
		// The refresh item is kept only when the playlist is expandable; a spin requested before
		// the menu existed starts here.
		if (needRefreshAction) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = true;
		// handled=false passes the item on to the base class as well, including the shuffle items
		// after their mode is set.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so the
				// refreshed adapter can scroll back to it.
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String message = "";
				// Share text comes from the service's now-playing text plus a shareable URI, or
				// else from the playlist's current item, or else from the station name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += trackInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues to the storage step only if write
		// access was granted and a request is still pending; otherwise the pending fields are
		// cleared.
		if (requestCode == REQ_WRITE_SETTINGS) {
			boolean hasPermission = canWriteSettings();
			if (hasPermission) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// The sound is set only if the first grant result is PERMISSION_GRANTED; an empty
				// result, as from a cancelled request, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	// Reconciles the cache states of the playlist's tracks with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshListAdapter = false;
			if (playlist != null &&
					audioCacheService != null) {
				// Queued items are re-enqueued only while NetworkState allows downloads.
				boolean onUnmeteredNetwork = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist the comparison item is an empty item, so no track here
					// counts as current.
					AudioItem currentAudioItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentItem = trackItem.isSameAs(currentAudioItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem audioCacheItem = audioCacheService.getCacheItem(uri);
								if (audioCacheItem.downloaded) {
									boolean valid = false;
									if (audioCacheService != null) {
										if (audioCacheItem.fileName != null &&
												audioCacheItem.fileName.length() > 0) {
											String file = audioCacheService.getFilePath(audioCacheItem.fileName);
											File localFile = new File(file);
											if (localFile.exists()) {
												valid = true;
											}
										}
									}
									if (!valid) {
										audioCacheService.setDownloaded(uri, false);
										refreshListAdapter = true;
									}
								} else {
									CacheItem.CacheState cacheState = audioCacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean valid = false;
										if (audioCacheService != null) {
											if (audioCacheItem.fileName != null &&
													audioCacheItem.fileName.length() > 0) {
												String file = audioCacheService.getFilePath(audioCacheItem.fileName);
												File localFile = new File(file);
												if (localFile.exists()) {
													valid = true;
												}
											}
										}
										if (valid) {
											audioCacheService.setDownloaded(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										refreshListAdapter = true;
									}
								}
								CacheItem.CacheState cacheState = audioCacheItem.state;
								if (onUnmeteredNetwork && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										audioCacheService.enqueueDownload(trackItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a track the service is not
									// playing becomes STOPPED.
									if (!isSamePlaylist || !isCurrentItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										refreshListAdapter = true;
									}
								}
							}
							// The current track's state follows the live player: STREAMING or
							// PLAYING while playing, PAUSED while paused, otherwise unchanged.
							if (isSamePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									refreshListAdapter = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refreshListAdapter = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; play states are left as
					// they are.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem audioCacheItem = audioCacheService.getCacheItem(uri);
								if (audioCacheItem.downloaded) {
									boolean valid = false;
									if (audioCacheService != null) {
										if (audioCacheItem.fileName != null &&
												audioCacheItem.fileName.length() > 0) {
											String file = audioCacheService.getFilePath(audioCacheItem.fileName);
											File localFile = new File(file);
											if (localFile.exists()) {
												valid = true;
											}
										}
									}
									if (!valid) {
										audioCacheService.setDownloaded(uri, false);
										refreshListAdapter = true;
									}
								} else {
									CacheItem.CacheState cacheState = audioCacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean valid = false;
										if (audioCacheService != null) {
											if (audioCacheItem.fileName != null &&
													audioCacheItem.fileName.length() > 0) {
												String file = audioCacheService.getFilePath(audioCacheItem.fileName);
												File localFile = new File(file);
												if (localFile.exists()) {
													valid = true;
												}
											}
										}
										if (valid) {
											audioCacheService.setDownloaded(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										refreshListAdapter = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
			}
			return new Boolean(refreshListAdapter);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not redraw the list.
			boolean refreshListAdapter = ((Boolean) result);
			if (!isCancelled()) {
				if (refreshListAdapter && playlistView != null) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, the list and the playlist. Saved dialog and refresh state is read
		// back before any load starts, because that state decides the load's maximum age.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195540_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// These locals shadow the fields and record whether a track info dialog was showing or
		// being fetched.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
			this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
			if (this.gettingTrackInfo != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_SPINNING);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_ACTION_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_EXPANDABLE);
		}
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, not on recreation, so rotating
		// the screen does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file and a plain one
		// is built from the resource arrays on the spot. When the manager is busy, the result
		// arrives later through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
		if (!Radio195540_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195540_track_types, R.array.Radio195540_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 while a track info dialog is showing or loading; otherwise 24 × 60 × 60 × 1000
				// = 86,400,000 ms.
				long maxAge = ((showingTrackInfo || gettingTrackInfo) ? 0 : 24L * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			} else {
				final Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.path = PLAYLIST_PATH;
				final Playlist.PlaylistExpander tracks = exp.withResources(this, R.array.Radio195540_track_files,
						R.array.Radio195540_track_titles, R.array.Radio195540_track_descriptions,
						R.array.Radio195540_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195540_track_types, R.array.Radio195540_track_files);
				// On a fresh start during a busy manager the refresh flags are worked out here;
				// after recreation they came from the bundle.
				needRefreshAction = playlistExpandable;
			}
			if (Radio195540_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the three local receivers; onStop undoes each step,
		// and the null checks keep receivers from being registered twice.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent only names the service for binding; the PLAYER_TYPE extra rides along
		// with it.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195540.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Catches up the controls with whatever happened while the screen was stopped.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so it survives the process being killed
		// afterwards.
		savePlaylistPosition();
		retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Radio195540_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound) {
			unbindService(playerConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressTicker);
		}
		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		// The blink timer restarts when the service reconnects on the next start.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The track info task is cancelled before super.onDestroy, and gettingTrackInfo is cleared
		// with it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Fills a managed dialog each time it is shown, including when it is restored after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each optional section (artist, album, year, stream info, description) is shown
				// with its heading and divider only when its text is non-empty; otherwise all
				// three are hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView error = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (error != null) {
						error.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a posted runnable so it
								// runs after the text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Preparing the progress dialog starts the fetch, so a gettingTrackInfo restored
				// after recreation starts it again.
				if (gettingTrackInfo != null) {
					final AudioItem audioItem = gettingTrackInfo;
					final String uri = audioItem.uri;

					if (audioItem.type.isLiveStream()) {
						// A live stream whose URL is not new opens the info dialog with no stream
						// data and skips the network fetch.
						if (!isNewBadHtml(uri)) {
							showTrackInfo(audioItem, StreamInfo.empty());
						} else {
							gettingTrackInfo = audioItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamInfo info) {
									showTrackInfo(audioItem, info);
								}
							});
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.uri});
						}

					} else {
						gettingTrackInfo = audioItem;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(audioItem, info);
							}
						};
						// An asset path is prefixed with the playlist folder when there is one; a
						// file that cannot be opened still opens the dialog, with empty info.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String path = audioItem.uri;
								final String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(audioItem, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							// Any other track's info is fetched from its URI by a RemoteInfoTask.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// With no track to fetch, the progress dialog is removed on the next UI turn.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};

				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				LayoutInflater inflater = LayoutInflater.from(this);
				// The info view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, positiveClickListener)
						.setOnCancelListener(onCancelListener)
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and forgets the
						// track, so recreation does not restart the fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(onCancelListener);
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained, configuration-change restart; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the field's last value is kept and the key is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_INSTANCE_REFRESH_SPINNING, refreshSpinning);
		outState.putBoolean(SAVED_INSTANCE_REFRESH_ACTION_NEEDED, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_REFRESH_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	protected void setContentView() {
		// Content layout given to the base activity.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, coming back to the screen re-expands when the last manager
		// status was EXPANDED, and reloads with a 24-hour maximum age when it was SAVED; other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio195540_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24L * 60 * 60 * 1000; // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
