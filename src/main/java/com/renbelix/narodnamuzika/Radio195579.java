/*
 * Drives a radio screen that lists the station's tracks in a RecyclerView, shows a play, pause and
 * stop bar, and sends playback, cache, ringtone and share requests to background services. In
 * onStart it binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves state, unbinds both services and unregisters the receivers. The playlist
 * is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio195579_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * audio service. Ringtone, notification and alarm actions go through a write-settings step and
 * then a storage-permission step, keeping the pending action and row in pendingRequestCode and
 * pendingRequestArg. Track info flows from the context menu through pendingTrack, a progress
 * dialog, an async info task and showTrackInfo, and its fields are kept across recreation in the
 * saved instance state.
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's row-click and
 * row-context-menu listener, so every user action on the list and controls arrives at a method of
 * this class.
 */
public class Radio195579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu group ids: each menu entry carries its action as the group id and the list row
	 * as the item id. The ringtone, notification and alarm values are also reused as permission
	 * request codes, so onRequestPermissionsResult can map a grant back to the action.
	 */
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CACHE_PAUSE = 13;
	private static final int CONTEXT_SELECT = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_FORGET = 18;
	private static final int CONTEXT_CACHE_DELETE = 19;
	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog; they live in a separate number
	 * space from the context menu groups, so sharing the value 2 with CONTEXT_NOTIFICATION causes
	 * no clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone-type request.
	 */
	private static final int WRITE_SETTINGS = 50;
	/**
	 * The value -1 serves as an "unset" marker in several places: the starting station index, the
	 * inflated id given to the ViewStub (equal to View.NO_ID, so the controls keep their layout
	 * id), and a swatch color meaning "use the theme's text color".
	 */
	private static final int ID_DEFAULT_TOOLBAR_COLOR = -1;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text shown in the track title view, set by setTrackTitle; saved in the instance state
	 * and compared with the no_track string before clearing the title.
	 */
	private String statusText;
	private int toolbarSwatchColor;
	/**
	 * Starts at -1 and is resolved once in onCreate; used only to name the station in share texts
	 * when nothing else describes the track.
	 */
	int stationIndex = ID_DEFAULT_TOOLBAR_COLOR;
	/**
	 * Both hold -1 when no request is pending. They carry the chosen context action and row across
	 * the write-settings screen and the permission dialog, and are reset to -1 once the request is
	 * carried out, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a quick series of mode changes replaces the text of the
	 * visible toast instead of queueing several.
	 */
	private Toast toast = null;
	/** Color applied to the playback controls. */
	private int controlColor = 0xDFFFFFFF;
	/** Toolbar button color based on control color. */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound when the
	 * connection callback arrives; onStart checks both so a second bind is not issued while the
	 * first is still pending, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context actions; they decide both
	 * which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
	 */
	private boolean showShareAction = true;
	/** Recycler view for the playlist. */
	protected RecyclerView recyclerView;
	/** Layout manager of the playlist view. */
	protected LinearLayoutManager layoutManager;
	/** Menu item for the Refresh button...so we can animate it. */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to start the refresh animation made before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshItem is found. Kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/** Blink state for view. */
	private boolean blinkState = false;
	/** Posts dialog updates to the UI thread. */
	private final Handler handler = new Handler();
	/** Current playlist. */
	private Playlist playlist;
	/** Current audio service (may be null). */
	private AudioService audioService;
	/** Current audio cache service (may be null). */
	private AudioCacheService audioCacheService;
	/** Whether the audio cache service is bound. */
	private boolean audioCacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheBinding;
	/** Receives messages from the service. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Receives messages from the SetRingtoneService. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** Receives messages from the PlaylistManager. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** Sends/receives local broadcast messages. */
	private LocalBroadcastManager localBroadcastManager;
	/** Performs long-running synchronization of audio items with cache service. */
	private CacheSyncTask cacheSyncTask;
	/** Used to show current position of MediaPlayer. */
	private TextView timeCurrentView;
	/** Used to show title of current track. */
	private TextView trackTitleView;
	/** Seek bar to show current position of MediaPlayer. */
	private SeekBar progressBar;
	/** Button that triggers playback. */
	private ImageButton playButton;
	/** Button that triggers pausing. */
	private ImageButton pauseButton;
	/** Button that triggers stopping. */
	private ImageButton stopButton;
	/** The view used to create the track info dialog. */
	private View trackInfoView;
	/** The currently displayed track info. */
	String trackInfoTitle;
	/** The currently displayed album info. */
	String trackInfoAlbum;
	/** The currently displayed artist info. */
	String trackInfoArtist;
	/** The currently displayed year info. */
	String trackInfoYear;
	/** The currently displayed shoutcast info. */
	String trackInfoShoutcast;
	/** The currently displayed description. */
	String trackInfoDescription;
	/** The current scroll y value in the track info view. */
	int trackInfoScrollY;
	/** Whether the track info is currently being displayed. */
	boolean showingTrackInfo;
	/** AudioItem whose track info will be displayed in a dialog when it opens. */
	AudioItem pendingTrack;
	/** The pending task used to retrieve track info. */
	TrackInfoTask pendingTask;
	/** Last stream whose track info could not be read. */
	volatile String lastBadHtml;
	/** Whether the current playlist can be expanded for download. */
	private boolean playlistIsExpandable;
	/** Whether the audio service should switch to this playlist when bound. */
	private boolean autoPlayOnConnect;
	/** Whether we expect to be restarted shortly due to a configuration change. */
	private boolean configurationChanging;
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/** The track that the audio service should start playing when the service is bound. */
	private int autoPlayTrack = -1;
	/** Connects to the playback service. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Takes the service from the binder's serviceRef, marks it bound and refreshes the
		// controls, restarting the blink when this playlist is paused. It then reconciles
		// playlists and runs any auto-play that was waiting for the connection.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's list, so
				// play actions have tracks to work on.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so both share one current index and playback state, and
					// the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track index from the launching intent takes precedence over autoPlayOnConnect;
				// both are cleared so only one play request comes from a single connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				} else if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference itself is dropped in
		// onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/** Connects to the audio cache service. */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		// Points the cache service at the shared cache file and then merges this screen's own
		// cache file into it, so progress recorded there is kept.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195579_cache.dat");
		}

		// cacheBinding is cleared together with the bound flag.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Each tick toggles the time label between visible and invisible to mark a paused track. It is
	 * started on Paused and stopped on Preparing, Stopped, Playing and in onStop, where the label
	 * is forced visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Reads the service position and shows it on the seek bar and time label, reposting itself
	 * every 1000 ms only while the service is playing, so the chain ends by itself on pause or
	 * stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				// Without a seek bar only the time label is updated, and the next tick is posted
				// on the label instead.
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Negative row indexes are ignored, so only a real row starts playback.
	 */
	@Override
	public final void onItemClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}
		playTrack(listIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu only for a valid row. Each entry stores its action as the group id and the
	 * row as the item id, which onContextItemSelected reads back. Track info is offered only for a
	 * non-null item, and the ringtone entry also needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(CONTEXT_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(CONTEXT_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195579_activity_title);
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

	/**
	 * On return from the write-settings screen, a granted permission with a pending request
	 * continues to the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				//User probably denied permission.
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its play action at the playlist's current
	 * index, or 0 with no playlist. Previous and next go to the service only when it plays this
	 * playlist; otherwise they just move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio195579.this, audioService.getClass());
				// Example: with the playlist's current index at 4, the service is asked to start
				// at track 4.
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Radio195579.this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio195579.this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Radio195579.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio195579.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Radio195579.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio195579.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Toggles between SEQUENTIAL and SHUFFLE based on the saved or current mode, stores the
		// new mode and shows its toast.
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode counts
		// as OFF, so the first tap sets ONE_TRACK.
		case R.id.indicator_repeat:
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
			break;
		}
	}

	/**
	 * The item id is the list row and the group id the action. An id of -1 and unknown groups go
	 * to super; every recognized group ends with true, even when its guard stops it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId()) {
		// With writable settings the request goes straight to the storage-permission step;
		// otherwise the user is first asked for write-settings access. Both paths remember the
		// action and row.
		case CONTEXT_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(CONTEXT_RINGTONE, listIndex);
				} else {
					requestWriteSettingsPermission(CONTEXT_RINGTONE, listIndex);
				}
				return true;
			}
			break;
		case CONTEXT_NOTIFICATION:
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(CONTEXT_NOTIFICATION, listIndex);
				} else {
					requestWriteSettingsPermission(CONTEXT_NOTIFICATION, listIndex);
				}
				return true;
			}
			break;
		// Only stores the item and opens the progress dialog; onPrepareDialog starts the actual
		// info request.
		case CONTEXT_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.getItem(listIndex);
				if (trackInfoItem != null) {
					trackInfoItem.type.isLiveStream();
					pendingTrack = trackInfoItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		case CONTEXT_SELECT:
		case CONTEXT_PLAY:
			playTrack(listIndex);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pauses only when the row is the current index of the playlist the service is playing;
		// other rows are left alone but the selection still counts as handled.
		case CONTEXT_PAUSE: {
			if (audioService != null && playlist != null) {
				boolean isCurrentStream = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
				if (isCurrentStream) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, Radio195579.this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			break;
		}
		case CONTEXT_STOP: {
			if (audioService != null && playlist != null) {
				boolean isCurrentStream = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
				if (isCurrentStream) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, Radio195579.this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			break;
		}
		// Resets the stored progress for the track's uri to 0. The track currently playing is also
		// stopped first. The list is redrawn only when a reset actually happened.
		case CONTEXT_FORGET: {
			if (audioService != null && playlist != null) {
				boolean forgotten = false;
				boolean isCurrentStream = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
				if (isCurrentStream) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listIndex), 0);
					}
					forgotten = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listIndex), 0);
						forgotten = true;
					}
				}
				if (forgotten) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return true;
				}
			}
			break;
		}
		case CONTEXT_ALARM:
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(CONTEXT_ALARM, listIndex);
				} else {
					requestWriteSettingsPermission(CONTEXT_ALARM, listIndex);
				}
				return true;
			}
			break;
		// Accepts only downloadable, non-live tracks. It builds a PendingIntent for the service's
		// play action with the row, playlist id, manager prefix and optional title, plus a nested
		// PendingIntent that reloads the saved playlist file; the cache service is given it to
		// fire when the download finishes.
		case CONTEXT_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(listIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator, so the play
					// intent and the nested load intent are not merged with each other or with
					// earlier ones.
					int requestCode = IdGenerator.next();
					Playlist playlistCopy = playlist;
					String title = track.title;
					Intent autoPlay = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, Radio195579.this, AudioService.class);
					autoPlay.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
					autoPlay.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (playlistCopy != null) {
						autoPlay.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlistCopy.id);
					}
					autoPlay.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195579_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						autoPlay.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					}
					Intent getCurrentPlaylist = Radio195579_PlaylistManager.createLoadIntent(Radio195579.this, "Radio195579_playlist.json");
					autoPlay.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio195579.this, IdGenerator.next(), getCurrentPlaylist, 0));
					PendingIntent intentToFire = PendingIntent.getService(Radio195579.this, requestCode, autoPlay, 0);
					if (intentToFire != null) {
						// A bound cache service is called directly; otherwise the download request
						// is sent to AudioCacheService as a start intent with the same uri and
						// auto-play intent.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, intentToFire);
						} else {
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", intentToFire);
							startService(cacheIntent);
						}
					} else {
						// A null PendingIntent means the play intent could not be prepared; the
						// user is told and the selection still counts as handled.
						Toast.makeText(Radio195579.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		}
		// Same download guards as above, but the track is only queued, with no auto-play intent.
		case CONTEXT_DOWNLOAD: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(listIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(track.uri);
					} else {
						intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}
			}
			break;
		}
		// Cancelling needs a bound cache service; without one the selection falls through to the
		// final true.
		case CONTEXT_CACHE_PAUSE: {
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(listIndex);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		}
		// Deletes the cached copy of the track, through the bound service when present or a DELETE
		// start intent otherwise.
		case CONTEXT_CACHE_DELETE: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(listIndex);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track.uri);
					} else {
						intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		}
		// Shares a plain-text description of the selected track through the system chooser for
		// ACTION_SEND; a missing playlist or item only shows an error toast.
		case CONTEXT_SHARE: {
			intent = null;
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(listIndex);
					if (track != null) {
						String text = describeItem(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Radio195579.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio195579.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved track-info and menu
	 * state, then obtains the playlist. It reads the auto-play row only on a fresh launch, and
	 * finally sets volume keys, ads, display rotation and default colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195579_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// The controls stub is hidden when inflation gives no view, so an empty bar is not
			// left on screen.
			viewStub.setInflatedId(ID_DEFAULT_TOOLBAR_COLOR);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The null checks keep any button already found, and the lookups run after inflation so
		// the inflated controls are visible to findViewById.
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station index is resolved once, while it still holds the -1 default.
		if (stationIndex == ID_DEFAULT_TOOLBAR_COLOR) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		// Marks that a track info dialog or an info request was active before recreation; such a
		// state asks for the playlist with a maximum age of 0 below.
		boolean listenerSet = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			listenerSet = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				listenerSet = true;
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
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		// Only a fresh launch reads the auto-play row, so recreating the screen after rotation
		// does not restart the track.
		if (startIntent != null && savedInstanceState == null) {
			//Never set autoPlayTrack if it is not explicitly set. We use an invalid number as a flag.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnConnect = false;
		// While the playlist manager is busy, no new load is started; the result arrives later
		// through PlaylistManagerReceiver.
		boolean loading = Radio195579_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio195579_track_types, R.array.Radio195579_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				boolean restoringTrackInfo = showingTrackInfo || listenerSet;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. When track info is being restored, 0 is
				// passed instead.
				long ageOfPlaylist = 1000 * 60 * 60 * 24;	//24 hours
				if (restoringTrackInfo) {
					ageOfPlaylist = 0;
				}
				loadPlaylistWithMaxAge(ageOfPlaylist);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the saved shuffle mode, repeat off and this class as owner, and the adapter is
				// then set up at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195579/radio_playlist_586937_236164_195579";
				expander = expander.withResources(this, R.array.Radio195579_track_files, R.array.Radio195579_track_titles, R.array.Radio195579_track_descriptions, R.array.Radio195579_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start during a busy manager, expandability is still worked out so the
			// refresh item appears; a restart takes these flags from the saved state instead.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio195579_track_types, R.array.Radio195579_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			boolean expanding = Radio195579_PlaylistManager.isExpanding(this);
			if (expanding) {
				updateRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		@SuppressWarnings("deprecation")
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies the theme's default control colors until a toolbar swatch arrives in
		// onToolbarSwatchReady.
		applyThemeColors(ID_DEFAULT_TOOLBAR_COLOR);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll; OK and cancel clear showingTrackInfo. The progress
	 * dialog's cancel aborts the running info task and removes the dialog so the next showDialog
	 * builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		switch (which) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder = builder.setTitle(R.string.track_info_dialog_title);
			builder = builder.setView(trackInfoView);
			builder = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return builder.create();
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling without a running task leaves the pending fields untouched.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(which);
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set and stores it in refreshItem so
	 * the animation can be expanded and collapsed later; a start requested before the menu existed
	 * is carried out here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running info request and drops the pending track and service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and playback state, then asks the manager to expand the
	 * playlist again. Share prefers the service's now-playing text plus a shareable uri, then the
	 * current playlist item, and finally the station name. Repeat items act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			String message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.share:
			String listeningTo = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String currentTrackTitle = audioService.getNowPlayingText();
				// Example: now-playing text N with a shareable uri U gives the listening_to text
				// for N, then a space, then U. A text equal to the no_track string is not used.
				if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, currentTrackTitle);
				}
				AudioItem intentCurrentItem = audioService.getCurrentItem();
				if (intentCurrentItem != null && intentCurrentItem.hasShareableUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += intentCurrentItem.uri;
				}
			} else {
				// Without a current service track, the playlist's current item is described
				// instead, provided one is selected.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeItem(playlist.getCurrentItem());
				}
			}
			// When nothing could be described, fall back to the station name for the station index.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			consumed = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio195579.this, audioService.getClass()));
			}
			consumed = true;
			break;
		}
		// Items not handled here go to super, and its answer is returned.
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configurationChanging = false;
	}

	/**
	 * For the info dialog, fills the title (or a no-title string) and shows or hides each of
	 * artist, album, year, stream statistics and description together with its heading and
	 * divider. For the progress dialog, it starts the info request for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		switch (which) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				// The fields are filled only while showingTrackInfo is set, so a dialog restored
				// without stored info is left unchanged.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Each optional section hides its heading, divider and text together when its
				// value is null or empty, so no empty heading is left on screen.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after layout; scrolling before the
						// description is measured would have no effect.
						if (scrollView != null) {
							//Restore the saved scroll position once the view is laid out.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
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
			}
			return;
		case DIALOG_GET_TRACK_INFO:
			// Copied into a final local so the callbacks below still see this track even after the
			// field is cleared.
			final AudioItem pending = pendingTrack;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// A live stream whose uri matches the last failed one gets empty info at once,
					// without a new request.
					boolean newBadHtml = isNewBadHtml(pending.uri);
					if (newBadHtml) {
						pendingTrack = pending;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

							@Override
							public final void onTrackInfo(StreamInfo externalInfo) {
								// A null or empty result marks this uri as the last failed stream,
								// so the next request for it skips the network.
								if (externalInfo == null || externalInfo == StreamInfo.empty()) {
									//Remember the stream so its info isn't requested again.
									lastBadHtml = pending.uri;
								}
								showTrackInfo(pending, externalInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(pending.uri);
					} else {
						showTrackInfo(pending, StreamInfo.empty());
					}
				} else {
					pendingTrack = pending;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						@Override
						public final void onTrackInfo(StreamInfo externalInfo) {
							showTrackInfo(pending, externalInfo);
						}
					};
					// Assets are read through a file descriptor from the app's assets; other
					// non-live items are fetched by uri with RemoteInfoTask.
					if (pending.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String name = pending.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder leaves the uri as is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							task.execute(getAssets().openFd(name));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										showTrackInfo(pending, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(pending.uri);
					}
				}
			} else {
				// With no pending track there is nothing to fetch, so the progress dialog is
				// removed on the next turn of the message loop.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context action, so a grant calls setRingtone with the stored row and
	 * the matching ringtone type; a denial does nothing more. The pending request is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what to do on return:
	 * EXPANDED expands again, SAVED loads the saved file with a 24-hour maximum age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195579_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long ageOfPlaylist = 1000 * 60 * 60 * 24;	//24 hours
				loadPlaylistWithMaxAge(ageOfPlaylist);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the pending track, last failed stream, track info fields and menu flags under the
	 * keys read back in onCreate. The scroll offset is read from the live dialog only while it is
	 * showing; otherwise the last stored value is kept.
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
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the three receivers, then refreshes the controls from
		// the service state.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(Radio195579.this);
		// The two flags stop a second bind while one is pending or active; onStop clears them so
		// the next onStart binds again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds both services and unregisters the receivers. It also stops the
	 * progress ticks and blink, and drops the cached title and seek bar views so they are looked
	 * up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			boolean saving = Radio195579_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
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
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clearing the title view makes refreshPlaybackUi write the service's now-playing text
		// again after the next connection.
		trackTitleView = null;
		progressBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means none was found, and the bar keeps its background; the theme color is
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != ID_DEFAULT_TOOLBAR_COLOR) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs in the background to bring cache records in line with files on disk and with playback,
	 * returning whether any row changed. With a bound audio service it also marks the current
	 * track's play state, stops stale playing records and re-queues waiting downloads when
	 * downloads are allowed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio195579 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean updateAdapter = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads are re-enqueued only when NetworkState allows downloads.
				boolean performCacheOperations = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another playlist, an empty item stands in for the
					// current track, so no row here matches it.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (isCurrentPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on each row so cancel(true) from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							boolean isCurrentItem = track.isSameAs(currentTrack);
							boolean previouslyCached = activity.audioCacheService.hasItem(fromUri);
							// Records marked downloaded whose file is missing lose the flag;
							// unflagged records in DOWNLOADED state gain the flag when the file
							// exists, or are reset to NONE otherwise.
							if (previouslyCached) {
								boolean tempFile = false;
								CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
								tempFile = item.downloaded;
								if (tempFile) {
									boolean fileExists = false;
									if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										String localFileName = activity.audioCacheService.getFilePath(item.fileName);
										File file = new File(localFileName);
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										updateAdapter = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
											String localFileName = activity.audioCacheService.getFilePath(item.fileName);
											File file = new File(localFileName);
											fileExists = file.exists();
										}
										if (fileExists) {
											activity.audioCacheService.setDownloaded(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										updateAdapter = true;
									}
								}
								CacheItem.CacheState state = item.state;
								if (performCacheOperations && state == CacheItem.CacheState.QUEUED) {
									boolean inLibrary = track.isDownloadable();
									if (inLibrary) {
										boolean isInCache = track.type.isLiveStream();
										if (!isInCache) {
											activity.audioCacheService.enqueueDownload(track.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updateAdapter = true;
									}
								}
							}
							// The current track is marked STREAMING while the service streams,
							// PLAYING while it plays otherwise, and PAUSED when paused.
							if (isCurrentPlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										boolean buffering = activity.audioService.isStreaming();
										if (buffering) {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										}
										updateAdapter = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
										updateAdapter = true;
									}
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; the continue statements
					// skip rows needing no change, so updateAdapter is set only when a record was
					// repaired.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							boolean previouslyCached = activity.audioCacheService.hasItem(fromUri);
							if (previouslyCached) {
								boolean tempFile = false;
								CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
								tempFile = item.downloaded;
								if (tempFile) {
									boolean fileExists = false;
									if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										String localFileName = activity.audioCacheService.getFilePath(item.fileName);
										File file = new File(localFileName);
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(fromUri, false);
									} else {
										continue;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
											String localFileName = activity.audioCacheService.getFilePath(item.fileName);
											File file = new File(localFileName);
											fileExists = file.exists();
										}
										if (fileExists) {
											activity.audioCacheService.setDownloaded(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								updateAdapter = true;
							}
						}
					}
				}
			}
			return new Boolean(updateAdapter);
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean updateAdapter = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (updateAdapter) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. State changes
	 * switch the buttons, progress and blink, and then redraw the list so row states match;
	 * position, now-playing and error broadcasts update the time label and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant, since valueOf
				// accepts nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the new now-playing text, the pause button and a zeroed
				// position, and ends any blink.
				case Preparing:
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
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					if (progressBar == null) {
						progressBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared unless it already shows the no_track string.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							String noTrack = "";
							setTrackTitle(noTrack);
						}
					}
					break;
				case Playing:
					// refreshPlaybackUi restarts the once-a-second progress ticks for the playing
					// track.
					refreshPlaybackUi();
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
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing; the label is updated even
				// without a seek bar.
				if (progressBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. Non-empty text arriving while the
				// service is stopped is replaced by an empty title, unless the title already shows
				// no_track.
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								String noTrack = "";
								nowPlayingText = noTrack;
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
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
	 * A loaded or expanded playlist from the manager replaces the screen's list and is synced to
	 * the service. A failed load starts an expansion, and an expansion result or an expansion
	 * error ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old one: the service takes the new list when it had none or held
				// the same playlist.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				String savedRepeat = getPlaylistPreferences().getString("REPEAT_MODE", null);
				// The stored repeat name is turned back into a RepeatMode constant, defaulting to
				// OFF when none was saved.
				Playlist.RepeatMode defaultRepeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195579_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A freshly loaded list always gets the saved repeat mode and the current
					// shuffle mode, whatever was stored with it.
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// The loaded list is saved again so it keeps the repeat and shuffle modes just
					// applied.
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// An expanded list gets repeat OFF and is not saved here; the expand request
				// already asked the manager to save after expanding.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195579_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/** Hands the freshly loaded playlist to the audio service, keeping its current position. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at its current item;
					// otherwise the new list is searched by item and then by uri. Example: the
					// service's current item sits at row 3 in its old list and at row 5 in the new
					// one, so the new list's current index becomes 5.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePosition = newPlaylist.indexOf(currentItem);
							if (servicePosition == -1) {
								servicePosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					// An index not found (-1) leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(servicePosition)) {
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Example: with lastBadHtml null any non-null uri counts as new; a null uri never does.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fields at once, then on the UI thread removes the progress dialog, fills
	 * the info fields and shows the info dialog. Artist, album and year are always cleared here,
	 * so their sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem pendingTrack, final StreamInfo info) {
		pendingTask = null;
		this.pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcast;
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: title T and song S give T, two line separators, then S; an
						// empty song title leaves just T.
						trackInfoTitle = info.getSongTitle().length() > 0 ? pendingTrack.title + lineSeparator + lineSeparator + info.getSongTitle() : pendingTrack.title;
						// A non-zero status is shown as online; the next four lines list current
						// and unique, peak and maximum listeners, and the bitrate.
						boolean online = info.status != 0;
						shoutcast = (online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = pendingTrack.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingTrack.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;		//Whether to show dialog to user on resume. Doesn't affect whether dialog may be already showing.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(pendingTrack.uri);
				}
			});
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaybackState. A pending auto-play row is played only when the
	 * service is stopped, or paused on another playlist, and is cleared either way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195579);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingCurrent = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnConnect) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingCurrent = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnConnect = false;
		}
	}

	/**
	 * Example: "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat modes are kept in this shared preferences file, read back by
	 * getPlaylistMode and the PLAYLIST_LOADED handler.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins; otherwise the playlist's mode, then the service's, and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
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

	/**
	 * Sets the mode on both the local and the service playlist so they agree, stores its name
	 * synchronously with commit, and shows the toast only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
			}
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "PLAYLIST_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * Sets the mode through the service and on the local list, and stores its name under
	 * REPEAT_MODE so a later PLAYLIST_LOADED can restore it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "REPEAT_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * True only with a bound service, a playlist, and the service holding that same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
	 * API 23 the system is asked.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the first fully visible row (0 when none is) as listIndex for refreshAdapter. With a
	 * playlist it also stores the playback state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String key = "listIndex";
					editor.putInt(key, listIndex);
					if (playlist != null) {
						key = "playerState";
						String value = playlist.playbackState.name();
						editor.putString(key, value);
						key = "currentTrack";
						int position = playlist.getCurrentIndex();
						editor.putInt(key, position);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Counts as telephony when no TelephonyManager is returned, or when the phone type is anything
	 * but NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu built, the refresh animation starts now; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a menu built later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Example: title T with artist A, no album and year Y gives "T (A, Y)", followed by a space
	 * and the uri when it is shareable. Without a title only the uri is used. The result is
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String description = "";
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", ";
							description += album;
						}
						if (hasYear) {
							description += ", ";
							description += year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", ";
							description += year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ')';
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += ' ';
					}
					description += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					description = item.uri;
				}
			}
			listeningTo = description;
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Remembers the action and row, then asks the user; OK opens the system write-settings page
	 * for this package, and its result comes back through onActivityResult with WRITE_SETTINGS.
	 * Cancel, dismiss or any other button drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int listIndex) {
		pendingRequestCode = requestCode;
		pendingRequestArg = listIndex;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
					startActivityForResult(intent, WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(title, listener, cancelListener);
	}

	/**
	 * Already granted: the action runs at once and the pending request is cleared. Otherwise the
	 * permission is requested with the action as request code, after an explanation dialog when
	 * the system asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermission(final int requestCode, final int listIndex) {
		pendingRequestCode = requestCode;
		pendingRequestArg = listIndex;
		boolean processingWillOccur = true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			//Permission is not granted.
			//Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//Show an explanation to the user *asynchronously* -- don't block
				//this thread waiting for the user's response! After the user
				//sees the explanation, try again to request the permission.
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio195579.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(title, listener, cancelListener);
				processingWillOccur = false;
			} else {
				//No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				//Result of the request is processed in onRequestPermissionsResult callback.
				processingWillOccur = false;
			}
		}
		//We already have permission; proceed.
		if (processingWillOccur) {
			switch (requestCode) {
			case CONTEXT_RINGTONE:
				setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_NOTIFICATION:
				setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_ALARM:
				setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the allowed age; the
	 * outcome is handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMilliseconds) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.LOAD", null, this, Radio195579_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195579_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * -1 picks the text color of the toolbar theme, when that attribute resolves, and any other
	 * value uses the swatch itself. The result colors the play, pause and stop icons and the title
	 * and time labels, and the tint is taken from the theme's accent.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == ID_DEFAULT_TOOLBAR_COLOR) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themed = ThemeUtils.getThemedContext(this, theme);
				int color = ThemeUtils.getTextColor(themed);
				controlColor = color;
			}
		} else {
			controlColor = swatchColor;
		}
		tintColor = controlColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context color = ThemeUtils.getThemedContext(this, theme);
			tintColor = ThemeUtils.getAccentColor(color, controlColor);
		}
		ImageView colorView = (ImageView)findViewById(R.id.play);
		if (colorView != null) {
			colorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		colorView = (ImageView)findViewById(R.id.pause);
		if (colorView != null) {
			colorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		colorView = (ImageView)findViewById(R.id.stop);
		if (colorView != null) {
			colorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the row is invalid, the track is
	 * a live stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService gets the item, its folder and the ringtone type.
	 */
	private void setRingtone(int listIndex, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					//Can't download live streams.
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					//Can't set ringtone on a device with no phone service.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time label is looked up once and then reused.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index and reads the row through the adapter; with no adapter,
	 * no item or no service nothing is played. The service gets the playlist and a play intent for
	 * the row, and is bound with that same intent if it is not bound yet.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem current = adapter != null ? adapter.getItem(listIndex) : null;
		if (current != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
				startService(intent);
				// Dropping the cached title view makes refreshPlaybackUi write the service's
				// now-playing text for the new track.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is recorded before the view lookup, so the text survives recreation even when
		// the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Gives the manager an empty playlist shell with the saved shuffle mode and repeat off, then
	 * sends the resource ids and file name in an EXPAND request that also saves the result. The
	 * refresh animation runs until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195579_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String baseFileName = "Radio195579/radio_playlist_586937_236164_195579";
		expander.path = baseFileName;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195579_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195579_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195579_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195579_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195579_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195579_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * The manager takes the playlist through its static current-playlist slot, so that slot is
	 * filled before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.SAVE", null, this, Radio195579_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195579_playlist.json");
		Radio195579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Both buttons share one listener, which tells them apart through the which argument.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio195579.this);
		builder.setMessage(title);
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Works only while the service plays this playlist. The title is written only when no title
	 * view is cached yet, the time comes from the service position, and the progress ticks are
	 * restarted while playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single tick chain; otherwise each
						// refresh would add another once-a-second update.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when playback is on and the service plays this playlist; in
	 * every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrent = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(String toastText) {
		if (toastText != null) {
			if (toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Radio195579.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}
}
