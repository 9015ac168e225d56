/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService handling downloads and cache state. onStart binds
 * both services and registers local receivers for playback state, ringtone results and playlist
 * manager events, and onStop undoes each of these. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Radio195543_PlaylistManager; its
 * broadcasts swap in the new playlist, sync it to the service and rebuild the list. Row context
 * menus lead to track info dialogs, ringtone setting behind a write-settings then storage
 * permission chain, downloads and sharing. The control bar buttons send play, pause, stop,
 * previous and next intents to the service.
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

import com.renbelix.narodnamuzika.AudioService.PlaybackState;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row click listener and context menu listener for PlaylistAdapter, and
 * the click listener for the control bar buttons, so all three kinds of callback arrive in this
 * class.
 */
public class Radio195543 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/*
	 * Station index for StationNames
	 */
	int stationIndex = -1;
	/**
	 * Background colour last taken from onToolbarSwatchReady; it is also painted onto the music
	 * controls bar there.
	 */
	private int toolbarColor;
	/**
	 * Tint for the control icons and text; applyToolbarColors replaces this start value with the
	 * toolbar theme's text colour or the colour passed in from the swatch.
	 */
	private int primaryTextColor = 0xdfffffff;
	/**
	 * Accent colour derived from the toolbar theme in applyToolbarColors, falling back to
	 * primaryTextColor when the theme attribute is missing.
	 */
	private int secondaryTextColor = 0xdfffffff;
	/*
	 * UI
	 */
	private TextView trackTitleView;
	/**
	 * Found lazily by setCurrentTimeText; it is also the view whose visibility the blinker toggles
	 * and one of the two views progressRunnable is posted on.
	 */
	private TextView currentTimeView;
	/**
	 * The play and pause buttons are looked up lazily, because updatePlayPauseButtons can run
	 * before onCreate has cached them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The stop button is only wired for clicks; it is never shown or hidden.
	 */
	private ImageButton stopButton;
	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver, and set back to null in
	 * onStop, so progressRunnable usually takes its branch for a null seekBar.
	 */
	private SeekBar seekBar;
	/**
	 * Protected so CacheSyncTask can reach the adapter through its radio field and refresh rows
	 * after a cache pass.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used both to restore the scroll position in setupPlaylistView and to read the first fully
	 * visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;
	/*
	 * Status
	 */
	private String statusText;
	/**
	 * True while the track info dialog is open; it is saved across recreation so onPrepareDialog
	 * refills the dialog, and in onCreate it sets the playlist load age limit to zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/*
	 * Audio service
	 */
	private AudioService audioService;
	/**
	 * Bound is set by onServiceConnected; Binding is set the moment bindService is called, so
	 * onStart does not bind a second time while a connection is still pending. onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Cache service taken from its binder; when it is null the context menu handlers fall back to
	 * starting AudioCacheService with intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Tracks the cache service binding so onStart binds it once and onStop unbinds it only when
	 * bound.
	 */
	private boolean cacheBound;
	private CacheLoader mediaTask;
	/**
	 * Receivers are created and registered in onStart only when null, and unregistered and nulled
	 * in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Every receiver here is registered through this LocalBroadcastManager, so only broadcasts
	 * sent through it within the app reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/*
	 * Audio service saved state
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/*
	 * UI state saved while waiting for service
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or setupPlaylistView first runs with both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/*
	 * Save/load state
	 */
	private Playlist playlist;
	/**
	 * One Toast instance reused by showToast, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/*
	 * Option menu items
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner should be running but the menu item did not exist yet;
	 * onCreateOptionsMenu starts it once the item is inflated, and the flag survives recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource track lists need the playlist manager to load or expand them;
	 * onRestart and onStop only touch the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When true the share item is pinned to the toolbar with an icon, otherwise it is removed from
	 * the menu.
	 */
	private boolean showShareAction = true;
	/*
	 * Context menu behavior
	 */
	private boolean ringtoneAllowed = false;
	/**
	 * The ringtone, notification and alarm flags decide which items onCreateItemContextMenu adds
	 * and are checked again in onContextItemSelected before any permission request.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Allows the per-row share item in the context menu.
	 */
	private boolean shareAllowed = true;
	/**
	 * 1, 2 or 3 for ringtone, notification or alarm, the same numbers as the context menu group
	 * ids; -1 when no permission request is in progress.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist row the pending ringtone request applies to, -1 when none; it must outlive the
	 * system permission screen, whose result callback carries only the request code.
	 */
	private int pendingPosition = -1;
	/*
	 * Track info dialog and asynctask
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the two managed dialogs: the finished info dialog and the progress dialog shown
	 * while info is fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Root view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; saved under GettingTrackInfo so a fetch cut off by
	 * recreation is started again when the progress dialog is prepared.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last error text passed to the stream info listener's onError; volatile because that callback
	 * may run off the main thread, and saved under LastBad7Html across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Returns false for null or for a string equal to lastBadHtml, true otherwise; onPrepareDialog
	 * uses the result to choose between fetching live stream info and showing empty info at once.
	 */
	private boolean isNewErrorHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Entry point for info task results and the asset failure path. It clears the task and pending
	 * track immediately, then posts the dialog work to handler, which runs on the thread that
	 * built the activity, so the dialog calls happen there.
	 */
	private void showTrackInfo(AudioItem track, final StreamInfo trackInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		final AudioItem item = track;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The empty case is detected by reference against what StreamInfo.empty()
					// returns; when it matches, or info is null, only the item title is shown and
					// the status block stays empty.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String LF = System.getProperty("line.separator");
						String title;
						// Builds five lines joined by the platform line separator: online or
						// offline (any nonzero status counts as online), current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						String body = getString(trackInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ LF
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
									trackInfo.uniqueListeners)
								+ LF
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ LF
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ LF
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
						// When the stream reports a song, it goes under the item title after a
						// blank line; for an item titled "Radio" and song "Tune" the title is
						// "Radio", two separators, then "Tune".
						title = trackInfo.getSongTitle().length() > 0
								? item.title + LF + LF + trackInfo.getSongTitle()
								: item.title;
						trackInfoTitle = title;
						shoutcast = body;
					} else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are blanked for this flow, so onPrepareDialog hides
					// their rows; only title, the status block and the item description can
					// appear.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Starts each fresh dialog at the top; onSaveInstanceState captures any later
					// scrolling.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Must come after the fields are set, because onPrepareDialog reads them to
					// fill the dialog.
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/*
	 * Cache sync
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Static, so shared by every instance of this activity.
	 */
	private static boolean enabled = true;
	/**
	 * Static checker used by isParentReachable, shared across instances so its state is kept
	 * between them.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created with the activity, so runnables posted here run on the main thread that dialogs must
	 * be touched from.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read once at the end of onCreate.
	 */
	private int displayRotation = -1;
	/*
	 * BroadcastReceivers
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Receives load, expand, save and error broadcasts from the playlist manager service started
	 * by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Row taps start that row's track; a negative position, such as RecyclerView's NO_POSITION of
	 * -1, is ignored.
	 */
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
	 * The request code doubles as the sound type selector, 1 ringtone, 2 notification, 3 alarm; it
	 * is stored with the position first so onRequestPermissionsResult or the dialog can finish the
	 * job later.
	 */
	private void requestStoragePermission(int permissionRequestCode, int position) {
		pendingPermissionType = permissionRequestCode;
		pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage permission the flow either explains first or asks directly; the
		// sound is then set from onRequestPermissionsResult rather than here.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Honor Android recommendation to show an educational dialog:
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// The same listener serves both buttons; the positive button launches the system
				// request with the stored code, while the negative button or a cancel clears the
				// pending state so a stale position is never reused.
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// BUTTON1 and BUTTON2 are the older names of the positive and negative
							// button values.
							case DialogInterface.BUTTON1:
								ActivityCompat.requestPermissions(
										Radio195543.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON2:
							default:
								pendingPermissionType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPosition = -1;
					}
				});
				// Returns here because the outcome arrives only after the user answers the
				// explanation dialog.
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// Permission already granted, proceed:
			switch (permissionRequestCode) {
				case 1:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver, and the age
	 * limit goes along as MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.LOAD", null, this,
										Radio195543_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195543_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the shuffle mode to the local playlist, to the service's playlist when there is one,
	 * and to PLAYLIST_MODE in app preferences, which getPlaylistMode reads first next time; commit
	 * writes synchronously.
	 */
	private void setPlaylistMode(final ShuffleMode playlistMode, String toast) {

		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = playlistMode;
			}
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// A null or empty toast text changes the mode silently, as the options menu items do.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through its own setRepeatMode;
	 * REPEAT_MODE is read back when a loaded playlist arrives.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, String toast) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Builds an OK/Cancel dialog that passes both buttons to one listener, which tells them apart
	 * by the button value; a back press or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog confirmDialog;
		android.support.v7.app.AlertDialog.Builder confirmDialogBuilder;

		confirmDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		confirmDialogBuilder.setMessage(message)
				.setPositiveButton(R.string.ok, clickListener)
				.setNegativeButton(R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		confirmDialog = confirmDialogBuilder.create();
		confirmDialog.show();
	}

	/**
	 * Exactly one of play and pause is visible once both are found: pause only when playback is
	 * running and the service holds this activity's playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean myPlaylistIsPlaying = false;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			myPlaylistIsPlaying = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (myPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (myPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both the service and the local playlist exist and isSamePlaylist matches
	 * them; it does not check whether audio is actually playing, so callers pair it with isPlaying
	 * or the playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {

		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the local current index first, then stops if the adapter has no item at that position.
	 * Without a service nothing is played, so a tap before the service connects only moves the
	 * selection.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// Player type 3 is the same value sent as PLAYER_TYPE in the play button and onStart
			// intents.
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes requestRefreshPlaybackUi call setTrackTitle again,
			// since it only sets the title when this reference is null.
			trackTitleView = null;

			// audioService can still be set after onStop has unbound, so this binds again with the
			// play intent; onServiceConnected then refreshes the UI instead of this branch.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				requestRefreshPlaybackUi();
			}
		}

	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the scroll position
	 * stored as listIndex by savePlaybackState (0 when absent), then handles any pending
	 * auto-play.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio195543));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// && binds tighter than ||, so a track auto-plays when the service is stopped, or when
			// it is paused on a different playlist; a paused service on this playlist is left
			// alone, and the request is dropped either way.
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track this only starts the first track when autoPlayPending
				// is set.
				if (!autoPlayPending) {
					return;
				}
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * App-wide preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private file used for listIndex and playback state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Priority is the saved preference, then the local playlist's mode, then the service's, then
	 * SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode playlistMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistMode = ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Before API 23 the write-settings permission has no runtime check, so the method reports it
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request, then after confirmation opens the system write-settings screen
	 * for this package with request code 50; onActivityResult picks up from there and continues
	 * with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int position) {

		pendingPermissionType = permissionRequestCode;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON1:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON2:
					default:
						pendingPermissionType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none, which hides and refuses the ringtone option on such devices.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Each menu item's group id names the action and its item id carries the playlist position,
	 * which onContextItemSelected reads back; an invalid position or missing playlist adds no
	 * items at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);

		// The info item is added only when the row has an item; otherwise the header falls back to
		// a generic title.
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item also needs phone service, matching the check repeated in
		// setAsRingtoneOrSound.
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Checks run in order, mounted external storage, a playlist, an item at the position, not a
	 * live stream, phone service for ringtones, each failure showing a long toast and returning;
	 * the work itself goes to SetRingtoneService with the item, playlist folder and type.
	 */
	private void setAsRingtoneOrSound(int position, int type) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message;
			message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent intent;
		intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeLabel(int type) {

		int typeLabelStringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabelStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabelStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabelStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeLabelStringId);
	}

	/**
	 * Lower-cases the fixed word and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The item id holds the track position and the group id the action, as set up in
	 * onCreateItemContextMenu; an id of -1 is not one of this activity's row items and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;

		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();
		switch (group) {
			// Only records the track and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrack = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// The write-settings permission is checked before the storage permission, because
			// requestStoragePermission sets the sound directly once storage is granted.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause is sent only when the service holds this playlist and the chosen row is its
			// current track; any other row does nothing.
			case 16:
				if (audioService != null) {
					boolean playingCurrentTrack = false;
					if (playlist != null) {
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						playingCurrentTrack = playlistIsPlaying && playlist.isCurrentIndex(trackIndex);
					}
					if (playingCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Download-then-play: the PLAY intent for AudioService is wrapped in a PendingIntent
			// the cache service fires on completion, carrying the track index, player type,
			// playlist id, manager prefix, title and a pending load intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					boolean isPlayable = audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream();
					if (isPlayable) {
						// Fresh request codes from IdGenerator keep each PendingIntent distinct,
						// since two with equal intents and equal codes would resolve to the same
						// one.
						int requestCode = IdGenerator.next();

						// AudioService completion intent
						Intent completionIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
								this, AudioService.class);
						completionIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
						completionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							completionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
									playlist.id);
						}
						completionIntent.putExtra(
								"com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio195543_PlaylistManager.getPrefix());

						final String title = audioItem.title;
						if (title != null && !title.isEmpty()) {
							completionIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}

						// AudioService load intent
						Intent loadIntent = Radio195543_PlaylistManager.createLoadIntent(
								this, "Radio195543_playlist.json");
						completionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Pending Intent for download notification
						PendingIntent pendingIntent =
								PendingIntent.getService(this, requestCode,
								completionIntent, 0);
						// Stops with an error toast if no PendingIntent came back, before any
						// download is asked for.
						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise an explicit DOWNLOAD
						// intent with AUTOPLAY true starts it with the same PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true,
									pendingIntent);
						} else {
							intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Queues a download without auto-play, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					boolean isPlayable = audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream();
					if (isPlayable) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the item is left untouched.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stop follows the same current-track check as pause.
			case 17:
				if (audioService != null) {
					boolean playingCurrentTrack = false;
					if (playlist != null) {
						boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						playingCurrentTrack = playlistIsPlaying && playlist.isCurrentIndex(trackIndex);
					}
					if (playingCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Resets the row's saved cache progress to zero, stopping playback first if it is the
			// current track, then redraws the list; it returns true itself, skipping the shared
			// return below.
			case 18:
				boolean updatePlaylistUi = false;
				if (audioService != null && playlist != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingCurrentTrack = playlistIsPlaying && playlist.isCurrentIndex(trackIndex);
					if (playingCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						updatePlaylistUi = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						updatePlaylistUi = true;
					}
					if (updatePlaylistUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file through the bound service, or with a DELETE intent when not
			// bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Shares the row's description as plain text through the system chooser, falling back
			// to the station name when that text is empty.
			case 4:
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String sharedText = buildListeningText(audioItem);
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to,
										StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Unknown groups are left to the superclass, which may handle menu items it added
			// itself.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Order matters: the controls are inflated before their buttons are looked up, the
	 * RecyclerView is set up before any playlist can be shown, and saved state is read before
	 * deciding whether to load, expand or build the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195543_activity_title);

		// Inflates the radio control bar into the placeholder; with NO_ID the inflated root keeps
		// the id from its own layout, and a failed inflate hides the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		// Not null-checked, so the audio_main layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset; the default station index is taken from StationNames.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean alreadyGotTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending track means a fetch was cut off; onPrepareDialog restarts it when
			// the managed progress dialog is shown again.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				alreadyGotTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown immediately so the bar is not blank until the service
			// reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play track is read only on a fresh launch, so recreation after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// The manager is already busy, so no new request is made here; the result will arrive as a
		// broadcast once playlistManagerReceiver is registered in onStart.
		if (Radio195543_PlaylistManager.isLoadingOrExpanding(this)) {
			// Will be ready when broadcast received from PlaylistManager.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195543_track_types, R.array.Radio195543_track_files);
						needRefreshAction = playlistExpandable;
			}
			// Only an expansion starts the refresh spinner, which the expanded or error broadcast
			// later stops.
			if (Radio195543_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			// With no manager work running, an expandable playlist is loaded from the saved file,
			// while a plain one is built synchronously from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195543_track_types, R.array.Radio195543_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load saved playlist, else expand playlist if missing/too old:
				// (don't refresh list if showing track info or getting track info)
				long MAX_AGE_MILLISECS =
					showingTrackInfo || alreadyGotTrackInfo ? 0 : 86400000L;// 24 hours
				loadPlaylist(MAX_AGE_MILLISECS);
			} else {

				// The expander takes its track files, titles, descriptions and types from resource
				// arrays; shuffle comes from getPlaylistMode and repeat starts OFF.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio195543/" + "radio_playlist_586937_236164_195543";
				playlistExpander = playlistExpander.withResources(this,
						R.array.Radio195543_track_files,
						R.array.Radio195543_track_titles,
						R.array.Radio195543_track_descriptions,
						R.array.Radio195543_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = this.getClass().getName();

				playlist = playlistExpander.build();
				setupPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		final int VOLUME_STREAM = AudioManager.STREAM_MUSIC;
		setVolumeControlStream(VOLUME_STREAM);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		final int WINDOW_COLOR = -1;
		applyToolbarColors(WINDOW_COLOR);
	}

	/**
	 * -1 picks the toolbar theme's text colour, any other value is used as given; the secondary
	 * colour is computed too, but only the primary colour is applied to the play, pause, stop,
	 * title and time views.
	 */
	private void applyToolbarColors(final int windowColor) {
		if (windowColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryTextColor = windowColor;
		}

		secondaryTextColor = primaryTextColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTextColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), primaryTextColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryTextColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Managed dialogs: the system caches what this returns per id until removeDialog, and calls
	 * onPrepareDialog before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Closing with OK or back clears the flag, so later prepares and
								// saves treat the dialog as closed.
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
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate spinner; cancelling it cancels the running task, drops the
				// pending track and removes the dialog, so the next showDialog builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before every show, including when the system reshows a managed dialog after recreation,
	 * so both cases rebuild their contents from fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// A cached dialog reshown after the user closed it is left unfilled.
				if (!showingTrackInfo) {
					return;
				}
				if (trackInfoView == null) {
					return;
				}
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String format_string;
					// An empty title shows the placeholder string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						format_string = trackInfoTitle;
					} else {
						format_string = getString(R.string.track_has_no_title);
					}
					tv.setText(format_string);
				}
				// Each optional section, artist, album, year, stream status and description, is
				// shown only when its text is non-empty, with its heading and divider hidden along
				// with it.
				View v_h = trackInfoView.findViewById(R.id.artist_heading);
				View v_line = trackInfoView.findViewById(R.id.artist_line);
				TextView v = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v_h != null) {
						v_h.setVisibility(View.VISIBLE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (v_h != null) {
						v_h.setVisibility(View.GONE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				v_h = trackInfoView.findViewById(R.id.album_heading);
				v_line = trackInfoView.findViewById(R.id.album_line);
				v = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v_h != null) {
						v_h.setVisibility(View.VISIBLE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (v_h != null) {
						v_h.setVisibility(View.GONE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				v_h = trackInfoView.findViewById(R.id.year_heading);
				v_line = trackInfoView.findViewById(R.id.year_line);
				v = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v_h != null) {
						v_h.setVisibility(View.VISIBLE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (v_h != null) {
						v_h.setVisibility(View.GONE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				v_h = trackInfoView.findViewById(R.id.shoutcast_heading);
				v_line = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v_h != null) {
						v_h.setVisibility(View.VISIBLE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (v_h != null) {
						v_h.setVisibility(View.GONE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				v_h = trackInfoView.findViewById(R.id.description_heading);
				v_line = trackInfoView.findViewById(R.id.description_line);
				v = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v_h != null) {
						v_h.setVisibility(View.VISIBLE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; scrolling before the text
						// has been measured would have no effect.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (v_h != null) {
						v_h.setVisibility(View.GONE);
					}
					if (v_line != null) {
						v_line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
				break;
			// Starting the fetch here rather than in onContextItemSelected means a pending track
			// restored after recreation restarts its fetch when the progress dialog is reshown.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem trackWithInfo = pendingTrack;
				// With nothing to fetch the dialog is removed, posted so it happens after the
				// current prepare call returns.
				if (trackWithInfo == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}
				// Live streams fetch StreamInfo from the uri when isNewErrorHtml accepts it;
				// otherwise empty info is shown at once, which gives a title-only dialog.
				if (trackWithInfo.type.isLiveStream()) {
					if (isNewErrorHtml(trackWithInfo.uri)) {
						pendingTrack = trackWithInfo;
						Downloader.DownloadListener errorInfoReceiver;
						errorInfoReceiver = new Downloader.DownloadListener() {

							@Override
							public void onResult(final StreamInfo trackInfo) {
								showTrackInfo(trackWithInfo, trackInfo);
							}

							@Override
							public void onError(final String htmlError, int code) {
								// Only records the error text for the next isNewErrorHtml check.
								if (htmlError != null) {
									lastBadHtml = htmlError;
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(errorInfoReceiver);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(
								trackWithInfo.uri);
					} else {
						showTrackInfo(trackWithInfo, StreamInfo.empty());
					}
				} else {
					// Files use TrackInfoTask subclasses: assets are opened through the
					// AssetManager, anything else is read from its uri.
					pendingTrack = trackWithInfo;
					boolean isAsset = trackWithInfo.isAsset();
					TrackInfoTask.Listener trackInfoReceiver =
							new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(
								StreamInfo trackInfo) {
							showTrackInfo(trackWithInfo, trackInfo);
						}
					};
					if (isAsset) {
						AssetInfoTask assetInfoTask;
						assetInfoTask = new AssetInfoTask(trackInfoReceiver);
						trackInfoTask = assetInfoTask;
						try {
							// The playlist folder, when non-empty, is prefixed to the asset name;
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							String assetPathSuffix = trackWithInfo.uri;
							String assetFolderName = playlist != null ? playlist.folder : null;
							String assetPathName = assetPathSuffix;
							if (assetFolderName != null && !"".equals(assetFolderName)) {
								assetPathName = assetFolderName + "/" + assetPathSuffix;
							}
							AssetFileDescriptor assetFileDescriptor;
							assetFileDescriptor = this.getAssets().openFd(assetPathName);
							assetInfoTask.execute(assetFileDescriptor);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(trackWithInfo, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask =
								new RemoteInfoTask(trackInfoReceiver);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(trackWithInfo.uri);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Share is pinned to the toolbar with its icon or removed; refresh is kept only when the
	 * playlist can be refreshed, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass adds its own items to the inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * validAction false hands the item to the superclass; the shuffle items set it false even
	 * after applying the mode, and the repeat items do so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		boolean validAction = true;

		switch (item.getItemId()) {
			// The scroll position and playback state are saved before the expand request replaces
			// the playlist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				validAction = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				validAction = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					validAction = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					validAction = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					validAction = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Prefers the service's now-playing text, unless it is the no-track placeholder, plus
			// the playing item's shareable uri; otherwise the local current item; otherwise just
			// the station name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(
									getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to,
								nowPlaying);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playingItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = buildListeningText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			default:
				validAction = false;
				break;
		}

		// Returns true for actions handled here, otherwise whatever the superclass returns.
		if (!validAction) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * With a title, artist, album and year follow in brackets, comma separated and skipping empty
	 * ones, then the uri if shareable; title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)". An untitled item uses its uri alone, and the text always goes through the
	 * listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listeningText = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String description = audioItem.uri;
				if (description != null && description.length() > 0) {
					listeningText = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				listeningText = title;
				if (haveArtist || haveAlbum || haveYear) {
					listeningText += " (";
					if (haveArtist) {
						listeningText += artist;
						if (haveAlbum) {
							listeningText += ", ";
							listeningText += album;
						}
						if (haveYear) {
							listeningText += ", ";
							listeningText += year;
						}
					} else if (haveAlbum) {
						listeningText += album;
						if (haveYear) {
							listeningText += ", ";
							listeningText += year;
						}
					} else if (haveYear) {
						listeningText += year;
					}
					listeningText += ")";
				}
				boolean haveDescription = audioItem.hasShareableUri();
				if (haveDescription) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195543_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Keys mirror those read in onCreate; the scroll offset is read from the live dialog only
	 * while it is showing, otherwise no offset is stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request 50 is the return from the system write-settings screen; if the permission now holds
	 * and a request is pending, the storage permission step continues, otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingPermissionType, pendingPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The pending position is read before being reset at the end; codes 1 to 3 set the matching
	 * sound only when the first result is granted, and both pending fields are cleared whatever
	 * the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(
							pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saving here keeps the list position even if the activity is killed before onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, as listIndex for setupPlaylistView, plus
	 * the playlist's playback state name and current index; these go into the activity's own
	 * preference file.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor sharedPreferencesEditor;
				sharedPreferencesEditor = sharedPreferences.edit();
				if (sharedPreferencesEditor != null) {
					sharedPreferencesEditor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
						sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Only for expandable playlists: an EXPANDED status asks for a fresh expansion, a SAVED status
	 * reloads the saved file with a 24 hour limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio195543_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called during a configuration change before the activity is torn down.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sends the manager an expander that has no resource data, through the static
	 * setCurrentPlaylist, while the resource array ids travel as intent extras;
	 * SAVE_AFTER_EXPANDING asks the manager to write the result, which comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {

		Intent intent;

		intent = new Intent("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
										Radio195543_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio195543/" + "radio_playlist_586937_236164_195543";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio195543_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio195543_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio195543_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio195543_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio195543_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195543_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the refresh spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
		updateRefreshAction();
	}

	/**
	 * Binds the audio service with a START intent and player type 3 unless already bound or
	 * binding, binds the cache service, and registers each receiver at most once; onStop reverses
	 * every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction(
					"com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction(
					"com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction(
					"com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction(
					"com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Covers the case where the service is still connected from before, since
		// onServiceConnected will not fire again then.
		requestRefreshPlaybackUi();
	}

	/**
	 * Unbinds and unregisters everything from onStart, stops the progress ticking and the blinker,
	 * and drops cached views so they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so two writes to the same file are not
		// started together.
		if (playlistExpandable && !Radio195543_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// With trackTitleView null, the next requestRefreshPlaybackUi sets the title from the
		// service again.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshAction();
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not the intent, so
	 * it must be set before the service is started.
	 */
	private void savePlaylist() {

		Intent intent;
		intent = new Intent(
				"com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.SAVE", null,
						this, Radio195543_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195543_playlist.json");
		Radio195543_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancels any info fetch so its callback cannot show a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * With the menu item present it expands the item's action view at once; otherwise
	 * refreshAnimating is set so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshAction() {
		boolean needAnimating = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needAnimating = false;
		}
		refreshAnimating = needAnimating;
	}

	/**
	 * Collapses the action view if the item exists and always clears the deferred flag.
	 */
	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A background of -1 leaves the controls bar colour unchanged; the text colour is passed on,
	 * where -1 again means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBackgroundColor, int titleTextColor) {
		if (titleBackgroundColor != -1) {
			toolbarColor = titleBackgroundColor;

			final int CONTROLS_BACKGROUND_COLOR = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(CONTROLS_BACKGROUND_COLOR);
			}
		}

		applyToolbarColors(titleTextColor);
	}

	/**
	 * Does nothing unless the service is bound and holds this playlist; it shows the track title
	 * and position, a position of -1 showing "0:00", starts the one-second ticking while playing
	 * and sets the play and pause buttons.
	 */
	private void requestRefreshPlaybackUi() {
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// Show current track:
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time = position != -1 ? TimeFormatter.format(position) : "0:00";
					setCurrentTimeText(time);

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying && currentTimeView != null) {
						final int SECS_1 = 1000;
						// Removing first keeps a single chain of progressRunnable callbacks on
						// this view.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, SECS_1);
					}
				} else {
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * The text is kept in statusText so it can be saved and reshown after recreation.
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

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/*
	 * Brings the service's playlist in line with a newly loaded or expanded playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is neither identical to the current one nor the same as the
		// new one, the service is left alone. Otherwise the playing track's index is carried over
		// to the new playlist and the service is switched to it.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isIdentical(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise the current item is looked up in the new
					// playlist, first by item and then by uri, and -1 means not found.
					int currentTrackIndex = audioPlaylist.getCurrentIndex();
					boolean areEquivalent = false;
					if (currentTrackIndex != -1) {
						areEquivalent = AudioItem.areSame(
								audioPlaylist.getItem(currentTrackIndex),
								audioService.getCurrentItem());
					}
					if (!areEquivalent) {
						AudioItem audioItem = audioService.getCurrentItem();
						currentTrackIndex = -1;
						if (audioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
					}
					// An index that is invalid for the new playlist, such as -1, leaves its
					// current index as it was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new playlist takes the service's playback state so its rows show the right
				// status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows the service position every 1000 ms while audio plays, posting itself again on the seek
	 * bar or the time view; once playback stops, no new post is made. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						final int SECS_1 = 1000;
						seekBar.postDelayed(progressRunnable, SECS_1);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						setCurrentTimeText("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						final int SECS_1 = 1000;
						currentTimeView.postDelayed(progressRunnable, SECS_1);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Drops every broadcast unless the service holds this playlist, then maps state changes,
	 * position ticks, now-playing text and errors onto the control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

				switch (state) {
					// Preparing shows the pause button as if playing, takes the title from the
					// service and resets the time to "0:00".
					case Preparing:
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused shows the play button and makes the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						requestRefreshPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopped resets the seek bar and time, shows play and ends the blink; a real
					// title is cleared, while the no-track placeholder is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(
						                              getString(R.string.no_track))) {
								setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Update playlist index:
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(
								getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A non-null error message takes the title's place in the bar.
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
			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the manager's results: a loaded or expanded playlist replaces the local one and is
	 * synced to the service and the list, a failed load triggers an expansion, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is swapped, so it compares the service with the old
				// playlist; a service with no playlist counts as a match.
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
									audioService.getPlaylist().isSamePlaylist(playlist));

				String savedRepeat = getAppPreferences().getString("REPEAT_MODE", null);
				// Repeat comes from REPEAT_MODE, OFF when unset; an unknown name makes valueOf
				// throw.
				RepeatMode repeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio195543_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupPlaylistView();
					// A loaded playlist is written back at once through the manager.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					requestRefreshPlaybackUi();

					// Restarts the blink if the service is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == PlaybackState.Paused &&
							blinker != null) {
						blinker.start();
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved playlist, the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
									audioService.getPlaylist().isSamePlaylist(playlist));

				// An expanded playlist always starts with repeat OFF, ignoring the saved
				// preference.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio195543_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupPlaylistView();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAction();

			} else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
				// and an unknown name makes valueOf throw.
				String statusString = intent.getStringExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with the service's
	 * playback; radio must be assigned before execute, since every step reads through it, and the
	 * result reports whether any row needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio195543 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Read once so the whole pass uses the same download permission.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					AudioItem currentAudioItem = null;
					Playlist playingPlaylist =
								radio.audioService.getPlaylist();
					boolean isPlaying =
								radio.playlist.isSamePlaylist(
										playingPlaylist);
					// When another playlist is playing, an empty item is compared against instead
					// of the service's item.
					if (isPlaying) {
						currentAudioItem = radio.audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}
					int length = radio.playlist.size();
					for (int i = 0; i < length &&
									!isCancelled(); ++i) {
						AudioItem audioItem =
									radio.playlist.getItem(i);
						if (audioItem != null) {
							String fromUriString =
										audioItem.uri;
							boolean itemIsPlaying =
									audioItem.isSameAs(currentAudioItem);
							if (radio.audioCacheService.hasItem(fromUriString)) {
								CacheItem cacheItem;
								cacheItem = radio.audioCacheService.getCacheItem(fromUriString);
								boolean fileExists;
								// An entry marked downloaded whose file name is empty or whose
								// file is missing loses the downloaded mark.
								if (cacheItem.downloaded) {
									/*
									 * Cache represents a streamable file.
									 */
									fileExists = false;
									String cacheFileName = cacheItem.fileName;
									if (cacheFileName != null &&
												cacheFileName.length() > 0) {
										fileExists = new File(radio.audioCacheService.getFilePath(
												cacheFileName)).exists();
									}
									if (!fileExists) {
										radio.audioCacheService.setDownloaded(
												fromUriString, false);
										needUpdate = true;
									}
								} else {
									/*
									 * Cache represents a downloadable file
									 */
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										fileExists = false;
										String cacheFileName = cacheItem.fileName;
										if (cacheFileName != null &&
												cacheFileName.length() > 0) {
											fileExists = new File(radio.audioCacheService.getFilePath(
													cacheFileName)).exists();
										}
										if (fileExists) {
											radio.audioCacheService.setDownloaded(
													fromUriString, true);
										} else {
											radio.audioCacheService.setStatus(
													fromUriString,
													CacheItem
																	.CacheState.NONE);
										}
										needUpdate = true;
									}
								}
								/*
								 * Update stuck PLAYING or STREAMING status:
								 */
								CacheItem.CacheState status = cacheItem.state;
								// A PLAYING or STREAMING status left on an item that is not the
								// one playing becomes STOPPED. A QUEUED entry, while downloads are allowed,
								// is queued again if it is downloadable and not live.
								if (!downloadAllowed ||
										status != CacheItem.CacheState.QUEUED) {
									if (status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING) {
										if (!isPlaying || !itemIsPlaying) {
											radio.audioCacheService.setStatus(
													fromUriString,
													CacheItem.CacheState.STOPPED);
											needUpdate = true;
										}
									}
								} else {
									if (audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream()) {
										radio.audioCacheService.enqueueDownload(
												audioItem.uri);
									}
								}
							}
							/*
							Update PLAYING or STREAMING status if isPlaying
							*/
							if (isPlaying) {
								if (itemIsPlaying) {
									CacheItem.CacheState status = CacheItem.CacheState.NONE;
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											status = CacheItem.CacheState.STREAMING;
										} else {
											status = CacheItem.CacheState.PLAYING;
										}
									} else if (radio.audioService.isPaused()) {
										status = CacheItem.CacheState.PAUSED;
									}
									if (status != CacheItem.CacheState.NONE) {
										radio.audioCacheService.setStatus(
												fromUriString,
												status);
										needUpdate = true;
									}
								}
							}
						}
					}
				} else {
					int length = radio.playlist.size();
					for (int i = 0; i < length &&
									!isCancelled(); ++i) {
						AudioItem audioItem =
									radio.playlist.getItem(i);
						if (audioItem != null) {
							String fromUriString =
											audioItem.uri;
							if (radio.audioCacheService.hasItem(fromUriString)) {
								CacheItem cacheItem;
								cacheItem = radio.audioCacheService.getCacheItem(fromUriString);
								boolean fileExists;
								if (cacheItem.downloaded) {
									/*
									 * Cache represents a streamable file.
									 */
									fileExists = false;
									String cacheFileName = cacheItem.fileName;
									if (cacheFileName != null &&
												cacheFileName.length() > 0) {
										fileExists = new File(radio.audioCacheService.getFilePath(
												cacheFileName)).exists();
									}
									if (!fileExists) {
										radio.audioCacheService.setDownloaded(
												fromUriString, false);
										needUpdate = true;
									}
								} else {
									/*
									 * Cache represents a downloadable file
									 */
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										fileExists = false;
										String cacheFileName = cacheItem.fileName;
										if (cacheFileName != null &&
												cacheFileName.length() > 0) {
											fileExists = new File(radio.audioCacheService.getFilePath(
													cacheFileName)).exists();
										}
										if (fileExists) {
											radio.audioCacheService.setDownloaded(
													fromUriString, true);
										} else {
											radio.audioCacheService.setStatus(
													fromUriString,
													CacheItem
															.CacheState.NONE);
										}
										needUpdate = true;
									}
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService acs = radio.audioCacheService;
			}
			return (new Boolean(needUpdate));
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;

			if (!isCancelled() && needUpdate) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect it refreshes the UI, restarts the blink for a paused service, reconciles
	 * playlists and handles pending auto-play; serviceRef.get() is followed by null checks on
	 * audioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			requestRefreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == PlaybackState.Paused &&
					blinker != null) {
				blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service playlist that matches is adopted so the activity and service share one
				// object; an empty or missing one is replaced with the local playlist; a different
				// non-empty one is left playing.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A requested track takes priority over playing from the start, and both flags are
				// cleared once one plays.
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

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Points the cache at the shared audio_cache.dat and merges this activity's own cache file
	 * into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195543_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			mediaTask = null;
		}
	};

	/**
	 * Flipped on each tick, so the time view alternates between visible and invisible while the
	 * blinker runs.
	 */
	private boolean timeVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Play sends the local current index, 0 without a playlist, to the service; previous and next
	 * go to the service when it holds this playlist and otherwise only move the local selection
	 * and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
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
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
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
				break;
			case R.id.indicator_shuffle:
				// True when the mode is currently SEQUENTIAL, so a tap switches shuffle on;
				// otherwise it switches it off.
				boolean isShuffle = getPlaylistMode() == ShuffleMode.SEQUENTIAL;
				if (isShuffle) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Launch intent extra read in onCreate to pick a track to auto-play; a missing extra gives -1.
	 */
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

}
