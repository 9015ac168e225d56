/*
 * Drives a radio station screen: it shows a playlist in a RecyclerView, plays it through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. The playlist is built from
 * resource arrays, or loaded, expanded and saved by Radio194748_PlaylistManager, whose results
 * come back as local broadcasts. onStart binds both services and registers the three receivers,
 * and onStop undoes all of it and saves the playlist. The playlist, audioService and the bound and
 * pending flags are shared by the button, menu, dialog and receiver code. pendingRequestCode and
 * pendingTrackIndex carry a "set as sound" request through the permission prompts until setAsSound
 * runs or the request is dropped.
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's row-click
 * and context-menu listener, so the adapter calls back into playTrack and onCreateItemContextMenu.
 */
public class Radio194748 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Index into StationNames; -1 until onCreate fills it with the default station, whose name is
	 * the share-text fallback.
	 */
	int stationIndex = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Permission request codes that also pick the sound type: setSoundWithPermission and
	 * onRequestPermissionsResult map them to types 1, 2 and 4.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;

	/**
	 * Managed dialog ids, shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The sound request waiting on a permission or settings prompt; -1 in both means none, and
	 * every outcome of the prompts resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;

	/**
	 * Replaced in onStart with the player type from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheSyncTask cacheTask;

	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Read and written from more than one thread, hence volatile; a stream uri equal to it skips
	 * the stream query and gets empty track info. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item is kept in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; gates
	 * loading, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * These flags decide which context-menu entries exist and whether the chosen entries act.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * The inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is meant to be on screen; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;

	/**
	 * Dialog contents kept as fields so they survive recreation through the saved instance state.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose track info is being fetched and the task fetching it; both are cleared when
	 * the result is shown, the fetch fails or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Created while the activity is constructed, so posted work runs on the activity's thread;
	 * task callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	private static final int MENU_ITEM_TRACK_INFO = 6;

	/**
	 * Default tint for the control icons and text until applyThemeColors takes one from the theme
	 * or the toolbar swatch.
	 */
	private int toolbarTint = 0xdfffffff;
	private int toolbarTintActive = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Set when the instance is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedOnConfigChange;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	/**
	 * serviceBindPending stops onStart or playTrack from issuing a second bindService while one is
	 * still in flight; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Track to start once the service and playlist are ready; -1 means none. It comes from the
	 * launching intent and is applied in onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Mirror of the track title text, kept for the saved state and for the "no track" checks in
	 * AudioServiceReceiver.
	 */
	private String statusText;

	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Toggled by progressBlinker on each tick so the elapsed time flashes while paused.
	 */
	private boolean titleVisible = false;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private CacheLoader activityHelper;

	/**
	 * Receives the AudioService and reconciles its playlist with the one this screen shows.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The service is reached through the binder's serviceRef; the null checks below cover
			// the case where that reference yields null.
			ServiceBinder binder = (ServiceBinder) rawBinder;

			Radio194748.this.audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshes the title, time and play/pause buttons as soon as the service is known.
			refreshPlaybackUi();

			// A paused service on this playlist resumes the flashing elapsed time after a rebind.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// When the service has no playlist or an empty one it takes ours; when it holds the
			// same playlist, ours is replaced by its instance so the current index and state match
			// the player; a different playlist is left playing.
			if (playlist != null && audioService != null) {
				Playlist playlist = null;

				playlist = audioService.getPlaylist();

				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Radio194748.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (Radio194748.this.playlist.isSamePlaylist(playlist)) {
						Radio194748.this.playlist = playlist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// Autoplay waits until now because playTrack needs the service; a specific track
				// wins over autoPlayPending, which starts track 0.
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
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService that the download entries and CacheSyncTask use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder) rawBinder;

			Radio194748.this.cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file first and only then hands over this screen's own cache
			// file, so the merge goes into the selected file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio194748_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// activityHelper is dropped together with the cache service when the connection goes.
			cacheBound = false;
			activityHelper = null;
		}
	};

	/**
	 * Flashes the elapsed time by flipping its visibility on each tick; started while paused and
	 * stopped, with the view made visible again, on play, prepare, stop and onStop.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports playing, so the loop ends when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 means the service has no position; the time then reads "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text "title (album, artist, year)" from whichever parts are non-empty, adds
	 * the uri when it is shareable, and wraps the result in the listening_to string. Example:
	 * title "Song", no album, artist "A", year "1990" gives "Song (A, 1990)". With no title the
	 * uri alone is used; with neither, the wrapped text is empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				// Holds the item's year despite its name; it fills the last slot in the brackets.
				String shoutcast = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				if (hasAlbum || hasArtist || hasShoutcast) {
					String parenText = title + " (";

					if (hasAlbum) {
						parenText += album;
						if (hasArtist) {
							parenText += ", " + artist;
						}
						if (hasShoutcast) {
							parenText += ", " + shoutcast;
						}
					} else if (hasArtist) {
						parenText += artist;
						if (hasShoutcast) {
							parenText += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						parenText += shoutcast;
					}

					title = parenText + ")";
				}

				if (item.hasShareableUri()) {
					// The space is only added when there is title text in front of the uri.
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlayingText = title;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Runs the storage-permission step for setting a track as a sound. Both values are stored
	 * first so that the rationale dialog, onRequestPermissionsResult and onActivityResult can
	 * finish or drop the request later.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog is shown first; OK requests the
			// permission with the stored code, while Cancel, any other button or dismissing clears
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio194748.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// Without a rationale the permission is requested at once;
				// onRequestPermissionsResult continues the request.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else {
			// With the permission already held, the request code maps straight to sound type 1, 2
			// or 4 and the pending values are cleared.
			switch (requestCode) {
				case REQUEST_WRITE_STORAGE_RINGTONE:
					this.setAsSound(itemIndex, 1);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
					this.setAsSound(itemIndex, 2);
					break;
				case REQUEST_WRITE_STORAGE_ALARM_SOUND:
					this.setAsSound(itemIndex, 4);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON if it is no older than the given
	 * age. The value goes out as MAX_AGE_MILLISECS, so callers pass milliseconds: 24 * 60 * 60 *
	 * 1000 = 86,400,000 for one day, or 0. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long secs) {
		Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.action.LOAD", null, this, Radio194748_PlaylistManager.class);

		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194748_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", secs);

		startService(loadIntent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id names the action, which
	 * onContextItemSelected reads back. Invalid positions get no menu entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, since a ringtone means nothing without
		// telephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Shows fetched track info; task callbacks call it, so the dialog work is posted to the UI
	 * thread. The pending fields are cleared first so a saved state no longer restarts the
	 * finished fetch.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";

					// With no stream info only the item title is shown. Otherwise the current song
					// is appended after two line breaks, and a block of server status, listeners,
					// peak, maximum and bitrate lines is built.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newlineText = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newlineText + newlineText +
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcastText = getString((info.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + newlineText +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newlineText +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newlineText +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newlineText +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button code; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setMessage(message).setPositiveButton(R.string.ok, buttonClickListener).setNegativeButton(R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener);

		AlertDialog permissionDialog = b.create();
		permissionDialog.show();
	}

	/**
	 * When both buttons exist, one is visible and the other gone: pause shows only when the caller
	 * reports active playback and the service holds this playlist.
	 */
	private void updatePlayPauseVisibility(boolean activePlayer) {
		boolean isPlaying = activePlayer && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no bound cache service or an empty name; otherwise checks the file at the path
	 * the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri never differs, so a live stream with no uri gets empty info instead of a query.
	 */
	private boolean differsFromLastBad(String otherHtml) {
		return otherHtml != null && !otherHtml.equals(lastBadHtml);
	}

	/**
	 * Sends the user to the system write-settings page for this package after confirming. The
	 * request is stored first; onActivityResult resumes it through setSoundWithPermission if the
	 * permission was granted and drops it if not.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));

						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);

						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing; empty
	 * text shows nothing.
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
	 * -1 means no tint was detected, so the text colour of the toolbar theme is used when that
	 * theme exists; otherwise the given tint is kept. The active tint becomes the theme accent,
	 * falling back to the base tint. Only the base tint is applied to the play, pause and stop
	 * icons and to the title and time text.
	 */
	private void applyThemeColors(int detectedToolbarTint) {
		if (detectedToolbarTint == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				detectedToolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarTint = detectedToolbarTint;
			}
		} else {
			toolbarTint = detectedToolbarTint;
		}

		toolbarTintActive = toolbarTint;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTintActive = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTint);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, external storage, the playlist, the index, that the item is not a live
	 * stream and, for a ringtone, telephony; then it starts SetRingtoneService with the item,
	 * folder and type. Each failed check shows a toast and stops. Type is 1, 2 or 4, as
	 * getSoundTypeName expects.
	 */
	private void setAsSound(int which, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// The duration 1 is the value of Toast.LENGTH_LONG.
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), 1).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(which)) {
				item = playlist.getItem(which);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast
							.makeText(this,
									getString(R.string.unable_to_set_live_stream,
											getSoundTypeName(type)), 1).show();
				} else {
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

					ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily because the controls come from a ViewStub and may be
	 * missing.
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
	 * Marks the row as current before anything else, so the list shows it even when playback
	 * cannot start. It then hands the playlist to the service and sends a play intent for that
	 * index. Nothing is sent without an adapter item or a service.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

		playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", pos);
		startService(playIntent);

		// Clearing the cached title view makes refreshPlaybackUi read the new now-playing text,
		// since it only sets the title when this view is null.
		trackTitleView = null;

		// When the service reference exists but is not bound, the play intent is reused to bind,
		// and onServiceConnected refreshes the UI.
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Also stores the text in statusText, which the saved state and the Stopped handling rely on.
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

	// Sound types: 1 ringtone, 2 notification sound, 4 alarm sound.
	private String getSoundTypeName(int type) {
		// Any other type throws IllegalArgumentException, so callers must pass 1, 2 or 4.
		switch (type) {
			case 4:
				return getString(R.string.alarm_sound);
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Rebuilds the playlist through the manager: an empty expander with the playlist path and
	 * modes becomes the manager's current playlist, then the EXPAND intent carries the resource
	 * ids of files, titles, descriptions and types and asks for a save afterwards. The spinner
	 * starts, and PLAYLIST_EXPANDED or an ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194748_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio194748/radio_playlist_586937_236164_194748";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio194748_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194748_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194748_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194748_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194748_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194748_playlist.json");
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshAction();
	}

	/**
	 * Attaches the adapter once and later only swaps its playlist, then scrolls to the row saved
	 * as "listIndex". Pending autoplay fires only when the service is stopped, or paused on
	 * another playlist. Example: autoPlayTrack 2 with the service paused on this same playlist
	 * plays nothing, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194748));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listsEqual)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean listsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listsEqual)) {
					playTrack(0);
				}
			} else {
				// Nothing pending: leaves autoPlayPending untouched.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A preference file shared under the AudioActivity name; it holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode from the saved preference first, then this playlist, then the
	 * service, and falls back to SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		String savedOrder = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

		if (order == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's playlist, which may be one
	 * object, and persists it with a synchronous commit so the next getPlaylistOrder sees it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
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
	 * The service gets the mode through its own setter; the local playlist field is what the
	 * repeat button reads to cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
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

	/**
	 * Stores the first fully visible row, or 0 when none is (-1 from the layout manager), plus the
	 * playback state and current track of the playlist.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	}

	/**
	 * True only when the service is known and holds a playlist matching this screen's; receivers
	 * and UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Shows the refresh progress on the menu item, or defers it until the menu exists.
	private void updateRefreshAction() {
		// Expanding the action view shows the spinner; without the item, the flag defers it to
		// onCreateOptionsMenu.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Clearing the flag keeps a later onCreateOptionsMenu from restarting the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194748_activity_title);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance survives a configuration change; onPause clears it again.
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the permission is now granted the stored request
		// continues through the storage step, otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls, list and saved state before deciding how to obtain the playlist,
		// then applies theme colours.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194748_activity_title);

		// Inflates the radio controls into the stub; NO_ID leaves the inflated root with the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();

			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is optional; those found are routed to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Radio194748.this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio194748.this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio194748.this);
		}

		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);

		// Enhance performance if changes in content will not affect layout size.
		this.playlistView.setHasFixedSize(true);

		// Use a linear layout manager.
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean showingTrackInfoThisTime = false;

		// Restores the dialog, title and spinner state. A saved pending item means a fetch was
		// running, and it is treated like an open dialog when choosing the load age below.
		if (savedInstanceState != null) {
			showingTrackInfoThisTime = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfoThisTime;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfoThisTime = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		// The autoplay extra is read only on a fresh launch, so a recreated screen does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON with a
		// one-day maximum age (86,400,000 ms); with the track-info dialog shown or pending, age 0
		// is passed. A non-expandable playlist is built here from the resource arrays and shown at
		// once.
		if (!Radio194748_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio194748_track_types,
					R.array.Radio194748_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(!showingTrackInfo && !showingTrackInfoThisTime ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio194748/radio_playlist_586937_236164_194748";

				expander = expander.withResources(this,
						R.array.Radio194748_track_files,
						R.array.Radio194748_track_titles,
						R.array.Radio194748_track_descriptions,
						R.array.Radio194748_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the playlist; the flags are
			// recomputed only on a fresh start because saved ones were already restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio194748_track_types,
						R.array.Radio194748_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Radio194748_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its result cannot reach a destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int resourceId = view.getId();

		// Play hands the playlist to the service and resumes at the playlist's current index, or 0
		// without a playlist; the player type 3 is set on the service and sent as an extra.
		if (resourceId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (resourceId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());

				startService(pauseIntent);
			}
		} else if (resourceId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}
		} else if (resourceId == R.id.prev) {
			// When the service holds this playlist, previous and next go to the player; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());

				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (resourceId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());

				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (resourceId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE starting from the effective order, and
			// announces the new mode in a toast.
			Playlist.ShuffleMode order = getPlaylistOrder();
			if (order == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (resourceId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a playlist
			// the cycle starts from OFF.
			Playlist.RepeatMode repeatState = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatState) {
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
	protected Dialog onCreateDialog(int which) {
		// Managed dialogs are created once per id until removeDialog; the track-info view is kept
		// so onPrepareDialog can refill it on every showing.
		switch (which) {
			case DIALOG_TRACK_INFO:
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);

				trackInfoBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				return trackInfoBuilder.create();
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate wait dialog; cancelling it cancels the running info task and
				// removes the dialog.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
		}

		return super.onCreateDialog(which);
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);

		// Runs on each showDialog: fills the track-info dialog from the fields, or starts the
		// fetch behind the wait dialog.
		switch (which) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {
					String title;

					// An empty title is replaced by the "no title" text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				View heading = null;
				View line = null;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each optional section (artist, album, year, server status, description) shows
				// its heading, divider and text when its value is non-empty and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the restored offset
						// can take effect.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem info = pendingItem;

				// No item to fetch, as after a restore without one: the wait dialog is removed
				// through a post so it runs after the current showDialog.
				if (info == null) {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				// Live streams are queried with StreamInfoTask, unless the uri equals lastBadHtml,
				// in which case empty info is shown right away.
				if (info.type.isLiveStream()) {
					if (differsFromLastBad(info.uri)) {
						pendingItem = info;

						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfo(info, streamInfo);
							}
						});
						pendingTask = streamInfoTask;
						streamInfoTask.execute(info.uri);
					} else {
						showTrackInfo(info, StreamInfo.empty());
					}
				} else {
					// Files are read from assets when the item is an asset, otherwise fetched
					// remotely; both report through the same callback into showTrackInfo.
					pendingItem = info;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(StreamInfo streamInfo) {
							showTrackInfo(info, streamInfo);
						}
					};

					if (info.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

						pendingTask = assetInfoTask;

						try {
							String uri = info.uri;
							// The asset path is the playlist folder joined to the uri with a
							// slash, or the uri alone with no folder: folder "music" and uri
							// "a.mp3" give "music/a.mp3".
							String path = playlist != null ? playlist.folder : null;
							if (path == null || "".equals(path)) {
								path = uri;
							} else {
								path = path + "/" + uri;
							}

							AssetFileDescriptor assetFd =
									getAssets().openFd(path);

							assetInfoTask.execute(assetFd);
						} catch (IOException exception) {
							exception.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(info, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

						pendingTask = remoteInfoTask;
						remoteInfoTask.execute(info.uri);
					}
				}

				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is always shown as an action with its icon; otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for a playlist needing refresh; a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int resourceId = item.getItemId();

		// Jumping to the current track is not offered and only shows a toast.
		if (resourceId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			result = true;
		} else if (resourceId == R.id.refresh) {
			// The list position is saved before the refresh so refreshPlaylistView can scroll back
			// to it afterwards.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (resourceId == R.id.repeat_mode_off) {
			// The repeat items count as handled only with a playlist; the shuffle items leave the
			// result false, so the base class is asked as well.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (resourceId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (resourceId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (resourceId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (resourceId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (resourceId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}

			result = true;
		} else if (resourceId == R.id.share) {
			// Share text precedence: the service's now-playing text plus a shareable uri; else the
			// formatted current playlist item; else "listening to" the station name.
			String shareText = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String statusText = audioService.getNowPlayingText();

				if (statusText != null && statusText.length() > 0 &&
						!statusText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, statusText);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = formatNowPlaying(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			result = true;
		}

		// Unhandled items go to the base class; the method returns true only if something handled
		// the item.
		if (!result) {
			result = super.onOptionsItemSelected(item);

			if (!result) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and playback state whenever the screen leaves the
		// foreground.
		saveListPosition();
		retainedOnConfigChange = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set when the menu was built; -1 is left to the base
		// class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean logEvent = false;
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_ITEM_TRACK_INFO:
				// Track info stores the item as pending and shows the wait dialog, whose
				// onPrepareDialog starts the fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Sound entries go through the write-settings prompt first when that permission is
			// missing, then through the storage permission.
			case 1: // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, index);
					} else {
						showWriteSettingsDialog(REQUEST_WRITE_STORAGE_RINGTONE, index);
					}
					return true;
				}
				break;
			case 2: // Notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, index);
					} else {
						showWriteSettingsDialog(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, index);
					}
					return true;
				}
				break;
			case 3: // Alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_WRITE_STORAGE_ALARM_SOUND, index);
					} else {
						showWriteSettingsDialog(REQUEST_WRITE_STORAGE_ALARM_SOUND, index);
					}
					return true;
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlayingText = formatNowPlaying(audioItem);
							// An empty share text falls back to "listening to" the station name.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
										R.string.listening_to,
										StationNames.getName(this, stationIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate ids keep the play and load PendingIntents from matching each
						// other or older ones, since Android reuses a PendingIntent with the same
						// request code and equal intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						// The play intent is wrapped as a PendingIntent for the cache service to
						// fire when the download finishes; it carries the track, player type,
						// playlist id, manager prefix, title and a PendingIntent that reloads the
						// saved playlist.
						Intent playIntent = new Intent(
								"com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
								AudioService.class);

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio194748_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
						}

						String name = "Radio194748_playlist.json";

						Intent loadIntent = Radio194748_PlaylistManager.createLoadIntent(this, name);

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));

						PendingIntent replyIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);

						if (replyIntent != null) {
							// A bound cache service gets the download directly; otherwise a
							// DOWNLOAD intent with the autoplay PendingIntent starts the service.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, replyIntent);
							} else {
								Intent intent = new Intent(
										"com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra(
										"com.renbelix.narodnamuzika.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.renbelix.narodnamuzika.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
										replyIntent);
								startService(intent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
					}
				}

				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download: queued with the bound service, or sent as a DOWNLOAD
						// intent with autoplay off.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.renbelix.narodnamuzika.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}

				break;
			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15: // Play
				playTrack(index);
				logEvent = true;

				break;
			case 16: // Pause
				// Pause and stop act only when this row is the service's current track on this
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				break;
			case 18: // Back to start
				// Back to start stops playback when this row is playing and resets the row's
				// stored progress to 0 in the cache service, then redraws the list.
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}

						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);

						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19: // Delete cached file
				// Deletes the cached file through the bound service, or with a DELETE intent when
				// unbound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted result sets the stored track as the sound type matching the request code; a
		// denied one does nothing. The pending values are cleared after any request code.
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}

				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}

				break;
			case REQUEST_WRITE_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen an expandable playlist is refreshed: EXPANDED status re-expands,
		// SAVED reloads the file if under a day old (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio194748_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved so onCreate can tell that a fetch was running.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the track-info dialog is showing; otherwise the
		// last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds the player with a START intent unless bound or binding, binds the cache service,
		// and registers each receiver once; onStop reverses all of it.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are held in fields so onStop can unregister them and a second onStart does
		// not register them twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date with any service reference already held.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// race with this save.
		if (playlistExpandable && !Radio194748_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the progress loop and the flashing, leaving the time visible, and drops cached
		// views that the next start looks up again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		// A background of -1 means no swatch colour, leaving the controls' background unchanged;
		// the tint is passed on either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the title, elapsed time and play/pause buttons only when the service holds this
	 * playlist. The title is set only while the cached title view is null, which playTrack and
	 * onStop arrange.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}

				// The updater is removed before posting so at most one 1000 ms loop runs.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater,
							1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent,
	 * which carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.action.SAVE", null, this, Radio194748_PlaylistManager.class);

		saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194748_playlist.json");

		Radio194748_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reconciles cache entries with files on disk and with the player's state, in the background;
	 * activity must be set before execute. It reports whether anything changed so the list is
	 * redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio194748 activity;

		@Override
		protected final Object doInBackground(Object[] unused) {
			boolean updatedUi = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean forCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Items of another playlist are never treated as current, because
					// forCurrentPlaylist guards every use of isCurrentItem.
					AudioItem currentItem = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.downloaded) {
								// A downloaded flag is dropped when the cached file is missing.
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, false);
									updatedUi = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								updatedUi = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
								// Restart download.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!forCurrentPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updatedUi = true;
							}
						}

						// The current item's status follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (forCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState cacheState =
										activity.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING :
												CacheItem.CacheState.PLAYING;

								activity.cacheService.setStatus(uri, cacheState);
								updatedUi = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updatedUi = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are checked against the files.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (!activity.cacheService.hasItem(uri)) {
							continue;
						}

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

						updatedUi = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return Boolean.valueOf(updatedUi);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateUi = (Boolean) result;

			// Skips the redraw when cancelled, when nothing changed or when the list is gone.
			if (!isCancelled() && updateUi && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results to this screen and the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// Hand the new playlist to the player if it has none or the same one.
				boolean playTrack = false;

				// The decision is made before the playlist field is replaced, so it compares the
				// service's list with the old one.
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						playTrack = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						playTrack = true;
					}
				}

				String savedRepeat = getAppPreferences().getString("REPEAT_MODE", null);
				// Repeat comes from the saved preference, defaulting to OFF; a stored name that is
				// not a RepeatMode makes valueOf throw.
				Playlist.RepeatMode repeatState = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : getDefaultRepeatMode();
				Playlist.ShuffleMode order = getPlaylistOrder();
				Playlist list = Radio194748_PlaylistManager.getCurrentPlaylist();

				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatState;
					playlist.shuffleMode = order;
					setCurrentPlaylistInline(playlist);
					refreshPlaylistView();
					// A freshly loaded playlist is written back at once through the manager.
					savePlaylistToFile();

					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// No usable saved playlist: rebuild it by expanding.
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				// Hand the new playlist to the player if it has none or the same one.
				boolean playTrack = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						playTrack = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						playTrack = true;
					}
				}

				// After expanding, repeat starts at the default OFF rather than the saved
				// preference.
				Playlist.RepeatMode repeatState = getDefaultRepeatMode();
				Playlist.ShuffleMode order = getPlaylistOrder();
				Playlist list = Radio194748_PlaylistManager.getCurrentPlaylist();

				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatState;
					playlist.shuffleMode = order;
					setCurrentPlaylistInline(playlist);
					refreshPlaylistView();

					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			} else if ("com.renbelix.narodnamuzika.Radio194748.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING needs handling here, by stopping the spinner; loading
					// and saving errors are ignored.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusText);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}

		/**
		 * Moves the service onto the new playlist while keeping its place. The caller has already
		 * set playlist to newPlaylist, so the identity check compares the service's list with the
		 * new one. A service holding an unrelated playlist is left alone.
		 */
		private void setCurrentPlaylistInline(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist currentList = audioService.getPlaylist();
				if (currentList != null) {
					Playlist.prepare();
					if (!currentList.isIdentical((Object) playlist)) {
						if (!currentList.isSamePlaylist(newPlaylist)) {
							return;
						}

						// Starts from the service list's current index, but re-finds the
						// now-playing item when that index is -1 or points at another item: first
						// by item, then by uri.
						int index = currentList.getCurrentIndex();

						// Verify that the list has the same now-playing item
						// as the service.
						if (index == -1 || !AudioItem.areSame(
								currentList.getItem(index),
								audioService.getCurrentItem())) {
							// Find the track.
							AudioItem item = audioService.getCurrentItem();
							index = -1;
							if (item != null) {
								index = newPlaylist.indexOf(item);
								if (index == -1) {
									index = newPlaylist.indexOfUri(item.uri);
								}
							}
						}

						// A position found in the new list becomes its current index, and the
						// service's playback state is copied so the rows show the right state.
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
	}

	/**
	 * Reflects player broadcasts in the controls; all of them are ignored unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// A state name that is not a PlaybackState constant makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						stateName);

				switch (state) {
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseVisibility(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayPauseVisibility(false);

						if (progressBlinker != null) {
							progressBlinker.start();
						}

						break;
					// Stopped resets the seek bar and time, stops the flashing and clears the
					// title unless it already shows the "no track" text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;
					// Preparing shows the new title and the pause button at once, with the
					// position reset to zero.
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

						setCurrentTimeText("0:00");

						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their play markers follow the
				// player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				int pos;

				if (seekBar != null) {
					pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Empty text shows "no track"; while stopped, non-empty text blanks the title
				// unless it already reads "no track".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Error messages from the player replace the track title.
				String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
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
}
