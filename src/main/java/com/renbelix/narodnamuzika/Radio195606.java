/*
 * Shows a radio station's playlist in a list and controls its playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached copies. An expandable
 * playlist is loaded, expanded and saved by Radio195606_PlaylistManager through started-service
 * intents, and the results come back as local broadcasts to PlaylistManagerReceiver; a playlist
 * that is not expandable is built directly from resource arrays. onStart binds both services and
 * registers the local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the service references can only be used between those two calls. Buttons and menu items send
 * intents to the service, and the service reports state, position and text back through
 * broadcasts. Those broadcasts update the controls only while the service is playing this same
 * playlist.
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

public class Radio195606 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shows the playlist rows; refreshPlaylistView gives it a PlaylistAdapter, and many methods
	 * cast the adapter to that type.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved scroll position and to read the first fully visible row when state
	 * is saved.
	 */
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the track resource arrays describe a list that the playlist manager must expand;
	 * it is kept across recreation and decides whether onStop saves the list and onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView or onServiceConnected starts track 0 once and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel clear it, and it
	 * is saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog and carried
	 * through the saved instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, read in onSaveInstanceState and applied
	 * again after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved as a
	 * parcelable, and a non-null value after recreation makes onCreate treat the info dialog as
	 * showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task; it is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and set to null when its result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri by hasNewBadHtml; when they are equal, the track info for
	 * that stream is shown without starting a fetch.
	 */
	volatile String lastBadHtml;
	private static boolean firstRun = true;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy, so it is null
	 * before the first connection and callers check it before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives; serviceBinding is set as soon as a bind is
	 * requested, so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection and cleared in onStop or on disconnect; onStart binds the cache
	 * service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio195606.CacheSyncTask syncTask;
	private CacheLoader trackInfoController;
	/**
	 * Ringtone, notification and alarm entries start disabled, so the context menu leaves them out
	 * and their branches in onContextItemSelected stop at the flag check; sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean shareVisible = true;
	private View trackInfoView;
	/**
	 * Keeps the refresh menu item; true when the list is expandable, and saved across recreation.
	 */
	private boolean needsRefresh;
	/**
	 * Remembers a refresh animation requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item has been created.
	 */
	private boolean refreshAnimating;
	/**
	 * Refresh menu item whose action view is expanded or collapsed to show progress; null when the
	 * menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	int stationIndex = -1;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is used once
	 * by refreshPlaylistView or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * pendingRequestCode holds the ringtone, notification or alarm request and pendingRequestType
	 * holds the list index of the chosen track; both are -1 when nothing is waiting for a
	 * permission answer.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private TextView trackTitleView;
	/**
	 * Last text put on the track title view; it is saved so onCreate can restore it, and Stopped
	 * handling compares it with the no_track string.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Flipped by blinkHelper on each tick so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One toast reused by showToast, so quick repeated messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * baseToolbarColor tints the media controls; applyToolbarColor sets it from the theme or from
	 * the swatch label colour, and accentToolbarColor is derived from it.
	 */
	private int baseToolbarColor = -536870913;
	private int accentToolbarColor = -536870913;
	/**
	 * Created with the activity's thread, so posted runnables touch dialogs and views on that
	 * thread even when task callbacks call into this activity.
	 */
	private final Handler handler = new Handler();

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int listIndex) {
		// Group ids tell onContextItemSelected which action was picked, and every item id carries
		// the list index, so both methods must keep the same group numbers.
		if (playlist == null || !playlist.isValidIndex(listIndex)) return;
		AudioItem audioItem = playlist.getItem(listIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Group 6 asks for track info and is offered only when the row has an item.
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Setting a ringtone also needs a telephony-capable device; hasTelephony also reports true
		// when there is no TelephonyManager.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen opened by requestWriteSettingsPermission:
		// if writing is now allowed, the stored request goes on through saveAudioAsType; otherwise
		// it is dropped.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					saveAudioAsType(pendingRequestCode, pendingRequestType);
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {

			// Hands this playlist to the service and starts it at the playlist's current index, or
			// at 0 when there is no playlist.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioServiceIntent =
							new Intent(audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
					int initialTrack = 0;
					if (playlist != null) {
						initialTrack = playlist.getCurrentIndex();
					}
					audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", initialTrack);
					audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(audioServiceIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			// Pause and stop are sent to the service whether or not it plays this playlist.
			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// When the service plays this list, it moves to the previous track itself; otherwise
			// only the local playlist's current index moves and the rows are redrawn, and nothing
			// starts playing.
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent =
							new Intent(audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
				break;
			}
			// Mirrors prev: the service advances when it plays this list; otherwise the local
			// index moves with reason MANUAL.
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent =
							new Intent(audioService.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
				break;
			}

			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the current mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list index stored by onCreateItemContextMenu; -1 marks an item that
		// did not come from that menu.
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;

		switch (item.getGroupId()) {
			// Ringtone, notification and alarm share one pattern: with settings writable the
			// request goes straight to saveAudioAsType, otherwise the user is asked to grant
			// write-settings access first.
			case 1:
				if (!ringtoneAllowed)
					break;
				if (canWriteSettings()) {
					saveAudioAsType(REQUEST_CODE_SET_RINGTONE, listIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, listIndex);
				}
				return true;

			case 2:
				if (!notificationAllowed)
					break;
				if (canWriteSettings()) {
					saveAudioAsType(REQUEST_CODE_SET_NOTIFICATION, listIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, listIndex);
				}
				return true;

			case 3:
				if (!alarmAllowed)
					break;
				if (canWriteSettings()) {
					saveAudioAsType(REQUEST_CODE_SET_ALARM, listIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, listIndex);
				}

				return true;

			// Shares the track as plain text; if the built text is empty, a "listening to" line
			// with the station name is used instead.
			case 4:
				if (!shareAllowed)
					break;
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						String shareText = buildNowPlayingText(audioItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				return true;

			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// matching info task for it.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;

			// Downloads a downloadable, non-live track and plays it afterwards: a PLAY intent for
			// the service is wrapped in a PendingIntent and handed to the cache service, which can
			// fire it once the file is ready.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents whose intents differ only in extras would otherwise be
						// treated as the same one.
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						Intent newIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						newIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
						newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
						newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195606_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							newIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);

						// A pending LOAD intent for the saved playlist file travels with the PLAY
						// intent, for use when the service does not already hold the list.
						Intent loadIntent = Radio195606_PlaylistManager.createLoadIntent(this,
								"Radio195606_playlist.json");

						newIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode,
								newIntent,
								0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent =
										new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							buildEventName();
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

			// Queues a download without playing it afterwards, for the same downloadable, non-live
			// tracks as group 11.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							intent =
									new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			// Cancelling a download needs the bound cache service; without it the branch does
			// nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both start playback of the chosen row.
			case 14:
			case 15:
				playTrack(listIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause acts only when the chosen row is the current track of the playlist the service
			// is playing.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent pauseIntent =
									new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
				}
				break;

			// Stop follows the same rule as pause: only for the current track of the list the
			// service plays.
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stopIntent =
									new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
				}
				break;

			// For the current track, playback stops and the cached progress is reset to 0; for any
			// other track only the progress is reset. The rows are redrawn in both cases.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean stopped = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							stopped = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(listIndex), 0);
							stopped = true;
						}
						if (stopped) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

			// Deletes the cached copy directly through the bound cache service, or with a DELETE
			// intent when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent =
									new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Each group except the default reaches here even when its checks fail, so the menu event
		// counts as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showingInfo = false;
		setToolbarTitle(R.string.Radio195606_activity_title);
		// Fills the controls stub with the radio layout; if inflation gives nothing, the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout, which
			// onToolbarSwatchReady later looks up by R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		// stationIndex is the index passed to StationNames; -1 means not set yet.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		// Restores the dialog, title and refresh state saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as a showing dialog, so the playlist load
			// below asks for the freshest copy.
			if (pendingTrackItem != null) {
				showingInfo = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The launch extras are read only on a fresh start, so recreating the activity does not
		// repeat the autoplay.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading or expanding, the list is requested or built
		// here; otherwise the pending broadcast will deliver it.
		if (!Radio195606_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195606_track_types,
					R.array.Radio195606_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// The maximum age is 0 while track info is showing or pending, so any saved copy
				// is too old and the list must be expanded again; otherwise it is 86400000 ms,
				// which is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
			} else {
				// A list that is not expandable is built straight from the resource arrays with
				// automatic expansion, the stored shuffle mode and repeat OFF, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195606/radio_playlist_586937_236164_195606";
				Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
						R.array.Radio195606_track_files,
						R.array.Radio195606_track_titles,
						R.array.Radio195606_track_descriptions,
						R.array.Radio195606_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandability is worked out again; after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195606_track_types,
						R.array.Radio195606_track_files);
			}
			// Spins the refresh item while the manager is still saving or expanding, so the user
			// sees that work is in progress.
			if (Radio195606_PlaylistManager.isSavingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wManager.getDefaultDisplay();
		if (display != null) {
			// The current display rotation is stored for later use.
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The info view is inflated once per dialog and kept in trackInfoView, so
			// onPrepareDialog can fill it each time the dialog is shown.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next showDialog builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progress;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with the share icon, or removed when sharing
		// is hidden.
		if (shareVisible) {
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
		// The refresh item stays only for playlists that need it, and a refresh animation
		// requested before the menu existed starts now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			// No track is located here; this item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position and playback state first, then asks the manager to expand
			// the list again.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// The shuffle items change the mode but leave handled false, so the returned value
			// comes from super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Prefers the service's now-playing text plus the current item's uri when it can be
			// shared; otherwise uses the playlist's current item; with neither, falls back to the
			// station name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(audioItem);
					}
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		// Items not handled here are offered to super, and false is returned only if super also
		// declines.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Picks how track info is gathered for pendingTrackItem: stream metadata for live
			// streams, asset details for bundled files, remote details for other URIs.
			case DIALOG_TRACK_INFO_PROGRESS:
				AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream whose uri matches lastBadHtml is shown with empty stream
						// info and no fetch.
						if (hasNewBadHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamInfo info) {
									showTrackInfo(audioItem, info);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							pendingTask = streamTask;
							streamTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						// For non-live items the callback drops the task, then posts the dialog
						// swap; with null info, setTrackInfo shows only the item's title and
						// description.
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final StreamInfo info) {
								pendingTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								if (handler != null) {
									final AudioItem finalItem = audioItem;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showTrackInfo(finalItem, null);
										}
									});
								}
							}
						};
						// Asset names are resolved under the playlist's folder when it has one,
						// for example "a.mp3" in folder "f" opens "f/a.mp3".
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String assetName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								assetTask.execute(getAssets().openFd(assetName));
							} catch (IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									final AudioItem finalItem = audioItem;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showTrackInfo(finalItem, null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							pendingTask = remoteTask;
							remoteTask.execute(audioItem.uri);
						}
					}
				} else {
					// With no item there is nothing to fetch; the removal is posted so it runs
					// after the current showDialog call has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;

			case DIALOG_TRACK_INFO:
				// Fills the view built in onCreateDialog; each optional section (artist, album,
				// year, stream details, description) is shown only when its text is non-empty, and
				// hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title is replaced by the track_has_no_title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied after layout, because before
								// layout the scroll view has no height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Storage permission requests reuse the ringtone, notification and alarm request codes, so
		// the code alone tells which sound type to set for the saved list index.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whether permission was granted, denied or answered for
		// another code.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, realigns with whatever the manager finished while the activity was
		// stopped: an EXPANDED status triggers a fresh expansion, and a SAVED status reloads the
		// file if it is at most a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195606_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Records that this recreation keeps a retained instance; onPause sets the flag back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read from the live view, so it is updated only while the
		// dialog is showing.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds the audio service at most once per start; serviceBinding blocks a second request
		// until onStop clears it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
					null,
					this,
					AudioService.class);
			// The start intent is also what binds the cache and audio services, so they are
			// created if not yet running.
			startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when none exists, and onStop unregisters it and sets it
		// back to null, so every start/stop pair registers once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Shows the playback state at once if the service is already connected; otherwise
		// onServiceConnected does it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the list unless the manager is already saving or expanding it, which avoids
		// starting a second write to the same file.
		if (playlistExpandable && !Radio195606_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding here pairs with the binds in onStart; the flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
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

		// Stops the one-second progress ticks and the pause blinking, leaves the time visible, and
		// drops the cached title and seek bar views so they are looked up again after restart.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		trackTitleView = null;
		seekBar = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int labelColor) {
		// A primary colour of -1 means no swatch colour, and the controls background is then left
		// unchanged.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(labelColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// empty
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void saveAudioAsType(final int requestCode, int listIndex) {
		// The request and the list index are stored first, because the permission answer comes
		// back later in onRequestPermissionsResult or through the dialog callbacks.
		pendingRequestCode = requestCode;
		pendingRequestType = listIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests explaining the request, a confirm dialog comes first; OK
			// asks for the permission under the stored request code, and Cancel or dismissing
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio195606.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			// With storage permission already granted, the sound is set at once and the pending
			// request cleared.
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_NOTIFICATION:
					setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_ALARM:
					setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so it can be saved and restored later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Resolves the activity title string for analytics.
		return getString(R.string.Radio195606_activity_title);
	}

	private String getRingtoneTypeName(int pendingRequestType) {
		int stringResId;
		// Maps a RingtoneManager type to its label for error toasts; any other value throws
		// IllegalArgumentException.
		switch (pendingRequestType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + pendingRequestType);
		}
		return getString(stringResId);
	}

	/**
	 * Receives the audio service's local broadcasts and applies them to the controls, ignoring
	 * every one of them while the service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
				// a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets progress to 0:00 before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						break;
					case Playing:
						// Playing refreshes the controls, which also restarts the one-second
						// progress ticks.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts blinking the elapsed time.
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;

					case Stopped:
						// Stopped resets the progress, shows play, stops blinking and clears the
						// title unless it already shows no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every state change also redraws the rows, so per-row playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is shown as formatted time, and also moves the seek bar when
				// one has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeCurrentText(TimeFormatter.format(position));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text shows no_track; while the service is stopped, new text is
				// blanked unless the title already shows no_track.
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line.
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		} // onReceive()
	} // class AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	} // class AudioCacheServiceReceiver

	/**
	 * Registered for the ringtone service's success and error broadcasts; both branches leave the
	 * activity unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		} // onReceive()
	} // class SetRingtoneReceiver

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one
	 * and is passed to the service, a missing list triggers expansion, and an expand error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean bound = false;
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new list only when it has none or holds the same playlist,
				// so a different list it is playing is left alone.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						bound = true;
					}
				}

				// A freshly loaded list starts with the saved repeat mode (OFF when none is saved)
				// and the shuffle mode from getShuffleMode().
				SharedPreferences playerPreferences = getPlayerPreferences();
				String savedRepeatMode = playerPreferences != null ? playerPreferences.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through getCurrentPlaylist; if that is null,
				// the broadcast changes nothing.
				Playlist currentList = Radio195606_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list, now carrying these modes, is saved again.
					savePlaylist();
					if (bound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// If the service is paused on this list, the elapsed time starts blinking.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved list is available, the list is rebuilt by expansion, which
				// also saves it afterwards.
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						bound = true;
					}
				}
				// An expanded list always starts with repeat OFF, unlike a loaded one, and it is
				// not saved here because expandPlaylist requested saving after expansion.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentList = Radio195606_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (bound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no expanded list was published.
				stopRefreshAnimation();
			} else if ("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expand error
					// changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		} // onReceive()
	} // class PlaylistManagerReceiver

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track and state
	 * when the service already plays a matching list.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Without a service or a list nothing happens; a service with no list of its own simply
		// takes the new one.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list is not the very list held here, the track is carried
				// over only for the same playlist; for a different playlist the method returns
				// without handing anything over.
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// If the service list's current index does not point at the service's current
					// item, the item is looked up in the new list, first by item and then by uri;
					// when nothing matches, the new list's index is left as it is.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newList.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(trackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * The mode goes into both the activity's and the service's lists and is stored under
	 * PLAYLIST_MODE, which getShuffleMode reads first; a null or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		AudioService service = audioService;
		Playlist serviceList = null;
		if (service != null) {
			serviceList = service.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null) {
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The repeat mode is set on the service and the local list and stored under REPEAT_MODE, which
	 * the PLAYLIST_LOADED handler reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null) {
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private static String buildEventName() {
		// Returns "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Background pass that checks each playlist track's cache record against files on storage and
	 * against the player, and reports whether any record changed so onPostExecute can redraw. The
	 * radio field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio195606 radio;

		@Override
		protected Boolean doInBackground(Object[] args) {
			Playlist currentPlaylist = radio.playlist;
			boolean playlistChanged = false;
			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (currentPlaylist != null && radio.audioCacheService != null) {
				boolean hasWifi = NetworkState.isWifi();
				if (radio.audioService != null) {
					boolean isPlayerList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another list, the current file is an empty item, so
					// no track in this list matches it.
					AudioItem currentFile = isPlayerList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
						AudioItem audioItem = radio.playlist.getItem(trackIndex);
						if (audioItem == null) {
							continue;
						}
						String trackURI = audioItem.uri;
						boolean isCurrentFile = audioItem.isSameAs(currentFile);
						if (radio.audioCacheService.hasItem(trackURI)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackURI);
							// A record flagged as downloaded loses the flag when its file is
							// gone. A record in state DOWNLOADED without
							// the flag gets the flag if the file exists; otherwise it is reset to
							// NONE.
							if (cacheItem.downloaded) {
								if (!radio.cachedFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setDownloaded(trackURI, false);
									playlistChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (radio.cachedFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setDownloaded(trackURI, true);
								} else {
									radio.audioCacheService.setStatus(trackURI, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// On Wi-Fi, records still QUEUED are enqueued again if downloadable
							// and not live; PLAYING or STREAMING records for anything other than
							// the live current track become STOPPED.
							if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									radio.audioCacheService.enqueueDownload(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayerList || !isCurrentFile)) {
								radio.audioCacheService.setStatus(trackURI, CacheItem.CacheState.STOPPED);
								playlistChanged = true;
							}
						}
						// The current track's record mirrors the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isPlayerList && isCurrentFile) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(trackURI, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setStatus(trackURI, CacheItem.CacheState.PLAYING);
								}
								playlistChanged = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(trackURI, CacheItem.CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run; a downloaded record
					// whose file exists is skipped without counting as a change.
					int trackCount = radio.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
						AudioItem audioItem = radio.playlist.getItem(trackIndex);
						if (audioItem == null) {
							continue;
						}
						String trackURI = audioItem.uri;
						if (radio.audioCacheService.hasItem(trackURI)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackURI);
							if (cacheItem.downloaded) {
								if (radio.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								radio.audioCacheService.setDownloaded(trackURI, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (radio.cachedFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setDownloaded(trackURI, true);
								} else {
									radio.audioCacheService.setStatus(trackURI, CacheItem.CacheState.NONE);
								}
							}
							playlistChanged = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cache = radio.audioCacheService;
			}
			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean playlistChanged) {
			// Redraws only when the pass finished and something changed.
			if (!isCancelled() && playlistChanged) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	} // class CacheSyncTask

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
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether a parent screen can be reached under the
		// "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
		// maxAgeMilliSecs sets how old a saved file may be and still be used.
		Intent loadIntent =
				new Intent("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.LOAD",
						null,
						this,
						Radio195606_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195606_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" from the non-empty parts, then appends the uri when
		// it can be shared. For example, title "A" with album "B" and year "1999" gives "A (B,
		// 1999)", artist "C" with year "1999" gives "A (C, 1999)", and year alone gives "A
		// (1999)".
		String shareText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";
					if (hasAlbum) {
						details += trackAlbum;
						if (hasArtist) {
							details += ", " + trackArtist;
						}
						if (hasYear) {
							details += ", " + trackYear;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details += trackYear;
						}
					} else {
						details += trackArtist;
						if (hasYear) {
							details += ", " + trackYear;
						}
					}
					trackTitle = details + ")";
				}
				if (audioItem.hasShareableUri()) {
					shareText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					shareText = trackTitle;
				}
			} else {
				// Without a title, the uri alone is used, or an empty string when there is no uri.
				String trackURI = audioItem.uri;
				if (trackURI != null && trackURI.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		// The result is always passed through the listening_to string format.
		return getString(R.string.listening_to, shareText);
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener okClickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells the two apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, okClickListener)
				.setNegativeButton(R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void stopRefreshAnimation() {
		// Collapsing the action view ends the spinner; the pending flag is cleared too, so a menu
		// created later does not restart it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the request is remembered, and
		// onCreateOptionsMenu starts the spinner once the item appears.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// The request is stored before the dialog, because the answer returns in onActivityResult
		// after the system settings screen closes.
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen where the user can let this package
								// write system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean allowed = true;
		// The runtime write-settings check exists only from API 23 (M); older versions allow the
		// write without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	private void refreshPlaybackUi() {
		// Works only while the service plays this list; it shows position and buttons and keeps
		// the progress ticks running.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is set only when no title view is cached yet, for example after
					// playTrack or onStop has cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int duration = audioService.getPosition();
					if (duration != -1) {
						setTimeCurrentText(TimeFormatter.format(duration));
					} else {
						setTimeCurrentText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Any queued tick is removed before posting, so repeated refreshes
							// never run two progress chains at once.
							timeCurrentView.removeCallbacks(progressRunnable);
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeCurrentText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.SAVE",
						null,
						this,
						Radio195606_PlaylistManager.class);
		saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195606_playlist.json");
		// The list is handed to the manager's static holder before the SAVE intent starts, since
		// the intent itself carries only the file name.
		Radio195606_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.EXPAND",
						null,
						this.getApplicationContext(),
						Radio195606_PlaylistManager.class);
		// A list built from the path and current modes is published as the manager's current list,
		// and the manager then expands it from the resource arrays and saves it.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio195606/radio_playlist_586937_236164_195606";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist stubPlaylist = playlistBuilder.build();
		Radio195606_PlaylistManager.setCurrentPlaylist(stubPlaylist);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195606_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195606_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195606_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195606_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195606_playlist.json");
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an expand error stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created once and afterwards only receives the new list, so the rows keep
		// their adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio195606));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Scrolls back to the first row stored by savePlaybackState, or to 0 when none was
			// stored.
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Autoplay starts when the service is stopped, or paused on a different list; a
			// service that is playing, or paused on this list, is left alone. Without a connected
			// service, the autoplay waits for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (!audioService.isPaused() || isPlayingThisList) {
				} else {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				// With no explicit track, track 0 plays only when autoPlayPending was set, under
				// the same rules.
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (!audioService.isPaused() || isPlayingThisList) {
				} else {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void applyToolbarColor(int applyToolbarColor) {
		// -1 means the colour comes from the toolbar theme's text colour; when the theme attribute
		// does not resolve, the previous base colour is kept.
		if (applyToolbarColor == -1) {
			int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (iconTheme != 0) {
				applyToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iconTheme));
				baseToolbarColor = applyToolbarColor;
			}
		} else {
			baseToolbarColor = applyToolbarColor;
		}
		accentToolbarColor = baseToolbarColor;
		// The accent is derived from the base colour through the toolbar theme, while the controls
		// below are tinted with the base colour.
		int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (iconTheme != 0) {
			accentToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, iconTheme), baseToolbarColor);
		}

		// media controls are drawn on the toolbar color
		ImageView indicatorView;

		indicatorView = (ImageView) findViewById(R.id.play);
		if (indicatorView != null) {
			indicatorView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
		}

		indicatorView = (ImageView) findViewById(R.id.pause);
		if (indicatorView != null) {
			indicatorView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView labelView = (TextView) findViewById(R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(baseToolbarColor);
		}

		labelView = (TextView) findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(baseToolbarColor);
		}

		indicatorView = (ImageView) findViewById(R.id.stop);
		if (indicatorView != null) {
			indicatorView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String toastMsg) {
		// Null or empty messages are ignored.
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this list; in every other case play is shown, and the
		// stop button is never changed here.
		boolean allowRefresh = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (allowRefresh) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (allowRefresh) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeCurrentText(String timeText) {
		// Looks up the view lazily, because onStop may run before the controls exist.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local list moves to the track even when playback cannot start.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		// The item comes from the adapter, and playback needs both an item and a connected
		// service; without them only the index change remains.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent audioServiceIntent =
					new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(audioServiceIntent);
			// Drops the cached title view, so refreshPlaybackUi sets the new track's title.
			trackTitleView = null;
			// If the service is not bound, the same play intent also binds it, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioServiceIntent,
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the activity keeps that reference
			// until onDestroy.
			ServiceBinder binder = (ServiceBinder) service;
			audioService =
					(AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// A service with an empty list gets this list; a service holding the same playlist
			// keeps its own, which the activity and adapter then share so state and index stay in
			// step.
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				if (currentList == null || currentList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(currentList)) {
						playlist = currentList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				}
				// Any autoplay waiting for the connection runs here, once.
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
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService =
					(AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file, then merges this station's own cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195606_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoController = null;
		}
	}; // cacheConnection

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; Paused starts the timer
	 * and the other states stop it.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
						blinkState = !blinkState;
					}
				} // run
			}
	);

	private Runnable progressRunnable =
			new Runnable() {
				@Override
				public void run() {
					// Once a second it shows the player position, and a position of -1 shows
					// "0:00"; it schedules itself again only while playing, so pausing or stopping
					// ends the chain.
					if (audioService != null) {
						if (seekBar != null) {
							int position = audioService.getPosition();
							if (position != -1) {
								seekBar.setProgress(position);
								setTimeCurrentText(TimeFormatter.format(position));
							} else {
								seekBar.setProgress(position);
								setTimeCurrentText("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressRunnable, 1000);
							}
						} else {
							int position = audioService.getPosition();
							if (position != -1) {
								setTimeCurrentText(TimeFormatter.format(position));
							} else {
								setTimeCurrentText("0:00");
							}
							if (audioService.isPlaying()) {
								timeCurrentView.postDelayed(progressRunnable, 1000);
							}
						}
					}
				}
			};

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the playback state name and current track, in the activity's own preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected and holds the same playlist as this activity.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		boolean hasTelephony = false;
		// A missing TelephonyManager counts as telephony present; otherwise only PHONE_TYPE_NONE
		// means the device has none.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			hasTelephony = true;
		} else {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			}
		}
		return hasTelephony;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Shuffle mode comes from the stored preference, then the local list, then the service,
		// and finally SEQUENTIAL.
		SharedPreferences playerPreferences = getPlayerPreferences();
		String savedMode = playerPreferences != null ? playerPreferences.getString("PLAYLIST_MODE", null) : null;
		// A stored value that is not a ShuffleMode name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPlayerPreferences() {
		// Named preferences shared by the shuffle and repeat settings, separate from the
		// per-activity preferences used for scroll position.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	private void setAudioAsRingtone(int listIndex, int requestType) {
		// Requires mounted external storage; live streams are refused, and so is a ringtone on a
		// device without telephony.
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isMounted) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(listIndex)) {
					selectedItem = playlist.getItem(listIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(requestType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()
								&& requestType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item, the playlist folder and the sound
							// type, and reports back through the broadcasts that
							// SetRingtoneReceiver listens for.
							Intent startIntent =
									new Intent(this, SetRingtoneService.class);
							startIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
							startIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", requestType);
							startService(startIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(requestType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the track info fields shown by the track info dialog; stream details are added
	 * only when real metadata is available.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String details;
		if (info != null && info != StreamInfo.empty()) {
			String linefeed = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + linefeed + linefeed + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status marks the stream online; the detail lines list current and unique
			// listeners, peak, maximum and bitrate.
			details = getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ linefeed + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ linefeed + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ linefeed + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ linefeed + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		// Artist, album and year are emptied, so onPrepareDialog hides those sections and shows
		// only title, stream details and description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the pending fetch at once, while the dialog swap is posted to the handler's
		// thread.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewBadHtml(String html) {
		// True for a non-null string that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null uri counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cache file with the given name is present on storage.
	 */
	private boolean cachedFileExists(String fileName) {
		// Without a bound cache service, or with an empty name, the file counts as missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Dialog ids for showDialog, and request codes for permission answers; ringtone, notification
	 * and alarm codes are used for both the write-settings flow and storage permission requests.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	static final int DIALOG_TRACK_INFO = 2;
	static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	static final int REQUEST_CODE_SET_ALARM = 3;
	static final int REQUEST_CODE_SET_RINGTONE = 1;
	static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

}
