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

public class Radio195587 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Station used for the share text fallback; -1 means not chosen yet, and onCreate then
	 * replaces it with StationNames.getDefaultIndex.
	 */
	int stationIndex = -1;
	/**
	 * Request code of a ringtone, notification or alarm action waiting on a permission (1, 2 or
	 * 3), paired with pendingPermissionCode, which holds the track index; both are -1 when nothing
	 * is pending and are reset together on every outcome.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionCode = -1;
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last swatch color from onToolbarSwatchReady, also painted as the background of the controls
	 * container.
	 */
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	// The audio service
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Asks for track 0 to be played once a playlist and the service are both available; onCreate
	 * clears it, and whichever of onServiceConnected or setupRecycler acts on it clears it again.
	 */
	private boolean autoPlayPending;
	// Shows the current playing time
	private TextView timeCurrentView;
	private TextView trackTitleView;
	// Track seek bar
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	// Colors for UI elements that we have to change according to whether we're
	// using a dark or light theme.
	private int toolbarThemeColor = 0xdfffffff;
	/**
	 * Both colors start as white with alpha 0xdf (223 of 255) and are replaced by
	 * applyToolbarTheme, which onCreate calls with -1.
	 */
	private int toolbarIconColor = 0xdfffffff;
	/** If the service is bound to this activity */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; it is cleared only in onStop together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected;
	 * with ringtone, notification and alarm set to false those entries are neither offered nor
	 * acted on, while sharing stays on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	// If the share menu item is enabled
	private boolean shareMenuEnabled = true;
	// If the blink display is blinking
	private boolean blinkState = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread; task callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means
	 * none, and it takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The activity's playlist; replaced wholesale by the playlist manager broadcasts and possibly
	 * swapped for the service's own instance on connect.
	 */
	private Playlist playlist;
	//Handle service connections
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, so code that checks
			// audioService for null can still reach the old instance.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// Cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			// The service is fetched from the binder's reference, and the code below checks it for
			// null before use.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Returns at once unless the service holds this activity's playlist, so a connection
			// to a service playing another list leaves the UI untouched.
			syncPlaybackUi();

			// Animate the blinking display if we're paused
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// onStop stops the blink timer, so it is restarted here when the service is still
				// paused on this playlist.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Load the current playlist if not already loaded
			if (playlist != null && audioService != null) {
				// Three cases: the service holds the same non-empty list, so the activity adopts
				// that instance and keeps its current index and state; it holds a different
				// non-empty list, so neither side changes; or it holds nothing, so the activity's
				// list is handed over.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// If the playlist from the service is the same as ours we use it because
						// it's already loaded and avoids having to reload it
						playlist = p;
						// Every hand-off in this class sets playerType to 3 and turns auto-start
						// off before any play request.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// The adapter is pointed at the adopted instance so row highlighting
						// follows the service's current index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					// Handoff current playlist to the service rather than reloading
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// If we're supposed to start playing a track, do that now
				if (autoPlayTrack >= 0) {
					// The explicit index wins over autoPlayPending, and the early return with both
					// flags cleared makes the request play exactly once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Otherwise if we're supposed to play the first track, do that now
				if (autoPlayPending) {
					// Without an explicit index, a pending auto-play starts from the first track.
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	};

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/** Download/streaming cache service */
	private AudioCacheService audioCacheService;
	/** True if audio cache service is bound to this activity */
	private boolean cacheBound;
	private CacheLoader cacheCallback;
	private CacheSyncTask cacheTask;
	/**
	 * Cache service binding; on connect it points the service at "audio_cache.dat" first and then
	 * hands it "Radio195587_cache.dat" to merge, on every connection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache callback is tied to the binding, so it is dropped with it.
			cacheCallback = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// Cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195587_cache.dat");
		}
	};
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; true only when the station's playlist is expandable, otherwise
	 * the item is removed from the menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configChanging;
	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips visibility: with blinkState false the first tick hides the time and the
		// next shows it, so the text alternates until the timer is stopped.
		public void run() {
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	// Progress runnable that runs periodically to update the SeekBar/Slider
	private Runnable progressRunnable = new Runnable() {
		// Reads the service position, updates the optional seek bar and the time text, and reposts
		// itself every 1000 ms only while the service reports playing, so the loop ends by itself
		// once playback stops.
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				// A position of -1 means none is known, so the time shows "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
				else {
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}

				// If the track is still playing rerun this in another 1 second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
			else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
				else {
					setTimeText("0:00");
				}

				// If the track is still playing rerun this in another 1 second
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};
	// Keep track of which track item is being handled while TrackInfoTask is working
	AudioItem pendingTrackItem;
	// View containing all the track info
	private View trackInfoView;
	// Holds cached values for track info so we don't have to get them each time
	// the dialog is displayed
	int trackInfoScrollY;
	/**
	 * Track info values filled by showTrackInfo, drawn by onPrepareDialog for dialog 2 and carried
	 * across recreation through onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	// Keep track of the details dialog state
	boolean showingTrackInfo;
	/**
	 * URL compared by shouldFetchTrackInfo: a stream whose URL equals it is shown without a fetch;
	 * saved and restored under the "LastBad7Html" key.
	 */
	private volatile String lastBadHtml;

	/**
	 * A negative index, such as RecyclerView's no-position value of -1, is ignored; anything else
	 * goes straight to playTrack.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu only for a valid index; each entry uses the action as group id (1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and the track index as item id,
	 * which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem thisItem = playlist.getItem(trackIndex);
			if (thisItem != null) {
				menu.setHeaderTitle(thisItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds share text: the title followed by whichever of artist, album and year are non-empty
	 * in parentheses, then the URI when shareable. For example title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)"; an empty title falls back to the URI alone, and a null
	 * item passes an empty track into listening_to.
	 */
	private String getNowPlayingText(AudioItem thisItem) {
		String track = "";
		if (thisItem != null) {
			String title = thisItem.title;
			if (title != null && title.length() > 0) {
				String artist = thisItem.artist;
				String album = thisItem.album;
				String year = thisItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasMetaData = hasArtist || hasAlbum || hasYear;
				if (hasMetaData) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				track = title;

				// A shareable URI is appended after a space, so the shared text carries both the
				// description and the link.
				if (thisItem.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += thisItem.uri;
				}
			}
			else {
				String uri = thisItem.uri;
				if (uri != null && uri.length() > 0) {
					track = thisItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Stores the request code and track index first so the dialog listeners and
	 * onRequestPermissionsResult can read them later. Without the storage permission it either
	 * explains and asks, or asks directly; with it the action runs now and the pending pair is
	 * cleared. Codes other than 1 to 3 only clear the pair.
	 */
	private void requestStoragePermissionAndSet(int permissionRequestCode, int trackIndex) {
		pendingPermissionRequest = permissionRequestCode;
		pendingPermissionCode = trackIndex;

		// If we don't have permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check to see if we should show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user and ask again.
				String prompt = getString(R.string.file_save_permission_request);

				// One listener serves both dialog buttons; only the positive button continues to
				// the permission request.
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because the click
								// arrives after this method has returned.
								ActivityCompat.requestPermissions(Radio195587.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
					}
				};
				showConfirmDialog(prompt, buttonListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}
		else {
			// Permission already granted: the request code maps 1 to ringtone, 2 to notification
			// and 3 to alarm.
			switch (permissionRequestCode) {
				case 1:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit through; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
		// The action, file name and extras must match those used by expandPlaylist and
		// savePlaylist so all three work on the same file.
		Intent playlistManagerIntent = new Intent("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.LOAD", null, this, Radio195587_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195587_playlist.json");
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
		startService(playlistManagerIntent);
	}

	/**
	 * Called from task callbacks, so the task references are cleared at once and the dialog work
	 * is posted to the main thread. There the progress dialog 3 is removed, the cached fields are
	 * filled, and dialog 2 is shown for onPrepareDialog to draw.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTaskRef = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String title;
					String shoutcast;
					if (info != null && info != StreamInfo.empty()) {
						// StreamInfo.empty() is compared by identity, so only a real result builds
						// the stream text; the song title is set under the item title after two
						// line separators.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							title = item.title;
						}
						// Any non-zero status counts as online; the five lines are joined with the
						// platform line separator.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String max = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = status + lineSeparator + current + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
					}
					else {
						title = item.title;
						shoutcast = "";
					}

					// Artist, album and year are blanked here, so the dialog hides those sections,
					// and the scroll position restarts at the top.
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Display the info dialog using the current property values above
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener gets both buttons and tells them apart by the which argument, while
	 * back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(R.string.ok, buttonListener)
				.setNegativeButton(R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause and hides play only when the argument is true and the service holds this
	 * playlist; in every other case play shows and pause hides, so exactly one of the two is
	 * visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean avoidCoverText) {
		boolean isLoaded = avoidCoverText && isPlaylistPlaying();

		// Load playButton
		if (playButton == null) {
			// Views are looked up lazily and cached in the fields; onStop and playTrack clear some
			// of these caches to force a fresh lookup.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isLoaded) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Load pauseButton
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isLoaded) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; true otherwise.
	 */
	private boolean shouldFetchTrackInfo(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * On Android 6 and later, changing system sounds needs the write-settings grant, which can
	 * only be given on the system screen, so the user is asked first and then sent there.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
		pendingPermissionRequest = permissionRequestCode;
		pendingPermissionCode = trackIndex;

		// Explain why the settings permission is needed before sending the user to the system screen
		String prompt = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request code 50 routes the return to onActivityResult, which continues
						// with the storage permission step if writing is now allowed.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		};
		showConfirmDialog(prompt, buttonListener, cancelListener);
	}

	/**
	 * One Toast is reused and its text replaced, so quick successive messages overwrite rather
	 * than queue; null or empty text is ignored.
	 */
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Sets the theme color of the playback controls and derives the icon color from it.
	 *
	 * @param baseThemeColor
	 *         The color to use for the controls. Pass in -1 to use the toolbar theme's default color.
	 */
	private void applyToolbarTheme(int baseThemeColor) {
		// Pick a default color depending on the toolbar theme
		if (baseThemeColor == -1) {
			// With -1 and no toolbar_theme attribute the previous color is kept.
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else {
			toolbarThemeColor = baseThemeColor;
		}

		// Default icons to using the toolbar color as well
		toolbarIconColor = toolbarThemeColor;

		// Adjust the icon color to contrast with the toolbar theme
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// The icon color is derived from the theme's accent against the chosen color.
		if (toolbarThemeResId != 0) {
			toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarThemeColor);
		}

		// Set the controls to use the new colors
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		// This local shadows the field, so this lookup does not fill the field's cache.
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarThemeColor);
		}

		// Set the current time color
		TextView countDownView = (TextView)findViewById(R.id.time_current);
		if (countDownView != null) {
			countDownView.setTextColor(toolbarThemeColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and telephony for ringtones; each failure shows a toast and stops. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// getRingtoneTypeName throws for unknown types, but only the three RingtoneManager
			// constants reach this method.
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the mode to both the activity's and the service's playlist, which may be the same
	 * object, persists it as the enum name under "PLAYLIST_MODE", and toasts only when text is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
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
				// getPlaylistMode reads this key back with valueOf, so the stored value must stay
				// a ShuffleMode name; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Goes through the service's setter rather than its playlist field, and persists under
	 * "REPEAT_MODE", which PlaylistManagerReceiver reapplies on every load.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track if it is in the new list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers have already stored newPlaylist in the playlist field, so isIdentical compares
		// the service's list with the new one. If the service holds no list, the new one is handed
		// over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepare runs before the isIdentical and isSamePlaylist comparisons
				// below.
				Playlist.prepare();
				// When the service's list is not identical but is the same playlist, the current
				// track is carried over; when it is a different playlist the method returns
				// without handing anything over.
				if (!servicePlaylist.isIdentical(playlist)) {
					// Only need to sync if the service's playlist matches the one being updated
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the last track by index or by URI
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item still matches the
					// playing item; otherwise the item is searched by equality, then by URI. For
					// example, playing item X at index 4 with X now at index 2 sets the new
					// current index to 2.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index not found (-1) or out of range leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state before replacing the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name; the check is a plain file existence test
	 * on the service's path.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Looks the view up once and caches it in the field.
	 */
	private void setTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Moves the activity's current index first, then only when the adapter has an item at that
	 * index and the service is known does it hand the playlist over and send the service's play
	 * action with the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, so the index must fit the adapter's list; if it does
		// not, nothing is sent although the playlist index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Find the UI items again
			trackTitleView = null;

			// Bind to the service if needed
			if (!serviceBound) {
				// Binds with the play intent when not bound, and onServiceConnected then refreshes
				// the UI; when bound, the UI is refreshed now.
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * The text is also kept in statusText, which is saved with the instance state and compared
	 * with no_track on stop.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int titleResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				titleResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				titleResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM: {
				titleResId = R.string.alarm_sound;
				break;
			}

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(titleResId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the station's resource arrays with repeat off and the current
	 * shuffle mode, stores it as the manager's current playlist before sending EXPAND, and asks
	 * the manager to save after expanding; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195587_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195587/radio_playlist_586937_236164_195587";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Set the playlist to be expanded
		Radio195587_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195587_track_files);
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195587_track_titles);
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195587_track_descriptions);
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195587_track_types);
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195587_playlist.json");
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		// Show the progress spinner since we just started expanding the playlist
		updateRefreshAction();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the index saved
	 * by savePlaybackState, 0 when none.
	 */
	private void setupRecycler() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195587);
			recyclerView.setAdapter(adapter);
		}
		else {
			// Update the adapter's underlying playlist with the new one
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If we're supposed to start playing a track, do that now
		// Or if we're supposed to play the first track, do that now
		// if a track is not already playing
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on another playlist,
				// so it never interrupts playback and never restarts this list while it is paused;
				// the flags are cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlayList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlayingPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlayList)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared preference file holding shuffle and repeat modes; the scroll position instead goes to
	 * this activity's own preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A saved name wins; without one the mode comes from the playlist, then the service, then
		// SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
	 * Saves the first fully visible row, the playback state name and the current track; nothing is
	 * saved while the layout manager is null.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save the index of the first visible list item when the screen was paused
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

	/**
	 * True when the service is known and holds the same playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6 the write-settings permission is granted at install, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE means no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or records the request in
	 * startProgressWhenReady when the menu has not been built.
	 */
	private void updateRefreshAction() {
		boolean setNeedRefresh = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			setNeedRefresh = false;
		}
		startProgressWhenReady = setNeedRefresh;
	}

	/**
	 * Collapses the indicator and drops any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist.
	 */
	private void syncPlaybackUi() {
		if (audioService == null || !isPlaylistPlaying()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				String nowPlaying = audioService.getNowPlayingText();
				setTrackTitle(nowPlaying);
			}

			int position = audioService.getPosition();
			String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
			setTimeText(timeText);

			// Start the timer to continually update the current playing time
			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing first keeps a single update loop running even when this method is
				// called repeatedly.
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
		else {
			String timeText = "0:00";
			setTimeText(timeText);
		}
		// Passing isPlaying shows pause while playing and play otherwise.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.action.SAVE", null, this, Radio195587_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195587_playlist.json");

		// Set the playlist to save
		Radio195587_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistManagerIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195587_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// Continues only when both pending values are set; if writing is still not allowed the
			// pending action is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionCode);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls are inflated before the buttons are looked up, the
		// recycler exists before any playlist is set up, and instance state is restored before
		// deciding how to load the playlist.
		super.onCreate(savedInstanceState);

		// Register for broadcasting events
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195587_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Inflate the correct layout for the controls
			viewStub.setLayoutResource(R.layout.radio_controls);

			// Keep the inflated layout's own id
			viewStub.setInflatedId(View.NO_ID);

			// The stub uses View.NO_ID, so the inflated root keeps the id from its own layout; if
			// inflation yields nothing the stub is hidden.
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Load button views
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

		// The recycler is assumed present: later code reads its adapter without checking it for
		// null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station index falls back to the default one
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Get previously saved instance data
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so recreation after rotation does not
		// replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded in the background, and any
		// other playlist is built from resources at once; when it is busy the activity waits for
		// its broadcast.
		if (!Radio195587_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decide if we need to request a playlist refresh or can just use the existing resource
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195587_track_types, R.array.Radio195587_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load a saved playlist less than a day old unless track info is being shown
				long maxPlaylistAgeMilliseconds = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same limit onRestart
					// passes; the limit stays 0 while the track info dialog is showing or pending.
					maxPlaylistAgeMilliseconds = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxPlaylistAgeMilliseconds);
			}
			else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195587/radio_playlist_586937_236164_195587";
				expander = expander.withResources(this, R.array.Radio195587_track_files, R.array.Radio195587_track_titles, R.array.Radio195587_track_descriptions, R.array.Radio195587_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				// The built playlist is installed directly, with no broadcast, so the recycler is
				// set up here.
				playlist = expander.build();
				setupRecycler();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start both flags are derived while the manager works, so the refresh
				// item appears for expandable playlists.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195587_track_types, R.array.Radio195587_track_files);
			}

			// If the playlist is being expanded show the spinner
			if (Radio195587_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Have volume buttons apply to streaming volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loaded here and again in onDelayedAdLoad.
		AdManager.loadContentAd(this, adLayout);

		// The window service is cast without a check; only the display itself is checked for null.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the default toolbar theme colors
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
	 * fetched; each is built once and then filled by onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Build the dialog itself
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

			case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog so
			// the next show builds a fresh one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;

			default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Shows share as an always-visible icon when enabled, and keeps the refresh item only for
	 * expandable playlists, replaying any deferred spinner request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload is called with the inflater and an extra false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Called to handle showing the ad contents after a delay.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled before the activity goes away; the service reference is dropped as
		// well.
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items set rc and return true; all others fall through to the base class,
		// including the two shuffle items, which never set rc.
		boolean rc = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rc = true;
			}
			break;

			case R.id.refresh: {
				// Save the current state
				savePlaybackState();

				// Always expand the playlist when the refresh button is pressed
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				rc = true;
			}
			break;

			case R.id.share: {
				// Assume nothing is playing and we're just sharing the radio station name
				String nowPlaying = "";
				// Share text order: the service's now playing text unless empty or equal to
				// no_track, plus a shareable URL; otherwise the playlist's current item; otherwise
				// the station name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// Get the currently playing track
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					// If a URL is playing, append its URL to the title
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						String url = currentItem.uri;
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the title for the track that would be playing
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				// Fall back to the station name
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				rc = true;
			}
			break;

			// Repeat items act only when a playlist exists; otherwise the base class gets them.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					String text = null;
					setRepeatMode(mode, text);
					rc = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					String text = null;
					setRepeatMode(mode, text);
					rc = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					String text = null;
					setRepeatMode(mode, text);
					rc = true;
				}
			}
			break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				String text = null;
				setShuffleMode(mode, text);
			}
			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String text = null;
				setShuffleMode(mode, text);
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				rc = true;
			}
			break;
		}

		return rc ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the current state
		savePlaybackState();
		// A configuration change marked by onRetainCustomNonConfigurationInstance ends at the next
		// pause.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		switch (id) {
			// Each section shows its heading, divider and text only when its value is non-empty;
			// the title falls back to track_has_no_title.
			case 2: {
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				// Set the title text if it's defined or
				// a placeholder if not
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				// Set the artist info text or hide it if none
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				}
				else {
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

				// Set the album info text or hide it if none
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				}
				else {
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

				// Set the year info text or hide it if none
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				}
				else {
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

				// Set the shoutcast stats text or hide it if none
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				}
				else {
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

				// Set the description text or hide it if none
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the content
							// height is known.
							scrollView.post(new Runnable() {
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

			// Starts the fetch for the item the context menu stored in pendingTrackItem; the
			// result reaches showTrackInfo, which removes this dialog and shows dialog 2.
			case 3: {
				final AudioItem thisItem = pendingTrackItem;
				if (thisItem == null) {
					// With nothing to fetch, removal is posted because the dialog is still being
					// prepared for display.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}

				// If we're playing a stream, get the remote track information from the
				// server if possible
				if (thisItem.type.isLiveStream()) {
					// A live stream is queried with StreamInfoTask unless its URL equals
					// lastBadHtml, in which case the info is shown at once with
					// StreamInfo.empty().
					if (shouldFetchTrackInfo(thisItem.uri)) {
						pendingTrackItem = thisItem;
						TrackInfoTask.Listener resultInterface = new TrackInfoTask.Listener() {
							public void targetStarted() {
							}

							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(thisItem, info);
							}
						};

						StreamInfoTask task = new StreamInfoTask(resultInterface);
						trackInfoTaskRef = task;
						task.execute(new String[] {thisItem.uri});
					}
					else {
						showTrackInfo(thisItem, StreamInfo.empty());
					}
					break;
				}

				pendingTrackItem = thisItem;
				// For non-stream items the callback posts the dialog removal and showTrackInfo to
				// the main thread.
				TrackInfoTask.Listener resultInterface = new TrackInfoTask.Listener() {
					public void targetStarted() {
					}

					@Override
					public void onTrackInfo(final StreamInfo info) {
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(3);
									showTrackInfo(thisItem, info);
								}
							});
						}
					}
				};

				// Tracks in the assets are read from there
				if (thisItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(resultInterface);
					trackInfoTaskRef = task;

					try {
						String fileName = thisItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path: folder + "/" + uri when the playlist has a non-empty folder,
						// otherwise the uri alone; for example folder "f" and uri "a.mp3" give
						// "f/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					}
					catch (IOException e) {
						// When the asset cannot be opened, the dialog still appears, with only the
						// title and description.
						e.printStackTrace();
						trackInfoTaskRef = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									showTrackInfo(thisItem, null);
								}
							});
						}
					}
					break;
				}

				// Otherwise load the track's info from its URI
				RemoteInfoTask task = new RemoteInfoTask(resultInterface);
				// Other items are read from their URI by RemoteInfoTask.
				trackInfoTaskRef = task;
				task.execute(new String[] {thisItem.uri});
			}
			break;

			default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermissionAndSet; the track index is read from
		// pendingPermissionCode, and an empty result array counts as refused.
		switch (requestCode) {
			case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, unknown codes included.
		pendingPermissionRequest = -1;
		pendingPermissionCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Continue with the playlist depending on how far the playlist manager got
		if (playlistExpandable) {
			// Picks up from the manager's stored status: EXPANDED triggers a new expansion, SAVED
			// reloads the saved file with the one-day limit of 86,400,000 ms, and any other status
			// does nothing.
			AdManager.refresh();
			PlaylistStatus status = Radio195587_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks a configuration change in progress before returning the base class's value.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Save the track whose info is being requested
		if (pendingTrackItem != null) {
			// Saving the item lets onCreate treat track info as pending after recreation.
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		// Save the details dialog state
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; without the key,
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress indicator state
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is refreshed on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// Binding is started once per start/stop cycle and marked in flight at once.
			serviceBinding = true;

			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			// The bind intent carries player type 3, the same value every hand-off writes to the
			// service.
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is redone on each start because onStop always unbinds it.
		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver for audio state change events
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null; onStop unregisters and
			// nulls all three, keeping registrations balanced.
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

		// Register a receiver for ringtone set events
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register a receiver for playlist manager events
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs last; it returns early unless the service already holds this playlist.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio195587_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the cache task's loop end early through its isCancelled checks.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the service when we stop
		if (serviceBound) {
			// serviceBinding is cleared together with serviceBound, so the next onStart binds
			// again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// Stops the once-per-second update loop.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// The cached views are dropped so they are looked up again after the restart.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (blinkTimer != null) {
			// onServiceConnected restarts the blink if playback is still paused, so the time is
			// left visible here.
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Also clears any deferred spinner request.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
		// -1 means no swatch, which keeps the background; the text and button colors are updated
		// either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout imageContainerView = (LinearLayout)findViewById(R.id.music_controls);
			if (imageContainerView != null) {
				imageContainerView.setBackgroundColor(toolbarColor);
			}
		}

		// Update all the text and button colors
		applyToolbarTheme(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receives the results of setting ringtones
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
	 * Handle responses from PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Installs playlists reported by the manager: LOADED and EXPANDED replace the activity's
		 * list, NOT_LOADED starts an expansion, and ERROR with an expanding status hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares against the previous
				// playlist: true when the service holds nothing or held the old copy.
				boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// Without a saved value repeat is OFF; valueOf throws for a stored name that is
				// not a RepeatMode.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio195587_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Repeat mode is the saved one on every load, and shuffle comes from
					// getPlaylistMode(). Any repeat setting saved in the playlist file does not
					// survive a load.
					playlist = newPlaylist;
					// The saved repeat mode and shuffle from getPlaylistMode are applied on every
					// load, overriding any repeat setting stored in the playlist file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Set the list adapter data
					setupRecycler();

					// Save the loaded playlist
					savePlaylist();
					// The service gets the new instance when it held nothing or the old copy of
					// this playlist.
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refresh the UI
					syncPlaybackUi();

					// Animate the blinking display if we're paused
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a load, taken before the field is replaced.
				boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Expansion always starts with repeat off; the saved repeat mode is not applied
				// here.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio195587_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Set the list adapter data
					setupRecycler();
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the progress indicator when the playlist has been expanded
				hideRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing for now
			}
			else if ("com.renbelix.narodnamuzika.Radio195587.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored; valueOf throws for a status name that is not a
				// PlaylistStatus.
				final String statusCode = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusCode == null)
					return;

				PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
				switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
					break;

					// Only an expanding error hides the spinner; save and load errors change
					// nothing on screen.
					case ERROR_EXPANDING:
					hideRefreshAction();
					break;

					default:
					break;
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts in the controls: state changes drive buttons, blink and title,
	 * position updates drive the time, and text and error broadcasts set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore broadcasts when this playlist isn't playing
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another list's
			// playback never touches this screen.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String playStateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateString);
				switch (playState) {
					// Preparing shows the new title, the pause button and a steady zeroed time.
					case Preparing: {
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}

						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

					// Playing refreshes title and time, restarts the update loop through
					// syncPlaybackUi, and stops the blink.
					case Playing: {
						syncPlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

					// Paused shows play and blinks the time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;

					// Stopped zeroes time and seek bar, shows play, and clears the title unless it
					// already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					default:
					break;
				}

				// Update the highlight of the current track if there is any
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Any state change redraws the list so the current track highlight follows.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing; the seek bar is updated only when
				// one has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setTimeText(time);
				}
				else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setTimeText(time);
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; otherwise, while the service is stopped, the title
				// is cleared unless it already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					// Show "no track" if there isn't any name available
					nowPlaying = getString(R.string.no_track);
				}
				else {
					// The service is stopped so clear the track title
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handle responses from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache states of the playlist entries in line with the cache and the playback state
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist, services and recycler the task reads.
		 */
		Radio195587 activity;

		/**
		 * Walks the playlist and reconciles each cache entry with the files on disk and, when the
		 * audio service is known, with playback. Returns whether any entry changed, which
		 * onPostExecute uses to redraw the list.
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsSync = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Checked once for the whole pass, so queued downloads restart only while
				// NetworkState allows downloads.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// If the audio service is there, also update the playing states
				if (activity.audioService != null) {
					boolean currentItemIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, a placeholder item stands in for
					// the current item.
					AudioItem currentItem = currentItemIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					needsSync = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isMatched = item.isSameAs(currentItem);
						// Only items known to the cache service are reconciled; others can still
						// take a playback state below.
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							// Unpin entries whose file is gone
							if (cacheItem.downloaded) {
								// A pinned entry whose file is gone is unpinned.
								if (!activity.isCacheFilePresent(cacheItem.fileName)) {
									// A downloaded entry whose file is gone is unpinned.
									activity.audioCacheService.setDownloaded(url, false);
									needsSync = true;
								}
							}

							// Pin downloaded entries whose file exists, reset the others
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An entry in the DOWNLOADED state is marked downloaded if its
								// file exists, or reset to NONE if not.
								if (activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								needsSync = true;
							}

							// The state is read from the cache item fetched at the start of this
							// pass.
							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED entry is enqueued again when downloads are allowed and the
							// item is downloadable and not a live stream.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}

							// Stop any playing or streaming items if the playlist isn't playing or it doesn't match the current entry
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentItemIsPlaying || !isMatched)) {
								// A PLAYING or STREAMING entry is set to STOPPED unless this
								// playlist is in the service and the entry is its current item.
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								needsSync = true;
							}
						}
						// The current item takes STREAMING or PLAYING while playing, PAUSED while
						// paused; in any other state its status is left alone.
						if (currentItemIsPlaying && isMatched) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
								else {
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(url, state);
							needsSync = true;
						}
					}
				}
				// Otherwise just check that currently cached URLs have files on disk
				else {
					// Without the audio service only file presence is reconciled: downloaded
					// entries lose the flag when their file is gone, and DOWNLOADED entries are
					// pinned or reset to NONE.
					int trackCount = activity.playlist.size();
					needsSync = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							if (cacheItem.downloaded) {
								if (activity.isCacheFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							needsSync = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Any change found makes this true, which triggers a redraw.
			return Boolean.valueOf(needsSync);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean success = (Boolean)result;
			// A cancelled task does not redraw; the cast result is unboxed into the condition.
			if (!isCancelled() && success && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Handle button clicks
	 */
	@Override
	public void onClick(View view) {
		// Handles the player controls and the shuffle and repeat indicators.
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play: {
				// Hands the playlist over and plays from its current index, 0 without a playlist.
				if (audioService != null) {
					// Handoff current playlist to the service rather than reloading
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio195587.this, audioService.getClass());
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

			case R.id.prev: {
				// With this playlist in the service, previous and next go through the service;
				// otherwise only the local selection moves and the list redraws.
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						// Move to the previous track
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
			break;

			case R.id.next: {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						// Move to the next track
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
			break;

			case R.id.indicator_shuffle: {
				// Toggles from the mode getPlaylistMode reports, so a saved preference decides the
				// starting point.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, text);
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, text);
				}
			}
			break;

			case R.id.indicator_repeat: {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode; without a
				// playlist it starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String text = null;
				switch (mode) {
					case OFF:
					text = getString(R.string.repeating_current_song);
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, text);
					break;

					case ONE_TRACK:
					text = getString(R.string.repeating_all_songs);
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, text);
					break;

					case ALL_TRACKS:
					text = getString(R.string.repeat_is_off);
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, text);
					break;

					default:
					break;
				}
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, as built in
		// onCreateItemContextMenu; -1 goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			// Ringtone, notification and alarm actions need write-settings first and storage
			// second; the returned true means the request was taken, not that the sound is set.
			case 1: // Set ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, trackIndex);
				}
				else {
					requestWriteSettingsPermission(1, trackIndex);
				}
				return true;
			}
			break;

			case 2: // Set notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, trackIndex);
				}
				else {
					requestWriteSettingsPermission(2, trackIndex);
				}
				return true;
			}
			break;

			case 3: // Set alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, trackIndex);
				}
				else {
					requestWriteSettingsPermission(3, trackIndex);
				}
				return true;
			}
			break;

			case 4: // Share item
			// Shares the item's text, falling back to the station name; a missing playlist or item
			// gives a toast, and sharing is not reported as handled.
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem thisItem = playlist.getItem(trackIndex);
					if (thisItem != null) {
						String nowPlaying = getNowPlayingText(thisItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					return true;
				}
			}
			break;

			case 6: // Track info
			if (playlist != null) {
				AudioItem thisItem = playlist.getItem(trackIndex);
				if (thisItem != null) {
					thisItem.type.isLiveStream();
					// The item is stored before showDialog(3), because onPrepareDialog reads it to
					// start the fetch.
					pendingTrackItem = thisItem;
					showDialog(3);
				}
			}
			break;

			case 11: // Download the track and play it when ready
			if (playlist != null) {
				AudioItem playNextItem = playlist.getItem(trackIndex);
				// Downloads the track and then plays it: a play intent carrying the track,
				// playlist id, manager prefix, title and a load-playlist intent is wrapped in a
				// PendingIntent that the cache service fires when ready.
				if (playNextItem != null && playNextItem.isDownloadable() && !playNextItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so separate
					// requests are not merged into one PendingIntent by the system.
					int queueItemId = IdGenerator.next();

					Playlist currentPlaylist = playlist;
					String title = playNextItem.title;

					Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195587_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					}

					// Let the service load the saved playlist
					Intent loadPlaylistIntent = Radio195587_PlaylistManager.createLoadIntent(this, "Radio195587_playlist.json");
					// Lets the service load the saved playlist file when it has no playlist of its
					// own.
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this, queueItemId, intent, 0);
					if (autoPlayIntent != null) {
						// Download through the cache service, starting it if it isn't bound
						if (audioCacheService != null) {
							// The bound cache service downloads directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the URI and the
							// auto-play intent.
							audioCacheService.download(playNextItem.uri, false, true, autoPlayIntent);
						}
						else {
							Intent startCacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startCacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playNextItem.uri);
							startCacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							startCacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(startCacheIntent);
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

			case 12: // Download the track
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					// A bound cache service queues the download; otherwise the service is started
					// with the download request and auto-play off.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(downloadItem.uri);
						return true;
					}
					// If the cache service isn't bound, start it with the download
					Intent startIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
					startIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
					startService(startIntent);
					return true;
				}
			}
			break;

			case 13: // Cancel the download
			// Cancelling needs the cache service to be bound.
			if (playlist != null && audioCacheService != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null) {
					audioCacheService.cancelDownload(downloadItem.uri);
					return true;
				}
			}
			break;

			case 14:
			case 15: // Play the track
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

			case 16: // Pause the current track
			// Pause and stop act only when this playlist is in the service and the index is its
			// current track; otherwise the item falls through as handled with no effect.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;

			case 17: // Stop the current track
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;

			case 18: { // Reset the track's cache entry
				if (audioService != null && playlist != null) {
					boolean entryReset = false;
					// The current track is stopped before its cache progress is reset to 0; other
					// tracks only have their progress reset when the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						entryReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						entryReset = true;
					}

					if (entryReset) {
						// Update the view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case 19: // Delete the downloaded file
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(downloadItem.uri);
						return true;
					}
					// If the cache service isn't bound, start it with the delete request
					Intent startIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
					startService(startIntent);
					return true;
				}
			}
			break;

			// Unknown groups go to the base class.
			default:
			return super.onContextItemSelected(item);
		}

		// Any known group that breaks out of the switch counts as handled.
		return true;
	}
}
