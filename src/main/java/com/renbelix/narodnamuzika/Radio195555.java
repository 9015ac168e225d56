/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. It binds to
 * AudioService for playback and AudioCacheService for downloads, and drives both mostly by sending
 * action intents through startService. When the track resources are expandable, the playlist comes
 * from Radio195555_PlaylistManager, which loads, expands and saves it and answers with local
 * broadcasts handled by PlaylistManagerReceiver; otherwise it is built directly from resource
 * arrays. onStart binds both services and registers three receivers, and onStop saves the playlist
 * when it is expandable, then unbinds and unregisters them. Long-press menu entries are routed by
 * group id to playback, caching, sharing, ringtone setting or a track-info dialog, and shuffle and
 * repeat modes are stored in shared preferences and copied onto both the activity's and the
 * service's playlist.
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

public class Radio195555 extends AndromoActivity implements View.OnClickListener,
													PlaylistAdapter.ItemClickListener,
													PlaylistAdapter.ContextMenuListener {
	static private boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen for the "material" style can be reached.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set by audioCacheServiceConnection and cleared in onStop after unbinding; onStart binds the
	 * cache service only while this is false, so the service is bound at most once per start.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters it and nulls it, so a second onStart
	 * cannot register a duplicate.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These three flags gate both the context-menu entries in onCreateItemContextMenu and the
	 * group 1 to 3 branches of onContextItemSelected; with their initial false values neither the
	 * entries appear nor those branches act.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;

	/**
	 * shareAllowed controls the per-track share entry (group 4); shareMenuVisible controls the
	 * toolbar share action in onCreateOptionsMenu.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the index supplies the station name used as fallback share text.
	 */
	int stationIndex = -1;

	private View trackInfoView;

	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The trackInfo fields hold the content of the track-info dialog; onSaveInstanceState writes
	 * them to the bundle and onCreate restores them, so onPrepareDialog can refill a dialog
	 * recreated after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * URL of a stream whose info should not be fetched again; when a live item's URL equals it,
	 * onPrepareDialog shows empty stream info instead of starting a StreamInfoTask.
	 */
	volatile String lastBadUrl;
	/**
	 * trackInfoTask is the info fetch in flight; pendingTrackItem is the item the progress dialog
	 * is waiting on, and each fetch callback checks its item against it so a result for a
	 * cancelled or superseded request is dropped.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * Both stay -1 when no ringtone request is pending; they carry the request across the
	 * write-settings screen and the storage permission prompt, and every finishing path resets
	 * them to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * refreshMenuItem is null while the menu has no refresh action; refreshSpinnerActive records a
	 * spinner start requested before the menu existed so onCreateOptionsMenu can replay it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerActive;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private Playlist playlist;
	private CacheLoader cacheSession;
	private CacheSyncTask cacheSyncTask;

	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;

	private boolean retainedForConfigChange;
	/**
	 * serviceBinding is true from the bindService call in onStart or playTrack until onStop;
	 * together with serviceBound it keeps onStart from issuing a second bind while the first is
	 * still pending.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private int displayRotation = -1;

	private boolean timeBlinkVisible = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	private int toolbarColor;
	private int toolbarIconColor = -536870913;
	private int activeIconColor = -536870913;
	private String statusText;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate; changing a key's text
	 * loses that value from bundles saved under the old text.
	 */
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private final static String LAST_BAD_URL_KEY = "LastBad7Html";
	private final static String REFRESH_SPINNER_STATE_KEY = "StartProgressWhenActionReady";
	private final static String HAS_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private final static String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve three roles: pendingRingtoneType values, runtime permission request
	 * codes, and the selector mapped to RingtoneManager types; 50 is the request code for the
	 * write-settings activity handled in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the info-task
	 * callbacks run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect, adopts the service and reconciles playlists: an empty service playlist receives
	 * this one without auto-start, and a service already holding the same playlist lends its own
	 * instance so the activity and service share one current index and state. Any pending
	 * auto-play runs last, once a playlist and service are both available.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service that may yield null, which is why the
			// following steps recheck audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateTrackDisplay();
			// The blink restarts here because onStop stops it; a paused playback is shown with the
			// time flashing.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) timeBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit index from the launch intent wins over a pending start at track 0,
				// and both are cleared so auto-play happens once.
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
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The current cache file is set before this activity's own cache file is merged into
			// it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195555_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// Drops the cache session so nothing keeps using it after the cache service goes away.
			cacheSession = null;
		}
	};

	/**
	 * Each tick toggles the time text between visible and invisible; it is started when playback
	 * pauses and stopped on preparing, playing, stopped and onStop, where the view is forced
	 * visible so it never stays hidden.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the time then reads 0:00.
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Without a progress bar the loop is posted on timeCurrentView, the view
					// onStop and updateTrackDisplay remove it from.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored so no invalid index reaches playTrack.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row: each entry's group id names the action and its item
	 * id carries the playlist position, which onContextItemSelected reads back. Nothing is added
	 * for an invalid position; the info entry (group 6) needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a cellular phone; notification and alarm entries do
			// not.
			if (ringtoneAllowed && hasCellularPhone()) {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195555_activity_title);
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
	 * Runs after the system write-settings screen returns: if writing is now allowed and a request
	 * is pending it continues into setRingtoneAfterPermission, which may still ask for storage
	 * permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the activity's playlist to the service and sends the play action with the
			// playlist's current index, 0 when there is no playlist; for example a current index
			// of 2 sends TRACK_INDEX 2.
			if (id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist the step is delegated to the service;
				// otherwise only the local current index moves and the list is redrawn, and
				// without a playlist a toast reports it.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, persisting the choice through
				// setShuffleMode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * Dispatches a long-press choice by group id, with the item id as playlist position; an id of
	 * -1 goes straight to the superclass. Returns true unless the superclass handles the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound; without
			// write-settings access the request is parked and the user is first sent to the system
			// settings screen.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;

			// Builds share text from the track; if the result is empty it falls back to the
			// station name from stationIndex, and the chooser starts only when an intent was
			// built.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					String trackText;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackText = buildTrackText(trackItem);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							trackText = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, trackText, Toast.LENGTH_LONG).show();
						}
					} else {
						trackText = getString(R.string.error_no_playlist);
						Toast.makeText(this, trackText, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual info fetch.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 11 to 19 are playback and cache actions; any other group goes to the
			// superclass, and logEvent marks the ones counted for analytics.
			default:
				boolean logEvent = false;
				boolean doUpdate = false;
				Intent intent;
				switch (groupId) {
				case 14:
				case 15:
					playTrack(position);
					logEvent = true;
					break;
	
				// Stop (17) and pause (16) act only when the service holds this same playlist and
				// the position is playable, so they never interrupt another playlist's playback.
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
	
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
	
				// Resets a track's saved position to 0; if the service is on this playlist it
				// stops playback first. The list is redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							doUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							doUpdate = true;
						}
						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Queues a download for downloadable, non-live items, directly on the bound cache
				// service or, when unbound, by starting it with a DOWNLOAD intent with AUTOPLAY
				// false.
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(trackItem.uri);
							} else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; when unbound nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				// Download-then-play: builds a PendingIntent for AudioService's PLAY action at
				// this position, carrying the playlist id, manager prefix, title and a nested
				// PendingIntent that reloads the playlist file, and hands it to the cache service
				// to fire when the download is done.
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							boolean bDownloadOnly = false;
							boolean bPlayWhenDone = true;
							// IdGenerator.next supplies fresh request codes so these
							// PendingIntents are not matched to earlier ones with equal intents.
							int requestCode = IdGenerator.next();

							// Local copy of the field, read once for the extras below.
							Playlist playlist = this.playlist;
							String trackTitle = trackItem.title;

							intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
							intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195555_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
							}
							
							Intent playlistManagerLoadIntent = Radio195555_PlaylistManager.createLoadIntent(this, "Radio195555_playlist.json");
							intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
											this,
											IdGenerator.next(),
											playlistManagerLoadIntent,
											0
									)
			);

							PendingIntent action = PendingIntent.getService(this, requestCode, intent, 0);
							// A null PendingIntent means the play request could not be built,
							// reported as a toast instead of downloading.
							if (action != null) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, bDownloadOnly, bPlayWhenDone, action);
								} else {
									intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
									intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", action);
									startService(intent);
								}
								logEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Deletes the cached file, directly when bound or through a DELETE intent
				// otherwise.
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
				}
				if (logEvent) {
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, restores saved state,
	 * reads any auto-play request, then picks the playlist source: the manager when expandable,
	 * the resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195555_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View viewMain = stub.inflate();

			if (viewMain == null) {
				stub.setVisibility(View.GONE);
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
		// Fixed size lets the RecyclerView skip relayout when only item contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;

		// Restores the dialog and toolbar state written by onSaveInstanceState; a saved pending
		// item means an info fetch was in progress when the activity was recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);

			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			gettingTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean(REFRESH_SPINNER_STATE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(HAS_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);

		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, never on recreation, so a rotation does not
		// restart playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is idle: an expandable playlist is requested with a maximum age of
		// 86400000 ms (24 hours), or 0 while a track-info dialog is showing or being fetched; a
		// fixed playlist is built straight from the resource arrays.
		if (!Radio195555_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195555_track_types, R.array.Radio195555_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = 0;

				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = 86400000L;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195555/radio_playlist_586937_236164_195555";
				Playlist.PlaylistExpander tracks = expander.withResources(
						this,
						R.array.Radio195555_track_files,
						R.array.Radio195555_track_titles,
						R.array.Radio195555_track_descriptions,
						R.array.Radio195555_track_types
					);
				// The resource-built playlist gets the persisted shuffle mode and repeat OFF, and
				// is tagged with this class name as owner.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		} else {
			// The manager is busy, so its result arrives later as a broadcast; the flags are
			// computed only on a fresh start because a restored bundle already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195555_track_types, R.array.Radio195555_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio195555_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs. Cancelling the progress dialog cancels the fetch, clears
	 * the pending item and removes the dialog, but only when a task is in flight.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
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
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Both OK and cancel clear showingTrackInfo, so a later recreation does not
					// reopen the dialog.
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

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar when visible and removed from the menu
		// otherwise.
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

		// The refresh action exists only for expandable playlists; a spinner start recorded before
		// the menu existed is replayed now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				startRefreshSpinner();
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

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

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

	/**
	 * Handles toolbar items; anything not marked handled is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list scroll position is saved before the playlist is rebuilt by expansion.
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if(audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.share:
			String shareText = "";

			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the current item's shareable URI; for example "Song A" with URI U
			// gives listening_to("Song A") followed by " U". Otherwise the playlist's current item
			// is used, and the station name is the last fallback.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					shareText = buildTrackText(playlist.getCurrentItem());
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position, playback state and current index each time the activity
		// leaves the foreground.
		savePlaybackPosition();
		retainedForConfigChange = false;
	}

	/**
	 * Fills the track-info dialog each time it is shown: the title falls back to
	 * track_has_no_title, and each of the artist, album, year, stream-statistics and description
	 * sections is shown only when its text is non-empty, otherwise its heading, line and text are
	 * hidden.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					title.setText(titleText);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

						// The scroll is restored in a posted runnable so it runs after the text
						// has been laid out; scrolling earlier would have no content height to
						// scroll within.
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
			}
			break;

		// Starts the info fetch for pendingTrackItem: live streams use StreamInfoTask unless their
		// URL matches lastBadUrl, assets use AssetInfoTask on a file descriptor, and other items
		// use RemoteInfoTask. With no pending item the progress dialog is just removed.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (differsFromLastBad(audioItem.uri)) {
						pendingTrackItem = audioItem;

						TrackInfoTask.Listener trackInfo2Listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(StreamInfo streamInfo) {

								if (audioItem != null) {
									// The result is used only while the item is still the pending
									// one; a cancelled or replaced request leaves pendingTrackItem
									// different and its result is ignored.
									if (audioItem.isSameAs(pendingTrackItem)) {
										showTrackInfo(audioItem, streamInfo);
									}
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(trackInfo2Listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;

					final AudioItem finalAudioItem = audioItem;

					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo trackInfo) {

							if (audioItem != null) {
								if (audioItem.isSameAs(pendingTrackItem)) {
									// Fields are cleared at once and the dialog switch is posted
									// through handler, so the progress dialog is removed and the
									// info dialog shown on the handler's thread.
									trackInfoTask = null;
									pendingTrackItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);

												// A null result means no info. In that case the
												// item's own title and description are shown.
												if (trackInfo != null) {
													trackInfoTitle = trackInfo.title;
													trackInfoArtist = trackInfo.artist;
													trackInfoAlbum = trackInfo.album;
													trackInfoYear = trackInfo.year;
													trackInfoDescription = audioItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												} else {
													trackInfoTitle = audioItem.title;
													trackInfoAlbum = "";
													trackInfoArtist = "";
													trackInfoShoutcast = "";
													trackInfoYear = "";
													trackInfoDescription = audioItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											}
										});
									}
								}
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;

						try {
							String assetPath = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// A playlist folder is prefixed to the asset path; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							final AudioItem failedItem = finalAudioItem;
							if (handler != null) {
								handler.post(new Runnable() {
	
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = failedItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoShoutcast = "";
										trackInfoYear = "";
										trackInfoDescription = failedItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code equals the ringtone type that setRingtoneAfterPermission passed to
	 * requestPermissions, so codes 1, 2 and 3 map to ringtone, notification and alarm; only a
	 * granted first result proceeds, and the pending request is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist the manager's stored status decides the refresh:
		// EXPANDED triggers a new expansion, SAVED reloads the file with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195555_PlaylistManager.readStatus(this);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_URL_KEY, lastBadUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(REFRESH_SPINNER_STATE_KEY, refreshSpinnerActive);
		savedInstanceState.putBoolean(HAS_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds AudioService with a START intent carrying player type 3 and the cache service,
	 * registers the audio, ringtone and playlist-manager receivers for their actions, then
	 * refreshes the controls from whatever service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateTrackDisplay();
	}

	/**
	 * Mirrors onStart in reverse: saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels cache syncing, unbinds both services, unregisters the receivers
	 * and stops progress polling and the blink.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio195555_PlaylistManager.isSavingOrExpanding(this)) {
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
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Nulling trackTitleView makes the next updateTrackDisplay rewrite the title, since it
		// sets the title only when the view reference is null.
		trackTitleView = null;
		progressBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (timeBlinker != null) {
			timeBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
		// -1 means no swatch; a real swatch colors the controls bar, and icon colors are then
		// reapplied with bodyTextRgb.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyTextRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts, then appends the URI
	 * when shareable, and wraps the result in listening_to. Example: title "T", album "A", no
	 * artist, year "1999" gives listening_to("T (A, 1999)"); an empty title uses the URI alone,
	 * and a null item wraps an empty string.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				boolean bAlbumOK, bArtistOK, bYearOK;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				bAlbumOK = album != null && album.length() > 0;
				bArtistOK = artist != null && artist.length() > 0;
				bYearOK = year != null && year.length() > 0;

				if (bAlbumOK || bArtistOK || bYearOK) {
					title += " (";
					if (bAlbumOK) {
						title += album;
						if (bArtistOK) {
							title += ", " + artist;
						}
						if (bYearOK) {
							title += ", " + year;
						}
					} else if (bArtistOK) {
						title += artist;
						if (bYearOK) {
							title += ", " + year;
						}
					} else if (bYearOK) {
						title += year;
					}
					title += ")";
				}

				trackText = title;
				if (item.hasShareableUri()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		trackText = getString(R.string.listening_to, trackText);
		return trackText;
	}

	/**
	 * True only for a non-null URL that differs from lastBadUrl; a null URL returns false, so no
	 * stream fetch starts for it.
	 */
	private boolean differsFromLastBad(String url) {
		boolean differs = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				differs = true;
			}
		}
		return differs;
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise checks that the
	 * file at the service's path for this name exists.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Asks the playlist manager to load the JSON playlist file no older than maxAgeMillis;
	 * PlaylistManagerReceiver expands on PLAYLIST_NOT_LOADED or adopts the result on
	 * PLAYLIST_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.action.LOAD", null, this, Radio195555_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195555_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Attaches the adapter once and afterwards only swaps its playlist, restores the scroll
	 * position saved under "listIndex", then runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195555));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play starts only when the service is stopped or paused on a different playlist, so
		// a paused session of this same playlist is never restarted; the index is cleared even
		// when nothing plays.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistOwnsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistOwnsAudioService)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playlistOwnsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistOwnsAudioService)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One preferences file with a fixed name, separate from the per-activity getPreferences file
	 * used for scroll position; it holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// No completely visible row gives -1, which is stored as 0.
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			topPosition = topPosition != -1 ? topPosition : 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to the local and service playlists and persists it under
	 * PLAYLIST_MODE, where getShuffleMode reads it first; the toast shows only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service, the local playlist and the preferences under REPEAT_MODE,
	 * which PlaylistManagerReceiver reads when a loaded playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even if the view is missing, so the text survives in the saved
		// bundle and is restored in onCreate.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Parks the request, then either asks for storage permission, with a rationale dialog when the
	 * platform suggests one, using the ringtone type as request code so onRequestPermissionsResult
	 * can finish it, or maps types 1 to 3 to RingtoneManager types and sets the sound at once,
	 * clearing the pending values.
	 */
	private void setRingtoneAfterPermission(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType is read when the user confirms, which is the
							// value stored at the top of this call unless a newer request replaced
							// it.
							ActivityCompat.requestPermissions(Radio195555.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
			return;
		}

		switch (ringtoneType) {
		case REQUEST_SET_RINGTONE:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_SET_ALARM_SOUND:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Parks the request and asks the user to open the system write-settings screen for this
	 * package; the answer comes back in onActivityResult with code 50, and declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {

		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickListener)
			.setNegativeButton(R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A single Toast is reused so a new message replaces the visible one instead of queuing behind
	 * it.
	 */
	private void showToast(String textId) {
		if (textId != null && textId.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(textId);
				toast.show();
			}
		}
	}

	/**
	 * Clears the in-flight markers immediately, then posts the dialog switch. With stream info the
	 * title gets the current song two line breaks below the item title, for example "Radio X",
	 * blank line, "Song Y", and the statistics text lists online status (status non-zero means
	 * online), listeners, peak, maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (info != null && info != StreamInfo.empty()) {
						String eolString = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eolString + eolString + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String onlineStatus = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						
						String trackInfoShoutcastBuffer;

						trackInfoShoutcastBuffer = onlineStatus + eolString;

						trackInfoShoutcastBuffer += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + eolString;

						trackInfoShoutcastBuffer += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + eolString;

						trackInfoShoutcastBuffer += getString(R.string.metadata_max_listeners,
								info.maxListeners) + eolString;

						trackInfoShoutcastBuffer += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = trackInfoShoutcastBuffer;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
		        }
			};
			handler.post(runnable);
		}
	}

	/**
	 * With a menu item the spinner starts now and nothing is remembered; without one the flag is
	 * set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshSpinner() {
		boolean saveState = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			saveState = false;
		}
		refreshSpinnerActive = saveState;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	/**
	 * Acts only when the service plays this playlist: sets title and time, restarts the one-second
	 * progress loop while playing, and syncs the play and pause buttons.
	 */
	private void updateTrackDisplay() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
	
				int seekTime = audioService.getPosition();
				if (seekTime != -1) {
					setTimeText(TimeFormatter.format(seekTime));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing pending callbacks first keeps a single polling loop when this is
					// called repeatedly.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing state is shown only for this playlist; the play and pause buttons swap
		// visibility, exactly one visible when both exist.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The stored mode wins, then the local playlist's, then the service's, then SEQUENTIAL; a
	 * stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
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

	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Before API 23 (M) settings are treated as writable without asking.
	 */
	private boolean canWriteSettings() {
		boolean bReturn = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bReturn = Settings.System.canWrite(this);
		}
		return bReturn;
	}

	/**
	 * Resolves the icon color from the toolbar theme's text color when iconColor is -1, otherwise
	 * uses it directly, then tints the play, pause and stop icons and colors the title and time
	 * text.
	 */
	private void applyToolbarTheme(int iconColor) {
		if (iconColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			toolbarIconColor = iconColor;
		}
		activeIconColor = toolbarIconColor;

		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			activeIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarIconColor);
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(toolbarIconColor);
		}

		final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(toolbarIconColor);
		}

		final ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the current index, looks the item up through the adapter and, with the service
	 * present, hands over the playlist and sends the play action for that index. A missing item or
	 * service means nothing plays.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);

				startService(intent);

				// Clearing the cached title view makes updateTrackDisplay rewrite the title for
				// the new track.
				trackTitleView = null;

				// If the service is not bound yet, binding with the play intent lets
				// onServiceConnected refresh the display later.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updateTrackDisplay();
				}
			}
		}
	}

	/**
	 * Requires mounted external storage, a valid index and a non-live item; a ringtone
	 * additionally requires a cellular phone. The work goes to SetRingtoneService with the item,
	 * playlist folder and RingtoneManager type, and each refusal shows a toast.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						int messageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				} else {
					int messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int stringId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Always "radio_event", lowercased from the activity type.
	 */
	private static String getAnalyticsEventName() {
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasPhone = telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasPhone;
	}

	/**
	 * Registers a fresh expander-built playlist as the manager's current playlist, then sends
	 * EXPAND with the resource array ids and the file name, asking the manager to save afterwards.
	 * The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195555_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195555/radio_playlist_586937_236164_195555";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195555_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195555_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195555_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195555_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195555_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195555_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, so it is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.action.SAVE", null, this, Radio195555_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195555_playlist.json");

		Radio195555_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, carrying over the current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is neither this activity's playlist instance nor the same as
		// newPlaylist, the service is left untouched; when the service has no playlist,
		// newPlaylist is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept if its item there still equals the
					// service's current item; otherwise the current item is searched in
					// newPlaylist by item, then by URI. For example, a track moved from index 3 to
					// 5 ends with current index 5.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(currentTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied so the new playlist reports the same state as the
				// old one.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, ignoring every broadcast while the
	 * service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

				switch (state) {
				// Preparing shows the new title and the pause button and resets the time; playing
				// and stopped also stop the blink and force the time visible.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (timeBlinker != null && timeCurrentView != null) {
						timeBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Playing:
					updateTrackDisplay();
					updatePlayPauseButtons(true);
					if (timeBlinker != null && timeCurrentView != null) {
						timeBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;

				case Stopped:
					int seekPosition = 0;
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(seekPosition);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (timeBlinker != null && timeCurrentView != null) {
						timeBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Stopping clears the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and a real status is
				// shown, new text is replaced by blank.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Adopts playlists produced by the manager, expands when no saved playlist could be loaded,
	 * and stops the refresh spinner when expansion finishes or fails with ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistActive is computed before the playlist field is replaced, so it compares
				// the service against the previous playlist.
				boolean playlistActive = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						playlistActive = true;
					}
				}
				// A loaded playlist takes the saved repeat mode (OFF when none is saved) and its
				// shuffle mode from getShuffleMode().
				String savedRepeat = getPlaylistPrefs().getString("REPEAT_MODE", null);
				// An unknown stored name makes valueOf throw IllegalArgumentException.
				Playlist.RepeatMode mode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio195555_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					// The service sync runs before the adapter is refreshed, so refreshList's
					// auto-play sees the service's current state.
					syncServicePlaylist(playlist);

					refreshList();
					// Saving right after loading writes the applied modes back to the playlist
					// file.
					savePlaylist();

					if (playlistActive) {
						Radio195555.this.audioService.setPlaylist(playlist);
						Radio195555.this.audioService.playerType = 3;
					}

					updateTrackDisplay();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) timeBlinker.start();
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistActive = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						playlistActive = true;
					}
				}
				// An expanded playlist always starts with repeat OFF, unlike a loaded one, which
				// takes the stored repeat mode.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio195555_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (playlistActive) {
						Radio195555.this.audioService.setPlaylist(playlist);
						Radio195555.this.audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.Radio195555.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Reconciles cache records with the files on disk and the service's playback state for every
	 * playlist item; activity must be set before execute because doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio195555 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean hasChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item is used as current
					// so no item here is treated as playing.
					boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								// A pinned item is marked not downloaded unless its cached file
								// exists.
								if (cacheItem.downloaded) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, false);
										hasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are handed back to the download queue only while
								// downloads are allowed, and only for downloadable, non-live items.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!servicePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}
							// The current item's record takes the service state: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other state leaves
							// it unchanged.
							if (servicePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(key, newState);
								hasChanged = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and DOWNLOADED records are
					// reconciled with the files.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								hasChanged = true;
							}
						}
					}
				}
			}
			// Returns whether any record changed, so onPostExecute redraws only when needed.
			return new Boolean(hasChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean) result;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
