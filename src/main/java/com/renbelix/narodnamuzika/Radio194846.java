/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService with play, pause,
 * stop, next and previous intents, while Radio194846_PlaylistManager loads, expands and saves the
 * playlist in the background and reports back through local broadcasts. onStart binds the audio
 * and cache services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service-driven UI updates only arrive between those two calls. The shared
 * playlist field is replaced whenever the manager reports a result and is then synced into the
 * service, whose state decides which buttons, titles and times are shown. Context-menu actions for
 * setting a sound pass through a write-settings step and a storage-permission step, carried across
 * callbacks by pendingRequestType and pendingItemId. Track details are fetched behind a progress
 * dialog (id 3) and then shown in a details dialog (id 2).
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
import android.graphics.Color;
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

import com.renbelix.narodnamuzika.AudioService.PlaybackState;
import com.renbelix.narodnamuzika.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the playlist adapter, so every user action arrives in a method of this
 * class.
 */
public class Radio194846 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Turns audio service broadcasts into control updates: state changes switch the play and pause
	 * buttons and the time blinker, position ticks move the seek bar and time label, and text and
	 * error broadcasts replace the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a different playlist are dropped, so playback started from another
			// screen never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException if the extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again here before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							// The title is cleared unless it already shows the no-track text, so
							// an existing "no track" message stays on screen after a stop.
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// While preparing, the title and the pause button appear before any audio
					// plays, and the time restarts at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing stops the blinker and leaves the time label however the last tick
					// left it.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so per-row playback markers follow the
				// service; recyclerView is set in onCreate and is expected to be present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The time label is updated even when the layout has no seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String formatted = TimeFormatter.format(position);
					setTimeText(formatted);
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					String formatted = TimeFormatter.format(position);
					setTimeText(formatted);
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Otherwise, when the service is Stopped
				// and the title shows something other than no-track, the title is blanked: with
				// statusText "Song A", incoming "Song B" shows as "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered by nobody in this class; it receives nothing and takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; both branches
	 * are currently empty.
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
	 * Applies playlist manager results: a loaded or expanded playlist replaces the field, is
	 * synced into the service and redrawn, a missing saved playlist starts an expansion, and
	 * errors stop the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist field before it is replaced; it is also true
				// when the service has no playlist yet, so the new list is handed to an idle
				// service.
				boolean isSamePlaylist = false;
				if (audioService != null) {
					Playlist inUse = audioService.getPlaylist();
					if (inUse == null) {
						isSamePlaylist = true;
					} else if (inUse.isSamePlaylist(playlist)) {
						isSamePlaylist = true;
					}
				}
				// A reloaded playlist takes the saved repeat mode (off when none is saved) and the
				// shuffle mode from getShuffleMode.
				String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager keeps the result in a static slot; when that slot is null the
				// broadcast changes nothing on screen.
				Playlist currentPlaylist = Radio194846_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the view is refreshed so the current index
					// carried over from the service is shown on the rows.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The reloaded list, now carrying local repeat and shuffle modes, is written
					// back through the manager.
					savePlaylist();
					// audioService cannot be null here because isSamePlaylist only becomes true
					// inside the audioService != null check above.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();
					if (audioService != null) {
						// A paused service keeps the time label steady instead of blinking.
						if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = false;
				if (audioService != null) {
					Playlist inUse = audioService.getPlaylist();
					if (inUse == null) {
						isSamePlaylist = true;
					} else if (inUse.isSamePlaylist(playlist)) {
						isSamePlaylist = true;
					}
				}
				// An expanded playlist always starts with repeat off, unlike the loaded path,
				// which reads the saved REPEAT_MODE.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio194846_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress is stopped even when the manager slot was empty.
				hideRefreshAction();
			} else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs a UI change, because it stops the refresh progress;
				// valueOf throws for a status name it does not know.
				String statusValue = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						default:
							return;
					}
				}
			}
		}
	}

	private static boolean sFirstRun = true;

	private int toolbarColor;
	/**
	 * -1 means no station was chosen yet; onCreate replaces it with StationNames' default.
	 */
	int stationIndex = -1;

	/**
	 * Holds 1 (ringtone), 2 (notification) or 3 (alarm) while a permission or settings request is
	 * open, and -1 otherwise; the same number is used as the permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the row whose sound is being set, or -1 when no request is open.
	 */
	private int pendingItemId = -1;

	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * serviceBinding is set when bindService is called so onStart does not bind twice before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Replaced by applyToolbarTheme whenever the toolbar theme attribute resolves or a swatch
	 * colour arrives.
	 */
	private int themeColor = -536870913;
	private int themeColorSecondary = -536870913;
	/**
	 * These flags decide which context-menu entries are added; ringtone, notification and alarm
	 * are off, so only track info and share appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;

	/**
	 * Set when the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu starts the progress once the item is there.
	 */
	private boolean progressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu; only an expandable playlist needs it.
	 */
	private boolean needRefreshAction;

	/**
	 * Flipped on each blinker tick to alternate the time label between visible and invisible.
	 */
	private boolean textBlinking = false;
	private final Handler handler = new Handler();

	/**
	 * Track-info dialog contents and scroll offset; they are written in onSaveInstanceState and
	 * read back in onCreate so the dialog survives recreation.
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
	 * isNewStatus compares a stream uri against this value; a match makes the live-stream lookup
	 * skip the network task.
	 */
	volatile String lastBadHtml;
	/**
	 * The row whose details are being fetched; it is non-null only while the progress dialog's
	 * task is running.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * autoPlayTrack comes from the launch intent and autoPlayPending asks for track 0; both are
	 * consumed once, when the service connects or when the playlist view is refreshed.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private CacheLoader cacheListener;
	private CacheSyncTask cacheTask;

	private boolean retainingInstance;

	/**
	 * True when the playlist has entries that the manager must expand; false lets onCreate build
	 * the list straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Mirrors the title text and is saved across recreation; several branches compare it with the
	 * no-track string.
	 */
	private String statusText;

	private int rotation = -1;

	private static AndromoActivity.ParentChecker sMaterialChecker = new AndromoActivity.ParentChecker();

	/**
	 * Connects to the audio service, reconciles its playlist with this screen's, and runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference can yield null, so the code below checks audioService before
			// using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
			}
			// An empty service receives this list. If the service already holds the same playlist,
			// the service's instance is adopted here and in the adapter so both share one current
			// index and state. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// An explicit track from the intent wins over a pending play of track 0; both are
				// cleared so auto-play happens only once.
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

		// audioService keeps its last value; only the bound flag is cleared, so onStop skips
		// unbinding.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioService audioService;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect the cache service is pointed at the shared cache file and this screen's own cache
	 * file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio194846_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int res;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}

	/**
	 * Each tick flips the time label's visibility, which makes it flash; it is started in the
	 * Stopped, Preparing and Playing states and stopped when paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (textBlinking) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinking = !textBlinking;
			}
		}
	});

	/**
	 * Shows the service position in the seek bar and time label and reschedules itself every 1000
	 * ms only while the service is playing, so the loop ends by itself on pause or stop. A
	 * position of -1 shows 0:00; without a seek bar it posts on currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			String text;
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
						setTimeText(text);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						text = TimeFormatter.format(position);
						setTimeText(text);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing; null or
	 * empty text shows nothing.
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
	 * Builds a share line for a row. For title "Song", album "", artist "Band", year "1999" the
	 * text is "Song (Band, 1999)"; with only album "LP" it is "Song (LP)". A shareable uri is
	 * appended after a space, and a row without a title uses its uri. The result is always passed
	 * through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String s;
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean has_album = album == null || album.length() == 0 ? false : true;
				boolean has_artist = artist == null || artist.length() == 0 ? false : true;
				boolean has_year = year == null || year.length() == 0 ? false : true;
				if (has_album || has_artist || has_year) {
					s = title + " (";
					if (has_album) {
						s += album;
						if (has_artist) {
							s += ", " + artist;
						}
						if (has_year) {
							s += ", " + year;
						}
					} else if (!has_artist) {
						if (has_year) {
							s += year;
						}
					} else {
						s += artist;
						if (has_year) {
							s += ", " + year;
						}
					}
					title = s + ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				s = item.uri;
				if (s != null && s.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * statusText is recorded even when the view is missing so onSaveInstanceState can still
	 * restore it.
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
	 * Nulled in onStop and in playTrack; refreshPlayerUi only rewrites the title while this is
	 * null.
	 */
	private TextView trackTitleView;

	/**
	 * The view is looked up on first use because the controls are inflated from a ViewStub.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * From API 23 (M) changing system sounds needs the write-settings grant; earlier versions have
	 * no such grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
	 * having it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Second step of setting a sound: checks storage permission. When it is missing, an
	 * explanation dialog may come first; the request code is the type, so
	 * onRequestPermissionsResult knows which sound to set. When it is already granted, the sound
	 * is set at once and the pending values are cleared.
	 */
	private void requestRingtonePermission(int type, int itemId) {
		pendingRequestType = type;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share one listener, so which tells them apart; any answer
						// other than OK abandons the request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio194846.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// pendingItemId was set above to itemId, so this uses the row the menu was opened on.
			switch (type) {
				case 1:
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * First step on API 23+ when the write-settings grant is missing: the system screen is opened
	 * with request code 50, and onActivityResult continues with the storage check.
	 */
	private void requestWriteSettings(int type, int itemId) {
		pendingRequestType = type;
		pendingItemId = itemId;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemId = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the index
	 * saved by saveListPosition. Auto-play starts only when the service is stopped, or paused on
	 * another playlist, so playback already running on this list is not restarted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194846));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Selects the row, hands this playlist to the service and starts it with the play action and
	 * track index. trackTitleView is nulled so the next refreshPlayerUi rewrites the title; if the
	 * service is not bound yet it is bound with the same intent. A missing adapter item does
	 * nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Publishes an empty playlist skeleton in the manager's static slot before starting the
	 * service, then passes the resource array ids for files, titles, descriptions and types; the
	 * manager saves the result after expanding, and the refresh item shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio194846_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194846/radio_playlist_586937_236164_194846";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio194846_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194846_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194846_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194846_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194846_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194846_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON playlist; maxAgeMillis is 86400000 (24 hours) from
	 * onCreate and onRestart, or 0 when onCreate restores track info.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.LOAD", null, this,
				Radio194846_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194846_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager's static slot is set to this playlist before the save service starts, because
	 * that slot is what gets written.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.SAVE", null, this,
				Radio194846_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194846_playlist.json");
		Radio194846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. When the service
	 * list differs from the playlist field, yet describes the same playlist as newPlaylist, and
	 * its index no longer points at the service's current item, the item is looked up in
	 * newPlaylist by equality and then by uri. For example, index 4 is stale, the item is found at
	 * 7, so 7 is set. Another playlist in the service returns without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list so rows draw the right
				// playing marker.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and, for ringtones only, the device has telephony. Each failure shows
	 * its own toast; otherwise SetRingtoneService receives the item, folder and type.
	 */
	private void setAsSound(int index, int type) {
		String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * Reconciles cache records with files on disk and, when this list is playing, with the
	 * playback state, then redraws the rows if anything changed. It reads activity fields from a
	 * background thread and stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, every row is compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (cacheService.hasItem(url)) {
							CacheItem ci = cacheService.getCacheItem(url);
							// A row marked downloaded whose file is gone loses the flag.
							if (ci.downloaded) {
								boolean fileExists = false;
								if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
									String path = cacheService.getFilePath(ci.fileName);
									fileExists = new File(path).exists();
								}
								if (!fileExists) {
									cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else {
								// A DOWNLOADED state without the flag gets the flag back if the
								// file exists and otherwise falls back to NONE.
								if (ci.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
										String path = cacheService.getFilePath(ci.fileName);
										fileExists = new File(path).exists();
									}
									if (fileExists) {
										cacheService.setDownloaded(url, true);
									} else {
										cacheService.setStatus(url, CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheState state = ci.state;
							// Queued rows are re-enqueued only when NetworkState allows downloads,
							// and only if they are downloadable and not live streams.
							if (downloadAllowed && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.enqueueDownload(item.uri);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								if (!isPlaying || !isCurrent) {
									cacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Only the current row of this playlist gets a live status, STREAMING,
						// PLAYING or PAUSED, taken from the service.
						if (!isPlaying) {
							continue;
						}
						if (!isCurrent) {
							continue;
						}
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setStatus(url, CacheState.STREAMING);
								changed = true;
							} else {
								cacheService.setStatus(url, CacheState.PLAYING);
								changed = true;
							}
						} else if (audioService.isPaused()) {
							cacheService.setStatus(url, CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Without the audio service only the file checks run; continue skips marking a
					// change when the record already matches the disk.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (cacheService.hasItem(url)) {
							CacheItem ci = cacheService.getCacheItem(url);
							if (ci.downloaded) {
								boolean fileExists = false;
								if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
									String path = cacheService.getFilePath(ci.fileName);
									fileExists = new File(path).exists();
								}
								if (!fileExists) {
									cacheService.setDownloaded(url, false);
								} else {
									continue;
								}
							} else {
								if (ci.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
										String path = cacheService.getFilePath(ci.fileName);
										fileExists = new File(path).exists();
									}
									if (fileExists) {
										cacheService.setDownloaded(url, true);
									} else {
										cacheService.setStatus(url, CacheState.NONE);
									}
								} else {
									continue;
								}
							}
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// changed is unboxed here, so the result of doInBackground must be a non-null Boolean.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Request 50 returns from the write-settings screen: if the grant was given and a sound
	 * request is still open, the storage step runs next; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemId != -1) {
						requestRingtonePermission(pendingRequestType, pendingItemId);
					}
				} else {
					pendingRequestType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The request code is the sound type chosen in the context menu. An empty grantResults array
	 * counts as a denial, and the pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Sets up the controls and list, restores dialog and status state, reads auto-play only on a
	 * fresh launch, and then either asks the manager for the playlist or builds it directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194846_activity_title);
		// The radio controls are inflated into the ViewStub before the buttons are looked up,
		// since they live in that layout.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				// Inflation failed - hide the ViewStub
				vs.setVisibility(View.GONE);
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
		// R.id.recycler must exist in audio_main; the field and the local refer to the same view.
		RecyclerView recyclerView = this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		boolean showing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = showing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup still in progress counts as showing, which changes the load age
			// requested below.
			showing = pendingTrackInfoItem != null ? true : showing;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only when there is no saved state, so recreating the
		// activity does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already busy, an expandable playlist is loaded with a 24-hour
		// maximum age, or 0 while track info is showing; otherwise the playlist is built
		// synchronously and drawn at once.
		if (!Radio194846_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194846_track_types, R.array.Radio194846_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showing ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194846/radio_playlist_586937_236164_194846";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio194846_track_files,
						R.array.Radio194846_track_titles, R.array.Radio194846_track_descriptions,
						R.array.Radio194846_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; a fresh launch
			// only recomputes the flags, and an expansion in progress shows the refresh progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194846_track_types, R.array.Radio194846_track_files);
			}
			if (Radio194846_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Color.WHITE makes applyToolbarTheme take the text colour from the toolbar theme.
		applyToolbarTheme(Color.WHITE);
	}

	/**
	 * The adapter reports negative positions for rows it cannot map; those are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected uses as the playlist
	 * index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, or on the other group numbers
	 * handled below, with the item id as the playlist index; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem selectedItem;
		switch (item.getGroupId()) {
			// Settings come first: without the write-settings grant the system screen is opened
			// before storage permission is asked.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
				break;
			// buildNowPlayingText wraps its text in listening_to, so the station-name fallback
			// only applies when that produces an empty string.
			case 4: // share
				if (shareEnabled) {
					int res;
					String text;
					Intent intent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							text = buildNowPlayingText(selectedItem);
							if (text.length() == 0) {
								String station = StationNames.getName(this, stationIndex);
								text = getString(R.string.listening_to, station);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							res = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, res, Toast.LENGTH_LONG).show();
						}
					} else {
						res = R.string.error_no_playlist;
						Toast.makeText(this, res, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a play intent for the row, wrapped in a PendingIntent that the cache service
			// receives with the download; a second PendingIntent, which loads the saved playlist
			// file, is nested inside it. Each PendingIntent gets its own IdGenerator request code
			// so the system keeps them separate.
			case 11: // download
				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
					break;
				}
				int downloadRequestId = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String trackTitle = selectedItem.title;
				Intent playActionIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
						null, this, AudioService.class);
				playActionIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
				playActionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null) {
					playActionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playActionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
						Radio194846_PlaylistManager.getPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					playActionIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
				}
				Intent loadActionIntent = Radio194846_PlaylistManager.createLoadIntent(this, "Radio194846_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
						loadActionIntent, 0);
				playActionIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				PendingIntent downloadPendingIntent = PendingIntent.getService(this,
						downloadRequestId, playActionIntent, 0);
				if (downloadPendingIntent == null) {
					int res = R.string.error_unable_to_start_audio_service;
					Toast.makeText(this, res, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly; otherwise the download is sent as an
				// intent with autoplay set.
				if (cacheService != null) {
					cacheService.download(selectedItem.uri, false, true,
							downloadPendingIntent);
				} else {
					Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
					intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
					intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", downloadPendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Queues the file without starting playback; downloadable, non-live rows only.
			case 12: // queue
				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
					break;
				}
				if (cacheService != null) {
					cacheService.enqueueDownload(selectedItem.uri);
				} else {
					Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
					intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			// Cancelling needs the bound cache service; no intent fallback is used here.
			case 13: // cancel
				if (playlist == null || cacheService == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				cacheService.cancelDownload(selectedItem.uri);
				break;
			// Play and goto both start the row through playTrack.
			case 14: // play
			case 15: // goto
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the row is
			// playable.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// On this playlist playback is stopped and the row's stored progress set to 0; on
			// another playlist only the progress is reset, and only if the cache service is bound.
			case 18: // reset
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // uncache
				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				if (cacheService != null) {
					cacheService.deleteCachedFile(selectedItem.uri);
				} else {
					Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
					startService(intent);
				}
				break;
			// The row is stored and the progress dialog is shown; onPrepareDialog starts the
			// lookup for it.
			case 6: // info
				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					break;
				}
				selectedItem.type.isLiveStream();
				pendingTrackInfoItem = selectedItem;
				showDialog(3);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service is given this playlist first, and play starts at the playlist's
					// current index, or 0 when there is no playlist.
					int current = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", current);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	} // onClick()

	/**
	 * Cancels a running info lookup and stops the blinker; audioService is dropped without
	 * unbinding, which onStop already handled.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is kept and pinned to the toolbar when shareMenuEnabled is set. The refresh
	 * item is kept only for expandable playlists, and a progress request made before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the per-activity
	 * preferences used for list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the saved PLAYLIST_MODE first, then the playlist's mode, then the service's, and
	 * finally SEQUENTIAL; an unknown saved name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (name != null) {
			mode = Playlist.ShuffleMode.valueOf(name);
		}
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
	 * The mode goes onto both this playlist and the service's playlist and is saved with commit,
	 * which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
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
	 * The service is told first so the running playback honours the new mode; the mode is then
	 * saved as REPEAT_MODE, which the playlist-loaded broadcast reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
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
	 * Saves the first fully visible row, with NO_POSITION becoming 0, plus the playback state and
	 * current track; refreshPlaylistView scrolls back to that row.
	 */
	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle items set the mode but leave handled false, so the superclass also sees them; the
	 * refresh item saves the scroll position before re-expanding so the list returns to the same
	 * row.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// The share text comes from the service when it has a current track (appending a shareable
		// uri), otherwise from the playlist's current row, and finally from the station name.
		case R.id.share:
			Intent intent = null;
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildNowPlayingText(currentItem);
					}
				}
			}
			if (text.length() == 0) {
				String station = StationNames.getName(this, stationIndex);
				text = getString(R.string.listening_to, station);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;

		default:
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	/**
	 * The scroll position and current track are saved on every pause so they survive leaving the
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills the details view from the trackInfo fields, hiding each section whose text is
	 * empty, and restores the scroll offset after layout through post. Dialog 3 starts the lookup
	 * for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			String text;
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
					getString(R.string.track_has_no_title);
				titleTextView.setText(text);
			}

			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				if (artistRule != null) {
					artistRule.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			} else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				if (artistRule != null) {
					artistRule.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}

			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				if (albumRule != null) {
					albumRule.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			} else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				if (albumRule != null) {
					albumRule.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}

			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				if (yearRule != null) {
					yearRule.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			} else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				if (yearRule != null) {
					yearRule.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.GONE);
				}
				if (shoutcastRule != null) {
					shoutcastRule.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.VISIBLE);
				}
				if (shoutcastRule != null) {
					shoutcastRule.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.GONE);
				}
				if (descriptionRule != null) {
					descriptionRule.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.VISIBLE);
				}
				if (descriptionRule != null) {
					descriptionRule.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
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
			}
			} break;

		case 3: {
			final AudioItem selectedItem = pendingTrackInfoItem;
			// With no item to look up, the progress dialog is removed in a posted runnable, which
			// runs after this prepare call returns.
			if (selectedItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							showingTrackInfo = false;
						}
					});
				}
				break;
			}
			// For a live stream whose uri matches lastBadHtml no task is started and only the
			// title and description are shown.
			if (selectedItem.type.isLiveStream()) {
				if (!isNewStatus(selectedItem.uri)) {
					showTrackInfo(selectedItem, StreamInfo.empty());
				} else {
					pendingTrackInfoItem = selectedItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(StreamInfo stats) {
							final boolean status = stats != StreamInfo.empty();
							if (status) {
								showTrackInfo(selectedItem, stats);
							} else {
								showTrackInfo(selectedItem, StreamInfo.empty());
							}
						}
					};
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] {selectedItem.uri});
				}
			} else {
				pendingTrackInfoItem = selectedItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(StreamInfo stats) {
						final boolean status = stats != StreamInfo.empty();
						if (status) {
							showTrackInfo(selectedItem, stats);
						} else {
							showTrackInfo(selectedItem, StreamInfo.empty());
						}
					}
				};
				// Asset files are opened under the playlist folder when it is non-empty, for
				// example "folder/track.mp3"; if opening fails the dialog is replaced by
				// title-only details.
				if (selectedItem.isAsset()) {
					AssetInfoTask task;
					AssetFileDescriptor afd;
					try {
						task = new AssetInfoTask(callback);
						trackInfoTask = task;
						String filename = selectedItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + '/' + filename;
						}
						afd = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[] {afd});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(selectedItem, StreamInfo.empty());
								}
							});
						}
						return;
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] {selectedItem.uri});
				}
			}
			} // case 3
			break;

		default:
			break;

		} // switch (id)
	} // onPrepareDialog()

	/**
	 * Can be called from a task callback, so the dialog swap is posted to the handler. Stream
	 * statistics, when present, add the current song below the title after two line breaks and
	 * build the online or offline status with listener and bitrate lines; otherwise only the title
	 * and description remain.
	 */
	private void showTrackInfo(final AudioItem selectedItem, final StreamInfo stats) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastInfo;
					if (stats != null && stats != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = selectedItem.title + newLine + newLine + stats.getSongTitle();
						} else {
							trackInfoTitle = selectedItem.title;
						}
						shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						shoutcastInfo += newLine + getString(R.string.metadata_max_listeners, stats.maxListeners);
						shoutcastInfo += newLine + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = selectedItem.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewStatus(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * The pause button replaces the play button only when playing is requested and the service
	 * holds this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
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
	 * On return to the screen an expandable playlist is re-synced: an EXPANDED status expands
	 * again and a SAVED status reloads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio194846_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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

	/**
	 * Marks a configuration-change restart; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view so the details reopen at the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				int scrollY = scrollview.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup. Dialog 2
	 * inflates the details view and keeps it in trackInfoView for onPrepareDialog; both of its
	 * exits clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Color.WHITE means use the toolbar theme's text colour; any other value is taken as given.
	 * The secondary colour falls back to the primary when the theme attribute is missing, and the
	 * primary tints the buttons and text.
	 */
	private void applyToolbarTheme(int c) {
		if (c == Color.WHITE) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = c;
			}
		} else {
			themeColor = c;
		}
		themeColorSecondary = themeColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColorSecondary = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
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
	 * Reads the player type, binds the audio service with player type 3 and the cache service, and
	 * registers each receiver once. The null checks on the receiver fields keep a second onStart
	 * from registering them twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Runs only while the service holds this playlist. The progress loop is removed before it is
	 * re-posted so two loops never run at once; the title is written only when trackTitleView was
	 * nulled.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String text;
				if (position != -1) {
					text = TimeFormatter.format(position);
				} else {
					text = "0:00";
				}
				setTimeText(text);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Without the menu item the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		// If progressWhenReady is true, the action bar will be updated in onCreateOptionsMenu()
		boolean progress;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progress = false;
		} else {
			progress = true;
		}
		progressWhenReady = progress;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding it; then
	 * the task, services, receivers and progress loop are released and the cached views are
	 * cleared so onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio194846_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Both buttons share the listener, which decides by the which argument; dismissing the dialog
	 * calls cancelListener instead.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return sMaterialChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch colour other than white paints the controls bar background; the secondary colour is
	 * always passed to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		if (color != Color.WHITE) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(secondaryColor);
	}
}
