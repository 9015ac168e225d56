/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService, whose state
 * comes back as local broadcasts handled by AudioServiceReceiver. Loading and expanding the
 * playlist is handed to the Radio194783_PlaylistManager service by intent. Its results arrive in
 * PlaylistManagerReceiver, which installs the new playlist, hands it to the audio service and
 * refreshes the adapter. The `playlist` field is shared state, and isPlayingCurrent compares it
 * with the service's playlist to decide whether service events apply to this screen. onStart binds
 * the audio and cache services and registers the receivers; onStop saves, unbinds and unregisters
 * them, so broadcasts are handled only between those two calls. Shuffle and repeat choices persist
 * in a private preferences file, while list scroll and playback state persist in the activity's
 * own preferences.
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

/**
 * Activity that plays the tracks of the radio playlist.
 */
public class Radio194783 extends AndromoActivity 
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	//
	// Types
	//
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is dropped unless the service is playing this screen's playlist, so
		 * events about another playlist never touch these controls. STATE_CHANGED drives the
		 * buttons, blinking and progress, POSITION_CHANGED moves the seek bar and time label,
		 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title, and TRACK_CHANGED changes nothing
		 * here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the STATE extra is missing,
				// so the service must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and rewinds the seek bar and label to 0:00
					// before the first position broadcast for the new track arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// statusText mirrors the shown title, so the title is cleared on stop
						// unless it already shows the no-track placeholder, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// syncPlayerState re-reads the position from the service and restarts the
						// one-second progress updater that pausing or stopping let lapse.
						syncPlayerState();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and starts the blinking time label; the
						// other states call stopBlinking, which leaves the label visible.
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The whole list is redrawn after every state broadcast, including states the
				// switch ignores, so any per-row state shown by the adapter follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar progress and the time label;
				// without a seek bar only the label changes, and a missing extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. While the service is
				// stopped, a real text is blanked unless the title already shows the placeholder,
				// matching the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);

			} else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the current title untouched.
				String msg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * The manager reports load, expansion, save and error outcomes here; LOADED and EXPANDED
		 * install its current playlist, NOT_LOADED falls back to expansion, SAVED changes nothing
		 * and ERROR only matters for expansion failures.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The takeover test must run before `playlist` is replaced below, because it
				// compares the service playlist with the old one: true when the service has no
				// playlist or already holds this screen's playlist.
				boolean preparePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					preparePlaylist = true;
				}
				// Every loaded playlist gets the saved repeat mode (OFF when none is saved) and the
				// shuffle mode from getPlaylistMode, whatever was stored in the loaded file.
				String savedRepeat = getSettingsPrefs().getString(REPEAT_MODE_PREF, null);
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio194783_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// The manager's static current playlist replaces ours, and syncServicePlaylist
					// carries the service's current track index and playback state over into it
					// when both describe the same playlist.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();
					// savePlaylist makes this playlist the manager's current one again and asks it
					// to write Radio194783_playlist.json, so the applied modes are part of what it
					// is given.
					savePlaylist();

					// Only a service that was idle or already on this playlist gets the new
					// instance; a service playing a different playlist is left alone.
					if (preparePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerState();
					// syncPlayerState restores buttons and time only, so a paused session needs
					// its blinking restarted here.
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Try expanding our playlist
				expandPlaylist();

			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same takeover test as for a loaded playlist, again taken before `playlist`
				// changes.
				boolean preparePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					preparePlaylist = true;
				}
				// Unlike the loaded case, an expanded playlist starts with repeat OFF rather than
				// the saved repeat preference; shuffle still comes from getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio194783_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();

					if (preparePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops whether or not the manager had a playlist to give
				// back.
				hideRefreshProgress();

			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING stops the refresh animation; load and save errors leave the
				// screen as it is.
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
	 * Running in a separate thread so that it doesn't block the main UI
	 * thread and make the app sluggish.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute dereference it
		 * without a check.
		 */
		Radio194783 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			// Tells onPostExecute whether any cache entry changed, so the list is redrawn only
			// when needed.
			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null) {

				// Read once per run, so a network change during the loop takes effect only on the
				// next run.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// Loop through the playlist and update the cache items with
				// the correct download and playback status.
				if (activity.audioService != null) {
					// The service's current item only counts when the service holds this playlist;
					// otherwise AudioItem.empty() is used as the current item for the isSameAs
					// comparison below.
					boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked on each step, so the cancel(true) in onStop ends the
					// loop between items instead of after the whole list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Check current cache status
						if (activity.cacheService.hasItem(url)) {

							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// For a pinned item, the download flag stays set only when the file
							// is still on disk.
							if (cacheItem.downloaded) {

								// Check if file is downloaded and still
								// exists
								boolean deleteFromCache = true;
								if (activity.cachedFileExists(cacheItem.fileName)) {
									deleteFromCache = false;
								}

								if (deleteFromCache) {
									activity.cacheService.setDownloaded(url, false);
									updated = true;
								}
							} else {

								// If the file was downloaded, check that it still exists
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned downloaded item is re-marked as downloaded if
									// its file is present. Otherwise its state drops
									// to NONE.
									boolean deleteFromCache = true;
									if (activity.cachedFileExists(cacheItem.fileName)) {
										deleteFromCache = false;
									}
									if (!deleteFromCache) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}

							// If downloads are allowed, restart queued items
							CacheItem.CacheState state = cacheItem.state;
							// Items left QUEUED are only re-enqueued while downloads are allowed, and live
							// streams or items that cannot be downloaded are never enqueued.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

								// If the item can be downloaded and is not
								// a live stream, download it.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING becomes STOPPED unless
								// it is the current item of the playlist the service is playing,
								// which clears state left over from earlier playback.
								if (!isPlayingCurrent || !isCurrentItem) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// The current item then gets its live status: STREAMING or PLAYING while
						// the service plays, PAUSED while paused; a stopped service leaves the
						// status set above.
						if (isPlayingCurrent && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {

					// Without a bound audio service only file presence is reconciled: queued items
					// are not restarted and play states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						// Check current cache status
						if (activity.cacheService.hasItem(url)) {

							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {

								// Check if file is downloaded and still
								// exists
								if (activity.cachedFileExists(cacheItem.fileName)) {
									// A pinned item whose file is still present needs no change
									// and does not set the updated flag.
									continue;
								}
								activity.cacheService.setDownloaded(url, false);
							} else {

								// If the file was downloaded, check that it still exists
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boxed flag is what onPostExecute casts back to Boolean, so the task result is
			// never null.
			Boolean bool = new Boolean(updated);
			return bool;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean bool = (Boolean)result;
			// A cancelled run skips the redraw, so the list is not touched after onStop cancelled
			// the task.
			if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//
	// Members
	//
	private String statusText;
	/**
	 * Set to true when the framework asks for a retained instance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 until onCreate replaces it with StationNames.getDefaultIndex; it is later passed to
	 * StationNames.getName to build fallback share text.
	 */
	int accentColor = -1;
	private int swatchColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private MenuItem refreshMenuItem;
	/**
	 * True for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh item.
	 * Saved and restored with instance state.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found.
	 */
	private boolean progressPending;

	private boolean serviceBound = false;

	/**
	 * This screen's playlist. It can be swapped for the service's own instance on bind, or for the
	 * manager's instance after a load or expansion.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private CacheLoader serviceHelper;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private View infoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and reapplied after the
	 * dialog's description is filled in.
	 */
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means the progress dialog has work pending. It
	 * is parcelled in onSaveInstanceState so a recreated activity resumes the lookup.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;

	/**
	 * A stream URL equal to this value skips the network lookup; see isDifferentFromLastBad.
	 */
	volatile String lastBadHtml;

	/**
	 * Request type 1 ringtone, 2 notification, 3 alarm, held with the playlist position while a
	 * permission prompt is open; -1 means none. The type also serves as the permission request
	 * code.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private static boolean flagEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker();

	private boolean playlistExpandable;

	/**
	 * Set when a bind is started so onStart does not bind a second time before onServiceConnected;
	 * cleared in onStop when the service was bound.
	 */
	private boolean bindPending = false;
	private boolean cacheBound;

	/**
	 * With these values, as assigned in this class, the item context menu offers track info and
	 * share but none of the sound options.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareVisible = true;

	private final Handler handler = new Handler();
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in by onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The default play type.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/*
	 * Preferences/Settings
	 */
	private static final String PREFS = "com.renbelix.narodnamuzika.AudioActivity";
	/**
	 * Keys in the PREFS file. Values are enum names that getPlaylistMode and the playlist receiver
	 * read back with valueOf.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Keys in the activity's own getPreferences file, written by savePlaybackState; updateAdapter
	 * reads the list index back.
	 */
	private static final String OPTION_LIST_INDEX = "listIndex";
	private static final String OPTION_PLAYER_STATE = "playerState";
	private static final String OPTION_CURRENT_TRACK = "currentTrack";

	private Toast toast = null;
	private int lastRotation = -1;

	/**
	 * Replaced by applyControlColors before any control is tinted.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTint = -536870913;
	
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by onServiceConnected or updateAdapter, whichever first runs with both a playlist and a
	 * service, and then reset.
	 */
	private int autoPlayIndex = -1;

	//
	// Methods
	//
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder's reference, restores buttons and time, then
		// reconciles this playlist with the one the service holds and starts any pending
		// auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder)(iservice);
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			syncPlayerState();
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If we need to prepare the playlist for playback, do it
			if (playlist != null && audioService != null) {

				// Get the current playlist in service
				Playlist oldPlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches ours replaces our instance, so the
				// list shows the service's live index and state. A different non-empty playlist
				// keeps playing and ours is not handed over.
				if (oldPlaylist != null && oldPlaylist.size() != 0) {

					// If the playlists match, use the one from the service
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// The adapter must show the adopted instance too, or its rows would follow
						// the discarded one.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}

				} else {

					// If no playlist, assume a new one.
					audioService.setPlaylist(playlist);
					// Player type 3 follows every setPlaylist call in this activity and is also
					// the PLAYER_TYPE sent in its intents.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				
				// Check if we have to play a specific track
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops here; audioService itself is nulled in onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			// cacheService is set before use and then serves CacheSyncTask, cachedFileExists and
			// the context-menu download actions. audio_cache.dat is chosen as the current file
			// before this screen's own cache file name is passed to mergeAndDeleteCache.
			ServiceBinder binder = (ServiceBinder)(iservice);
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio194783_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound makes the next onStart bind the cache service again.
			cacheBound = false;
			serviceHelper = null;
		}

	};

	/**
	 * Call to control blinking progress when paused. The time view blinks when paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Each tick flips the time label between visible and hidden; BlinkTimer decides the
		// interval, and stopBlinking forces the label visible again.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Visibility applied on the next blink tick, inverted after each one.
	 */
	private boolean blinkOn = false;

	/**
	 * Updates the seek bar and the time label once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		// Reposts itself after 1000 ms only while the service reports playing, so the loop ends by
		// itself on pause or stop. A position of -1 shows 0:00, and the seek bar is still given
		// -1. Without a seek bar it reposts through timeCurrentView, which syncPlayerState checks
		// before the first post.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Update the player buttons
	 * 
	 * @param playing True if playing
	 */
	private void updatePlayButtons(boolean playing) {
		// Pause shows only when playing is true and the service holds this playlist; for example
		// playing=true while another playlist plays still shows play.
		boolean currentItem = playing && isPlayingCurrent();

		// Toggle play controls
		if (playButton == null) {
			// Buttons are looked up lazily because the controls come from the ViewStub inflated in
			// onCreate.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentItem) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentItem) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Starts the blinking of the time view.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinking of the time view and leaves it visible.
	 */
	private void stopBlinking() {
		// The blinker is stopped only when a time view exists, and the label is left visible so a
		// pause that ends mid-blink does not hide it.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and the time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Returns true if the named cache file exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// A null or empty name, or no cache service, counts as a missing file, which CacheSyncTask
		// treats as a deleted download.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Show a Toast
	 * 
	 * @param message The message
	 */
	private void showToast(final String message) {
		// One Toast is reused, so a new message replaces the text of the previous one rather than
		// waiting behind it.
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
	 * Returns true if the service is playing this activity's playlist
	 * 
	 * @return True if playing
	 */
	private boolean isPlayingCurrent() {
		// The gate for most service-driven UI updates; false whenever the service or the playlist
		// is missing.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Falls back from the saved preference to the playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getSettingsPrefs().getString(PLAYLIST_MODE_PREF, null);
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

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Below API 23 writing system settings needs no runtime grant, so true is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Returns true if this is a phone (can place calls)
	 * 
	 * @return True if the phone is functioning as a phone.
	 */
	private boolean isPhone() {
		// A device without a telephony service counts as a phone; only PHONE_TYPE_NONE reports
		// false, which blocks setting a ringtone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Start the refresh animation
	 */
	private void updateRefreshItem() {
		// Expanding the action view shows the refresh progress. With no menu yet, progressPending
		// defers it until onCreateOptionsMenu finds the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Hide the refresh animation
	 */
	private void hideRefreshProgress() {
		// progressPending is cleared even without a menu, so a later onCreateOptionsMenu does not
		// start a finished animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Changes the track title.
	 * 
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even before the view exists, since the receiver's placeholder
		// checks and onSaveInstanceState read it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * @return The analytics event name
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Changes the timer view label to the indicated text.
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
	 * Returns shared preferences
	 * 
	 * @return The shared preferences
	 */
	private SharedPreferences getSettingsPrefs() {
		// Holds the shuffle and repeat keys; it is a different file from getPreferences, which
		// holds scroll and track state.
		return Radio194783.this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Apply colors to non themed views based on the toolbar color
	 * 
	 * @param color The color, or -1 to use the toolbar theme's color
	 */
	private void applyControlColors(int color) {
		// -1 takes the text color of the toolbar theme; if that theme attribute does not resolve,
		// toolbarColor keeps its previous value. SRC_IN gives each icon the color while keeping
		// its shape.
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			toolbarColor = color;
		}

		// Get tint for view overlays
		toolbarTint = toolbarColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nameLabel = (TextView)findViewById(R.id.track_title);
		if (nameLabel != null) {
			nameLabel.setTextColor(toolbarColor);

		}
		// A local lookup is used here, so the timeCurrentView field is not filled in by this
		// method.
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(toolbarColor);
		}

		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Returns a label for the ringtone type
	 * 
	 * @param type The type as defined in #RingtoneManager
	 * @return The human readable label
	 */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have labels; any other value throws, and callers
		// pass only those three.
		int rid;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				rid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				rid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(rid);
	}

	/**
	 * Asks the PlaylistManager service to expand the playlist.
	 */
	private void expandPlaylist() {

		// Call the PlaylistManager service to expand our playlist
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Radio194783_PlaylistManager.class);

		// Provide the expansion parameters in case we start the service
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio194783/radio_playlist_586937_236164_194783";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The built playlist becomes the manager's current playlist before the service starts, so
		// a freshly started service has it.
		Radio194783_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource array ids, not their contents, are sent. SAVE_AFTER_EXPANDING asks the manager
		// to write Radio194783_playlist.json, the same file that LOAD and SAVE use.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194783_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194783_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194783_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194783_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194783_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show refresh button with animation
		updateRefreshItem();
	}

	/**
	 * Save the current playlist
	 */
	private void savePlaylist() {
		// The playlist itself travels through the manager's static current playlist, set before
		// the service starts; the intent carries only the file name.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.SAVE", null, 
			this, Radio194783_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194783_playlist.json");

		// Provide the playlist in case we start the service
		Radio194783_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the current track if it is still in the list.
	 * 
	 * @param newPlaylist The new playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. With no old playlist in the service,
		// the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service already holds the very instance in `playlist`, the index step
				// is skipped; a different, non-matching playlist returns here and the service
				// keeps what it has.
				if (!oldPlaylist.isIdentical((Object)playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// If playing, use the playlist index from the player
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {

						// Try and get the index from the service
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// Now set the index in the playlist
					if (newPlaylist.isValidIndex(index)) {
						// An index of -1 or out of range leaves the new playlist's own current
						// index.
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is carried into the new list before the service
				// receives it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Make sure the adapter is set on the recycler view.
	 */
	private void updateAdapter() {
		// Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
		// first row saved by savePlaybackState, 0 by default.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194783));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity-private file written by savePlaybackState, not the PREFS
		// file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(OPTION_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play starts only when the service is stopped, or paused on another playlist; a
		// paused session of this playlist is not restarted. autoPlayIndex is cleared either way.
		if (playlist != null && audioService != null) {
			
			// Check if we have to play a specific track
			if (autoPlayIndex >= 0) {
				boolean preparePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !preparePlaylist)) { 
					playTrack(autoPlayIndex);
				} 
				autoPlayIndex = -1;
			} else {
				// Without a pending index, autoPlayFirst alone starts track 0 under the same rule.
				if (!autoPlayFirst) {
					return;
				}
				boolean preparePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !preparePlaylist)) { 
					playTrack(0);
				} 
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Start playing the track at the indicated index.
	 * 
	 * @param position The position in the playlist to start playing
	 */
	private void playTrack(int position) {
		// The index is set first so the service receives the chosen track as current. With a null
		// item or no service nothing is sent, though the index has already moved.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// The PLAY request goes through startService with TRACK_INDEX, which keeps the service
			// running as a started service beyond this binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio194783.this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);

			// With the cached view dropped, syncPlayerState sets the title again from the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				// When the service is bound, the track will be started
				bindPending = true;

				// Binding with the same intent; bindPending keeps onStart from binding a second
				// time before the connection arrives.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	/**
	 * Sets the playlist playback mode. If a message is provided, it is displayed with a toast message when shuffle is changed.
	 * 
	 * @param mode The shuffle mode
	 * @param message The message to display
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

		// Shuffle is written both to our playlist and to the service's, which can be a different
		// object, and then stored with commit so getPlaylistMode sees it straight away.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;

		// Set shuffle mode on playlist in player
		if (p != null) {
			p.shuffleMode = mode;
		}

		// Save to preferences
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the playlist repeat mode. If a message is provided, it is displayed with a toast message when repeat is changed.
	 * 
	 * @param mode The repeat mode
	 * @param message The message
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// Repeat goes through the service setter rather than its playlist field; the saved value
		// is reapplied to every playlist loaded by the receiver.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save to preferences
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns a line of text describing the item according to which fields were populated.
	 * 
	 * @param item
	 * @return
	 */
	private String describeItem(AudioItem item) {
		// Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999), and a
		// shareable URI follows after a space. With no title only the URI is used; the text is
		// always wrapped in the listening_to string.
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			text = item.title;
			if (hasAlbum || hasArtist || hasYear) {
				text += " (";
				if (hasAlbum) {
					text = text + album;
					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			// The URI is appended only when the item reports a shareable one.
			if (item.hasShareableUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Returns true if the url differs from the last bad one
	 * 
	 * @param url The url to compare to the latest bad one
	 */
	private boolean isDifferentFromLastBad(String url) {
		// A null URL counts as not different, so no lookup is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		com.renbelix.narodnamuzika.AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets the ringtone after checking the storage permission, requesting it if needed.
	 * 
	 * @param type The request type (1 ringtone, 2 notification, 3 alarm)
	 * @param position The position in the playlist
	 */
	private void setRingtoneChecked(int type, int position) {
		// Type and position are stored first because a permission result arrives later in
		// onRequestPermissionsResult, where the type is the request code.
		pendingRequestType = type;
		pendingRequestValue = position;
		boolean permitted = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!permitted) {
			// When a rationale is due, the request waits for OK in a dialog; Cancel, any other
			// button or dismissing it clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio194783.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {

			// Permission already granted: 1, 2 and 3 map to the ringtone, notification and alarm
			// types, and the pending request is cleared at once.
			switch (type) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Asks the user to allow writing the system settings.
	 * 
	 * @param type The request type
	 * @param position The position in the playlist
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		// OK opens the system write-settings screen for this package. Its return lands in
		// onActivityResult, which re-runs setRingtoneChecked with the stored values if access was
		// granted.
		pendingRequestType = type;
		pendingRequestValue = position;

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS needs the package URI to open this app's
						// own toggle.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		});

	}

	/**
	 * Enqueue the selected item to be set as the ringtone, etc.
	 * 
	 * @param position The position in the playlist
	 * @param type The type of ringtone to be set
	 */
	private void setRingtone(int position, int type) {

		// See if we have external storage
		String state = Environment.getExternalStorageState();
		// Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
		// phone for the ringtone type. Each failure shows a long toast and nothing is sent.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService does the work; its results come back as
							// broadcasts to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Show a confirmation dialog
	 * 
	 * @param message The message
	 * @param clickListener The click listener
	 * @param cancelListener The cancel listener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickListener)
			.setNegativeButton(R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Show the track info for this item
	 * 
	 * @param item The item
	 * @param info The stream info, if any
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Task and item are cleared first, so the progress dialog's cancel handler and
		// onSaveInstanceState no longer see a lookup in progress.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Posted to the handler, so dialog changes run on the main thread after the current
			// callback returns.
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					String status = "";
					// StreamInfo.empty() is compared by identity and means no stream data, so only
					// the item's own title and description are shown.
					if (info != null && info != StreamInfo.empty()) {
						String n = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title from the stream, the dialog title becomes the item
							// title, a blank line, then the song title.
							trackInfoTitle = item.title + n + n + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and anything else as online; the
						// listener, bitrate and status lines fill the shoutcast section.
						status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + n
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + n
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + n
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					infoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies these fields into the dialog
					// views.
					showDialog(TRACK_INFO_DIALOG_ID);

					isDifferentFromLastBad(item.uri);
				}
			});
		}

	}

	//
	// Inherited Methods
	//

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Changes the current track to the one selected.
	 * 
	 * @param id The position
	 */
	@Override
	public void onItemClick(int id) {
		// Negative positions are ignored; any other position is played through playTrack.
		if (id < 0) {
			return;
		}

		playTrack(id);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for the item at the indicated position.
	 * 
	 * @param menu The menu
	 * @param position The position in the playlist
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action, 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share,
		// while item ids carry the playlist position that onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone additionally needs a device that isPhone accepts.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194783_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with the material key.
		return parentChecker.isReachable(this, "material");
	}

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
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info dialog state, title and refresh flags under keys that onCreate reads
		// back.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no offset is
		// written and onCreate restores 0.
		if (showingTrackInfo && infoView != null) {
			View sv = infoView.findViewById(R.id.scrollview);
			if (sv != null) {
				infoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the write-settings return is handled: with access granted and a request pending,
		// the ringtone flow resumes; otherwise the pending request is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestValue != -1) {
						setRingtoneChecked(pendingRequestType, pendingRequestValue);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestValue = -1;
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
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands our playlist to the service and starts its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				eventName();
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
			// Previous and next go to the service only while it plays this playlist; otherwise
			// only the local current index moves and the list redraws.
			if (isPlayingCurrent()) {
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
			if (isPlayingCurrent()) {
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
			// Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
			// SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
			// playlist the cycle starts from OFF.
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
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no playlist position, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// The item is kept for onPrepareDialog, which starts the lookup when the progress dialog
		// appears.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					trackInfoItem = item;
					showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Sound actions first need write-settings access, automatic below API 23, and then
				// storage permission through setRingtoneChecked.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneChecked(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneChecked(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneChecked(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;
			case 4:
				if (shareItemEnabled) {
					// The share text comes from describeItem; a toast reports a missing item or
					// playlist instead.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String msg = describeItem(item);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, com.renbelix.narodnamuzika.StationNames.getName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Download and play: the PLAY intent for AudioService is wrapped in a PendingIntent
			// handed to the cache service, together with a second PendingIntent wrapping the
			// manager's load intent for the playlist file.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Separate codes from IdGenerator keep these PendingIntents from matching
						// earlier ones, since a match with flags 0 would reuse the stored extras.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = item.title;

						// Intent that starts playback once the download is done
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (p != null) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194783_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}
						Intent loadIntent = Radio194783_PlaylistManager.createLoadIntent(this, "Radio194783_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the call is direct; otherwise a DOWNLOAD
						// intent starts it with the same URI and autoplay intent.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Queues a download without autoplay, with the same rule that live streams and items
			// that cannot be downloaded are skipped.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				return true;
			// Both groups simply play the selected position.
			case 14:
			case 15:
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop apply only to the row that is this playlist's current index while the
			// service plays this playlist.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// Resets the saved progress to 0; for the track in use, playback is stopped directly
			// on the service first. The list redraws only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file directly when bound, otherwise through a DELETE intent to
			// the cache service.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color, so the controls keep their background and only the text and
		// icon colors change.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194783_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the ids from radio_controls, which the lookups
			// of play, pause and stop rely on.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		// The layout must contain the recycler, since it is used here without a check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = com.renbelix.narodnamuzika.StationNames.getDefaultIndex(this);
		}

		// If we have restored state, get the information of the showing track info dialog
		boolean trackInfoPending;
		// A saved trackInfoItem means a lookup was running, so it counts as a pending info dialog
		// even when ShowingTrackInfo was false.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// Get the track to play from the starting intent
		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so a recreated activity does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is already busy, its broadcast will deliver the playlist. Otherwise an
		// expandable playlist is loaded from the saved file, and a fixed one is built from
		// resources at once.
		if (!Radio194783_PlaylistManager.isLoadingOrExpanding(this)) {

			// See if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194783_track_types, R.array.Radio194783_track_files);
			if (playlistExpandable) {

				// Load the playlist from the last cached data
				needRefresh = true;
				// 24 * 3600 * 1000 = 86,400,000 ms, one day, as the saved file's maximum age;
				// while an info dialog is showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000L : 0L);
			} else {

				// Just build and show our playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio194783/radio_playlist_586937_236164_194783";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio194783_track_files, R.array.Radio194783_track_titles, 
					R.array.Radio194783_track_descriptions, R.array.Radio194783_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			// The playlist is being loaded by the service
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation both flags come from saved state.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194783_track_types, R.array.Radio194783_track_files);
			}
			// If we are currently expanding, show a progress indicator
			if (Radio194783_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Set the stream context
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		com.renbelix.narodnamuzika.AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded at creation.
			lastRotation = display.getRotation();
		}
		applyControlColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater factory = LayoutInflater.from(this);
				// infoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				infoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK or cancel clears the flag, so onSaveInstanceState stores the
							// dialog as closed.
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
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup only if one is running; the dialog is
						// removed so the next request builds it fresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Each section, artist, album, year, shoutcast and description, shows its heading,
				// divider and text only when its field is non-empty.
				if (showingTrackInfo && infoView != null) {
					TextView tv = (TextView)infoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}

					View hdgView = infoView.findViewById(R.id.artist_heading);
					View lineView = infoView.findViewById(R.id.artist_line);
					tv = (TextView)infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (hdgView != null) {
							hdgView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hdgView != null) {
							hdgView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					hdgView = infoView.findViewById(R.id.album_heading);
					lineView = infoView.findViewById(R.id.album_line);
					tv = (TextView)infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (hdgView != null) {
							hdgView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hdgView != null) {
							hdgView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					hdgView = infoView.findViewById(R.id.year_heading);
					lineView = infoView.findViewById(R.id.year_line);
					tv = (TextView)infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (hdgView != null) {
							hdgView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hdgView != null) {
							hdgView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					hdgView = infoView.findViewById(R.id.shoutcast_heading);
					lineView = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (hdgView != null) {
							hdgView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (hdgView != null) {
							hdgView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					hdgView = infoView.findViewById(R.id.description_heading);
					lineView = infoView.findViewById(R.id.description_line);
					tv = (TextView)infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (hdgView != null) {
							hdgView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out,
							// restoring infoScrollY.
							final ScrollView sv = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (sv != null) {

								// Set position
								sv.post(new Runnable() {

									@Override
									public void run() {
										sv.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (hdgView != null) {
							hdgView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				// Chooses the lookup by item kind: live streams use StreamInfoTask unless the URL
				// equals lastBadHtml, assets are read through an asset file descriptor, and other
				// items use RemoteInfoTask. Results return through the listener on the handler.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {

						// A stream matching lastBadHtml skips the network and shows the item's own
						// title and description.
						if (isDifferentFromLastBad(item.uri)) {
							trackInfoItem = item;
							final TrackInfoTask.Listener future = new TrackInfoTask.Listener() {

								@Override
								public void onTrackInfo(final StreamInfo info) {
									if (handler != null) {
										handler.post(new Runnable() {

											@Override
											public void run() {
												showTrackInfo(item, info);
											}
										});
									}
								}

								// Clears the pending item, so onSaveInstanceState stops reporting
								// a lookup.
								protected void onCancelled() {
									trackInfoItem = null;
								}

								protected void onProgressUpdate(final Object... values) {
									if (handler != null) {
										handler.post(new Runnable() {

											@Override
											public void run() {
												// A progress update carries an interim title as its
												// first value and shows the info dialog with it.
												trackInfoTitle = (String)values[0];
												showDialog(TRACK_INFO_DIALOG_ID);
											}
										});
									}
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(future);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {

							showTrackInfo(item, StreamInfo.empty());

						}
					} else {
						trackInfoItem = item;
						final TrackInfoTask.Listener future = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(final StreamInfo info) {
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(item, info);
										}
									});
								}
							}

							protected void onCancelled() {
								trackInfoItem = null;
							}

							protected void onProgressUpdate(final Object... values) {
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											trackInfoTitle = (String)values[0];
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						};
						// Assets are opened here on the calling thread; only the descriptor is
						// handed to the task.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(future);
							infoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset names are relative to the playlist folder; for example
								// folder radio and uri a.mp3 open radio/a.mp3.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// On failure the pending state is cleared and an error dialog
								// appears; its OK or cancel removes the progress dialog.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											String errorText = getString(R.string.track_info_unable_to_open, item.title + (item.isAsset() ? " (" + item.uri + ")" : ""));
											new android.support.v7.app.AlertDialog.Builder(Radio194783.this)
												.setTitle(R.string.error)
												.setMessage(errorText)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
													}
												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(DialogInterface dialog) {
														removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
													}
												})
												.create()
												.show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(future);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// Without an item, for example after a restore that had none, the progress
					// dialog is closed on the next loop pass.
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
				}
				break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon whenever shareVisible is set.
		if (shareVisible) {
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

		// refreshMenuItem is kept only for expandable playlists, and a deferred progress request
		// starts now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshItem();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the superclass overload with the inflater and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the service reference dropped; the binding itself ends in
		// onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			// The playback state is saved first so the list position and current track are stored
			// before the playlist is expanded again.
			case R.id.refresh:

				// Save the current progress
				savePlaybackState();

				// Expand the playlist again
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.share:

				// Get a message
				String msg = "";
				// The share text prefers the service's now-playing text plus a shareable URI, then
				// the playlist's current item, then the station name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeItem(playlist.getCurrentItem());
				}
				// The station name fallback covers a service with nothing to say and a playlist
				// without a current track.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, com.renbelix.narodnamuzika.StationNames.getName(Radio194783.this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;

			case R.id.stop:

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			case R.id.shuffle_mode_on:

				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items still pass to the superclass after the change; repeat items do so
				// only without a playlist.
				handled = false;
				break;

			case R.id.shuffle_mode_off:

				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
		}
		// Handled items return true at once; the rest return the superclass result.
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ringtone types from setRingtoneChecked and pendingRequestValue is
		// the position; a denial or empty result just clears the pending request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save current progress
		savePlaybackState();

		// Runs after savePlaybackState, clearing the retain flag set before the pause.
		retainingInstance = false;
	}

	/**
	 * Save the current playback state.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 from findFirstCompletelyVisibleItemPosition, meaning no fully visible row, is
			// stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(OPTION_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(OPTION_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(OPTION_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist.
	 * 
	 * @param maxAgeMillis The maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.LOAD", null, this, Radio194783_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194783_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			com.renbelix.narodnamuzika.AdManager.refresh();

			// See if we should expand or load the playlist
			PlaylistStatus playlistStatus = Radio194783_PlaylistManager.readStatus(this);
			// An EXPANDED status expands again and SAVED reloads with the one-day limit; any other
			// status leaves the playlist as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000L);

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Restore state of the player and indicators from the service.
	 */
	private void syncPlayerState() {
		// Acts only while the service plays this playlist. Removing callbacks before posting keeps
		// a single updater chain, however often this runs.
		if (audioService != null && isPlayingCurrent()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// The updater is posted on timeCurrentView, which is why it must exist before
					// the loop starts.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set the default player type
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to service and set the playlist
		if (!serviceBound && !bindPending) {
			// bindPending stops a second bind while one from playTrack or an earlier onStart is
			// still waiting for its connection.
			bindPending = true;

			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, 
				this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start where the previous binding was dropped by
		// onStop or a disconnect.
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register state broadcast receivers
		if (audioServiceReceiver == null) {
			// Receivers are created only when null and nulled in onStop, so each one is registered
			// once per start.
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register playlist broadcast receivers
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Covers a service bound earlier; on a first bind onServiceConnected calls this again once
		// the service is known.
		syncPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist on stop
		if (playlistExpandable && !Radio194783_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved only when it is expandable and the manager is not already
			// saving or expanding.
			savePlaylist();
		}

		// Stop caching
		if (cacheTask != null) {
			// Cancelling with true lets CacheSyncTask's loop stop between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also resets bindPending, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Dropping the view references makes the next use look them up again; the blinking is
		// stopped and the label left visible.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();

		// Stop the refresh indicator
		hideRefreshProgress();

	}

}
