/*
 * Runs a radio station screen: a RecyclerView list of the station's streams or tracks, with play,
 * pause and stop controls, track info dialogs, sharing, downloads and ringtone actions. Playback
 * goes through a bound AudioService and downloads through a bound AudioCacheService; both are
 * bound in onStart and released in onStop, and most actions are sent to them as intents. The
 * playlist is either built at once from bundled resource arrays or handled by
 * Radio195634_PlaylistManager, which loads, expands or saves it in the background, passes it
 * through its static current-playlist slot and reports back by local broadcast.
 * AudioServiceReceiver, a progress Runnable and a blink timer keep the title, time label and
 * buttons in step with the service, but only while the service holds a playlist that
 * isSamePlaylist with the activity's own. Shuffle and repeat modes persist in shared preferences,
 * and pending permission and track-info state survive recreation through the instance state
 * bundle.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Radio195634 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when it gets a body color other than -1, and painted onto
	 * the music_controls bar there.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * StatusText and is compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; nearly every control
	 * path checks it for null first, so taps made before the service connects do nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cache service connection until onStop unbinds or the connection drops; onStart
	 * binds again only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * When null, the download, delete and context actions fall back to starting the cache service
	 * with an intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, which ends its loop early through isCancelled.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the info dialog. They are filled just before
	 * showDialog(2), saved in onSaveInstanceState and restored in onCreate, so a recreated
	 * activity can rebuild the dialog without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * GettingTrackInfo, and a restored value makes onCreate treat track info as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info came back null or empty. onPrepareDialog skips the
	 * network fetch for that same URI and shows empty info at once; the value is saved as
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe an expandable playlist. It decides whether onCreate
	 * loads the saved playlist, whether onRestart reloads it and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the service and the playlist are available;
	 * onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, or null when the menu is not built yet or has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress had to be shown before the refresh item existed, so onCreateOptionsMenu
	 * shows it once the item is there; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until OK or cancel closes it; saved so the
	 * dialog survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. When the bound service already holds the same playlist, this
	 * field is replaced by the service's object, so both share one current index and playback
	 * state.
	 */
	private Playlist playlist;
	private CacheLoader ringtoneTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no station chosen; onCreate fills it with the default index, and share falls back
	 * to that station's name.
	 */
	int stationIndex = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone action that
	 * waits on a permission; -1 means none. Every outcome, grant, refusal or cancel, resets both
	 * to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionAction = -1;
	private PlayerType streamPreference = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColors, which onCreate calls with -1.
	 */
	private int themeColor = -536870913;
	private int themeColorDark = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and cleared only in onStop, so
	 * onStart does not bind a second time while a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The three sound flags start false and share starts true; they decide which context menu
	 * entries appear and whether the selected action runs.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on each blink tick to alternate the time label between visible and invisible.
	 */
	private boolean labelBlinkOn = false;
	/**
	 * Created with the activity on the main thread; callbacks from the info tasks post onto it so
	 * dialog calls run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once, then reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect the activity stores the service, refreshes its controls and reconciles playlists:
	 * if the service holds a non-empty playlist that isSamePlaylist with ours it adopts the
	 * service's object, if the service has none or an empty one it receives ours, and if it holds
	 * another station's playlist both are left as they are.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is a ServiceBinder whose serviceRef holds the service; the checks below
			// allow for a null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null
					&& isPlayingPlaylist()) {
				// A paused track starts the blinking time label right away, as the Paused
				// broadcast would.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's object makes isPlayingPlaylist true and shares the
						// current index and playback state, and the adapter is pointed at the same
						// object so rows show them.
						playlist = servicePlaylist;
						// Player type 3 is the value this activity writes each time it hands the
						// service a playlist and sends as PLAYER_TYPE in its intents.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit launch track wins over autoPlayPending; both are cleared and the
				// return skips the track-0 start below. With no playlist yet, neither runs here
				// and refreshPlaylistView handles them when the playlist arrives.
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
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is told to use audio_cache.dat as its current file and then to
	 * merge and delete this activity's own Radio195634_cache.dat.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			Radio195634.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio195634.this.cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195634_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			ringtoneTask = null;
		}
	};

	/**
	 * Each tick flips the time label, making it blink. The Paused state and a paused service on
	 * connect start it; Preparing, Playing, Stopped and onStop stop it and make the label visible
	 * again so it is not left hidden.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (labelBlinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					labelBlinkOn = !labelBlinkOn;
				}
			}
		}
	);

	/**
	 * Shows the service's position and posts itself again after 1000 ms, but only while the
	 * service is playing, so pausing or stopping ends the loop by itself. It posts on the seek bar
	 * when one is known, else on the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					// A position of -1 means none is known; the label then shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						String nowPlayingTimeString;
						nowPlayingTimeString = TimeFormatter.format(currentTime);
						setTimeText(nowPlayingTimeString);
					} else {
						seekBar.setProgress(currentTime);
						String playTime = "0:00";
						setTimeText(playTime);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						String nowPlayingTimeString;
						nowPlayingTimeString = TimeFormatter.format(currentTime);
						setTimeText(nowPlayingTimeString);
					} else {
						String playTime = "0:00";
						setTimeText(playTime);
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", album "LP", artist "Band" and year "1999"
	 * give "Song (LP, Band, 1999)"; with only a year it is "Song (1999)". When hasShareableUri
	 * is set, the URI follows after a space. Without a title, only the URI is used. The result
	 * always goes through R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				nowPlayingText = trackName;
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				// Another example: no album, artist "Band" and year "1999" give "Song (Band,
				// 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";
					if (haveAlbum) {
						nowPlayingText += trackAlbum;
						if (haveArtist) {
							nowPlayingText += ", " + trackArtist;
						}
						if (haveYear) {
							nowPlayingText += ", " + trackYear;
						}
					}
					else if (haveArtist) {
						nowPlayingText += trackArtist;
						if (haveYear) {
							nowPlayingText += ", " + trackYear;
						}
					}
					else if (haveYear) {
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					// The URI is added only on this titled path when it is shareable; without a
					// title the branch below uses any non-empty URI.
					nowPlayingText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor URI, still gets formatted, with an empty
		// string as the argument.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the request code and track index first so the dialog callbacks and
	 * onRequestPermissionsResult can find them. With storage write permission already granted the
	 * sound is set at once; otherwise a rationale dialog or the system request follows, and the
	 * pending values stay set until the result comes back.
	 */
	private void requestRingtonePermission(int requestCode, int itemId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored pendingPermissionRequest, which equals
										// requestCode here, so the result arrives under the same
										// code 1 to 3.
										ActivityCompat.requestPermissions(Radio195634.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Refusing or dismissing clears the pending action so a
										// later result cannot act on a stale track index.
										pendingPermissionRequest = -1;
										pendingPermissionAction = -1;
										break;
									}
									default: {
										pendingPermissionRequest = -1;
										pendingPermissionAction = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(Radio195634.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Maps request codes to sound types; for example code 2 with itemId 5 sets track 5 as
			// the notification sound.
			switch(requestCode) {
				case 1: {
					setAsRingtone(itemId,
							RingtoneManager.TYPE_RINGTONE
					);
					break;
				}
				case 2: {
					setAsRingtone(itemId,
							RingtoneManager.TYPE_NOTIFICATION
					);
					break;
				}
				case 3: {
					setAsRingtone(itemId,
							RingtoneManager.TYPE_ALARM
					);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Radio195634_playlist.json if it is no older than maxAge
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.LOAD",
				null, this, Radio195634_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195634_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Clears the task and pending item first, so that neither the progress dialog's cancel
	 * listener nor onSaveInstanceState treats the fetch as still running, then builds the dialog
	 * text on the handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 rather than dismissing it makes the next showDialog(3)
					// create a new one with a fresh cancel listener.
					removeDialog(3);
					String line = System.getProperty("line.separator");
					String listeners;
					if (info != null && info != StreamInfo.empty()) {
						if (info.getSongTitle().length() > 0) {
							// The song title follows after two platform line separators; item
							// "Station" with song "Artist - Song" shows Station, a blank line,
							// then Artist - Song.
							trackInfoTitle = item.title + line + line + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. The stats lines are joined with the
						// platform line separator and become the shoutcast section of the dialog.
						listeners = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ line
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ line
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ line
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ line
								+ getString(R.string.metadata_bitrate, info.bitrate)
						;
					}
					else {
						trackInfoTitle = item.title;
						listeners = "";
					}
					trackInfoShoutcast = listeners;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, onClickListener)
			.setNegativeButton(R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show()
		;
	}

	/**
	 * A playing state counts only when the service is on this activity's playlist, so while
	 * another playlist plays here the play button shows, not pause. Buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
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
			pauseButton = ((ImageButton) findViewById(R.id.pause));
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

	/**
	 * A null URI yields false, so a live stream without a URI gets empty info at once instead of a
	 * fetch.
	 */
	private boolean isNotLastBadHtml(String url) {
		return (url != null && !(url.equals(lastBadHtml)));
	}

	/**
	 * Opens the system screen that grants this package write-settings access, with request code
	 * 50. onActivityResult then checks the grant and resumes through requestRingtonePermission
	 * with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
					}
				}
		);
	}

	/**
	 * Makes the given playlist the audio service's playlist, carrying over the
	 * service's current track and playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The static prepare call runs before any playlist comparison below.
				Playlist.prepare();
				// When the service's playlist isIdentical to the activity's current one, the index
				// search is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A service busy with another playlist is left alone; returning here also
					// skips the handover at the end.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in the new list, by item
					// first, then by URI; for example, if the playing track moved from position 4
					// to 6 in the new list, index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new playlist's own current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so the list shows the right state for the
				// carried-over track.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist yet, which then simply receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Updates the activity's playlist and the service's (possibly the same object), then saves the
	 * mode name as PLAYLIST_MODE, which getPlaylistMode reads back before the fields. The local
	 * variable below hides the playlist field from that point on.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// Save the playback mode state.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist and saves its name as
	 * REPEAT_MODE, which the PLAYLIST_LOADED handler applies to a freshly loaded playlist. A null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Save the playback mode state.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null  && message.length() > 0) {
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
	 * A backgroundColor of -1 means none was given: the color then comes from the text color of
	 * the toolbar theme, and if that theme attribute does not resolve, themeColor keeps its
	 * earlier value. The dark color is the toolbar theme's accent for themeColor, or themeColor
	 * itself when there is no theme. The result tints the play, pause and stop buttons and colors
	 * the title and time label.
	 */
	private void applyToolbarColors(int backgroundColor) {
		if (backgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = backgroundColor;
			}
		}
		else {
			themeColor = backgroundColor;
		}
		themeColorDark = themeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView timeCurrentView = ((TextView) findViewById(R.id.time_current));
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}
		ImageView stopIndicator = (ImageView) findViewById(R.id.stop);
		if (stopIndicator != null) {
			stopIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when there is no playlist or item
	 * at itemId, when the item is a live stream, or when a ringtone is asked for on a device
	 * without telephony. Otherwise it starts SetRingtoneService with the item, the playlist folder
	 * and the sound type, and does no file work itself.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		// Check whether the external storage is mounted.
		String mounted = "mounted";
		String extStorageState = Environment.getExternalStorageState();
		if (mounted.equals(extStorageState)) {
			Playlist activePlaylist = playlist;
			if (activePlaylist != null) {
				AudioItem item = null;
				if (activePlaylist.isValidIndex(itemId)) {
					item = activePlaylist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String target = getRingtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, target);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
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
			// getRingtoneTypeName throws for any type other than the three RingtoneManager sound
			// types, which are the only ones passed in here.
			String action = getString(R.string.unable_to_set_no_external_storage
					, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, action, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the label up lazily, and does nothing while the layout has no time_current view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = ((TextView) findViewById(R.id.time_current));
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the activity's playlist to trackIndex even when playback cannot start, then takes the
	 * item from the adapter, so the index is an adapter position. Playback needs a connected
	 * service: the playlist is handed over and a play intent with TRACK_INDEX is started as a
	 * service.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes refreshPlaybackUi fetch the now-playing
				// title again, since it sets the title only while that view is null.
				trackTitleView = null;
				// When not bound, the same play intent is used to bind; the connection callback
				// then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is stored even if the view is missing, so the text is saved and can be shown
	 * after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns the localized name of a RingtoneManager sound type for messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Gets the name of the analytics event to use when logging UI events
	 * in this activity.
	 */
	private static String getAnalyticsEventName() {
		// Lower-casing yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Builds a fresh playlist from the bundled asset path and the track resource arrays and
		// hands it over through setCurrentPlaylist. The manager expands and saves it and reports back
		// with PLAYLIST_EXPANDED. Repeat always starts off.
		Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio195634_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195634/radio_playlist_586937_236164_195634";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The manager reads the playlist from its static slot, so it is set before startService;
		// the resource array ids travel as extras.
		Radio195634_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195634_track_files);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195634_track_titles);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195634_track_descriptions);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195634_track_types);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195634_playlist.json");
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The progress stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop hides
		// it.
		showRefreshProgress();
	}

	/**
	 * A named preferences file shared with any code that opens the same name, unlike
	 * getPreferences, which is private to this activity and holds the list scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE
		);
	}

	/**
	 * Before the refresh item exists, only refreshInProgress is set; onCreateOptionsMenu calls
	 * this again once the item is found, and that call clears the flag.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	/**
	 * Always clears the deferred flag, even when no menu item exists.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service is on this activity's playlist. The title is set only when
	 * the cached title view is null, as after onStop or playTrack; later titles arrive by
	 * broadcast. Any queued progress update is removed before a new one is posted, so at most one
	 * is pending.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null
				&& isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				// A position of -1 shows 0:00; otherwise the position is formatted.
				String timeText = currentTime != -1
						? TimeFormatter.format(currentTime) : "0:00"
				;
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist with this one, whether or not it
	 * is playing.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. With access granted, a
		// stored action continues to the storage permission step; without it, the action is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
					requestRingtonePermission(
							pendingPermissionRequest,
							pendingPermissionAction
					);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gets a string to use as the activity title in analytics reports.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195634_activity_title);
	}

	/**
	 * Gets a string to use as the activity type in analytics reports.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets a string array resource containing the class names of
	 * activities in this activity's parent/grandparent stack.
	 **/
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the shared checker this activity and the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and plays its current index. Pause and
	 * stop only send the matching action to the service. All three need a connected service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					// Without a playlist, index 0 is requested.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			}
			else if (id == R.id.prev) {

				// Previous and next go to the service when it is on this playlist; otherwise only
				// the activity's playlist cursor moves and the list redraws, with nothing played.
				boolean activeList = isPlayingPlaylist();
				if (activeList) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				else {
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
			}
			else if (id == R.id.next) {
				boolean activeList = isPlayingPlaylist();
				if (activeList) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				else {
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
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode from getPlaylistMode rather than the playlist
				// field, so it flips whatever the preferences hold.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// current mode counts as OFF, so a tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id carries the track index, both as set in
		// onCreateItemContextMenu. Groups 1 to 3 double as permission request codes. A case that
		// breaks out still reaches return true, so every known group consumes the selection even
		// when it did nothing.
		int groupId = item.getGroupId();
		int listIndex = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch(groupId) {
			// Track info
			case 6: {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(listIndex);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// Only records the item and opens progress dialog 3; onPrepareDialog
						// starts the fetch from pendingTrackItem.
						pendingTrackItem = infoItem;
						showDialog(3);
					}
				}
				break;
			}
			// Ringtone
			case 1: {
				// Write-settings access comes first, then storage permission, then setAsRingtone.
				// It returns true even while the permission steps are still pending.
				if (ringtoneAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestRingtonePermission(1, listIndex);
					} else {
						requestWriteSettingsPermission(1, listIndex);
					}
					return true;
				}
				break;
			}
			// Notification sound
			case 2: {
				if (notificationAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestRingtonePermission(2, listIndex);
					} else {
						requestWriteSettingsPermission(2, listIndex);
					}
					return true;
				}
				break;
			}
			// Alarm sound
			case 3: {
				if (alarmAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestRingtonePermission(3, listIndex);
					} else {
						requestWriteSettingsPermission(3, listIndex);
					}
					return true;
				}
				break;
			}
			// Share
			case 4: {
				// The share text comes from getNowPlayingText, with the station name as fallback,
				// and is sent as a plain-text ACTION_SEND.
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null) {
							String nowPlayingText = getNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										StationNames.getName(this, stationIndex)
								);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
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
			}
			// Download, then play
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

						// PendingIntents that differ only in extras match each other, so each one
						// gets its own request code from IdGenerator.next() to avoid replacing an
						// earlier download's intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = selectedItem.title;

						// When the download finishes, this intent asks AudioService to play the
						// track by index, with the playlist id, the manager prefix, the title when
						// there is one, and a nested PendingIntent that reloads
						// Radio195634_playlist.json.
						final Intent playIntent = new Intent(
								"com.renbelix.narodnamuzika.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
									currentPlaylist.id
							);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio195634_PlaylistManager.getPrefix()
						);
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra(
									"com.renbelix.narodnamuzika.extra.TITLE",
									trackTitle
							);
						}

						Intent loadIntent = Radio195634_PlaylistManager.createLoadIntent(this,
								"Radio195634_playlist.json");

						playIntent.putExtra(
								"com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service gets the download call directly; otherwise the
							// service is started with a DOWNLOAD intent carrying the URI, the
							// autoplay flag and the PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(
										selectedItem.uri,
										false,
										true,
										autoPlayIntent
								);
							}
							else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Download
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Queues the download on the bound cache service or, when unbound, starts
						// it with AUTOPLAY false. Live streams and items that are not downloadable
						// fall through to return true without action.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(
									selectedItem.uri
							);
							return true;
						}
						intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Cancel download
			case 13: {
				// Cancelling needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			}
			// Play
			case 14:
			case 15: {
				playTrack(listIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause
			case 16: {
				// Pause and stop act only on the track the service is playing from this playlist;
				// other selections break out and are still consumed.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
					return true;
				}
				break;
			}
			// Stop
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
					return true;
				}
				break;
			}
			// Reset the cached progress, stopping the track first if it is playing.
			case 18: {
				// Resets the saved progress of the track to 0, stopping playback first when it is
				// the current track. With the cache service unbound the current track is stopped
				// but its progress is not reset, and the list still redraws.
				if (audioService != null && playlist != null) {
					boolean playerChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(listIndex), 0
							);
						}
						playerChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(listIndex), 0
						);
						playerChanged = true;
					}
					if (playerChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Delete download
			case 19: {
				// Deletes the cached file directly or, when unbound, through a DELETE intent to
				// the cache service.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Unknown groups go to the base class.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * The order matters: controls are inflated and wired, the list gets its layout manager, saved
	 * state is restored, and only then is the playlist source chosen, so that restored flags can
	 * shape that choice. The service binds later in onStart, so any autoplay waits for
	 * onServiceConnected or the playlist broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		int titleId = R.string.Radio195634_activity_title;
		setToolbarTitle(titleId);

		// Inflate the radio controls into the stub.
		ViewStub topStub = (ViewStub) findViewById(R.id.music_controls);
		if (topStub != null) {
			topStub.setLayoutResource(R.layout.radio_controls);
			topStub.setInflatedId(View.NO_ID);
			// A stub that inflates to nothing is hidden.
			boolean inflated = topStub.inflate() == null ? false : true;
			if (!inflated) {
				topStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton) findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent launchIntent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built at once from the bundled arrays; while it is busy, its broadcast will
		// deliver the playlist.
		if (!(Radio195634_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195634_track_types, R.array.Radio195634_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old is used; with the
				// info dialog showing or pending, a max age of 0 is passed instead.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}

			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195634/radio_playlist_586937_236164_195634";
				expander = expander.withResources(this,
						R.array.Radio195634_track_files,
						R.array.Radio195634_track_titles,
						R.array.Radio195634_track_descriptions,
						R.array.Radio195634_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				// Built synchronously, so the list appears without waiting for the manager.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start with the manager busy the flags are worked out here; on
				// recreation they came from the bundle.
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio195634_track_types, R.array.Radio195634_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Radio195634_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		final WindowManager displayManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = displayManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 is created once and refilled by onPrepareDialog each time it is shown; OK
			// and cancel clear showingTrackInfo so it is not restored later.
			case 2: {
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
			}
			// Cancelling stops the fetch and removes the dialog so it is recreated next time; when
			// no task is running, cancelling does nothing extra.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon when visible and removed from the menu
		// otherwise.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// A deferred refresh progress is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else  {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base class tears down.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch(id) {
			// Saves the scroll position and playback state, then rebuilds the playlist from the
			// bundled resources through the manager.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Prefers the service's now-playing text, unless it is empty or the no_track string,
			// plus the current item's URI when shareable; this branch uses the service's track
			// whichever playlist it plays. Otherwise the activity's current item is used, and
			// finally the station name.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null
						&& audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !(trackName.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							StationNames.getName(this, stationIndex)
					);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			// The repeat items count as handled only when there is a playlist.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null
					);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null
					);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null
					);
					handled = true;
				}
				break;
			}
			// The shuffle items leave handled false, so the base class also sees them and its
			// answer becomes the return value.
			case R.id.shuffle_mode_off: {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null
				);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null
				);
				handled = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (!(super.onOptionsItemSelected(item))) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Saving here keeps the scroll position and track in preferences whenever the activity
		// leaves the foreground.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, artist, album, year, stream stats and description, shows its heading,
		// divider and text only when its value is non-empty, and hides all three otherwise. A
		// missing title shows the track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleValue = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title)
					;
					titleText.setText(titleValue);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
						final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text height
							// is known; it is restored only when there is a description.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			}
		}
		else if (id == 3) {
			// Preparing the progress dialog starts the fetch. Live streams query stream info,
			// unless the URI is the last one that gave none; then empty info is shown at once.
			// Assets are read through an asset file descriptor. All other items go to RemoteInfoTask
			// by URI.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNotLastBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								// Remember a stream whose status page gave no usable info.
								if (info == null || info == StreamInfo.empty()) {
									lastBadHtml = trackItem.uri;
								}
								showTrackInfo(trackItem, info);
							}
						});
						// Kept so that cancelling the progress dialog can stop the fetch.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null result gives all-null fields; the title then falls back to the
						// item's own title and the other sections hide.
						final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when set; folder "a" and uri "b.mp3"
						// open asset "a/b.mp3", and an empty or missing folder opens the URI as it
						// is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = trackItem.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[] {trackItem.uri});
				return;
			}
			// With no pending item, as after a cancel, the progress dialog is removed at once.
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from requestRingtonePermission. An empty result, as when the request
		// was interrupted, or a refusal does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingPermissionAction,
							RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingPermissionAction,
							RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingPermissionAction,
							RingtoneManager.TYPE_ALARM
					);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults
				);
				break;
			}
		}
		// Pending values are cleared for every code, including those passed to the base class.
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's saved status decides: EXPANDED expands again from
		// the resources, SAVED reloads the file with the one-day max age, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus savedPlaylistStatus = Radio195634_PlaylistManager
					.readStatus(this);
			if (savedPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (savedPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Only a fetch still in progress is saved, and onCreate treats its presence as pending
		// track info.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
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
	protected void onStart() {

		super.onStart();

		// Reads the stored player type preference each time the activity starts.
		streamPreference = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with a START intent and player type 3 unless a connection
		// exists or is on its way; the cache service is bound while not bound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired with starts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.broadcast.STATE_CHANGED"
			);
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET"
			);
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Does nothing until the service has connected; onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable
				&& !(Radio195634_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again; the service keeps running
		// if it was started with startService.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		// Stops the progress loop and forgets the cached title and seek bar views so they are
		// looked up and refreshed on the next start.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		// The label is made visible so a blink does not leave it hidden.
		if (timeBlinker != null) {
			timeBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int buttonColor) {
		// A body color of -1 leaves the control bar as it is; the button color goes to
		// applyToolbarColors, where -1 means the theme's color.
		if (bodyColor != -1) {
			toolbarColor = bodyColor;
			LinearLayout audioControlToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControlToolbar != null) {
				audioControlToolbar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(buttonColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so access counts as given.
	 */
	private boolean canWriteSettings() {
		boolean v;
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.M) {
			v = Settings.System.canWrite(this);
		}
		else {
			v = true;
		}
		return v;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; a wifi-only device reporting
	 * PHONE_TYPE_NONE returns false, which hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		return (
				manager == null
						|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
		);
	}

	/**
	 * Creates the adapter the first time, with this activity as click and context-menu listener,
	 * and later only swaps its playlist. It then scrolls to the saved listIndex and runs any
	 * pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int rowLayout = R.layout.audio_list_row_radio195634;
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this,
							this, playlist,
							rowLayout
					)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			// A launch track plays only if the service is stopped, or paused on another playlist;
			// for example, with the service paused on this playlist the request is dropped without
			// playing. Either way it is used up.
			if (autoPlayTrack >= 0) {
				boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) in this activity's own
	 * preferences, where refreshPlaylistView reads it back, along with the playlist's state and
	 * current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The manager takes the playlist from setCurrentPlaylist, not from the intent, so it is set
		// before the service is started.
		Intent savePlaylistIntent = new Intent(
						"com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.SAVE", null, Radio195634.this,
						Radio195634_PlaylistManager.class
		);
		savePlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195634_playlist.json");
		Radio195634_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws for a saved name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences preferences = getPrefs();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Group ids pick the action in onContextItemSelected and the item id carries the track index.
	 * An invalid index gives an empty menu, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (!(playlist.isValidIndex(trackIndex))) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(
					6,
					trackIndex,
					0,
					R.string.audio_context_menu_track_info
			);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(
					1,
					trackIndex,
					0,
					R.string.audio_context_menu_ringtone
			);
		}
		if (notificationAllowed) {
			contextMenu.add(
					2,
					trackIndex,
					0,
					R.string.audio_context_menu_notification_sound
			);
		}
		if (alarmAllowed) {
			contextMenu.add(
					3,
					trackIndex,
					0,
					R.string.audio_context_menu_alarm_sound
			);
		}
		if (shareAllowed) {
			contextMenu.add(
					4,
					trackIndex,
					0,
					R.string.audio_context_menu_share
			);
		}
	}

	@Override
	public void onItemClick(int i) {
		// Negative positions, which carry no list row, are ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace the
	 * activity's playlist, get their repeat and shuffle modes, are synced to the service and
	 * shown; a missing saved playlist triggers an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService = false;
			if ("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncService is decided before the playlist field is replaced, so it compares the
				// service with the old playlist.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncService = true;
				}
				// A loaded playlist starts with the saved repeat mode (off when none is saved) and
				// the shuffle mode from getPlaylistMode, whatever was saved with it.
				SharedPreferences preferences = getPrefs();
				String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195634_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Save the edited playlist with the new state.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A paused track from this playlist starts the blinking time label.
					if (audioService != null
							&& isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncService = true;
				}
				// An expanded playlist always starts with repeat off; it is not saved here, since
				// the expand request asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195634_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expand error hides the refresh progress; save and load errors leave
					// everything as it is.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							return;
						}
						default: {
							return;
						}
					}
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
	 * Every broadcast is ignored unless the service is on this activity's playlist. State changes
	 * update the title, buttons, time label and blinking, then redraw the list so rows show the
	 * new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!(isPlayingPlaylist())) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);
				switch (playbackState) {
					// Preparing shows the new title, the pause button and 0:00 before the first
					// position arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String timeNowText = "0:00";
						setTimeText(timeNowText);
						break;
					}
					// Stopped resets the seek bar and time, shows play, and blanks the title
					// unless it already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String timeNowText = "0:00";
						setTimeText(timeNowText);
						updatePlayPauseButtons(false);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the blinking label.
					case Paused: {
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0, so a broadcast without it shows 0:00.
				if (seekBar != null) {
					int newSeekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(newSeekPosition);
					String timeRemaining = TimeFormatter.format(newSeekPosition);
					setTimeText(timeRemaining);
				}
				else {
					int newSeekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION",
							0);
					String timeRemaining = TimeFormatter.format(newSeekPosition);
					setTimeText(timeRemaining);
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, non-empty text is
				// blanked unless the title already reads no_track; for example, a stale track name
				// after a stop shows as empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache records in line with the files on disk and with playback,
	 * and redraws the list when anything changed. It reads all state through activity, so that
	 * field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio195634 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Default is that nothing has changed.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = playing
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					AudioCacheService cache = activity.audioCacheService;
					// Checking isCancelled on each turn lets onStop end the pass early.
					for (int i = 0; i < size && !(isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.isSameAs(nowPlayingItem);
							boolean trackFound = cache.hasItem(uri);
							if (trackFound) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								// Marked downloaded but the file is missing: the flag is cleared.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (cache != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										fileExists = new File(cache.getFilePath(
												cacheItem.fileName
										)).exists();
									}
									if (!fileExists) {
										cache.setDownloaded(uri,
												false
										);
										changed = true;
									}
								}
								else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cache != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										fileExists = new File(cache.getFilePath(
												cacheItem.fileName
										)).exists();
									}
									if (fileExists) {
										cache.setDownloaded(uri, true);
									} else {
										cache.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheStateValue = cacheItem.state;
								// Queued downloads are sent again only when downloads are allowed
								// and the item is a downloadable non-live track.
								if (canDownload && cacheStateValue == CacheItem.CacheState
										.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											cache.enqueueDownload(item.uri);
										}
									}
								}
								else if (cacheStateValue == CacheItem.CacheState.PLAYING
										|| cacheStateValue ==
										CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the one
									// the service is playing from this playlist becomes STOPPED.
									if (!playing || !currentItem) {
										cache.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (playing && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache.setStatus(uri, CacheItem.CacheState
												.STREAMING);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run; records whose files are present
					// or whose state is something else are skipped with continue, so they do not
					// count as changes.
					int size = activity.playlist.size();
					AudioCacheService cache = activity.audioCacheService;
					for (int i = 0; i < size && !(isCancelled());
							i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean trackFound = cache.hasItem(uri);
							if (trackFound) {
								CacheItem cacheItem = cache
										.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (cache != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										fileExists = new File(cache.getFilePath(
												cacheItem.fileName
										)).exists();
									}
									if (fileExists) {
										continue;
									}
									cache.setDownloaded(uri,
											false);
								}
								else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cache != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										fileExists = new File(cache.getFilePath(
												cacheItem.fileName
										)).exists();
									}
									if (fileExists) {
										cache.setDownloaded(uri,
												true);
									} else {
										cache.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object value) {
			boolean changed = (Boolean) value;
			// A cancelled pass redraws nothing, even when it changed records.
			if (!(isCancelled()) && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
