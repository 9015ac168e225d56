/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService for downloads and a playlist manager service that loads, expands and
 * saves the playlist. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so broadcasts only reach the activity between those two calls. The
 * playlist field either comes straight from resource arrays or arrives through the manager's
 * static current playlist after a LOADED or EXPANDED broadcast; it is handed to the audio service
 * once the two match. Track details are fetched while progress dialog 3 is up and then shown in
 * dialog 2. Setting a ringtone, notification or alarm sound passes write-settings and storage
 * permission checks before SetRingtoneService is started.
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
import java.net.URL;

/**
 * The activity itself handles the transport buttons, taps on playlist rows and the per-row context
 * menu that PlaylistAdapter builds through onCreateItemContextMenu.
 */
public class Radio194796 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so all instances of this activity share one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private String statusText;
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistCacheSyncTask cacheTask;
	private View trackInfoView;
	private boolean playlistExpandable;
	/**
	 * When true, the first track should start once both the playlist and the service are ready;
	 * restorePlaylistView or the service connection clears it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is inflated; it is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
	 * the manager can expand.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader loadTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Together with pendingTrackIndex this holds a ringtone request while permission dialogs or
	 * the settings screen are open. The value is the context-menu group (1, 2 or 3) and -1 means
	 * nothing is pending; each outcome resets it.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * -1 until onCreate fills in the default station, whose name is used as the share text when no
	 * track text can be built.
	 */
	int stationIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarAltColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the EXTRA_AUTO_PLAY_TRACK extra, read only on a fresh start. It is used
	 * once, either by the service connection or by restorePlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Vertical scroll of the track-info description, saved on rotation and reapplied when dialog 2
	 * is prepared; a new fetch resets it to 0.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch failed. It is volatile because fetch listeners
	 * write it, and isNewBadHtml reads it to skip fetching the same failing URI again.
	 */
	volatile String lastBadHtml;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the null checks below cover the
			// case where that lookup yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A playlist that was already paused when the activity reconnects gets the blinking
			// time display at once, instead of waiting for the next state broadcast.
			if(audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if(playbackState == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// Reconciles playlists. When the service has none, it takes this one without
			// auto-starting. When it holds the same playlist, the activity adopts the service's
			// instance so the rows show its current index and state. When the service holds a
			// different playlist, it is left alone.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit auto-play track takes priority over the pending play-first-track
				// request. Both flags are cleared so neither fires again on a later reconnect.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Picks the shared cache file before the merge call, so the per-activity cache data is
			// merged into that file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio194796_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops loadTask together with the binding so nothing keeps using a service that went
			// away.
			loadTask = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time text between visible and invisible to show that playback is
	 * paused. Callers start it on Paused and, when playback resumes or stops, stop it and force
	 * the text back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Reads the service position, formats it, and posts itself again 1000 ms later only while the
	 * service reports playing, so the chain ends by itself after pause or stop. A position of -1
	 * means none is known and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar != null) {
				int position = audioService.getPosition();
				String positionText;
				if(position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					positionText = "0:00";
				}
				setTimeText(positionText);
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				String positionText;
				if(position != -1) {
					positionText = TimeFormatter.format(position);
				} else {
					positionText = "0:00";
				}
				setTimeText(positionText);
				if(audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private int toolbarColor;

	/**
	 * Builds the share text for a track. With a title, any album, artist and year follow in
	 * parentheses in that order, separated by commas: title "Song", album "A", year "1999" and no
	 * artist give "Song (A, 1999)". A shareable URI is appended after a space. Without a title the
	 * URI alone is used, and with neither an empty string is used. The result is always passed
	 * through the listening_to string resource.
	 */
	private String buildListeningToText(AudioItem item) {
		String text = "";
		String listeningToTitle;
		if(item != null) {
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0) {
				listeningToTitle = itemTitle;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					listeningToTitle += " (";
					if(hasAlbum) {
						listeningToTitle += album;
						if(hasArtist) {
							listeningToTitle += ", " + artist;
						}
						if(hasYear) {
							listeningToTitle += ", " + year;
						}
					} else if(hasArtist) {
						listeningToTitle += artist;
						if(hasYear) {
							listeningToTitle += ", " + year;
						}
					} else if(hasYear) {
						listeningToTitle += year;
					}
					listeningToTitle += ")";
				}
				if(item.hasShareableUri()) {
					if(listeningToTitle.length() > 0) {
						listeningToTitle += " ";
					}
					listeningToTitle += item.uri;
				}

			} else {
				String itemUrl = item.uri;
				if(itemUrl != null && itemUrl.length() > 0) {
					listeningToTitle = item.uri;
				} else {
					listeningToTitle = text;
				}
			}
		} else {
			listeningToTitle = text;
		}
		text = getString(R.string.listening_to, listeningToTitle);
		return text;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored instead of
		// reaching playTrack.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's static current playlist, sync it with the service and rebind the adapter.
	 * NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh animation
	 * only when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist field is replaced, so the comparison is made
				// against the playlist that was shown before the load.
				boolean doAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				String savedRepeat = getPrefs().getString(PREF_REPEAT_MODE, null);
				// With no saved repeat mode the loaded playlist gets OFF; a stored name that is
				// not a RepeatMode constant makes valueOf throw.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist intentPlaylist = Radio194796_PlaylistManager.getCurrentPlaylist();
				if(intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setPlaylistByTrack moves the new playlist's current index onto the track the
					// service is playing, before the adapter shows it.
					setPlaylistByTrack(playlist);
					restorePlaylistView();
					// Writes the loaded playlist straight back through the manager's SAVE action.
					savePlaylist();
					if(doAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if(playbackState == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays;
				// the manager then answers with EXPANDED or ERROR.
				expandPlaylist();
			} else if("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean doAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// An expanded playlist always starts with repeat OFF, unlike a loaded one, which
				// takes the stored preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist intentPlaylist = Radio194796_PlaylistManager.getCurrentPlaylist();
				if(intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistByTrack(playlist);
					restorePlaylistView();
					if(doAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh animation whether or not a playlist was delivered.
				stopRefreshAnimation();
			} else if("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if(statusName == null) {
					return;
				}
				// The STATUS extra must be a PlaylistStatus constant name; a missing extra returns
				// above, while an unknown name makes valueOf throw.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch(status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the transport controls from AudioService broadcasts. Every broadcast is ignored
	 * unless the service holds this activity's playlist, so another playlist's progress never
	 * shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingPlaylist()) {
				return;
			}
			if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// stateName must be a PlaybackState constant name; the PLAYER_TYPE extra read just
				// above is not used.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// On stop the seek bar is looked up again, since onStop clears the cached
					// reference, and the time returns to "0:00".
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless the status text is missing or
						// already shows no_track.
						if(statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					// While preparing, the service's now-playing text is shown at once and the
					// pause button appears, before any audio plays.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Rows are redrawn after every state change so the per-row state stays in step
				// with the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// A broadcast without the SEEK_POSITION extra is shown as position 0.
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes no_track. While the service is stopped, a
				// non-empty text is blanked unless the current status is missing or no_track,
				// matching the Stopped case above.
				if(titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if(statusText == null || statusText.equals(getString(R.string.no_track))) {
					} else {
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			} else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String titleText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if(titleText != null) {
					setTrackTitle(titleText);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Items with id -1 carry no track index and go straight to the superclass.
		if(itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch(groupId) {
			// Groups 1 to 3 set a ringtone, notification sound or alarm sound. If system settings
			// can already be written, the flow goes on to the storage permission step; otherwise
			// the user is first sent to the write-settings screen. The group number doubles as the
			// permission request code.
			case 1:
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						requestSetRingtonePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestSetRingtonePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestSetRingtonePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if(shareAllowed) {
					Intent intent = null;
					int stringResId;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							String listeningToText = buildListeningToText(audioItem);
							// A share text that came out empty falls back to the station name.
							if(listeningToText.length() == 0) {
								String stationName = StationNames.getName(this, stationIndex);
								listeningToText = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						} else {
							stringResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
						}
					} else {
						stringResId = R.string.error_no_playlist;
						Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Group 6 only records the item and shows progress dialog 3; onPrepareDialog starts
			// the actual info fetch for gettingTrackItem.
			case 6:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads a track and then plays it. It builds a PLAY intent for
			// AudioService carrying the index, playlist id and manager prefix, plus a
			// PendingIntent that reloads the playlist file. Both are wrapped as PendingIntents
			// with fresh request codes from IdGenerator so they do not match earlier ones. The
			// bound cache service gets the play intent directly; when unbound, a DOWNLOAD service
			// intent carries it instead.
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int intentId = IdGenerator.next();
						Playlist thePlaylist = playlist;
						String audioTitle = audioItem.title;
						Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if(thePlaylist != null) {
							audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thePlaylist.id);
						}
						audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194796_PlaylistManager.getPrefix());
						if(audioTitle != null && !audioTitle.isEmpty()) {
							audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", audioTitle);
						}
						Intent playlistIntent = Radio194796_PlaylistManager.createLoadIntent(this, Radio194796_PLAYLIST_FILENAME);
						PendingIntent playlistReceiver = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
						audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", playlistReceiver);
						PendingIntent intent = PendingIntent.getService(this, intentId, audioIntent, 0);
						if(intent != null) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, intent);
							} else {
								Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", intent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 only queues the download, with auto-play off; live streams and items that
			// are not downloadable are skipped.
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; when it is unbound nothing happens.
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 act only when the service holds this same playlist and the index is
			// playable. They send the service its own pause or stop action.
			case 16:
				if(audioService != null && playlist != null) {
					boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
					if(isPlayable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null) {
					boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
					if(isPlayable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// Group 18 resets the saved position of a track to 0 ms. If the service is on this
			// playlist with a playable index, playback is stopped first. Rows are redrawn only
			// when the cache service was reached or playback was stopped.
			case 18:
				if(audioService != null && playlist != null) {
					boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
					int positionMs = 0;
					boolean reloadAdapter = false;
					if(isPlayable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if(audioCacheService != null) {
							String audioUrl = playlist.getUri(itemId);
							audioCacheService.setProgress(audioUrl, positionMs);
						}
						reloadAdapter = true;
					} else if(audioCacheService != null) {
						String audioUrl = playlist.getUri(itemId);
						audioCacheService.setProgress(audioUrl, positionMs);
						reloadAdapter = true;
					}
					if(reloadAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, through the bound cache service or otherwise
			// through a DELETE service intent.
			case 19:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every group that reaches this point reports the item as handled, even if its guards
		// meant nothing was done.
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194796_activity_title);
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets up the controls and list, restores saved dialog and status state, and obtains a
	 * playlist. When the manager is idle, an expandable playlist is loaded from its saved file and
	 * any other playlist is built directly from resource arrays. When the manager is busy, the
	 * activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		View view;
		super.onCreate(savedInstanceState);
		boolean showTrackInfo = false;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio194796_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; the stub is hidden if inflation yields no
		// view.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			view = stub.inflate();
			if(view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if(this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.stationIndex == -1) {
			this.stationIndex = StationNames.getDefaultIndex(this);
		}
		// Only a recreated activity has this bundle; it restores the track-info dialog data, the
		// status text and the refresh-menu flags.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
			// An in-flight info fetch that was saved forces a fresh playlist load below, with a
			// maximum age of 0.
			if(this.gettingTrackItem != null) {
				showTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			this.trackAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			this.trackArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			this.trackYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			this.trackShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			this.trackDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = this.getIntent();
		// Auto-play extras are read only on a fresh start, so a rotation does not replay the
		// requested track.
		if(intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_TRACK_FROM_NOTIFICATION, false);
		}
		this.autoPlayPending = false;
		if(!Radio194796_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194796_track_types, R.array.Radio194796_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 0 when a track-info dialog is being restored and 86,400,000
				// ms (24 hours) otherwise. The manager's reply arrives at PlaylistManagerReceiver.
				this.loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
			} else {
				// A playlist that cannot be expanded is built synchronously here from the four
				// resource arrays, with automatic expansion, the stored shuffle mode and repeat
				// OFF.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio194796/radio_playlist_586937_236164_194796";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Radio194796_track_files, R.array.Radio194796_track_titles, R.array.Radio194796_track_descriptions, R.array.Radio194796_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				this.playlist = trackExpander.build();
				this.restorePlaylistView();
			}
		} else {
			// The manager is still working from an earlier instance, so only the flags are set
			// here and the result comes by broadcast. After a rotation the saved flags are kept
			// instead.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194796_track_types, R.array.Radio194796_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if(Radio194796_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the control colour from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while one is already under way; it is cleared again
		// in onStop.
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers each one once.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter plIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.broadcast.ERROR");
			plIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, plIntentFilter);
			}
		}
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding it.
		if(this.playlistExpandable && !Radio194796_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			cacheTask = null;
		}
		if(this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if(this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if(this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Stops the progress loop and drops the cached title and seek bar views so they are looked
		// up again after restart; the time text is left visible.
		if(this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		this.trackTitleView = null;
		this.seekBar = null;
		if(this.blinkTimer != null) {
			this.blinkTimer.stop();
			if(this.timeCurrentView != null) {
				this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		this.stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(this.shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed is started now that refreshMenuItem is set.
		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = true;
		switch(item.getItemId()) {
			// Share text comes from the service's now-playing text and current item URI when it
			// has a track. Otherwise it comes from the playlist's current item, and failing that
			// from the station name.
			case R.id.share:
				String listeningToText = "";
				if(this.audioService != null && this.audioService.hasCurrentTrack()) {
					String trackName = this.audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasShareableUri()) {
						if(listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += audioItem.uri;
					}
				} else if(playlist != null && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					listeningToText = buildListeningToText(audioItem);
				}
				if(listeningToText.length() == 0) {
					String stationName = StationNames.getName(this, stationIndex);
					listeningToText = getString(R.string.listening_to, stationName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				this.startActivity(intent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle items change the mode but report the item as unhandled, so the
			// superclass also gets to process them.
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				wasHandled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				wasHandled = false;
				break;
			// The repeat items need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.refresh:
				// Saves the list scroll position before starting a fresh expansion, so
				// restorePlaylistView can scroll back after the EXPANDED broadcast.
				this.savePreferences();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if(this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			default:
				wasHandled = false;
		}
		if(!wasHandled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the manager's stored status is read again. EXPANDED
		// triggers a new expansion and SAVED loads the file with a 24-hour maximum age.
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio194796_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed, the remembered request continues to the storage permission
		// step; otherwise it is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestSetRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int setRingtoneType;
		switch(requestCode) {
			// Request codes 1 to 3 are the context-menu groups and map to ringtone types 1, 2 and
			// 4, the same values getRingtoneTypeName accepts.
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneType = 1;
					this.setRingtone(this.pendingTrackIndex, setRingtoneType);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneType = 2;
					this.setRingtone(this.pendingTrackIndex, setRingtoneType);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneType = 4;
					this.setRingtone(this.pendingTrackIndex, setRingtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, whether granted, denied or belonging to
		// another code.
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Dialog 2 shows the collected track info. Closing it with OK or by cancelling clears
			// showingTrackInfo so it is not shown again after rotation.
			case 2:
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				this.trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			// Dialog 3 shows progress while info is fetched. Cancelling it cancels the task and
			// removes the dialog so it is built fresh next time; if no task is running, the cancel
			// does nothing.
			case 3:
				ProgressDialog trackProgressDialog = new ProgressDialog(this);
				trackProgressDialog.setMessage(this.getString(R.string.getting_track_info));
				trackProgressDialog.setIndeterminate(true);
				trackProgressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if(trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackItem = null;
									removeDialog(3);
								}
							}
						}
				);
				dialog = trackProgressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set. Each of artist, album, year,
		// status and description hides its heading, line and text when empty.
		if(id == 2) {
			if(!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if(titleTextView != null) {
				titleTextView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
			}
			View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if(this.trackArtist != null && this.trackArtist.length() > 0) {
				if(artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if(artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if(artistTextView != null) {
					artistTextView.setText(this.trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if(artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if(artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
				if(albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if(albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if(albumTextView != null) {
					albumTextView.setText(this.trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if(albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if(albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if(this.trackYear != null && this.trackYear.length() > 0) {
				if(yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if(yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if(yearTextView != null) {
					yearTextView.setText(this.trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if(yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if(yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				if(shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if(shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if(shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if(shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if(shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if(shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if(this.trackDescription != null && this.trackDescription.length() > 0) {
				if(descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if(descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if(descriptionTextView != null) {
					descriptionTextView.setText(this.trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						// Posted so the scroll is applied after the dialog has laid out its
						// content.
						scrollView.post(
								new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
						);
					}
				}
			} else {
				if(descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if(descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if(descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			AudioItem audioItem = this.gettingTrackItem;
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml failed last time, so the dialog opens
					// with empty info and no network request.
					if(this.isNewBadHtml(audioItem.uri)) {
						this.gettingTrackItem = audioItem;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
							public final void onTrackInfoStarted() {
								// Do nothing
							}

							// For live streams an HTTP or Icecast error still shows the dialog
							// with empty info, and it records the URI as the last failing one.
							public final void onHTTPError(AudioItem audioItem, URL url, Throwable thrown) {
								lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, StreamInfo.empty());
							}

							public final void onIceCastError(AudioItem audioItem, URL url, Throwable thrown) {
								lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, StreamInfo.empty());
							}

							public final void onUnsupportedAudioSource(AudioItem audioItem) {
								showTrackInfo(audioItem, StreamInfo.empty());
							}

							@Override
							public final void onTrackInfo(StreamInfo trackInfo) {
								// A successful fetch clears the failure marker, so the next
								// request for any stream goes to the network.
								lastBadHtml = null;
								showTrackInfo(audioItem, trackInfo);
							}

							public final void onOperationCancelled(AudioItem audioItem) {
								trackInfoTask = null;
								gettingTrackItem = null;
								handler.post(
										new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
											}
										}
								);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					} else {
						this.showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					this.gettingTrackItem = audioItem;
					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						public final void onTrackInfoStarted() {
							// Do nothing
						}

						// For non-live items an HTTP error or an unsupported source dismisses the
						// progress dialog on the handler thread and shows a toast instead of the
						// info dialog.
						public final void onHTTPError(AudioItem audioItem, URL url, Throwable t) {
							trackInfoTask = null;
							gettingTrackItem = null;
							handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Radio194796.this, R.string.error_could_not_download_track_info, Toast.LENGTH_LONG).show();
										}
									}
							);
						}

						public final void onIceCastError(AudioItem audioItem, URL url, Throwable t) {
							// Do nothing
						}

						public final void onUnsupportedAudioSource(AudioItem audioItem) {
							trackInfoTask = null;
							gettingTrackItem = null;
							handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Radio194796.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
										}
									}
							);
						}

						@Override
						public final void onTrackInfo(StreamInfo trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}

						public final void onOperationCancelled(AudioItem audioItem) {
							trackInfoTask = null;
							gettingTrackItem = null;
							handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									}
							);
						}
					};
					if(audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.trackInfoTask = assetInfoTask;
						try {
							String url = audioItem.uri;
							// Asset paths are resolved inside the playlist folder: folder "music"
							// and URI "a.mp3" open "music/a.mp3". A null or empty folder leaves
							// the URI unchanged.
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
						} catch(IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							gettingTrackItem = null;
							if(handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												Toast.makeText(Radio194796.this, R.string.error_could_not_download_track_info, Toast.LENGTH_LONG).show();
											}
										}
								);
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Dialog 3 prepared with no item is treated as an internal error.
				if(handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Radio194796.this, R.string.error_internal, Toast.LENGTH_LONG).show();
								}
							}
					);
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping this instance; onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.gettingTrackItem != null) {
			outState.putParcelable(SAVE_GETTING_TRACK_INFO, this.gettingTrackItem);
		}
		outState.putString(SAVE_LAST_BAD_HTML, this.lastBadHtml);
		outState.putBoolean(SAVE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				int scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, scrollY);
			}
		}
		outState.putString(SAVE_TRACK_INFO_TITLE, this.trackTitle);
		outState.putString(SAVE_TRACK_INFO_ALBUM, this.trackAlbum);
		outState.putString(SAVE_TRACK_INFO_ARTIST, this.trackArtist);
		outState.putString(SAVE_TRACK_INFO_YEAR, this.trackYear);
		outState.putString(SAVE_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
		outState.putString(SAVE_TRACK_INFO_DESCRIPTION, this.trackDescription);
		outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
		outState.putBoolean(SAVE_NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(SAVE_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onDestroy() {
		// Cancels any in-flight info fetch and drops the item and service references before the
		// superclass tears down.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.gettingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		final int resId = v.getId();
		// Play hands the playlist to the service and starts at the playlist's current index, or at
		// 0 when there is no playlist.
		if(resId == R.id.play) {
			if(this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if(resId == R.id.pause) {
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if(resId == R.id.stop) {
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if(resId == R.id.prev) {
			// Previous and next go through the service when it holds this playlist. Otherwise they
			// only move the playlist's own cursor and redraw the rows, without starting playback.
			if(this.isPlayingPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if(this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(resId == R.id.next) {
			if(this.isPlayingPlaylist()) {
				Intent intent;
				intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if(this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(resId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if(resId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// a null mode counts as OFF.
			Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playlist state are stored on every pause, so restorePlaylistView
		// can scroll back later.
		this.savePreferences();
		this.retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch colour, so the controls background keeps its colour. The text colour
		// is passed on, and there -1 also means the theme should decide.
		if(color != -1) {
			this.toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	/**
	 * When color is -1, the text colour comes from the toolbar theme attribute; if the theme
	 * cannot be resolved, the previous toolbarThemeColor stays. The accent colour is derived from
	 * the same theme with the text colour as fallback. Play, pause, stop, title and time are all
	 * tinted with the text colour.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.toolbarThemeColor = color;
			}
		} else {
			this.toolbarThemeColor = color;
		}
		this.toolbarAltColor = this.toolbarThemeColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			this.toolbarAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarThemeColor);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.toolbarThemeColor);
		}
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(this.toolbarThemeColor);
		}
		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlaybackUi() {
		// Only runs while the service holds this playlist. The title is rewritten only when no
		// title view is cached, which playTrack forces by clearing that field.
		if(this.audioService != null && this.isPlayingPlaylist()) {
			if(this.audioService.hasCurrentTrack()) {
				if(this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(this.audioService.isPlaying() && this.timeCurrentView != null) {
					// Removing pending callbacks first keeps repeated calls from starting several
					// parallel one-second update chains.
					this.timeCurrentView.removeCallbacks(this.progressUpdater);
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The time view is looked up lazily on first use, because onStop or the stub inflation may
	 * have left it unset.
	 */
	private void setTimeText(String t) {
		if(this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if(this.timeCurrentView != null) {
			this.timeCurrentView.setText(t);
		}
	}

	private boolean isNewBadHtml(String url) {
		// A null URL is never new; any other URL is new unless it equals the last failing stream.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String path) {
		// True only with a bound cache service and a non-empty path whose file, as resolved by the
		// cache service, exists on disk.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
	}

	private void setTrackTitle(String title) {
		// statusText is saved across rotation and decides whether a stopped state blanks the
		// title.
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist; in every other
		// case the play button is shown.
		boolean isPlayingUrl = playing && this.isPlayingPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(this.playButton != null) {
			if(isPlayingUrl) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			if(isPlayingUrl) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a refresh menu item yet, the request is stored in startProgressWhenReady for
	 * onCreateOptionsMenu; with one, its action view is expanded now.
	 */
	private void startRefreshAnimation() {
		boolean useWrapper = true;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			useWrapper = false;
		}
		this.startProgressWhenReady = useWrapper;
	}

	private void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch(ringtoneType) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound. It requires mounted external storage,
	 * a playlist, a valid index and a track that is not a live stream; type 1 also needs a phone
	 * radio. The item, the playlist folder and the type are passed to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(this.playlist != null) {
				AudioItem audioItem;
				if(this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						String formatSring = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, formatSring, duration).show();
					} else {
						if(!this.hasPhoneService() && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String formatSring = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, formatSring, duration).show();
		}
	}

	/**
	 * maxAge, in milliseconds, is passed to the manager's LOAD action; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.action.LOAD", null, this, Radio194796_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", Radio194796_PLAYLIST_FILENAME);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194796_PlaylistManager.class);
		// Seeds the manager's static current playlist with the path, modes and owner class before
		// the service runs, then asks for expansion from the four resource arrays with saving
		// afterwards.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio194796/radio_playlist_586937_236164_194796";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio194796_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194796_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194796_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194796_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194796_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", Radio194796_PLAYLIST_FILENAME);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// Resolution order is the stored preference, then the playlist's mode, then the service's
		// mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
		// throw.
		String savedMode = this.getPrefs().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(shuffleMode == null) {
			if(this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194796.PlaylistManager.action.SAVE", null, this, Radio194796_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", Radio194796_PLAYLIST_FILENAME);
		// The manager reads the playlist from its static slot, so the slot is filled before the
		// SAVE intent is sent.
		Radio194796_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Sets the playlist's current index first, then looks the item up through the adapter. A
	 * missing item or an unbound service means nothing plays. The same intent is reused to bind
	 * when the service is not bound; otherwise the controls refresh at once.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the new track's title.
			this.trackTitleView = null;
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}
	}

	/**
	 * Updates the service, the playlist and the stored preference, so a later PLAYLIST_LOADED
	 * applies the same repeat mode; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the local playlist and the service's playlist, which may be a different object, and
	 * stores the mode name that getPlaylistShuffleMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the activity type, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		// A preferences file shared by name, unlike getPreferences in savePreferences and
		// restorePlaylistView, which is private to this activity.
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
	}

	private void savePreferences() {
		if(this.layoutManager != null) {
			// Stores the first fully visible row; -1 (no such row) is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if(this.playlist != null) {
						editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
	 * If the service exists, a pending auto-play starts only when the service is stopped, or
	 * paused on a different playlist, so current playback is never interrupted.
	 */
	private void restorePlaylistView() {
		if(this.recyclerView == null) {
			return;
		}
		if(this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194796);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		int index;
		if(prefs != null) {
			index = prefs.getInt(PREF_LIST_INDEX, 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		if(this.playlist != null) {
			if(this.audioService != null) {
				if(this.autoPlayTrack >= 0) {
					boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
						this.playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				} else if(this.autoPlayPending) {
					boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
						this.playTrack(0);
					}
				} else {
					// With nothing to auto-play, this returns before autoPlayPending is reset.
					return;
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Points the target playlist at the track the service is playing and hands it to the service.
	 * When the service holds a playlist other than the current field that is also not the same as
	 * the target, the method returns without handing anything over.
	 */
	private void setPlaylistByTrack(Playlist targetPlaylist) {
		if(this.audioService == null || targetPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = this.audioService.getPlaylist();
		if(servicePlaylist != null) {
			Playlist.prepare();
			if(!servicePlaylist.isIdentical((Object) this.playlist)) {
				if(!servicePlaylist.isSamePlaylist(targetPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if it points at the service's current
				// item. Otherwise the item is looked up in the target, first by equality and then
				// by URI; -1 leaves the target's index unchanged.
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null) {
						index = targetPlaylist.indexOf(currentItem);
						if(index == -1) {
							index = targetPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if(targetPlaylist.isValidIndex(index)) {
					targetPlaylist.setCurrentIndex(index);
				}
			}
			// The service's playback state is copied so the rows show it; when the service has no
			// playlist, this step is skipped.
			targetPlaylist.playbackState = this.audioService.getState();
		}
		this.audioService.setPlaylist(targetPlaylist);
		this.audioService.playerType = 3;
	}

	private boolean isPlayingPlaylist() {
		// Means the service holds the same playlist, whatever its playback state.
		if(this.audioService == null || this.playlist == null) {
			return false;
		}
		if(!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
			return false;
		}
		return true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(String message) {
		if(message == null || message.length() <= 0) {
			return;
		}
		// One Toast is reused, so rapid shuffle or repeat toggles replace the text instead of
		// queueing several toasts.
		if(this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Clears the in-flight task state at once; the dialog work is posted to handler. An empty
	 * StreamInfo is recognised by identity against StreamInfo.empty().
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
		if(this.handler != null) {
			this.handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							// Only real stream info adds the song title and listener statistics.
							// For example, title "Station" and song "Tune" give "Station", two
							// line separators, then "Tune".
							if(trackInfo != null && trackInfo != StreamInfo.empty()) {
								String newLine = System.getProperty("line.separator");
								if(trackInfo.getSongTitle().length() > 0) {
									trackTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
								} else {
									trackTitle = audioItem.title;
								}
								// A non-zero status shows online, zero shows offline, followed by
								// current and unique listeners, peak, maximum and bitrate, one per
								// line.
								trackShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
							} else {
								trackTitle = audioItem.title;
								trackShoutcast = "";
							}
							// Artist, album and year are always empty here, so onPrepareDialog
							// hides those sections.
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							trackDescription = audioItem.description;

							trackInfoScrollY = 0;
							// The flag must be set before showDialog, because onPrepareDialog
							// returns early without it.
							showingTrackInfo = true;
							showDialog(2);
							isNewBadHtml(audioItem.uri);
						}
					}
			);
		}
	}

	/**
	 * Both buttons are wired to okListener, which tells them apart through its which argument;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(R.string.ok, okListener);
		dialogBuilder.setNegativeButton(R.string.cancel, okListener);
		dialogBuilder.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Remembers the request, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult resumes from there; any other answer
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE. When it is missing, a rationale dialog comes first if the
	 * system asks for one, and the request code is the menu group so onRequestPermissionsResult
	 * can map it back. When already granted, the ringtone is set at once and the pending state is
	 * cleared.
	 */
	private void requestSetRingtonePermission(final int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if(!granted) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio194796.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch(type) {
				case 1:
					this.setRingtone(this.pendingTrackIndex, 1);
					break;
				case 2:
					this.setRingtone(this.pendingTrackIndex, 2);
					break;
				case 3:
					this.setRingtone(this.pendingTrackIndex, 4);
					break;
				default:
					break;
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Name of the playlist file passed to the manager's load, save and expand actions.
	 */
	private static final String Radio194796_PLAYLIST_FILENAME = "Radio194796_playlist.json";
	private static final String AUDIO_ACTIVITY_PREFS = "com.renbelix.narodnamuzika.AudioActivity";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_TRACK_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_STATUS_TEXT = "StatusText";
	private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Preference keys: the first three go to the activity-private preferences, the last two to the
	 * shared AUDIO_ACTIVITY_PREFS file.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Brings the cache service's entries for every playlist item in line with files on disk and
	 * with the audio service's playback, and returns whether anything changed. Each loop checks
	 * for cancellation per item, and onPostExecute redraws the rows only when something changed
	 * and the task was not cancelled.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Radio194796 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// task reports no change.
			if(this.activity.playlist == null || this.activity.audioCacheService == null) {
				if(this.activity.playlist != null) {
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}
				return new Boolean(false);
			}
			boolean downloadAllowed = NetworkState.isDownloadAllowed();
			boolean changed = false;
			if(this.activity.audioService != null) {
				boolean sameList;
				AudioItem audioItem;
				sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				if(sameList) {
					// The service's current item is compared only when it holds this playlist;
					// otherwise AudioItem.empty() is the comparison item.
					audioItem = this.activity.audioService.getCurrentItem();
				} else {
					audioItem = AudioItem.empty();
				}
				int totalItems = this.activity.playlist.size();
				for(int index = 0; index < totalItems; index++) {
					if(this.isCancelled()) {
						break;
					}
					AudioItem item = this.activity.playlist.getItem(index);
					if(item == null) {
						continue;
					}
					String url = item.uri;
					boolean isSame = item.isSameAs(audioItem);
					if(this.activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
						// An entry marked downloaded whose file is gone loses the flag. An entry
						// in DOWNLOADED state without the flag gets the flag when its file exists
						// and is reset to NONE when it does not.
						if(cacheItem.downloaded) {
							boolean hasFile = this.activity.cachedFileExists(cacheItem.fileName);
							if(!hasFile) {
								this.activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean hasFile = this.activity.cachedFileExists(cacheItem.fileName);
							if(hasFile) {
								this.activity.audioCacheService.setDownloaded(url, true);
							} else {
								this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// While downloads are allowed, entries still QUEUED are handed to the download queue
						// again, but only if they are cacheable and not live.
						if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
							if(item.isDownloadable() && !item.type.isLiveStream()) {
								this.activity.audioCacheService.enqueueDownload(item.uri);
							}
						} else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if(!sameList || !isSame) {
								this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The item the service is on gets STREAMING or PLAYING while it plays and
					// PAUSED while paused; other states leave the entry as it is.
					if(sameList && isSame) {
						if(this.activity.audioService.isPlaying()) {
							if(this.activity.audioService.isStreaming()) {
								this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if(this.activity.audioService.isPaused()) {
							this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without an audio service only the file checks run; playback states are left
				// untouched.
				int totalItems = this.activity.playlist.size();
				for(int index = 0; index < totalItems; index++) {
					if(this.isCancelled()) {
						break;
					}
					AudioItem item = this.activity.playlist.getItem(index);
					if(item == null) {
						continue;
					}
					String url = item.uri;
					if(this.activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
						if(cacheItem.downloaded) {
							boolean hasFile = this.activity.cachedFileExists(cacheItem.fileName);
							if(!hasFile) {
								this.activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean hasFile = this.activity.cachedFileExists(cacheItem.fileName);
							if(hasFile) {
								this.activity.audioCacheService.setDownloaded(url, true);
							} else {
								this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if(this.isCancelled()) {
				return;
			}
			// The result is unboxed here; a change redraws the rows only while the list still
			// exists.
			if(changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
