/*
 * Runs the screen for one radio playlist: it builds or loads the playlist, lists it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService, with
 * AudioCacheService bound alongside for download and cache actions. The playlist object is shared
 * with the service, and most handlers first check isPlaylistActive so the controls react only
 * while the service holds this same list. Loading, expanding and saving go through
 * Radio194790_PlaylistManager, whose results come back as local broadcasts. onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters them.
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

public class Radio194790 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean enabledByDefault = true;

	/**
	 * Keys in the getPlayerPreferences file. The stored values are enum names read back with
	 * valueOf, so renaming a RepeatMode or ShuffleMode constant makes an old saved value throw
	 * IllegalArgumentException on the next read.
	 */
	private final String repeatModeKey = "REPEAT_MODE";
	private final String shuffleModeKey = "PLAYLIST_MODE";

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
	 */
	static private AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
	 * and the Stopped handling compares it with the no_track string before blanking the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; nearly every playback path
	 * returns early while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set in cacheConnection. While it is null, cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Cancelled and dropped in onStop, so any reconciliation still running stops when the screen
	 * leaves view.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The fields from here down to trackInfoDescription hold the text shown in the track info
	 * dialog. They are saved and restored across recreation so the dialog comes back with the same
	 * content and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress. It is saved under "GettingTrackInfo", and
	 * onPrepareDialog(3) starts the lookup for it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Uri of the last stream whose info lookup returned nothing. It is written from the
	 * TrackInfoTask callback, which may run on another thread, hence volatile.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist comes from Radio194790_PlaylistManager (load or expand) rather than
	 * straight from resources. onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
	 */
	private boolean pauseOnLeave;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 until onCreate picks StationNames.getDefaultIndex. The share paths fall back to this
	 * station's name.
	 */
	int stationIndex = -1;
	/**
	 * Request code (1, 2 or 3) and playlist position of a ringtone action that is waiting on a
	 * permission. -1 means none is waiting, and every accept, deny or cancel path resets both
	 * fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh indicator should start but the menu item doesn't exist yet.
	 * onCreateOptionsMenu starts it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track info dialog is open. It is saved across recreation so onPrepareDialog
	 * refills the dialog.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoader pendingConnection;
	private SeekBar progressSeekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Starting colours only. applyThemeColors replaces both during onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
	 * blocks a second bindService while one is still pending, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * playerConnection or refreshPlaybackUi runs first with both a playlist and a service plays it
	 * and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Bind callback for AudioService. It takes the service from the binder, refreshes the
	 * controls, then either hands this playlist to the service or adopts the service's own copy,
	 * and finally runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				// A service already paused on this list restarts the blink so the elapsed time
				// flashes as it does on a live pause.
				if (isPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			if (playlist != null) {
				if (audioService != null) {
					Playlist temp = audioService.getPlaylist();
					// A service with no playlist, or an empty one, gets ours without auto-start.
					if ((temp == null) || (temp.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.isSamePlaylist(temp)) {
						playlist = temp;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						RecyclerView recyclerView = Radio194790.this.recyclerView;
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}

					// An explicit track index wins over autoPlayPending, which plays track 0. Both
					// are cleared, so auto-play happens once per connection.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		// Only the flag is cleared. audioService keeps its old reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Bind callback for AudioCacheService. setCurrentFile runs before mergeAndDeleteCache so the
	 * per-screen cache file is merged into the file just made current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio194790_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropped together with the binding.
			pendingConnection = null;
		}
	};

	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// blinkVisible is applied and then flipped. It starts false, so the first tick hides the
		// text, the second shows it, and so on.
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and elapsed-time text from the service position. It reposts itself
	 * every 1000 ms only while isPlaying is true, so it stops on pause or stop and
	 * refreshPlaybackUi must post it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (progressSeekBar != null) {
				int currentPosition = audioService.getPosition();
				// A position of -1 means the service has no position yet, so the text falls back
				// to "0:00".
				if (currentPosition != -1) {
					progressSeekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					progressSeekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					progressSeekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}

			// Without a seek bar only the text is updated, and the next tick is posted on the time
			// view instead.
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				setTimeText(TimeFormatter.format(currentPosition));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Builds the share text for an item: the title, then album, artist and year in brackets,
     * skipping empty parts, then the uri when hasShareableUri is true. For example, title "Song",
     * no album, artist "X" and year "1999" give "Song (X, 1999)". An item without a title falls
     * back to its uri. The result is always passed through the listening_to string, even when the
     * description is empty.
     */
    private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription = title + " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) {
							trackDescription += ", " + artist;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasArtist) {
						trackDescription += artist;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					trackDescription = title;
				}

				// The uri is joined with a space only when some text came before it.
				if (item.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				String filename = item.uri;
				if ((filename != null) && (filename.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Final permission step for the ringtone, notification and alarm actions, run after
	 * WRITE_SETTINGS is known to be granted. The type and position are stored first because the
	 * dialog listeners and onRequestPermissionsResult read them back later. The request ids 1, 2
	 * and 3 match the context menu groups and the cases in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestId, int position) {
		pendingRingtoneType = requestId;
		pendingTrackIndex = position;

		int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a confirm dialog explains why the permission is needed.
			// Only the positive button goes on to the system request, and the pending fields are
			// used as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio194790.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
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
				String ringtone = getString(R.string.file_save_permission_request);
				showConfirmDialog(ringtone, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		} else {
			// With storage access already granted, the request id maps straight to a
			// RingtoneManager type, and the pending fields are cleared because no callback will
			// follow.
			switch (requestId) {
				case 1: {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
	 * milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers a fresh expand.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.LOAD", null, this, Radio194790_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194790_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Completes a stream info lookup. The loader and pending item are cleared at once so a state
	 * save no longer restarts the lookup. The dialog work is posted to the handler because the
	 * callback may not run on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// The identity test treats only the StreamInfo.empty() instance, or null, as
					// no data. Otherwise the title gets the current song appended after a blank
					// line, and the listener statistics are joined one per line.
					if ((result != null) && (result != StreamInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						String info = result.getSongTitle();
						trackInfoTitle = ((info.length() > 0) ? item.title + newLine + newLine + info : item.title);
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream entries have no artist, album or year, so these are blanked and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the order mode to this activity's playlist and to the service's playlist, which may
	 * be a different object, then persists it with commit, which writes synchronously. The toast
	 * appears only for non-empty text, so the options menu passes null and the shuffle button
	 * passes a message.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = shuffleModeKey;
				editor.putString(key, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistOrder for the repeat mode, except the service gets it through
	 * setRepeatMode rather than a field write.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = repeatModeKey;
				editor.putString(key, repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the `which` argument. Dismissing
	 * the dialog with back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The pause button shows only when the caller reports playing and the service holds this
	 * playlist. In every other case the play button shows, so another list's playback never shows
	 * here as playing. Missing button references are looked up on demand.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isPlaylistActive()) {
			playing = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadUrl. With lastBadUrl null, any
	 * non-null uri counts as new; with lastBadUrl "u", only "u" is rejected.
	 */
	private boolean isNewBadUrl(String badUrl) {
		boolean isNew = false;
		if ((badUrl != null) && (!badUrl.equals(lastBadUrl))) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * The view is cached on first use. onStop leaves it set, so later calls reuse it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Step before requestRingtonePermission when the system write-settings permission is missing.
	 * Accepting opens the system screen for this package with request code 50.
	 * onActivityResult(50) then resumes the ringtone flow from the stored pending fields, and
	 * dismissing or refusing clears them.
	 */
	private void requestWriteSettingsPermission(int requestId, int position) {
		pendingRingtoneType = requestId;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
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

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Reuses one Toast, so rapid taps replace the message instead of queuing several toasts.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 means no swatch was supplied, and the text colour of the toolbar theme
	 * is used instead. If the theme attribute is also unset, themeColor keeps its previous value.
	 * tintColor starts as themeColor and becomes the theme accent when a toolbar theme exists.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context background = ThemeUtils.getThemedContext(this, theme);
				themeColor = ThemeUtils.getTextColor(background);
			}
		} else {
			themeColor = swatchColor;
		}
		tintColor = themeColor;

		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context background = ThemeUtils.getThemedContext(this, theme);
			tintColor = ThemeUtils.getAccentColor(background, themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid item, not a
	 * live stream, and telephony present for the ringtone type. Each failure shows its own toast.
	 * On success the work goes to SetRingtoneService, which gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtone(int position, int requestedType) {
		String externalStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(requestedType)), Toast.LENGTH_LONG).show();
					} else {
						if ((!hasTelephony()) && (requestedType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", requestedType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(requestedType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current before anything else, so the playlist index moves even when no
	 * service is bound yet. The item is taken from the adapter, so recyclerView must already have
	 * one. If a service exists, it gets this playlist and a play intent with TRACK_INDEX.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView recyclerView = Radio194790.this.recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if ((item == null) || (audioService == null)) {
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
		startService(intent);
		// Dropping the cached title view makes refreshPlaybackUi, which sets the title only when
		// this reference is null, write the new track's title.
		trackTitleView = null;
		// When unbound, the same play intent is used to bind, and playerConnection refreshes the
		// controls once connected.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still survives a
	 * recreation.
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
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int titleresid;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				titleresid = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				titleresid = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				titleresid = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(titleresid);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(position)) {
			final int GROUP_RINGTONE = 1;
			final int GROUP_NOTIFICATION = 2;
			final int GROUP_ALARM = 3;
			final int GROUP_SHARE = 4;
			final int GROUP_TRACK_INFO = 6;

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Radio".toLowerCase()) + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager service. The
	 * builder's result is placed in the manager with setCurrentPlaylist before the service starts,
	 * and the intent carries the four array ids. SAVE_AFTER_EXPANDING makes the manager write the
	 * JSON file afterwards. The result arrives as PLAYLIST_EXPANDED, which stops the refresh
	 * indicator started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194790_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194790/radio_playlist_586937_236164_194790";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrderMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = (getClass().getName());
		Radio194790_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194790_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194790_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194790_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194790_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194790_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. The list then
	 * scrolls to the "listIndex" saved by savePlaybackState, defaulting to 0. Pending auto-play
	 * waits here while no service is bound, so playerConnection can run it later.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194790);
			recyclerView.setAdapter(adapter);
		} else {
			RecyclerView recyclerView = Radio194790.this.recyclerView;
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
		
		if (playlist != null) {
			if (audioService == null) {
				return;
			}

			if (autoPlayTrackIndex >= 0) {
				Playlist temp = audioService.getPlaylist();
				boolean isSameList = playlist.isSamePlaylist(temp);
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so it never interrupts something already playing this list.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				Playlist temp = audioService.getPlaylist();
				boolean isSameList = playlist.isSamePlaylist(temp);
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			// Reached only with a bound service, and clears the flag whether or not playback was
			// started.
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding the repeat and order modes. It is separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority: the saved preference, then this playlist's mode, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrderMode() {
		String savedMode = getPlayerPreferences().getString(shuffleModeKey, null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode =  audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible and the call
	 * returns -1, together with the playlist's playback state and current index. Called from
	 * onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True only when both a service and a playlist exist and Playlist.isSamePlaylist matches this
	 * list against the service's.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23. Earlier versions grant the permission at
	 * install, so true is returned there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Starts the refresh indicator now, or remembers to start it once the menu item exists.
	private void updateRefreshMenu() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}

	/**
	 * Counterpart of updateRefreshMenu; it also clears the deferred-start flag.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when
	 * trackTitleView is null, so that reference also marks whether the title is current; playTrack
	 * and onStop clear it. removeCallbacks before postDelayed keeps at most one progress update
	 * pending.
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist, not the intent, so
	 * it must be set before startService. The result arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.SAVE", null, this, Radio194790_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194790_playlist.json");
		Radio194790_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newList) {
		// With no service playlist, newList is handed over unchanged.
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// A service list that is not identical to ours and not the same playlist as
				// newList keeps its own list, and the method returns before setPlaylist.
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's current index is kept only if the item at that index is still
					// the service's current item. Otherwise the item is searched in newList by
					// value and then by uri, so a track that moved from index 3 to index 5 stays
					// current at 5.
					int position = serviceList.getCurrentIndex();
					if ((position == -1) || (!AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem()))) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = newList.indexOf(audioItem);
							if (position == -1) {
								position = newList.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				// The service's state is copied onto the incoming list, so rows show the right
				// playing or paused marker.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194790_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names read from a resource array.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access is now granted and an action is pending, the flow continues with the storage
	 * permission step; otherwise the pending action is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
						requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// Play resumes at the playlist's current index and sends PLAYER_TYPE 3 with the intent.
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = 0;
			if (playlist != null) {
				trackIndex = playlist.getCurrentIndex();
			}
			int position = trackIndex;
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// Previous and next go through the service when it holds this list. Otherwise only the
			// local current index moves and the rows are redrawn, so nothing starts playing.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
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
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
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
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode order = getPlaylistOrderMode();

			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (order == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Decodes the row context menu: the item id is the playlist position and the group id selects
	 * the action. A handled group that breaks out of the switch, for example a disabled feature,
	 * still returns true at the end. Only unknown groups and id -1 reach the superclass.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();

		switch (groupId) {
			// Groups 1 to 3 first ensure system write-settings access and then storage access. The
			// group number is passed on as the permission request code.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			}
			// Sharing builds a plain-text SEND intent from describeTrack, falling back to the
			// station name.
			case 4: {
				if (shareEnabled) {
					String message = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							message = describeTrack(item);
							if (message.length() == 0) {
								message = StationNames.getName(this, stationIndex);
								message = getString(R.string.listening_to, message);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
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
			}
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						// The dialog is opened with the item stored first, because
						// onPrepareDialog(3) reads pendingTrackItem to choose and start the
						// lookup.
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				return true;
			}
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
						Intent intent;
						// Separate IdGenerator values are used as request codes for the play and
						// load PendingIntents, so each one stays distinct instead of being matched
						// to an existing PendingIntent.
						int intentId = IdGenerator.next();

						Playlist currentList = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentList != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194790_PlaylistManager.getPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that reloads this screen's
						// playlist file, and the whole intent is wrapped as pendingPlay for the
						// cache service to fire after the download.
						intent = Radio194790_PlaylistManager.createLoadIntent(this, "Radio194790_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, intentId, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service is called directly. Otherwise the same request
							// is sent as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					// Queues a plain download; live streams and items that are not downloadable
					// are skipped.
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.uri);
						} else {
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause and stop act only on the row that is current in the service's copy of this
				// list; any other row returns true without doing anything.
				if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()) || (!playlist.isCurrentIndex(itemId)))) {
					return true;
				}

				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case 17: {
				if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()) || (!playlist.isCurrentIndex(itemId)))) {
					return true;
				}

				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			// Resets saved progress to 0 for the row's uri, stopping playback first when that row
			// is the one playing. The rows are redrawn only when something changed.
			case 18: {
				if ((audioService == null) || (playlist == null)) {
					return true;
				}

				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				boolean needsUpdate = false;
				if (isCurrent) {
					needsUpdate = true;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
				} else {
					if (audioCacheService != null) {
						needsUpdate = true;
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
				}
				if (needsUpdate) {
					RecyclerView recyclerView = Radio194790.this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, and restores track
	 * info state after a recreation. It then obtains a playlist in one of three ways: loading the
	 * saved file, building from resources, or waiting for a manager operation already running.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local flag, separate from the field. It also becomes true when a lookup was in flight,
		// and it feeds the maxAge choice below.
		boolean showingTrackInfo = false;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194790_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(ViewStub.GONE);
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

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			AudioItem pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			this.pendingTrackItem = pendingTrackItem;
			// A lookup that was in progress counts as the dialog being open.
			if (this.pendingTrackItem != null) {
				showingTrackInfo = true;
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

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation doesn't replay the
		// track.
		if ((intent != null) && (savedInstanceState == null)) {
			int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrackIndex = trackIndex;

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file and any
		// other playlist is built from resources at once. When it is busy, onCreate only
		// recomputes the flags and shows the indicator during an expand, leaving the broadcast to
		// deliver the playlist.
		if (!Radio194790_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194790_track_types, R.array.Radio194790_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. When the track info dialog was open or a lookup was
				// pending before recreation, 0 is passed instead.
				long maxAge = 86400000;
				if ((this.showingTrackInfo) || (showingTrackInfo)) {
					maxAge = 0;
				}
				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194790/radio_playlist_586937_236164_194790";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio194790_track_files, R.array.Radio194790_track_titles, R.array.Radio194790_track_descriptions, R.array.Radio194790_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistOrderMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = (getClass().getName());
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194790_track_types, R.array.Radio194790_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio194790_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// -1 asks for colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress dialog shown during a lookup.
	 * Closing dialog 2 either way clears showingTrackInfo, so it isn't restored later.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
				       .setView(trackInfoView)
					   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   showingTrackInfo = false;
						   }
					   }).setOnCancelListener(new DialogInterface.OnCancelListener() {
						   public void onCancel(DialogInterface dialog) {
							   showingTrackInfo = false;
						   }
					   });
				return builder.create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets the item,
				// so no later callback shows the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(dialogId);
	}

	/**
	 * The refresh item exists only for expandable playlists. If a refresh started before the menu
	 * was built, refreshInProgress is still set and the indicator starts here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text comes from the service's now-playing text when it has a track, then from the
	 * playlist's current item, then from the station name. The shuffle items leave handled false,
	 * so the superclass also sees them.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int menuItemId = menuItem.getItemId();
		switch (menuItemId) {
			case R.id.share: {
				String shareText = "";

				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String track = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a track name.
					if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, track);
					}
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && (item.hasShareableUri())) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
                        shareText = shareText + item.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item = playlist.getCurrentItem();
					shareText = describeTrack(item);
				}

				String share = shareText;
				if (share.length() == 0) {
					share = StationNames.getName(this, stationIndex);
					share = getString(R.string.listening_to, share);
				}
				String text = share;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistOrder(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistOrder(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			// The list position is saved before expanding, so refreshPlaylistAdapter can scroll
			// back to it once the expanded list arrives.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	protected void onPause() {
		super.onPause();
		savePlaybackState();
		pauseOnLeave = false;
	}

	/**
	 * Dialog 2 is refilled from the track info fields on every show. Each section's heading, line
	 * and text are hidden together when its value is empty. Dialog 3 starts the lookup for
	 * pendingTrackItem.
	 */
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case 2: {
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView == null) {
					return;
				}

				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the new text has been laid out.
							scrollview.post(new Runnable() {
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				// Without an item there is nothing to look up. The dialog is removed in a posted
				// runnable, which runs after this prepare call returns.
				if (pendingTrackItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}

				final AudioItem item = pendingTrackItem;
				boolean isStream = item.type.isLiveStream();
				// A stream is queried over the network unless its uri is the last one that failed,
				// in which case the empty result is shown at once without a query.
				if (isStream) {
					if (isNewBadUrl(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamInfo result) {
								String badUrl = null;
								// The check is an identity comparison, so only the instance
								// returned by StreamInfo.empty() counts as empty. Success sets
								// lastBadUrl to null, so a later request for that uri queries the
								// network again.
								if ((result == null) || (result == StreamInfo.empty())) {
									badUrl = item.uri;
								}
								lastBadUrl = badUrl;
								showTrackInfo(item, result);
							}
						};

						TrackInfoTask ret = new StreamInfoTask(callback);
						trackInfoLoader = ret;
						trackInfoLoader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// For files the StreamInfo result is not used: once the task finishes, the
					// dialog shows the item's own title, album, artist, year and description.
					pendingTrackItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						public void onTrackInfo(StreamInfo trackInfo) {
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask ret = new AssetInfoTask(callback);
						trackInfoLoader = ret;
						try {
							String relativePath = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// A non-empty playlist folder is prefixed, so folder "music" and uri
							// "a.mp3" open "music/a.mp3" from the assets.
							String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + relativePath : relativePath;
							AssetFileDescriptor afd = getAssets().openFd(path);
							ret.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
							}
							return;
						}
					} else {
						RemoteInfoTask ret = new RemoteInfoTask(callback);
						trackInfoLoader = ret;
						ret.execute(new String[]{item.uri});
					}
				}
				break;
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the context menu groups and are used with the stored track
	 * position. Pending fields are cleared afterwards for every result, including a denial.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable playlist, the manager's last status decides the next step:
	 * EXPANDED expands again, and SAVED reloads the file if it is under 24 hours old.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio194790_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylistFile(maxAge);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is going away for a configuration change.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		pauseOnLeave = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The dialog's scroll offset is captured only
	 * while it is showing; otherwise the last stored value is saved.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with a START intent carrying PLAYER_TYPE 3, unless a bind is
	 * already pending. Each receiver is registered only when its field is null, matching the
	 * unregister and reset in onStop. The closing refreshPlaybackUi does nothing until the service
	 * is connected.
	 */
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	protected void onStop() {
		super.onStop();

		// The playlist file is written only when the manager is not already saving or expanding.
		if ((playlistExpandable) && (!Radio194790_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// Pending progress updates and the blink are stopped, and the time view is made visible so
		// it isn't left hidden by a blink.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Cleared so the next refreshPlaybackUi writes the title again and the seek bar is looked
		// up afresh.
		trackTitleView = null;
		progressSeekBar = null;
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		hideRefreshMenu();
	}

	/**
	 * A color of -1 leaves the controls background unchanged, while textColor is always passed to
	 * applyThemeColors, which treats -1 as use-the-theme.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles cache records with the files on disk and with what the service is playing, then
	 * redraws the rows if anything changed. The activity field must be set before execute, because
	 * doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio194790 activity;

		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different playlist, items are compared with AudioItem.empty() instead
					// of the service's current item.
					AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					boolean isCurrentItem;
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++) {
						// The loop stops early once the task is cancelled, as onStop does.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							isCurrentItem = item.isSameAs(audioItem);
							if (activity.audioCacheService.hasItem(from)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
								// A record marked downloaded whose file is missing is unmarked. A
								// record in DOWNLOADED state without the flag gets the flag if the
								// file exists and is reset to NONE if not.
								if (cacheItem.downloaded) {
									boolean fileExists = (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(from, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setDownloaded(from, true);
									} else {
										activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are re-enqueued only when NetworkState allows
								// downloads. A PLAYING or STREAMING record on anything but the
								// service's current item becomes STOPPED.
								if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isCurrent || !isCurrentItem) {
										activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (isCurrent) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
											updated = true;
										} else {
											activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
											updated = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service, only the file-existence checks run.
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (activity.audioCacheService.hasItem(from)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
								if (cacheItem.downloaded) {
									boolean fileExists = (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(from, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setDownloaded(from, true);
									} else {
										activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return (updated) ? Boolean.TRUE : Boolean.FALSE;
		}

		protected final void onCancelled() {
		}

		/**
		 * A cancelled task leaves the list alone; otherwise rows are redrawn only when a record
		 * changed.
		 */
		protected final void onPostExecute(Object result) {
			boolean updated = ((Boolean) result).booleanValue();
			if (isCancelled()) {
				return;
			}
			if (updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
				switch (currentState) {
					// Paused shows the play button and starts blinking. Playing and Preparing stop
					// the blink and show the time view. Preparing and Stopped reset the position
					// to 0:00.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					case Stopped: {
						if (progressSeekBar == null) {
							progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (timeCurrentView != null)) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// Every state change redraws the rows so the per-row playback marker follows it.
				RecyclerView recyclerView = Radio194790.this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					// SEEK_POSITION defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While the service is stopped, new
				// text blanks the title unless it already shows the placeholder.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED replace this activity's playlist
	 * with the manager's current one, NOT_LOADED falls back to an expand, and ERROR stops the
	 * refresh indicator only for a failed expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced below. It can be true
				// only when audioService is non-null, which keeps the setPlaylist call further
				// down from running without a service.
				boolean isSameList = false;
				if (audioService != null) {
					isSameList = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Every load applies the saved repeat mode (OFF when none is saved) and the current
				// order mode, whatever the loaded file held.
				String savedRepeat = getPlayerPreferences().getString(repeatModeKey, null);
				Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();

				Playlist temp = Radio194790_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);

					// The service is synced before the adapter is refreshed, so any pending
					// auto-play sees the service's updated list.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// The loaded list is written back, saving the modes just applied.
					savePlaylistFile();

					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null) {
						// A service paused on this list starts the blink, as playerConnection
						// does.
						if (isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameList = false;
				if (audioService != null) {
					isSameList = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// An expanded list always starts with repeat OFF, unlike a loaded one, which takes
				// the saved repeat mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();

				Playlist temp = Radio194790_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
			} else if ("com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus. ERROR_LOADING
					// and ERROR_SAVING leave the screen unchanged.
					PlaylistStatus statusObj = PlaylistStatus.valueOf(errorStatus);
					switch (statusObj) {
						case ERROR_EXPANDING: {
							hideRefreshMenu();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
