/*
 * Runs a radio station screen: it builds or loads a playlist of station tracks, shows it in a
 * RecyclerView, and drives playback through a bound AudioService, while a bound AudioCacheService
 * keeps per-track download and cache records. onStart binds both services and registers three
 * local broadcast receivers. onStop saves an expandable playlist when the manager is idle, cancels
 * the cache sync task, unbinds the services and unregisters the receivers. Loading, expanding and
 * saving are delegated to Radio195535_PlaylistManager by intent; its broadcasts hand back a
 * Playlist, which syncServicePlaylist pushes into the service. Setting a ringtone walks through
 * write-settings and storage permission prompts, and the pending request is held in
 * pendingRequestCode and pendingRequestType until it is answered.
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

public class Radio195535 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with
	 * StationNames.getDefaultIndex. Share messages use it to name the station when a track yields
	 * no text.
	 */
	int stationIndex = -1;
	
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title line is blanked once playback stops.
	 */
	private String statusText;
	private int toolbarColor;
	
	/**
	 * Menu group of a ringtone request that is waiting for a permission answer (ringtone 1,
	 * notification 2, alarm 3), or -1 when nothing is pending. The same value is the runtime
	 * permission request code, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track for the pending request, or -1. Every exit path of the
	 * permission flow resets this field together with pendingRequestCode.
	 */
	private int pendingRequestType = -1;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it takes the service object from the binder,
	 * refreshes the now playing controls, and reconciles the screen's playlist with the one the
	 * service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the code below tests audioService
			// before each use, so a null result only skips the work.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// If the service is paused on this playlist, the elapsed time starts blinking so the
			// paused state is visible.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			// update list of tracks
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this screen's playlist, with
				// auto start turned off so nothing plays until asked.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// playlist not set in service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// When both describe the same playlist, the service's instance wins, so the
					// screen and the service share one object with one cursor and one state; the
					// adapter is switched to it as well.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
					if (pa != null)
						pa.setPlaylist(servicePlaylist);
				}
				
				// A track index from the launch intent is played as soon as the service exists and
				// takes precedence over pendingAutoPlay, which plays track 0. Both are cleared
				// afterwards, so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
        }
		
		@Override
        public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
        }
	};

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at the shared audio_cache.dat first, then hands it this
			// screen's own Radio195535_cache.dat to merge and delete.
			audioCacheService.setCurrentFile(CACHE_FILE);
			audioCacheService.mergeAndDeleteCache(CACHE_FILE_MERGE);
		}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache loader reference is dropped together with the connection.
			progressTask = null;
		}
		
	};
	
	private boolean cacheBound;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Feature switches for the track context menu: the ringtone, notification and alarm entries
	 * are off here and share is on. shareMenuVisible decides whether the toolbar share action
	 * stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Content view of the track info dialog. It is created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The track info fields below are filled by showTrackInfo, saved in onSaveInstanceState and
	 * read back in onCreate, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being looked up. It is non-null while the search dialog is open; a
	 * restored non-null value makes onCreate ask for the saved playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info lookup came back empty. isDifferentFromLastBad
	 * compares against it, so that stream is shown with empty info instead of being queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources include web tracks that the playlist manager must expand. It
	 * decides between the file load and save path and building the playlist straight from
	 * resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service and the playlist are both ready;
	 * refreshPlaylistView and the connection callback consume and clear it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity retains state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null when the options menu has no refresh entry or has not been built yet;
	 * startRefreshSpinner then records progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
	 * spinner once the item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It follows playlistExpandable when the
	 * playlist is set up.
	 */
	private boolean needRefresh;
	
	/**
	 * True while the track info dialog is meant to be on screen; it is saved so the dialog content
	 * can be restored.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Playlist shown by this screen. After a connect or a playlist broadcast it may be the same
	 * object the service plays.
	 */
	private Playlist playlist;
	private CacheLoader progressTask;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * Default ARGB text color used until applyThemeColors resolves one from the theme or the
	 * toolbar swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int altTextColor = 0xDFFFFFFF;

	/**
	 * Toggled on each blink; true means the next tick shows the time.
	 */
	private boolean timeTextVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Blinks the elapsed time while playback is paused by flipping timeCurrentView between visible
	 * and invisible on each tick. Every path that stops it also forces the view visible, so the
	 * time never stays hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second. It reschedules itself only while isPlaying is
	 * true, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					// A position of -1 means none is known; the bar is given the same value and
					// the text falls back to 0:00.
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on timeCurrentView instead.
					int seek = audioService.getPosition();
					if (seek != -1)
						setCurrentTime(TimeFormatter.format(seek));
					else
						setCurrentTime("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Background pass over the playlist that brings each cached item's record in line with the
	 * files on disk and with the audio service's state. It returns whether anything changed, so
	 * onPostExecute can redraw the list. host must be assigned before the task runs, and it is
	 * read from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio195535 host;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean update = false;
			if (host.playlist != null && host.audioCacheService != null) {
				// Queued downloads are started only when NetworkState allows downloading.
				boolean startDownloads = NetworkState.isDownloadAllowed();
				if (host.audioService != null) {
					boolean isPlaylistActive = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When another playlist is active, an empty item is used so that isSameAs
					// marks no track here as current.
					AudioItem currentItem = isPlaylistActive ? host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					for (int track = 0; track < count; ++track) {
						if (isCancelled())
							break;
						AudioItem item = host.playlist.getItem(track);
						if (item == null) continue;
						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (host.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
							// The downloaded flag is kept only while the cached file still
							// exists. For example, a record marked
							// downloaded whose file is gone gets the flag cleared and update set
							// to true.
							if (cacheItem.downloaded) {
								if (!host.cacheFileExists(cacheItem.fileName)) {
									host.audioCacheService.setDownloaded(url, false);
									update = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (host.cacheFileExists(cacheItem.fileName)) {
									host.audioCacheService.setDownloaded(url, true);
								} else {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								update = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items begin downloading only if they are downloadable and not
							// live streams.
							if (startDownloads && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									host.audioCacheService.enqueueDownload(item.uri);
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlaylistActive || !isCurrent) {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
						}
						
						// reflect the service's state for the current track
						if (isPlaylistActive && isCurrent) {
							// Paused counts only when the service is not playing; a stopped
							// service leaves whatever mark the checks above set.
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									update = true;
								} else {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									update = true;
								}
							} else if (host.audioService.isPaused()) {
								host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								update = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and playback marks are
					// left untouched.
					int count = host.playlist.size();
					for (int track = 0; track < count; ++track) {
						if (isCancelled())
							break;
						AudioItem item = host.playlist.getItem(track);
						if (item == null) continue;
						String url = item.uri;
						if (host.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (!host.cacheFileExists(cacheItem.fileName)) {
									host.audioCacheService.setDownloaded(url, false);
									update = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (host.cacheFileExists(cacheItem.fileName)) {
									host.audioCacheService.setDownloaded(url, true);
								} else {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								update = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService svc = host.audioCacheService;
			}
			
			// The result is boxed because the task is untyped; onPostExecute unboxes it.
			return new Boolean(update);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean update = ((Boolean) result).booleanValue();
			
			// onStop cancels the task, so a late result never redraws a stopped screen.
			if (isCancelled()) {
				return;
			}
			
			if (update && host.recyclerView != null) {
				RecyclerView.Adapter pa = host.recyclerView.getAdapter();
				if (pa != null)
					pa.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * Null or empty messages are ignored. The Toast is created once with empty text and then only
	 * retexted.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument; back or
	 * an outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A color of -1 means no swatch color, so the text color is taken from the toolbar_theme
	 * attribute, and it stays unchanged if that attribute is missing. altTextColor starts as
	 * textColor and becomes the theme's accent when a toolbar theme exists. The play, pause and
	 * stop glyphs and the title and time texts are all tinted with textColor.
	 */
	private void applyThemeColors(int color) {
		if (color != -1) {
			this.textColor = color;
		} else {
			int tt = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tt != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
			}
		}
		
		altTextColor = this.textColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			altTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(textColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(textColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Mirrors playback broadcasts from the service into the control bar and the list. Events are
	 * ignored unless this screen's playlist is the one the service holds, so playback started
	 * elsewhere does not change this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive())
				return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws on
				// null or on an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is loading: show its text, show pause, stop the blinking and
					// reset the time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseVisibility(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and blinks the time.
					case Paused:
						updatePlayPauseVisibility(false);
						if (progressBlinker != null)
							progressBlinker.start();
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before it is reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text, so
						// status messages do not linger after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					default:
						break;
				}
				
				// Every state change redraws the list, so the rows can reflect the new playback
				// state.
				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null)
					pa.notifyDataSetChanged();
				
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped, any other
				// text is dropped unless the title currently shows no_track or nothing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = ""; // don't show these status messages while stopped
				}
				setTrackTitle(text);
				
			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line; a missing message leaves the title as
				// it is.
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Registered for the ringtone service's result actions; both are accepted without any change
	 * to the screen.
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
	 * Takes playlists produced by Radio195535_PlaylistManager, which hands them over through its
	 * static getCurrentPlaylist rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or already holds this one; only then is
                // the new playlist forced into the service below. For example, a service playing
                // another screen's playlist keeps it.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Take the loaded playlist
                SharedPreferences prefs = getAudioPreferences();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // REPEAT_MODE must hold a RepeatMode name; valueOf throws on any other saved
                // string.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                // A reloaded playlist starts with the saved repeat mode (OFF when none is saved)
                // and the shuffle mode from getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio195535_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs first, so the new list's cursor follows the track the service
                    // is playing; the list is then redrawn and written back to the playlist file.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from its sources.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Take the expanded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio195535_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist is saved
            } else if ("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // We ignore these errors.
                            break;
                        // Only a failed expansion changes the UI, by stopping the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
		
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track aligned with what the
	 * service plays. If the service holds an unrelated playlist that is not identical to the field
	 * playlist (both callers assign newPlaylist to the field first), it returns without touching
	 * the service. Otherwise it sets the cursor from the service's index, or searches by item and
	 * then by URI when that index no longer matches, and copies the service's playback state
	 * before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// have the playlist cursor follow the track of the service
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item there is the one the
					// service reports as current. For example, if index 4 in the service list
					// holds a different item than getCurrentItem, the new list is searched with
					// indexOf and then indexOfUri.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) // Try to match by URL
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's cursor as it was
					// built.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		int menuGroupId;
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		item = playlist.getItem(position);
		// A null item still gets the other entries, under a generic title.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menuGroupId = CONTEXT_MENU_TRACK_INFO;
			menu.add(menuGroupId, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isCellularPhone()) {
			menuGroupId = CONTEXT_MENU_RINGTONE;
			menu.add(menuGroupId, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menuGroupId = CONTEXT_MENU_NOTIFICATION_SOUND;
			menu.add(menuGroupId, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menuGroupId = CONTEXT_MENU_ALARM_SOUND;
			menu.add(menuGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menuGroupId = CONTEXT_MENU_SHARE;
			menu.add(menuGroupId, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Shared cache file the cache service is pointed at; the second name is this screen's own
	 * file, which gets merged into it.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CACHE_FILE_MERGE = "Radio195535_cache.dat";

	/**
	 * Ids of the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_SEARCH = 3;

	// context menu groups; the first three are also used as permission request codes
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_START_AND_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_START_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_IMMEDIATELY = 14;
	private static final int CONTEXT_MENU_GOTO = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_STOP_AND_DELETE = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	
	@Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics; it is the same string resource that names the toolbar.
        return getString(R.string.Radio195535_activity_title);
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
		// Parent screens are listed in the activity_000_classes string array.
		return this.getResources().getStringArray(com.renbelix.narodnamuzika.R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, using the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Last step before setting a sound: it records the request, and when storage write permission
	 * is granted it runs startSetRingtone at once for groups 1 to 3 and clears the record. Without
	 * the permission it either shows a rationale dialog that asks again on OK, or asks directly.
	 * The answer arrives in onRequestPermissionsResult with the menu group as request code, which
	 * is why the record stays set on those paths.
	 */
	private void requestWriteStorage(int menuItem, int index) {
		pendingRequestCode = menuItem;
		pendingRequestType = index;
		
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write.
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// show an explanation, then request the permission again
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						// OK requests the permission with the saved group as request code; any
						// other button drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio195535.this,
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
					
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
					
				};
				// It returns here, so the pending request survives until the dialog is answered.
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
		                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
		                menuItem);
			}
			return;
		}

		switch (menuItem) {
		case CONTEXT_MENU_RINGTONE:
			startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			startSetRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			// do nothing
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	/**
	 * Used when the app may not write system settings: it records the request and, on OK, opens
	 * the system write settings screen for this package. onActivityResult with request code 50
	 * then continues into requestWriteStorage if the permission was granted there.
	 */
	private void requestWriteSettingsPermission(int menuItem, int index) {
		pendingRequestCode = menuItem;
		pendingRequestType = index;
		
		// Show a dialog
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// This request code must match the one checked in onActivityResult.
					int REQUEST_CODE_WRITE_SETTINGS = 50;
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
			
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}
	
	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final int REQUEST_CODE_WRITE_SETTINGS = 50;

		// handle permissions
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						requestWriteStorage(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			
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
		
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(play);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prev);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null)
						pa.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null)
						pa.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} else if (id == R.id.indicator_shuffle) {
			// Toggle between sequential and shuffle
			Playlist.ShuffleMode currentMode = getPlaylistMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {
			// Toggle between repeat one -> repeat all -> repeat off
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK,
			// the next ALL_TRACKS, and the next OFF again.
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
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		int index = mi.getItemId();
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(mi);
		}
		
		switch (mi.getGroupId()) {
		case CONTEXT_MENU_TRACK_INFO:
			// look up the track info, then show it
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					// The item is stored before showDialog because onPrepareDialog reads it to
					// start the lookup.
					trackInfoItem = item;
					showDialog(DIALOG_TRACK_SEARCH);
				}
			}
			break;
		case CONTEXT_MENU_RINGTONE:
			// The write settings permission is checked first, then the storage permission inside
			// requestWriteStorage.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestWriteStorage(CONTEXT_MENU_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestWriteStorage(CONTEXT_MENU_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestWriteStorage(CONTEXT_MENU_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(index);
					if (item != null) {
						// The share text describes the track, with its link when the item has a
						// shareable URI.
						String msg = describeTrack(item);
						if (msg.length() == 0)
							msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
		case CONTEXT_MENU_START_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				// Only downloadable, non-live items are queued. With the cache service bound the
				// item is queued directly; otherwise a DOWNLOAD intent starts the service with
				// autoplay off.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(item.uri);
						return true;
					}
					Intent start = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					start.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
					start.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
					startService(start);
					return true;
				}
			}
			break;
		case CONTEXT_MENU_STOP_AND_DELETE:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// When the track is the one the service plays from this playlist, playback stops
				// before its cache progress is reset to 0. For any other track only the progress
				// is reset, which needs the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				// The early true needs an adapter to redraw; otherwise control falls through to
				// the final return true.
				if (changed) {
					RecyclerView.Adapter pa = recyclerView.getAdapter();
					if (pa != null) {
						pa.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case CONTEXT_MENU_STOP_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
					return true;
				}
			}
			break;
		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null) {
				// Stop and pause act only on this playlist's current track while the service holds
				// this playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
					return true;
				}
			}
			break;
		case CONTEXT_MENU_PAUSE:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
					return true;
				}
			}
			break;
		// Builds a play intent for this track and wraps it in a PendingIntent that also carries a
		// PendingIntent for reloading the playlist file, then passes it to the cache service
		// together with the download request. Each PendingIntent gets a fresh IdGenerator request
		// code, so it is not matched with an earlier one.
		case CONTEXT_MENU_START_AND_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					int playbackId = IdGenerator.next();
					Playlist playlist = this.playlist;
					String mTitle = item.title;
					Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (playlist != null)
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195535_PlaylistManager.getPrefix());
					if (mTitle != null && !mTitle.isEmpty())
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", mTitle);
					Intent loadIntent = Radio195535_PlaylistManager.createLoadIntent(this, "Radio195535_playlist.json");
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, playbackId, playIntent, 0);
					if (pendingPlayIntent != null) {
						if (audioCacheService != null)
							audioCacheService.download(item.uri, false, true, pendingPlayIntent);
						else {
							Intent start = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							start.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							start.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							start.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(start);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		// Both entries take the same path: make the track current and play it.
		case CONTEXT_MENU_PLAY_IMMEDIATELY:
		case CONTEXT_MENU_GOTO:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					// A bound cache service deletes the file directly; otherwise a DELETE intent
					// starts the service to do it.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
						return true;
					}
					Intent del = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					del.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
					startService(del);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(mi);
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Radio195535_activity_title);
		
		ViewStub musicControlPanel = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlPanel != null) {
			musicControlPanel.setLayoutResource(R.layout.radio_controls);
			musicControlPanel.setInflatedId(0xFFFFFFFF);
			View controlsView = musicControlPanel.inflate();
			// If inflation yields no view, the stub is hidden.
			if (controlsView == null)
				musicControlPanel.setVisibility(View.GONE);
		}
		// The buttons exist only after the stub above is inflated, so these lookups must follow
		// it.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		
		// True when track info was showing or being fetched; the load then asks for a max age of 0
		// instead of one day.
		boolean keepListsUntouched = false;
		if (savedInstanceState != null) {
			Bundle b = savedInstanceState;
			showingTrackInfo = b.getBoolean("ShowingTrackInfo");
			keepListsUntouched |= showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = b.getString("LastBad7Html");
			trackInfoItem = b.getParcelable("GettingTrackInfo");
			keepListsUntouched |= trackInfoItem != null;
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = b.getBoolean("StartProgressWhenActionReady"); 
			needRefresh = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The launch intent is read only on first creation, so a recreated screen does not play
		// AutoPlayTrack again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other is built now; when it is busy, its later broadcast delivers the playlist.
		if (!Radio195535_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.renbelix.narodnamuzika.R.array.Radio195535_track_types, R.array.Radio195535_track_files);
			if (playlistExpandable) {
				// allow refresh task to be run
				needRefresh = true;
				// The max age is 24 × 3600 × 1000 = 86,400,000 ms, one day, or 0 when track info
				// is being restored.
				loadPlaylist((keepListsUntouched) ? 0 : 24 * 3600 * 1000L);
			} else {
				// create playlist from the resource arrays
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio195535/radio_playlist_586937_236164_195535";
				builder = builder.withResources(this, com.renbelix.narodnamuzika.R.array.Radio195535_track_files, R.array.Radio195535_track_titles,
						R.array.Radio195535_track_descriptions,
						com.renbelix.narodnamuzika.R.array.Radio195535_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh screen recomputes expandability; a recreated one keeps the flags restored
			// from the bundle.
			if (savedInstanceState == null) { 
				boolean hasWebTracks = Playlist.isExpandable(this, com.renbelix.narodnamuzika.R.array.Radio195535_track_types, R.array.Radio195535_track_files);
				playlistExpandable = hasWebTracks;
				
				needRefresh = playlistExpandable;
			}
			// Shows progress for an expansion that is already running.
			if (Radio195535_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the rotation of the screen.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// Passing -1 makes applyThemeColors read the color from the theme.
		applyThemeColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog clears showingTrackInfo, so it is no longer saved
							// as showing.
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
		case DIALOG_TRACK_SEARCH: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
					// removeDialog drops the managed dialog, so it is created afresh the next time
					// it is shown.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						// Dismiss the progress dialog.
						removeDialog(DIALOG_TRACK_SEARCH);
					}
				}
				
			});
			return pd;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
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
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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
    // Reloads the content ad into the same container used in onCreate.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

	@Override
	protected void onDestroy() {
		// Cancels a running info task and drops the service reference; unbinding already happened
		// in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		
        switch (item.getItemId()) {
			case R.id.refresh:
				// Saving the scroll position first lets refreshPlaylistView restore it after the
				// expansion.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.share:
				String msg = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, text);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
						msg = msg.length() > 0 ? msg + " " + audioItem.uri : audioItem.uri;
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeTrack(playlist.getCurrentItem());
				}
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.repeat_mode_single:
				// Repeat and shuffle choices from the menu pass a null message, so no toast
				// appears.
				if (playlist != null) {
					consumed = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					consumed = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					consumed = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaybackMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaybackMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				consumed = true;
				break;
			default:
				break;
        }
        
        if (consumed)
        	return true;

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
		
		return false;
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// The scroll position, playback state and current index are saved on every pause.
    	saveListPosition();
    	retainingConfig = false;
    }

	@Override
	protected void onPrepareDialog(int index, Dialog dialog) {
		super.onPrepareDialog(index, dialog);
		
		if (index == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty or missing title shows track_has_no_title instead.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title);
						title.setText(text);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted Runnable, so it runs
							// after this call returns and the dialog can lay out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}
			}
		} else if (index == DIALOG_TRACK_SEARCH) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream that already failed is shown at once with empty info instead of
					// being queried again.
					if (isDifferentFromLastBad(item.uri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(StreamInfo trackInfo) {
								// remember a stream whose status page gave nothing
								if (trackInfo == null || trackInfo == StreamInfo.empty())
									lastBadHtml = item.uri;
								// A null or empty result still shows the dialog, only without
								// stream details.
								showTrackInfo(item, trackInfo);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(StreamInfo trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							// Asset names are relative to the playlist folder when one is set; for
							// example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String assets = playlist != null ? playlist.folder : null;
							if (assets != null && !"".equals(assets)) {
								filename = assets + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {

									@Override
									public final void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed in a posted Runnable,
				// after this preparation finishes.
				if (handler != null)
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DIALOG_TRACK_SEARCH);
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
        
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();		

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195535_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000L);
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
    	// Marks the configuration change path; onPause clears the flag.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		Bundle b = savedInstanceState;
		
		if (trackInfoItem != null)
			b.putParcelable("GettingTrackInfo", trackInfoItem);
		
		b.putString("LastBad7Html", lastBadHtml);
		
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		b.putBoolean("NeedRefreshAction", needRefresh);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
    }
	
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action is bound with BIND_AUTO_CREATE, so the service is created if it is
			// not running.
			Intent start = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(start, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
		if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
		
		updateNowPlayingUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written to file unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio195535_PlaylistManager.isSavingOrExpanding(this)) {
			// save the playlist if it has not been saved yet
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops the once-a-second position updates posted on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		
		// A null trackTitleView makes updateNowPlayingUi set the title again on the next start.
		trackTitleView = null;
		seekBar = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		
		stopRefreshSpinner();
	}
	
	@Override
    protected void onToolbarSwatchReady(int color, int textAndGlyphColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textAndGlyphColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Called from task callbacks. It clears the task fields at once, then on the handler's thread
	 * removes the progress dialog, fills the info fields and shows the info dialog. For a real
	 * StreamInfo the title gets the current song on its own line and the stream text lists status,
	 * listeners, peak, maximum and bitrate; otherwise only the item title and description are
	 * shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_SEARCH);
					
					String shoutcastInfo;
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// For example, title "Radio A" and song "Song B" give "Radio A", a blank
						// line, then "Song B".
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
							? item.title + newLine + newLine + trackInfo.getSongTitle()
							: item.title;
						
						// A status of 0 reads as offline and any other value as online.
						shoutcastInfo = getString(trackInfo.status != 0 ? com.renbelix.narodnamuzika.R.string.metadata_status_online : com.renbelix.narodnamuzika.R.string.metadata_status_offline) + newLine + getString(com.renbelix.narodnamuzika.R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine + getString(com.renbelix.narodnamuzika.R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine + getString(com.renbelix.narodnamuzika.R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine + getString(com.renbelix.narodnamuzika.R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						
						shoutcastInfo = "";
					}
					
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Puts a playlist built with this screen's path, modes and owner class into the manager's
	 * static slot, then starts the EXPAND service with the resource array ids and asks it to save
	 * after expanding. The reply comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or an
	 * error, and either one stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195535_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio195535/radio_playlist_586937_236164_195535";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio195535_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195535_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195535_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195535_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renbelix.narodnamuzika.R.array.Radio195535_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195535_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Track index from the launch intent, played once both the service and the playlist are ready;
	 * -1 when none was given.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Writes the current playlist to Radio195535_playlist.json through the manager; the
	 * PLAYLIST_SAVED reply has no effect on the screen.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.action.SAVE", null, this, Radio195535_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195535_playlist.json");
		// hand the playlist to the manager before starting it
		Radio195535_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The max age is passed to the manager as MAX_AGE_MILLISECS. A PLAYLIST_NOT_LOADED reply leads
	 * to expandPlaylist, and PLAYLIST_LOADED delivers the playlist.
	 */
	private void loadPlaylist(long timeSinceResourceChangedMillisecs) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195535.PlaylistManager.action.LOAD", null, this, Radio195535_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195535_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", timeSinceResourceChangedMillisecs);
		startService(intent);
	}
	
	/**
	 * Creates the adapter the first time and later only swaps its playlist, restores the saved
	 * scroll index, then consumes any pending auto play. Auto play starts only when the service is
	 * stopped, or paused on another playlist; a service paused on this same playlist is left
	 * alone.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.renbelix.narodnamuzika.R.layout.audio_list_row_radio195535));
		else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
				pa.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrackAt(0);
				}
			} else
				return;
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Moves the cursor, then plays that position through the service when the adapter has an item
	 * there and the service is known. The title view reference is cleared so the new title gets
	 * written. If the service is not bound, it binds with the same intent and the connection
	 * callback updates the UI.
	 */
	private void playTrackAt(int position) {

		if (playlist != null)
			playlist.setCurrentIndex(position);
		RecyclerView.Adapter pa = recyclerView.getAdapter();
		AudioItem item = pa != null ? ((PlaylistAdapter) pa).getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(play);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(play, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream,
	 * and that a ringtone is set only on a phone, then passes the item, its folder and the type to
	 * SetRingtoneService. Each failed check shows a toast, most of them naming the sound type.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
            	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            	if (item != null) {
            		if (item.type.isLiveStream()) {
            			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            			return;
            		}
            		
        			if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            			return;
        			}
            		
        			// start a service to do this
    				Intent service = new Intent(this, SetRingtoneService.class);
    				service.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
    				service.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    				service.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    				startService(service);

            		return;
            	}
            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	return;
            }
        	
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	    	return;
	    }
	}
	
	private SharedPreferences getAudioPreferences() {
		// One preference file holds the shuffle and repeat choices that setPlaybackMode and
		// setRepeatMode write.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * A saved PLAYLIST_MODE wins; without one, the screen's playlist, then the service, then
	 * SEQUENTIAL supply the mode. A saved value that is not a ShuffleMode name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playbackMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playbackMode == null) {
			if (playlist != null)
				playbackMode = playlist.shuffleMode;
			else if (audioService != null)
				playbackMode = audioService.getShuffleMode();
			else
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playbackMode;
	}

	/**
	 * Applies the mode to both the screen's and the service's playlist objects, which may be one
	 * object, then stores it so later playlists start with it.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the repeat mode through the service and to the screen's playlist, then stores it so
	 * a reloaded playlist starts with it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
    private void saveListPosition() {
    	if (layoutManager != null) {
			// The first fully visible row, or 0 when none is fully visible, is stored as
			// listIndex.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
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

	private boolean isPlaylistActive() {
		// True only when the service's playlist describes the same playlist as this screen's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean cacheFileExists(String file) {
		// An unbound cache service or a null or empty name counts as missing.
		return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getFilePath(file)).exists();
	}
	
	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the title view cannot be found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	
	/**
	 * Builds the share text. For example, title "T" with album "A" and year "Y" but no artist
	 * gives "T (A, Y)", followed by the URI when it is shareable, all wrapped in listening_to.
	 * With no title only the URI is used, and a null item gives listening_to with empty text.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if (item != null && item.title != null && item.title.length() > 0) {						
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				String appendTitle = item.title + " (";
				if (hasAlbum) {
					appendTitle += album;
					if (hasArtist)
						appendTitle += ", " + artist;
					if (hasYear)
						appendTitle += ", " + year;
				} else if (hasArtist) {
					appendTitle += artist;
					if (hasYear)
						appendTitle += ", " + year;
				} else if (hasYear) {
					appendTitle += year;
				}
				appendTitle += ")";
				trackTitle = appendTitle;
			} else {
				trackTitle = item.title;
			}
			
			if (item.hasShareableUri()) {
				if (trackTitle.length() > 0)
					trackTitle += " ";
				trackTitle += item.uri;
			}
		} else if ((item != null && item.uri != null && item.uri.length() > 0)) {
			trackTitle = item.uri;
		}
		
		return getString(R.string.listening_to, trackTitle);
	}

	private boolean isCellularPhone() {
        // A missing telephony manager counts as a phone; otherwise any phone type other than NONE
        // does.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		String msg = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				msg = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msg = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				msg = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return msg;
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null URL counts as not different, so an item without a URI is never queried.
		return url != null && !url.equals(lastBadHtml);
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh item as a spinner when it exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later menu build from starting the spinner again.
		progressWhenReady = false;
	}

	/**
	 * Acts only when this playlist is active. The title is written only when trackTitleView is
	 * null, which is the case after onStop or playTrackAt. While playing, any scheduled tick is
	 * removed before a new one is posted, so only one update loop runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}
				int seek = audioService.getPosition();
				setCurrentTime(seek != -1 ? TimeFormatter.format(seek) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00"); 
			}

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Exactly one of play and pause is shown; pause appears only while the service is playing
		// this screen's playlist.
		boolean showPause = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

}
