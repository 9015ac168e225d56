/*
 * Runs a radio-station screen: it lists a playlist in a RecyclerView and controls playback through
 * a bound AudioService, with an AudioCacheService bound beside it for downloaded files. onCreate
 * either asks Radio194880_PlaylistManager to load the saved JSON playlist, when the track
 * resources are expandable, or builds the playlist directly from resource arrays. The manager
 * answers with local broadcasts, and PlaylistManagerReceiver turns them into the playlist field,
 * the adapter contents and a sync with the service's playlist. onStart binds both services and
 * registers the receivers; onStop undoes all of it, so player updates only reach the screen
 * between those two calls. Context-menu actions set a track as a ringtone, notification or alarm
 * sound through a write-settings then storage permission chain, share a track, fetch track info
 * into a managed dialog, or manage cached downloads.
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
 * Handles clicks on its own transport buttons and also serves as PlaylistAdapter's row-click and
 * context-menu-creation listener, so every row action comes back through onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio194880 extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194880_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases the activity type and appends "_event", giving "radio_event"; it has no side
	 * effects.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the reachability test to the shared ParentChecker, passing this activity and
		// the "material" key.
		return parentChecker.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string-array resource, not
		// from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means no station chosen; onCreate replaces it with StationNames.getDefaultIndex, and both
	 * share paths fall back to that station's name when no track text is available.
	 */
	int stationIndex = -1;

	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * every onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * onStart overwrites this from PodcastPreferences.getPlayerType each time the screen starts.
	 */
	private PlayerType streamType = PlayerType.STREAM; // as read from PodcastPreferences.readStreamType(this)
	private CacheLoader playbackSync;
	/**
	 * True while the refresh spinner is wanted but could not be shown because the menu item did
	 * not exist yet; it is saved in the instance state so onCreateOptionsMenu can start the
	 * spinner after recreation.
	 */
	private boolean progressActive;
	/**
	 * Both colors are replaced by applyThemeColors, which onCreate calls with -1 before anything
	 * reads them.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is set in onServiceConnected; bindRequested is set when a bind is issued, so
	 * onStart does not issue a second bind while the first is still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists and survives recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * The ringtone, notification and alarm context-menu items appear only when their flag is true;
	 * as initialised, only sharing and the share menu item are on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility that the next blink tick applies to the time label.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index across the
	 * asynchronous permission round trips; -1 in either means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the next service connection or adapter refresh plays track
	 * 0.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Track index to start automatically, read from the AutoPlayTrack extra on a fresh launch
	 * only; -1 means none, and it is reset to -1 once a play has been attempted.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle, kept so recreation can restore the title and so Stopped
	 * handling can tell whether no_track is on screen.
	 */
	private String statusText;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private int toolbarColor;
	/**
	 * Cached lookup of the title view; onStop and playTrack null it so updateNowPlayingUi re-sets
	 * the title from the service.
	 */
	private TextView trackTitleView;

	// toggles the visibility of the current time while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick inverts blinkState after applying it, so the time label alternates between
			// visible and invisible at the BlinkTimer's tick rate while paused.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Pulls the position from the service every UPDATE_PROGRESS_INTERVAL-sized step; it reposts
	 * itself only while the service reports playing, so pausing or stopping ends the loop after
	 * one final update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null)) {
				if ((seekBar != null)) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this,1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this,1000);
					}
				}
			}
		}
	};

	/**
	 * Delay in milliseconds used by updateNowPlayingUi when it starts the progress loop.
	 */
	private final static int UPDATE_PROGRESS_INTERVAL = 1000;

	/**
	 * Reuses one Toast, creating it on first use and only resetting its text afterwards; null or
	 * empty messages are dropped without showing anything.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text for a playlist item. With title "T", artist "A", no album, year "1990" and
	 * a shareable uri "u" the inner text is "T (A, 1990) u"; with no title it is just the uri, and
	 * a null item or one with neither gives an empty string. The result is always passed through
	 * the listening_to string resource.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// The bracket is added only if at least one detail exists, and details are
				// comma-joined in artist, album, year order, so album and year alone give "T (B,
				// 1990)".
				boolean detail = (haveArtist || haveAlbum || haveYear);

				if (detail) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				// Only items that report a shareable uri get the link appended; the title is known
				// to be non-empty here, so a space separates the two.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlaying = title;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to,nowPlaying);
	}

	/**
	 * Registered between onStart and onStop for SetRingtoneService's result actions; both actions
	 * are matched but neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into screen updates, but returns at once while the service is
	 * playing another playlist, so this screen never shows another station's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return; // ignore broadcasts from AudioService when it's playing a different station
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE",0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
				// the service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// A track is loading: the title comes from the service, the pause button
					// shows, any blinking stops with the label left visible, and progress resets
					// to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clears the title unless it already reads no_track, so that message stays
						// visible after a stop.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						// Paused shows the play button and starts blinking the elapsed time; the
						// Playing and Preparing cases stop the blink again.
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
				}

				// Every state change redraws all rows; this assumes recyclerView was found in
				// onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast carries the position directly, so the seek bar and label are
					// updated without querying the service.
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION",0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION",0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. When the player is stopped, any other text is
				// blanked unless the title currently reads no_track, matching the Stopped case
				// above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title; otherwise the title is left as
				// it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives Radio194880_PlaylistManager's results: load, not-loaded, expanded, saved and error.
	 * The manager's current playlist is read through a static getter rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist field before it is replaced: true when the
				// service has no playlist or is already on this screen's playlist.
				boolean isSameTrackAsCurrent = false;
				if (audioService != null) {
					Playlist playerPlaylist = audioService.getPlaylist();
					if ((playerPlaylist == null) || playerPlaylist.isSamePlaylist(playlist)) {
						isSameTrackAsCurrent = true;
					}
				}
				// Every loaded playlist gets the saved repeat mode (OFF when none is saved) and the
				// current order mode before it is shown.
				SharedPreferences preferences = getAppPreferences();
				// Repeat mode comes from the shared AudioActivity preferences; valueOf throws if a
				// stored name matches no RepeatMode.
				String repeatName = ((preferences != null) ? preferences.getString("REPEAT_MODE", null) : null);
				Playlist.RepeatMode repeatMode = ((repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
				Playlist newPlaylist = Radio194880_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync runs before the adapter refresh so the adapter receives a playlist
					// whose current index and playback state already follow the player.
					syncPlayerPlaylist(playlist);

					refreshPlaylistAdapter();
					// Writes the playlist back through the manager with the repeat and order modes
					// just applied.
					savePlaylist();

					// audioService cannot be null here, because the flag starts false and is only
					// set inside the null check above.
					if (isSameTrackAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A paused player needs the blink restarted, because updateNowPlayingUi only
					// refreshes the text and buttons.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}

			}
			else if ("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist was found
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				{
					// Same swap as the loaded branch, except that repeat is forced to OFF instead
					// of read from preferences, nothing is saved here (expandPlaylist asks the
					// manager to save after expanding) and the now-playing UI is not refreshed.
					boolean isSameTrackAsCurrent = false;
					if (audioService != null) {
						Playlist playerPlaylist = audioService.getPlaylist();
						if ((playerPlaylist == null) || playerPlaylist.isSamePlaylist(playlist)) {
							isSameTrackAsCurrent = true;
						}
					}
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
					Playlist newPlaylist = Radio194880_PlaylistManager.getCurrentPlaylist();

					if (newPlaylist != null) {
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncPlayerPlaylist(playlist);

						refreshPlaylistAdapter();

						if (isSameTrackAsCurrent) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
				}

				// Runs whether or not a playlist arrived, ending the spinner that expandPlaylist
				// started.
				stopRefreshAnimation();
			}
			else if ("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus playlistStatus = null;
				// valueOf throws on a status name that is not a PlaylistStatus; of the failures,
				// only an expansion error changes the screen, by stopping the spinner.
				String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					playlistStatus = PlaylistStatus.valueOf(statusString);
				}
				if (playlistStatus != null) {
					switch (playlistStatus) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	// sync the playlist with the player's playlist if we are playing the same stream
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		// Carries the player's position and state over to newPlaylist and hands it to the service.
		// If the service is playing a different playlist, it returns early and leaves the service
		// untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist playerPlaylist = audioService.getPlaylist();

			if (playerPlaylist != null) {
				Playlist.prepare();

				// Both callers assign playlist = newPlaylist first, so this asks whether the
				// player already holds that very object; if so only the playback state is copied.
				if (!playerPlaylist.isIdentical(playlist)) {
					if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The player's own index is trusted only if it still points at the item the
					// service is playing. Otherwise that item is searched in newPlaylist, first as
					// an item and then by uri; for example, if the item moved from row 4 to row 2,
					// indexOf returns 2.
					int newPlaylistTrackIndex = playerPlaylist.getCurrentIndex();

					if ((newPlaylistTrackIndex == -1) || (!AudioItem.areSame(playerPlaylist.getItem(newPlaylistTrackIndex),audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newPlaylistTrackIndex = newPlaylist.indexOf(item);
							if (newPlaylistTrackIndex == -1) {
								newPlaylistTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							newPlaylistTrackIndex = -1;
						}
					}
					// A lookup that failed (-1) leaves newPlaylist's existing current index
					// untouched.
					if (newPlaylist.isValidIndex(newPlaylistTrackIndex)) {
						newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
					}
				}

				// Copies the service's state so the adapter and savePlaybackPosition see the
				// player's real state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is null; otherwise isSamePlaylist decides.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist uri with the
	 * files on disk and with what the player is doing. It returns whether anything changed, so
	 * onPostExecute redraws the list only when needed. The activity field must be set before
	 * execute, because doInBackground dereferences it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio194880 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once per pass, so a network change during the loop has no effect until the
				// next run.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared as the
					// current item so no row is treated as current.
					AudioItem current = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// isCancelled is checked before every item so a cancel from onStop ends the
					// pass early.
					for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged as downloaded whose file no longer exists at
								// getFilePath(fileName) loses the flag.
								if (cacheItem.downloaded) {
									boolean exists = ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

									if (!exists) {
										activity.audioCacheService.setDownloaded(uri,false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

									if (exists) {
										activity.audioCacheService.setDownloaded(uri,true);
									}
									else {
										activity.audioCacheService.setStatus(uri,CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued entries are re-enqueued only when downloads are allowed
								// and the item is downloadable and not live.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are only re-enqueued while downloads are allowed, and never
								// for live sources.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !currentTrack) {
										activity.audioCacheService.setStatus(uri,CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status is then set to match the player, which
							// counts as a change on every pass while playing or paused.
							if (samePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri,CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else { // no audio service: only sync the files with the cache
					for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

									if (!exists) {
										activity.audioCacheService.setDownloaded(uri,false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = ((activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

									if (exists) {
										activity.audioCacheService.setDownloaded(uri,true);
									}
									else {
										activity.audioCacheService.setStatus(uri,CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return (Object)(new Boolean(changed));
		}

		@Override
		protected void onPostExecute(Object result) {
			// The redraw is skipped after a cancel or when nothing changed, and needs the
			// activity's list to still exist.
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled with interruption and released in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Both buttons share one listener, which tells them apart by the which argument;
	 * cancelListener handles a cancel instead of a button press.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Settings.System.canWrite exists from Android 6.0 (API 23); on earlier versions the method
	 * returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * First step of the sound flow when system settings cannot be written. The request is stored,
	 * and on OK the system write-settings screen for this package opens with request code 50,
	 * which onActivityResult matches. Any other answer, or a cancel, clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestCode = type;
		pendingRequestArg = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent,50);
							break;
						}
						case android.content.DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The settings screen returns no grant result, so the permission is re-checked on return;
		// if granted, the stored request continues to the storage-permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both values must be set; a cleared request is not resumed.
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
					applySoundWithPermission(pendingRequestCode,pendingRequestArg);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the sound types 1 to 3 passed to applySoundWithPermission; code 3
		// becomes sound type 4 (alarm), which getSoundTypeName expects. The pending request is
		// cleared after every result, including codes handled by the superclass.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg,1);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg,2);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg,4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Second step of the sound flow: ensures WRITE_EXTERNAL_STORAGE before setAsSound. If Android
	 * asks for a rationale, a confirm dialog comes first; the system request uses the sound type
	 * as its request code so onRequestPermissionsResult can resume. With the permission already
	 * held, the sound is set immediately and the pending request cleared.
	 */
	private void applySoundWithPermission(final int type, final int index) {
		pendingRequestCode = type;
		pendingRequestArg = index;

		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case android.content.DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestCode still equals type here unless the
										// request was cleared while the dialog was open.
										ActivityCompat.requestPermissions(Radio194880.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
										break;
									}
									case android.content.DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
			return;
		}

		// Maps request type 3 (alarm) to sound type 4, like onRequestPermissionsResult.
		switch (type) {
			case 1: {
				setAsSound(index,1);
				break;
			}
			case 2: {
				setAsSound(index,2);
				break;
			}
			case 3: {
				setAsSound(index,4);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks Radio194880_PlaylistManager to load Radio194880_playlist.json; the age limit is passed
	 * as MAX_AGE_MILLISECS, and the outcome returns through PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.action.LOAD",null,this,Radio194880_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME","Radio194880_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);

		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task and pending item are cleared immediately, so a recreation from this point on
		// does not start another fetch.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// The dialog swap is posted to the handler: the progress dialog is removed, the
			// trackInfo fields are filled and DIALOG_TRACK_INFO is shown, where onPrepareDialog
			// reads those fields.
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						trackInfoShoutcast = "";

						// StreamInfo.empty() is compared by reference. A non-empty name is placed
						// under the title, for example "T", a blank line, then the name.
						if ((info != null) && (info != StreamInfo.empty())) {
							String newLine = System.getProperty("line.separator");
							trackInfoTitle = (info.getSongTitle().length() > 0 ? (item.title + newLine + newLine + info.getSongTitle()) : item.title);
							// Each statistic is a formatted string resource on its own line;
							// status 0 selects the offline text and any other value the online
							// text.
							trackInfoShoutcast =
									getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
											getString(R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners) + newLine +
											getString(R.string.metadata_peak_listeners,info.peakListeners) + newLine +
											getString(R.string.metadata_max_listeners,info.maxListeners)  + newLine +
											getString(R.string.metadata_bitrate,info.bitrate);
						}
						else {
							trackInfoTitle = item.title;
						}
						// Artist, album and year are cleared, so onPrepareDialog hides those
						// sections for every fetched item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;

						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(item.uri);
					}
				});
		}
	}

	/**
	 * Managed-dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Filled by showTrackInfo, read by onPrepareDialog, and saved in onSaveInstanceState so a
	 * recreated activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; if it is restored from the saved state, preparing the
	 * progress dialog starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the network fetch and shows empty info; it
	 * is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		final LayoutInflater inflater = LayoutInflater.from(this);

		switch (dialogId) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog interrupts the running fetch and
							// removes the dialog, so the info dialog is never shown.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								Radio194880.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

				return progressDialog;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info,null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// OK and cancel both clear the flag so the dialog is not restored
								// after recreation.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}
			default: {
				return super.onCreateDialog(dialogId);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId,dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling earlier would be clamped to the old
								// content height.
								scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0,trackInfoScrollY);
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
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Preparing the progress dialog is what starts a fetch. Live streams use
				// StreamInfoTask unless their uri matches lastBadHtml, assets are opened from the
				// playlist folder and read by AssetInfoTask, and anything else goes to
				// RemoteInfoTask; every path ends in showTrackInfo.
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;

					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							this.pendingTrackItem = item;
							TrackInfoTask.Listener listener =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(StreamInfo info) {
										showTrackInfo(item,info);
									}
								};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item,StreamInfo.empty());
						}
					}
					else {
						this.pendingTrackItem = item;
						TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamInfo info) {
									showTrackInfo(item,info);
								}
							};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String pathInfo = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty folder is prefixed, so folder "f" and uri "a.mp3"
								// open the asset "f/a.mp3".
								if ((folder != null) && (!"".equals(folder))) {
									pathInfo = folder + "/" + pathInfo;
								}
								AssetFileDescriptor fd = getAssets().openFd(pathInfo);
								task.execute(fd);
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(
										new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												setTrackTitle(item.uri);
											}
										});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// With nothing to fetch, for example when the dialog is re-shown after
					// recreation, it is removed on the next handler turn.
					if (handler != null) {
						handler.post(
							new Runnable() {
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
	}

	private boolean isNewBadHtml(String uri) {
		// True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every
		// non-null uri counts as new.
		return ((uri != null) && !uri.equals(lastBadHtml));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The content ad is loaded into contentAdLayout once the superclass has run its delayed ad
		// step.
		AdManager.loadContentAd(this,adLayout);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// Play first hands this screen's playlist to the service, so pressing play
						// switches the service to this list at its current index (0 without a
						// playlist).
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
						intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",(playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE",3);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// While the service plays another list, previous and next only move this
					// playlist's cursor and redraw, without starting playback.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode orderMode = getPlaylistOrderMode();
					// Only SEQUENTIAL switches to SHUFFLE; any other stored mode switches back to
					// SEQUENTIAL.
					if (orderMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
					}
					else {
						setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
					// the cycle starts from OFF.
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194880_activity_title);

		// The controls stub is inflated with radio_controls; NO_ID makes the inflated root keep
		// its own id instead of taking the stub's.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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

		// The layout must contain the recycler, because it is used without a null check here and
		// in several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// true when track info was showing or being fetched before a restart
		boolean checkSource = false;

		// Restores the track-info and refresh state. A dialog that was showing, or a fetch that
		// was in progress, sets checkSource so the playlist is loaded without the one-day age
		// allowance.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			checkSource = showingTrackInfo;
			// The keys must match those written in onSaveInstanceState, including LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				checkSource = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh launch, not after recreation.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}

		autoPlayOnLoad = false;

		// With the manager idle, an expandable playlist is loaded from its saved JSON and the
		// refresh action is enabled; otherwise the playlist is built directly from the resource
		// arrays and shown. While the manager is busy, its next broadcast supplies the playlist
		// instead.
		if (!Radio194880_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Radio194880_track_types,R.array.Radio194880_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The limit is 0 when track info must be restored, otherwise 1000 * 60 * 60 * 24 =
				// 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || checkSource ? 0 : 1000 * 60 * 60 * 24);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.path = "Radio194880/radio_playlist_586937_236164_194880";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(
					this,
					R.array.Radio194880_track_files,
					R.array.Radio194880_track_titles,
					R.array.Radio194880_track_descriptions,
					R.array.Radio194880_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistOrderMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// After recreation playlistExpandable and needRefreshAction come from the saved state,
			// so they are recomputed only on a fresh start; an expansion already running restarts
			// the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Radio194880_track_types,R.array.Radio194880_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio194880_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// hardware volume keys control the music stream
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this,adLayout);

		// Records the rotation of the default display at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the first fully visible row (0 when none is), which refreshPlaylistAdapter scrolls
	 * back to, together with the playlist's state name and current index, in this activity's own
	 * preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",playlist.playbackState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Undoes onStart in order: save, cancel the cache pass, unbind both services, unregister
		// the receivers, then stop the timers. The title and seek bar references are dropped so
		// they are looked up again after the next start.
		super.onStop();

		// Skipped while the manager is already saving or expanding, to avoid issuing a second save
		// request alongside it.
		if (playlistExpandable && !Radio194880_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// onServiceConnected starts the blink again if playback is still paused on return.
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable playlist: an EXPANDED status expands again and a SAVED status
		// reloads with a one-day limit; any other status leaves the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio194880_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html",lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll position is taken from the live dialog only; otherwise no value is written
		// and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
		// The menu item id carries the list position and the group id the action: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair.
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,listPosition,0,R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also requires a phone, because setAsSound refuses ringtones on
			// non-cellular devices.
			if (ringtoneEnabled && isCellularDevice()) {
				menu.add(1,listPosition,0,R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,listPosition,0,R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,listPosition,0,R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,listPosition,0,R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set when the menu was built; -1 belongs to the
		// superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: {
				// Each sound action checks write-settings first; without it the request detours
				// through the system settings screen and resumes in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(1,position);
					}
					else {
						requestWriteSettingsPermission(1,position);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2,position);
					}
					else {
						requestWriteSettingsPermission(2,position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3,position);
					}
					else {
						requestWriteSettingsPermission(3,position);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// Falls back to naming the station if the built text is empty.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,StationNames.getName(this,stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,nowPlaying);
						}
						else {
							Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 6: { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// Setting pendingTrackItem before showDialog matters, because
						// onPrepareDialog reads it to start the fetch.
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					// Download-and-play applies only to downloadable, non-live items.
					if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}

					// Each PendingIntent gets a fresh request code; otherwise getService with
					// flags 0 would return an earlier matching PendingIntent, because extras are
					// not part of the match, and the earlier extras would be kept.
					final int requestId = IdGenerator.next();
					final Playlist thisPlaylist = playlist;
					final String audioTitle = audioItem.title;

					final Intent playIntent =
						new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);

					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (thisPlaylist != null) {
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thisPlaylist.id);
					}

					// The manager prefix and a PendingIntent that reloads the saved playlist
					// travel with the play intent.
					playIntent.putExtra(
							"com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
							Radio194880_PlaylistManager.getPrefix());

					if ((audioTitle != null) && !audioTitle.isEmpty()) {
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", audioTitle);
					}

					Intent loadIntent = Radio194880_PlaylistManager.createLoadIntent(this, "Radio194880_playlist.json");
					int id = IdGenerator.next();
					PendingIntent pendingLoadIntent =
						PendingIntent.getService(this, id, loadIntent, 0);

					playIntent.putExtra(
						"com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
						pendingLoadIntent);

					// The play PendingIntent goes to the cache service with autoplay requested,
					// either directly or through a DOWNLOAD intent when the cache service is not
					// bound.
					PendingIntent extraExtra = PendingIntent.getService(this, requestId, playIntent, 0);

					if (extraExtra != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,false,true,extraExtra);
						}
						else {
							Intent cacheIntent =
								new Intent(
									"com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",audioItem.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY",true);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",extraExtra);

							startService(cacheIntent);
						}
					}
					else {
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					// Queues a download without autoplay, under the same downloadable and non-live
					// rule as group 11.
					if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}

					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					}
					else {
						Intent cacheIntent =
							new Intent(
								"com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);

						startService(cacheIntent);
					}

					return true;
				}
				break;
			}
			case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; without it the case falls
						// through to the final return true.
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause and stop act only when the service plays this playlist and the row is
				// playable.
				if (audioService != null && playlist != null) {
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistsEqual && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistsEqual && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
						startService(intent);

						return true;
					}
				}
				break;
			}
			case 18: {
				// Restarts a track from the beginning: stops the player if it is on this playlist,
				// and resets the cached progress for the uri to 0. Every path through this case
				// ends by returning true.
				if (audioService != null && playlist != null) {
					boolean playlistsEqual = false;
					boolean changePosition = false;

					playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistsEqual && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							// restart the cached audio from the beginning
							audioCacheService.setProgress(playlist.getUri(position),0);
						}
						changePosition = true;
					} else {
						if (audioCacheService != null) {
							// restart the cached audio from the beginning
							audioCacheService.setProgress(playlist.getUri(position),0);
							changePosition = true;
						}
					}

					if (changePosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent cacheIntent =
								new Intent(
									"com.renbelix.narodnamuzika.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);
						}

						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Recognised groups that break, including sound items whose flag is off, still report the
		// item as handled.
		return true;
	}

	@Override
	protected void onStart() {
		// Binds the audio service once per start cycle with START and player type 3, binds the
		// cache service, registers the three receivers with the local broadcast manager, and then
		// refreshes the now-playing UI.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(Radio194880.this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent,audioServiceConnection,BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,intentFilter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// -1 means no toolbar color is available: the controls keep their background, but theme
		// colors are still applied from the status-bar color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(statusBarColor);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state still holds the
		// latest title.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist cursor, then reads the item back through the adapter; without an adapter
	 * item or a service nothing plays. The service gets this playlist and a PLAY intent with the
	 * index, and if it is not bound yet it is also bound with that same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter == null ? null : adapter.getItem(index));

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the reference makes updateNowPlayingUi set the title from the service,
			// since it only does so while trackTitleView is null.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Takes the sound-type values 1, 2 and 4 used by setAsSound, not the request codes 1 to 3; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case 1: {
				return getString(R.string.ringtone);
			}
			case 2: {
				return getString(R.string.notification_sound);
			}
			case 4: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	/**
	 * Hands the item to SetRingtoneService only when external storage is mounted, the index is
	 * valid and the item is not live; each failed check shows its own toast.
	 */
	private void setAsSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Ringtones require a phone; notification and alarm sounds do not.
						if (isCellularDevice() || (soundType != 1)) {
							Intent intent = new Intent(this,SetRingtoneService.class);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",audioItem);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",soundType);
							startService(intent);
						}
						else {
							Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						}
					}
					else  {
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isCellularDevice() {
		// A phone is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// non-cellular.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// return false to say we are not a cellular device
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Publishes a playlist built without the resource arrays as the manager's current playlist,
	 * then asks the manager to expand it from the four arrays and save it to the JSON file. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.renbelix.narodnamuzika.Radio194880.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio194880_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio194880/radio_playlist_586937_236164_194880";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistOrderMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio194880_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",R.array.Radio194880_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio194880_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio194880_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio194880_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME","Radio194880_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);

		startRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh applies; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	/**
	 * Expands the refresh item's action view; without the item, progressActive records a pending
	 * start for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			// start once the menu item exists
			pending = true;
		}
		progressActive = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
 		boolean done = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlaying = "";

				// Prefers the service's now-playing text unless it is no_track, and appends the
				// current item's shareable uri. Without a current track it uses the playlist's
				// current item, and finally the station name.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to,trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,StationNames.getName(this,stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,nowPlaying);
				startActivity(intent);
				done = true;
				break;
			}
			case R.id.refresh: {
				savePlaybackPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,null);
				// The shuffle items leave done false, so the superclass also receives them after
				// the mode change.
				done = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,null);
				done = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					done = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					done = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					done = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				done = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
			}
		}

		if (!done) {
			boolean handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Sets the order on both this playlist and the service's, which may be separate objects, and
	 * stores it as PLAYLIST_MODE so getPlaylistOrderMode and later loads use it.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode playlistOrderMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistOrderMode;
		}
		Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = playlistOrderMode;
		}

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistOrderMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Updates the service, this playlist and the stored REPEAT_MODE, which PLAYLIST_LOADED applies
	 * to every loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins, and valueOf throws on an unknown name; otherwise the playlist's
	 * mode, then the service's, then SEQUENTIAL is used.
	 */
	private Playlist.ShuffleMode getPlaylistOrderMode() {
		Playlist.ShuffleMode orderMode = null;

		SharedPreferences preferences = getAppPreferences();
		String modeName = ((preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null);
		if (modeName != null) {
			orderMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (orderMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			orderMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return orderMode;
	}

	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder holds a reference to the service; audioService is null-checked before
				// use below.
				ServiceBinder binder = ((ServiceBinder)service);
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				updateNowPlayingUi();

				// A player already paused on this playlist restarts the blink that onStop halted.
				if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkController != null) {
						blinkController.start();
					}
				}

				// detect an existing playlist
				if ((playlist != null) && (audioService != null)) {
					Playlist playlistTemp = audioService.getPlaylist();
					// A service with no playlist, or an empty one, receives this screen's playlist
					// without autostart.
					if ((playlistTemp == null) || (playlistTemp.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					else {
						// sync the playlist with the player's playlist if we are playing the same stream
						if (playlist.isSamePlaylist(playlistTemp)) {
							playlist = playlistTemp;

							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlistTemp);
							}
						}
					}

					// A pending auto-play track wins over autoPlayOnLoad; both are consumed after
					// one play attempt.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnLoad = false;
					}
					else if (autoPlayOnLoad) {
						playTrack(0);
						autoPlayOnLoad = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = ((ServiceBinder)service);
				audioCacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				// The cache service switches to the shared audio_cache.dat and merges this
				// station's Radio194880_cache.dat into it.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteCache("Radio194880_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				playbackSync = null;
			}
		};

	private void updateNowPlayingUi() {
		// Acts only when the service plays this playlist; otherwise the controls keep whatever
		// they showed.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is only filled while the view reference is null, which happens after
				// onStop and playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing first keeps a single progress loop, whichever way this method
						// is reached.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL);
					}
				}

			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
	 * row, then runs any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			final int layout = R.layout.audio_list_row_radio194880;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layout));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int visibleIndex = preferences.getInt("listIndex",0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so it does not interrupt this list's own paused session.
				if (autoPlayTrack >= 0) {
					boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else if (autoPlayOnLoad) {
					boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
						playTrack(0);
					}
				}
				else {
					// With nothing to auto-play, returning skips the autoPlayOnLoad reset.
					return;
				}
				autoPlayOnLoad = false;
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194880.PlaylistManager.action.SAVE",null,this,Radio194880_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME","Radio194880_playlist.json");
		// The manager saves its current playlist, so the field is published before the SAVE
		// request starts.
		Radio194880_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTimeText(String text) {
		// The label is looked up lazily because it lives in the inflated controls.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void applyThemeColors(int color) {
		// -1 takes the toolbar theme's text color; if the theme attribute does not resolve,
		// themeColor keeps its previous value. The play, pause and stop icons and both labels are
		// then tinted with themeColor.
		if (color == -1) { // means "take from theme"
			int themeId = ThemeUtils.resolveAttr(this,R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,themeId));
				themeColor = color;
			}
		}
		else {
			themeColor = color;
		}
		accentColor = themeColor;
		int id = ThemeUtils.resolveAttr(this,R.attr.toolbar_theme);
		if (id != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,id),themeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(themeColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing on this playlist; the two buttons are always set to
		// opposite visibility.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
