/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, drives playback by
 * sending intents to AudioService, keeps cache bookkeeping in AudioCacheService, and mirrors the
 * service's state through local broadcasts. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio194878_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which installs the
 * result and syncs it into the service. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so service callbacks and broadcasts only arrive
 * between those two calls. Track info dialogs and the two-step ringtone permission flow keep their
 * progress in fields that onSaveInstanceState and onCreate carry across recreation.
 */
package com.renbelix.narodnamuzika;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own button, row-click and row context-menu listener, so the adapter built in
 * refreshPlaylistAdapter and the control buttons all call back into this instance and share its
 * playlist and service fields.
 */
public class Radio194878 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources must go through the playlist manager; then onRestart reloads
	 * or re-expands, onStop saves through the manager, and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;

	private static boolean retainByDefault = true;
	/**
	 * Set when the activity hands over a non-configuration instance before being recreated, and
	 * cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * Writes every value that onCreate reads back on recreation: the item whose info is being
	 * fetched, the last URI with empty stream info, the track info dialog's fields and scroll, the
	 * deferred refresh flags, the expandability flag and the status line. The keys here must stay
	 * identical to the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; when it is
		// not, no offset is written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Nothing is restored here; onCreate reads the saved bundle itself, before the playlist is
	 * chosen.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194878_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed according to the
	 * status the manager recorded: EXPANDED starts a new expansion, SAVED loads the saved file
	 * with a one-day age limit, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Radio194878_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * This marks a configuration change in progress; onPause clears the flag after the next pause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are written before the activity can be stopped or
		// killed, so refreshPlaylistAdapter can scroll back later.
		savePlaybackState();

		this.configRetained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		final Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker is shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Receives the AudioService broadcasts registered in onStart. Every action is ignored while
	 * the service holds a different playlist, so playback started from another screen does not
	 * change this one's buttons, time or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; a missing or
				// unknown name makes valueOf throw.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					// Preparing shows the new track's text and the pause button, resets the seek
					// bar and time to 0:00 and starts the blinking time display.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (Radio194878.this.blinker != null && Radio194878.this.timeCurrentView != null)
						{
							Radio194878.this.blinker.start();
							Radio194878.this.timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (Radio194878.this.seekBar != null)
							Radio194878.this.seekBar.setProgress(0);

						setTimeText("0:00");
						break;
					}

					// Playing goes through refreshPlaybackUi, which restarts the one-second
					// progress ticker.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (Radio194878.this.blinker != null && Radio194878.this.timeCurrentView != null)
						{
							Radio194878.this.blinker.start();
							Radio194878.this.timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// Paused switches the buttons back to play and stops the blinker, leaving the
					// time text at the last position.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (Radio194878.this.blinker != null)
							Radio194878.this.blinker.stop();

						break;
					}

					case Stopped:
					{
						// onStop clears seekBar, so it is looked up again here before the reset to
						// 0.
						if (Radio194878.this.seekBar == null)
							Radio194878.this.seekBar = (SeekBar) Radio194878.this.findViewById(R.id.seekbar);

						if (Radio194878.this.seekBar != null)
							Radio194878.this.seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (Radio194878.this.blinker != null && Radio194878.this.timeCurrentView != null)
						{
							Radio194878.this.blinker.start();
							Radio194878.this.timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track text,
						// which is left in place.
						if (Radio194878.this.statusText != null && !Radio194878.this.statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}

					default:
						break;
				}

				// Rows are redrawn after every state change so their look follows the new playback
				// state.
				final RecyclerView.Adapter adapter = Radio194878.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio194878.this.seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0 and goes through TimeFormatter.format,
					// the same conversion progressTicker uses for the service position.
					final int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					Radio194878.this.seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					final int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s;
				s = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped, any other
				// text is replaced with an empty title unless the title already reads no_track.
				if (s == null || s.length() == 0)
					s = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Radio194878.this.statusText != null && !Radio194878.this.statusText.equals(getString(R.string.no_track)))
					s = "";

				setTrackTitle(s);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// An error without a message leaves the title unchanged.
				final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * From API 23 the write-settings grant is a special permission that must be checked with
	 * Settings.System.canWrite; below that it comes with the install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(Radio194878.this);
		else
			return true;
	}

	/**
	 * A device counts as having phone service unless it reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as having one. The ringtone menu entry and startRingtoneService both
	 * depend on this.
	 */
	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item as a progress indicator. If the options menu has not been built
	 * yet, the request is remembered in progressWhenReady and onCreateOptionsMenu replays it; for
	 * example expandPlaylist called from onCreate sets the flag, and the menu created afterwards
	 * calls this method again, which clears it.
	 */
	private void showRefreshAction()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressWhenReady = false;
		}
		else
			this.progressWhenReady = true;
	}

	/**
	 * Also drops any deferred request, so a menu built later does not show progress for finished
	 * work.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);

		this.progressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private CacheLoader mediaConnection;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * Starts at -1 and is set to StationNames' default in onCreate; share texts use it for the
	 * fallback station name.
	 */
	int stationIndex = -1;
	/**
	 * serviceBound is set in onServiceConnected and serviceBinding when bindService is called;
	 * onStart binds only when both are false, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are available;
	 * onServiceConnected or refreshPlaylistAdapter consume it, whichever sees both first.
	 */
	private boolean autoPlayPending;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Both colors start at a fixed value and are replaced by applyTheme.
	 */
	private int themeColor = Color.WHITE ^ 0x20000000;
	private int tintColor = Color.WHITE ^ 0x20000000;


	/**
	 * Reached after bindService from onStart or playTrack. It takes the service from the binder,
	 * marks it bound and refreshes the controls, then reconciles playlists: a service with no
	 * playlist or an empty one receives this screen's playlist without auto start, while a service
	 * already holding the same playlist becomes the shared instance, so its current index and
	 * state show in the list. A playlist held for another screen is left untouched.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			final ServiceBinder audioBinder = (ServiceBinder) binder;
			Radio194878.this.audioService = (AudioService) audioBinder.serviceRef.get();
			Radio194878.this.serviceBound = true;

			refreshPlaybackUi();

			// A paused service keeps the blinker stopped, so the time display stays steady at the
			// paused position.
			if (Radio194878.this.audioService != null && isPlayingPlaylist())
			{
				if (Radio194878.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (Radio194878.this.blinker != null)
						Radio194878.this.blinker.stop();
				}
			}

			if (Radio194878.this.playlist != null && audioService != null)
			{
				final Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					Radio194878.this.audioService.setPlaylist(Radio194878.this.playlist);
					Radio194878.this.audioService.playerType = 3;
					Radio194878.this.audioService.setAutoStart(false);
				}
				else if (Radio194878.this.playlist.isSamePlaylist(svcPlaylist))
				{
					// From here the activity, the adapter and the service share one Playlist
					// object, so index changes made by the service appear in the list.
					Radio194878.this.playlist = svcPlaylist;
					Radio194878.this.audioService.playerType = 3;
					Radio194878.this.audioService.setAutoStart(false);

					final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio194878.this.recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(svcPlaylist);
				}

				// A track from the launch intent wins over the generic request; both requests are
				// cleared once used so a reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; onStop resets serviceBinding as well.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Radio194878.this.serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, its current file is set first and only then is
	 * mergeAndDeleteCache called with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			final ServiceBinder cacheBinder = (ServiceBinder) binder;
			Radio194878.this.audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			Radio194878.this.cacheBound = true;

			Radio194878.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio194878.this.audioCacheService.mergeAndDeleteCache("Radio194878_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Radio194878.this.cacheBound = false;
			// mediaConnection is cleared along with the bound flag.
			mediaConnection = null;
		}
	};

	/**
	 * Each run shows or hides the time view according to blinkOn and then flips blinkOn, so
	 * successive ticks alternate visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio194878.this.timeCurrentView != null)
			{
				Radio194878.this.timeCurrentView.setVisibility(Radio194878.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
				Radio194878.this.blinkOn = !Radio194878.this.blinkOn;
			}
		}
	});

	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	/**
	 * Polls the service for the position about once a second and reposts itself only while the
	 * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
	 * 0:00. The self-post goes on the seek bar when there is one and on the time view otherwise.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio194878.this.audioService != null)
			{
				if (Radio194878.this.seekBar != null)
				{
					final int seekPosition = Radio194878.this.audioService.getPosition();
					if (seekPosition != -1)
					{
						Radio194878.this.seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						// The -1 position is passed as is; ProgressBar clamps it to its minimum of
						// 0.
						Radio194878.this.seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (Radio194878.this.audioService.isPlaying())
						Radio194878.this.seekBar.postDelayed(Radio194878.this.progressTicker, 1000);
				}
				else
				{
					final int seekPosition = Radio194878.this.audioService.getPosition();
					if (seekPosition != -1)
						setTimeText(TimeFormatter.format(seekPosition));
					else
						setTimeText("0:00");

					if (Radio194878.this.audioService.isPlaying())
						Radio194878.this.timeCurrentView.postDelayed(Radio194878.this.progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none; it is reset
	 * to -1 as soon as it has been acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Yields OFF; the PLAYLIST_EXPANDED handler uses it, whereas PLAYLIST_LOADED takes the
	 * REPEAT_MODE stored in preferences.
	 */
	static Playlist.RepeatMode getRepeatMode()
	{
		final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

		if (mode == null)
			return Playlist.RepeatMode.OFF;

		return mode;
	}

	/**
	 * The ringtone action waiting for a permission: the code is its context-menu group id, 1, 2 or
	 * 3, and the extra is the playlist position. Both are -1 when nothing waits, and the
	 * permission callbacks and dialog listeners set them back to -1 when a request ends.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionExtra = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen's result is handled here; all results are still passed to
		// super below.
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			{
				// If the grant is now held and a request is waiting, the flow continues with the
				// storage permission; if not, the waiting request is dropped.
				if (canWriteSettings())
				{
					if (this.pendingPermissionCode != -1 && this.pendingPermissionExtra != -1)
						handleStoragePermission(this.pendingPermissionCode, this.pendingPermissionExtra);
				}
				else
				{
					this.pendingPermissionCode = -1;
					this.pendingPermissionExtra = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Permission request codes are the context-menu group ids, so each granted code starts the
	 * ringtone service for the saved position with its RingtoneManager type. The waiting request
	 * is cleared after every result, including a denial and codes that go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case AUDIO_CONTEXT_RINGTONE_GROUP_ID:
			{
				// grantResults is empty when the request was interrupted, which is treated like a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startRingtoneService(this.pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startRingtoneService(this.pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startRingtoneService(this.pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionCode = -1;
		this.pendingPermissionExtra = -1;
	}

	/**
	 * Second step of the ringtone flow, after write settings. Without WRITE_EXTERNAL_STORAGE it
	 * records the request, asks for the permission (after a rationale dialog when the system
	 * suggests one) and returns; onRequestPermissionsResult then finishes it. With the permission
	 * already held it acts at once: for example group 1 and position 4 lead to
	 * startRingtoneService(4, TYPE_RINGTONE).
	 */
	private void handleStoragePermission(int itemId, int index)
	{
		this.pendingPermissionCode = itemId;
		this.pendingPermissionExtra = index;

		if (ContextCompat.checkSelfPermission(Radio194878.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio194878.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The listener reads the field rather than itemId because it
									// runs later; the request code is again the group id.
									ActivityCompat.requestPermissions(Radio194878.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionCode = -1;
									pendingPermissionExtra = -1;
									break;
								}

								default:
								{
									pendingPermissionCode = -1;
									pendingPermissionExtra = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionCode = -1;
							pendingPermissionExtra = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemId);

			return;
		}

		// An itemId other than 1, 2 or 3 starts nothing and only clears the waiting request.
		switch (itemId)
		{
			case AUDIO_CONTEXT_RINGTONE_GROUP_ID:
				startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID:
				startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID:
				startRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		this.pendingPermissionCode = -1;
		this.pendingPermissionExtra = -1;
	}

	/**
	 * Builds the screen and picks how the playlist arrives. The radio controls are inflated into
	 * the stub and wired to this listener, the list gets a linear layout, and saved state is read
	 * back. Then one of three paths runs: while the manager is busy its later broadcast brings the
	 * playlist; an expandable playlist is loaded from the saved file; any other playlist is built
	 * at once from resources and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194878_activity_title);

		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep the id it declares instead of taking the stub's
			// id.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

		// A button missing from the inflated controls is skipped here and looked up again later by
		// updatePlayPauseButtons.
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);

		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);

		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		if (this.stopButton == null)
			this.stopButton = (ImageButton) findViewById(R.id.stop);

		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);

		// The layout must contain the recycler view; later code uses recyclerView without null
		// checks.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.stationIndex == -1)
			this.stationIndex = StationNames.getDefaultIndex(this);

		// True when a track info fetch was under way at recreation; together with showingTrackInfo
		// it selects the age limit for loading the saved playlist.
		boolean trackInfoShown = false;
		if (savedInstanceState != null)
		{
			// Restoring these fields lets onPrepareDialog refill the track info dialog when it is
			// shown again.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				trackInfoShown = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is shown straight away so it is visible before the service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// request autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// While the manager is loading or expanding, its broadcast will bring the playlist, so
		// nothing is started here. On a fresh start the expandability is recomputed; after
		// recreation the saved flags stand. Only an expansion shows the refresh indicator.
		if (Radio194878_PlaylistManager.isLoadingOrExpanding(Radio194878.this))
		{
			if (savedInstanceState == null)
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(Radio194878.this, R.array.Radio194878_track_types, R.array.Radio194878_track_files);

			if (Radio194878_PlaylistManager.isExpanding(Radio194878.this))
				showRefreshAction();
		}
		else
		{
			this.playlistExpandable = Playlist.isExpandable(Radio194878.this, R.array.Radio194878_track_types, R.array.Radio194878_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// Load the saved playlist at once while a track info dialog is showing or pending, else accept one up to a day old
				loadPlaylist(this.showingTrackInfo || trackInfoShown ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the track arrays
				// and shown at once, with the stored shuffle mode and repeat OFF.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio194878/radio_playlist_586937_236164_194878";
				final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio194878_track_files, R.array.Radio194878_track_titles, R.array.Radio194878_track_descriptions, R.array.Radio194878_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}
		}

		// The volume keys adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads into the content ad layout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
			this.rotation = display.getRotation();

		// AUTO_THEME_COLOR makes applyTheme read its color from the toolbar theme.
		applyTheme(AUTO_THEME_COLOR);
	}

	/**
	 * Binds to AudioService with the START action and a player type extra unless bound or already
	 * binding, binds the cache service, and registers the three receivers with the local broadcast
	 * manager. Each registration first checks that its receiver field is null, which onStop
	 * resets, so a receiver is registered once per start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, Radio194878.this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}

		// When an earlier start left a service reference in place, this shows its state before the
		// new connection arrives; with none it returns at once.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * stops the ticker.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Radio194878_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound)
		{
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.timeCurrentView != null)
			this.timeCurrentView.removeCallbacks(this.progressTicker);

		// Dropping the cached views makes the next use look them up again; refreshPlaybackUi sets
		// the title only while trackTitleView is null.
		this.trackTitleView = null;
		this.seekBar = null;

		// The indicator is collapsed because the receiver that would hide it is no longer
		// registered.
		hideRefreshAction();
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both install the manager's current
	 * playlist with fresh repeat and shuffle modes, sync it into the service and show it; LOADED
	 * also saves it back, while EXPANDED hides the indicator. NOT_LOADED starts an expansion,
	 * which ends in EXPANDED or ERROR.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean useServicePlaylist = false;

				// Decided before this.playlist is replaced: the service is switched only when it
				// has no playlist or holds this screen's previous one.
				if (Radio194878.this.audioService != null)
				{
					final Playlist servicePlaylist = Radio194878.this.audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio194878.this.playlist))
						useServicePlaylist = true;
				}

				final SharedPreferences prefs = getAudioPrefs();
				final String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				// REPEAT_MODE is written by setRepeatMode as a constant's name, so valueOf finds
				// it; without a stored value repeat is OFF.
				final Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist tempPlaylist = Radio194878_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					Radio194878.this.playlist = tempPlaylist;

					Radio194878.this.playlist.repeatMode = repeatMode;
					Radio194878.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio194878.this.playlist);

					refreshPlaylistAdapter();

					// Saving writes the playlist back with the repeat and shuffle modes just
					// applied.
					savePlaylist();

					if (useServicePlaylist)
					{
						Radio194878.this.audioService.setPlaylist(Radio194878.this.playlist);
						Radio194878.this.audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (Radio194878.this.audioService != null && isPlayingPlaylist())
					{
						if (Radio194878.this.audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (Radio194878.this.blinker != null)
								Radio194878.this.blinker.stop();
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean useServicePlaylist = false;

				if (Radio194878.this.audioService != null)
				{
					final Playlist servicePlaylist = Radio194878.this.audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio194878.this.playlist))
						useServicePlaylist = true;
				}

				// Unlike a loaded playlist, an expanded one always gets its repeat mode from
				// getRepeatMode.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist tempPlaylist = Radio194878_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					Radio194878.this.playlist = tempPlaylist;

					Radio194878.this.playlist.repeatMode = repeatMode;
					Radio194878.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio194878.this.playlist);

					refreshPlaylistAdapter();

					if (useServicePlaylist)
					{
						Radio194878.this.audioService.setPlaylist(Radio194878.this.playlist);
						Radio194878.this.audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen, by hiding the indicator.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the freshly loaded playlist to the audio service, carrying over its current track and playback state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service with no playlist simply
		// receives the new one. When the service's playlist is neither isIdentical with
		// this.playlist nor isSamePlaylist with the new one, the method returns and leaves the
		// service alone. Otherwise, if not identical, the new playlist takes the service's current
		// index, or, when that index is -1 or no longer points at the service's current item, that
		// item's position found by identity and then by URI; a current item now at 7 makes 7
		// current. The playback state is then copied over.
		if (this.audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file
	 * at the cache service's path for that name must exist. CacheSyncTask passes
	 * cacheItem.fileName here.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Registered in onStart for SetRingtoneService's result and error actions; both are received
	 * without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad layout is filled again when the delayed ad load fires.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops its item, stops the blinker and releases the service
	 * reference; unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		if (this.blinker != null)
			this.blinker.stop();
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied in
	 * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	private LocalBroadcastManager broadcastManager;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), cleared by showTrackInfo, by
	 * cancelling the progress dialog and on an asset read failure.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * URI of the last live stream whose fetch came back empty; the next request for the same URI
	 * skips the network and shows the item's own fields.
	 */
	volatile String lastBadHtml;

	/**
	 * Creates the two managed dialogs: id 2 shows track info and id 3 is the indeterminate
	 * progress dialog shown while info is fetched. The info view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				final android.support.v7.app.AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so onPrepareDialog and saved
						// state no longer treat the dialog as open.
						Radio194878.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio194878.this.showingTrackInfo = false;
					}
				}).create();
				return dialog;
			}

			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// removeDialog discards the managed progress dialog, so the next
						// showDialog(3) creates a fresh one.
						if (Radio194878.this.pendingTask != null)
						{
							Radio194878.this.pendingTask.cancel(true);
							Radio194878.this.pendingTask = null;
							Radio194878.this.pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Runs every time showDialog is called for a managed dialog. For id 2 it fills the info view
	 * from the trackInfo fields; for id 3 it starts the fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each field shows its heading, divider and text together when non-empty and hides
				// all three when null or empty; the title always shows, with track_has_no_title as
				// its fallback.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
						titleTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

					final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					final View scHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView scTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (scHeadingView != null)
							scHeadingView.setVisibility(View.VISIBLE);
						if (scLine != null)
							scLine.setVisibility(View.VISIBLE);
						if (scTextView != null)
						{
							scTextView.setText(this.trackInfoShoutcast);
							scTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (scHeadingView != null)
							scHeadingView.setVisibility(View.GONE);
						if (scLine != null)
							scLine.setVisibility(View.GONE);
						if (scTextView != null)
							scTextView.setVisibility(View.GONE);
					}

					final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out; before that the scroll range would not yet cover the
							// description.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Radio194878.this.trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				// A live stream goes to StreamInfoTask unless its URI last gave no info; an asset
				// goes to AssetInfoTask with an opened file descriptor; anything else goes to
				// RemoteInfoTask with its URI.
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// The URI that last came back empty, and a null URI, skip the fetch and
						// show the item's own fields.
						if (isDifferentFromLastBad(item.uri))
						{
							this.pendingItem = item;
							TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									// Only null or the very instance returned by
									// StreamInfo.empty() counts as empty, since the check compares
									// by reference.
									if (info == null || info == StreamInfo.empty())
										Radio194878.this.lastBadHtml = item.uri;
									showTrackInfo(item, info);
								}
							};

							final StreamInfoTask streamTask = new StreamInfoTask(callbacks);
							this.pendingTask = streamTask;
							// The task gets the stream URI as its single parameter.
							streamTask.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						this.pendingItem = item;

						TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						if (item.isAsset())
						{
							final AssetInfoTask assetTask = new AssetInfoTask(callbacks);
							this.pendingTask = assetTask;
							try
							{
								// Asset paths are relative to the playlist folder when there is
								// one: folder "a" and URI "b.mp3" give "a/b.mp3".
								String path = item.uri;
								final String folder = Radio194878.this.playlist != null ? Radio194878.this.playlist.folder : null;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								// openFd throws for a missing asset and also for one stored
								// compressed in the package.
								final AssetFileDescriptor afd = getAssets().openFd(path);

								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// On failure the pending state is cleared, and closing the
								// progress dialog and showing the error alert are posted, so they
								// run after this prepare call has returned.
								this.pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null)
									this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											AlertDialog.Builder builder = new AlertDialog.Builder(Radio194878.this);
											final AlertDialog noInternetDialog = builder.setMessage(R.string.error_unable_to_get_track_info).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.cancel();
													dialog.dismiss();
												}
											}

											).create();
											noInternetDialog.show();
										}
									});
							}
						}
						else
						{
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
							this.pendingTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (this.handler != null)
					this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							AlertDialog.Builder builder = new AlertDialog.Builder(Radio194878.this);
							final AlertDialog noInternetDialog = builder.setMessage(R.string.error_unable_to_get_track_info).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
									dialog.dismiss();
								}
							}

							).create();
							noInternetDialog.show();
						}
					});
				break;
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from the last URL with empty info.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return (url != null && !url.equals(this.lastBadHtml));
	}

	/**
	 * Clears the pending fetch at once, then on the main handler closes the progress dialog, fills
	 * the trackInfo fields and shows dialog 2. Empty info, meaning null or the instance from
	 * StreamInfo.empty(), leaves only the item title and no stream block. Otherwise the song title
	 * follows the item title after a blank line, and the stream block lists status, current and
	 * unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
	{
		this.pendingTask = null;
		this.pendingItem = null;

		if (this.handler != null)
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					if (trackInfo == null || trackInfo == StreamInfo.empty())
					{
						Radio194878.this.trackInfoTitle = item.title;
						Radio194878.this.trackInfoShoutcast = "";
					}
					else
					{
						final String newLine = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
							Radio194878.this.trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						else
							Radio194878.this.trackInfoTitle = item.title;

						// A non-zero status reads as online, zero as offline.
						String fullDescription = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						fullDescription += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
						fullDescription += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
						fullDescription += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
						fullDescription += getString(R.string.metadata_bitrate, trackInfo.bitrate);

						Radio194878.this.trackInfoShoutcast = fullDescription;
					}

					// Artist, album and year are always empty here, so their rows are hidden; the
					// description comes from the playlist item.
					Radio194878.this.trackInfoArtist = "";
					Radio194878.this.trackInfoAlbum = "";
					Radio194878.this.trackInfoYear = "";
					Radio194878.this.trackInfoDescription = item.description;

					// The scroll offset is reset so a new track's info opens at the top.
					Radio194878.this.trackInfoScrollY = 0;
					Radio194878.this.showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
	}

	/**
	 * A color of -1 leaves the controls' background unchanged; the font color goes to applyTheme,
	 * where -1 means read the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int fontThemeColor)
	{
		if (color != -1)
		{
			this.toolbarColor = color;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyTheme(fontThemeColor);
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;


	/**
	 * Replaced in onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private int toolbarColor;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be
	 * another object, and stores it as PLAYLIST_MODE so getPlaylistMode prefers it for later
	 * playlists. The toast shows only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (Radio194878.this.playlist != null)
			Radio194878.this.playlist.shuffleMode = mode;

		final Playlist svcPlaylist = Radio194878.this.audioService != null ? Radio194878.this.audioService.getPlaylist() : null;
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = mode;

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * The service gets the mode through setRepeatMode; REPEAT_MODE is stored for the
	 * PLAYLIST_LOADED handler, which reapplies it after a reload.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (Radio194878.this.audioService != null)
			Radio194878.this.audioService.setRepeatMode(mode);

		if (Radio194878.this.playlist != null)
			Radio194878.this.playlist.repeatMode = mode;

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0)
			return;

		playTrack(position);

		Radio194878.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's context menu. Each entry uses the row position as its item id and the
	 * action as its group id, which onContextItemSelected reads back. Track info needs an item at
	 * that position; the ringtone entry needs its allow flag and phone service; the other entries
	 * depend only on their allow flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position))
			return;

		final AudioItem item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(AUDIO_CONTEXT_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (!this.ringtoneAllowed || !hasPhoneService())
		{
			// no-op
		}
		else
			menu.add(AUDIO_CONTEXT_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);

		if (!this.notificationAllowed)
		{
			// no-op
		}
		else
			menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);

		if (!this.alarmAllowed)
		{
			// no-op
		}
		else
			menu.add(AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);

		if (!this.shareAllowed)
		{
			// no-op
		}
		else
			menu.add(AUDIO_CONTEXT_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
	}


	/**
	 * The group id picks the action for a context item. The item id carries the playlist position.
	 * Ids 1, 2 and 3 are also used as the runtime permission request codes in
	 * handleStoragePermission, and onRequestPermissionsResult matches them by these same names.
	 */
	private static final int AUDIO_CONTEXT_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_CONTEXT_SHARE_GROUP_ID = 4;

	/**
	 * These group ids are matched only in onContextItemSelected and differ from the ids 1 to 4
	 * above, so each selects a single branch there.
	 */
	private static final int AUDIO_CONTEXT_TRACK_INFO_GROUP_ID = 6;
	private static final int AUDIO_CONTEXT_PLAY_GROUP_ID = 14;
	private static final int AUDIO_CONTEXT_PLAY_AND_BRING_TO_PLAY_LIST_GROUP_ID = 15;

	private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_AND_BRING_TO_PLAY_LIST_GROUP_ID = 11;
	private static final int AUDIO_CONTEXT_QUEUE_DOWNLOAD_GROUP_ID = 12;
	private static final int AUDIO_CONTEXT_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int AUDIO_CONTEXT_PAUSE_GROUP_ID = 16;
	private static final int AUDIO_CONTEXT_STOP_GROUP_ID = 17;
	private static final int AUDIO_CONTEXT_RESET_PLAYBACK_GROUP_ID = 18;
	private static final int AUDIO_CONTEXT_DELETE_CACHED_GROUP_ID = 19;


	/**
	 * Dispatches a context action on the playlist row whose position is the item id. Every handled
	 * group returns true even when its conditions fail and nothing happens; other groups go to
	 * super. Each branch looks the row up again in this.playlist, so the position refers to the
	 * playlist current at selection time.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();
		// An item id of NO_POSITION means the item did not come from the playlist rows, so it
		// is handed to super.
		if (index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId)
		{
			// The fetch itself starts in onPrepareDialog for dialog 3, which reads pendingItem.
			case AUDIO_CONTEXT_TRACK_INFO_GROUP_ID:
			{
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						this.pendingItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_PAUSE_GROUP_ID:
			{
				if (this.audioService != null && this.playlist != null)
				{
					// Pause and stop act only when the row is the service's current track in this
					// same playlist.
					final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					final boolean isSameItem = isSamePlaylist && this.playlist.isCurrentIndex(index);

					if (isSamePlaylist && isSameItem)
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						final Intent stopIntent = new Intent(this.audioService.getPauseAction(), null, Radio194878.this, this.audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}

			case AUDIO_CONTEXT_STOP_GROUP_ID:
			{
				if (this.audioService != null && this.playlist != null)
				{
					final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					final boolean isSameItem = isSamePlaylist && this.playlist.isCurrentIndex(index);

					if (isSamePlaylist && isSameItem)
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio194878.this, this.audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}

			// For the service's current track, playback stops and the stored progress drops to 0;
			// for any other row only the progress is reset, and only when the cache service is
			// bound. The list is redrawn only if something changed.
			case AUDIO_CONTEXT_RESET_PLAYBACK_GROUP_ID:
			{
				if (this.audioService != null && this.playlist != null)
				{
					final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					final boolean isSameItem = isSamePlaylist && this.playlist.isCurrentIndex(index);

					boolean doRefresh = false;

					if (isSamePlaylist && isSameItem)
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.stopPlayback();

						if (this.audioCacheService != null)
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);

						doRefresh = true;
					}
					else
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
							doRefresh = true;
						}
					}

					if (doRefresh)
					{
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// The ringtone flow needs write settings first, through requestWriteSettings, the
			// system screen and onActivityResult, and then storage access through
			// handleStoragePermission.
			case AUDIO_CONTEXT_RINGTONE_GROUP_ID:
			{
				if (!this.ringtoneAllowed)
					break;

				if (canWriteSettings())
					handleStoragePermission(AUDIO_CONTEXT_RINGTONE_GROUP_ID, index);
				else
				{
					requestWriteSettings(AUDIO_CONTEXT_RINGTONE_GROUP_ID, index);
				}

				break;
			}

			case AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID:
			{
				if (!this.notificationAllowed)
					break;

				if (canWriteSettings())
					handleStoragePermission(AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID, index);
				else
				{
					requestWriteSettings(AUDIO_CONTEXT_NOTIFICATION_SOUND_GROUP_ID, index);
				}

				break;
			}

			case AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID:
			{
				if (!this.alarmAllowed)
					break;

				if (canWriteSettings())
					handleStoragePermission(AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID, index);
				else
				{
					requestWriteSettings(AUDIO_CONTEXT_ALARM_SOUND_GROUP_ID, index);
				}

				break;
			}

			case AUDIO_CONTEXT_SHARE_GROUP_ID:
			{
				if (!this.shareAllowed)
					break;

				Intent intent = null;

				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						// An empty description falls back to a text naming the station.
						String shareText = describeItem(audioItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);

				break;
			}

			// Only downloadable, non-live items are queued: directly on the bound cache service,
			// or through a DOWNLOAD intent that starts the service when it is not bound.
			case AUDIO_CONTEXT_QUEUE_DOWNLOAD_GROUP_ID:
			{
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (this.audioCacheService != null)
							this.audioCacheService.enqueueDownload(audioItem.uri);
						else
						{
							final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case AUDIO_CONTEXT_DELETE_CACHED_GROUP_ID:
			{
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						if (this.audioCacheService != null)
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			case AUDIO_CONTEXT_CANCEL_DOWNLOAD_GROUP_ID:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (this.playlist != null && this.audioCacheService != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			// Downloads the item and plays it once the download is done. The PLAY intent for
			// AudioService, carrying track index, player type, playlist id, manager prefix and
			// title, is wrapped as a PendingIntent along with a second PendingIntent that reloads
			// the saved playlist file. Each gets a fresh IdGenerator request code, because
			// PendingIntents with equal intents and codes are reused with their old extras when
			// the flags are 0.
			case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_AND_BRING_TO_PLAY_LIST_GROUP_ID:
			{
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						final int requestCode = IdGenerator.next();
						final Playlist autoPlayPlaylist = this.playlist;

						final String title = audioItem.title;
						final int trackIndex = index;

						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, Radio194878.this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (autoPlayPlaylist != null)
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194878_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);

						final Intent loadIntent = Radio194878_PlaylistManager.createLoadIntent(Radio194878.this, "Radio194878_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio194878.this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingAutoPlay = PendingIntent.getService(Radio194878.this, requestCode, playIntent, 0);

						// The autoplay PendingIntent goes to the bound cache service, or into a
						// DOWNLOAD intent when the service is not bound.
						if (pendingAutoPlay != null)
						{
							if (this.audioCacheService != null)
								this.audioCacheService.download(audioItem.uri, false, true, pendingAutoPlay);
							else
							{
								final Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingAutoPlay);
								startService(intent);
							}

							Radio194878.getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}

				break;
			}

			// Both play groups start the row's track the same way.
			case AUDIO_CONTEXT_PLAY_AND_BRING_TO_PLAY_LIST_GROUP_ID:
			case AUDIO_CONTEXT_PLAY_GROUP_ID:
			{
				playTrack(index);
				Radio194878.getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds share text from an item. A title gets artist, album and year appended in brackets
	 * when any exists: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
	 * shareable URI follows after a space. With no title only the URI is used, and a null item
	 * gives an empty message. The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String message = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}

				message = title;
			}
			else
			{
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					message += audioItem.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * statusText is kept even when the view is missing, so it reaches onSaveInstanceState and the
	 * broadcast checks.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;

		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(trackTitle);
	}

	/**
	 * First step of the ringtone flow: records the request, then on OK opens the system
	 * write-settings screen for this package, whose result returns in onActivityResult under
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE. Cancel, dismissal or any other button drops the
	 * request.
	 */
	private void requestWriteSettings(int itemId, int index)
	{
		this.pendingPermissionCode = itemId;
		this.pendingPermissionExtra = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionCode = -1;
							pendingPermissionExtra = -1;
							break;
						}

						default:
						{
							pendingPermissionCode = -1;
							pendingPermissionExtra = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionCode = -1;
					pendingPermissionExtra = -1;
				}
			}
		);
	}

	/**
	 * Both buttons use the same listener, which tells them apart by its which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener onCancelListener)
	{
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		final android.support.v7.app.AlertDialog dialog = builder

			.setMessage(message)
			.setPositiveButton(R.string.ok, positiveListener)
			.setNegativeButton(R.string.cancel, positiveListener)
			.setOnCancelListener(onCancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Pause shows only while playing and while the service holds this playlist; otherwise play
	 * shows. When both buttons exist, exactly one of them is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean showPause = playing && isPlayingPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service and asks it to play the
	 * current index, or 0 without a playlist. Previous and next go through the service when it
	 * holds this playlist; otherwise they only move the playlist's own cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			;
		else if (v.getId() == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				final Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, Radio194878.this, this.audioService.getClass());
				audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(audioIntent);

				Radio194878.getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (v.getId() == R.id.pause)
		{
			if (this.audioService != null)
			{
				final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Radio194878.this, this.audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (v.getId() == R.id.stop)
		{
			if (this.audioService != null)
			{
				final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio194878.this, this.audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (v.getId() == R.id.prev)
		{
			// isPlayingPlaylist also guarantees that audioService is not null here.
			if (isPlayingPlaylist())
			{
				final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, Radio194878.this, this.audioService.getClass());
				startService(prevIntent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (v.getId() == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, Radio194878.this, this.audioService.getClass());
				startService(nextIntent);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (v.getId() == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (v.getId() == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode repeatMode = Radio194878.this.playlist != null ? Radio194878.this.playlist.repeatMode : Playlist.RepeatMode.OFF;

			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// starting from the playlist's current mode.
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Removes the share item when showShareAction is off, or pins it to the toolbar with an icon.
	 * The refresh item is kept only when needRefreshAction is set; it is remembered in refreshItem
	 * and any deferred progress request is replayed now that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);


		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady)
				showRefreshAction();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items not consumed here are passed to super. Shuffle items set the mode but stay unconsumed,
	 * so super also sees them; repeat items count as consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio194878.this, this.audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				consumed = false;
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				consumed = false;
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				consumed = false;
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;
			}

			// The share text prefers the service's current track, its now-playing text unless it
			// reads no_track, plus a shareable URI; otherwise the playlist's current item through
			// describeItem; and finally the station name.
			case R.id.share:
			{
				String shareText = "";

				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);

					final AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					shareText = describeItem(this.playlist.getCurrentItem());

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			// State is saved before the expansion so the list position survives the new playlist.
			case R.id.refresh:
			{
				savePlaybackState();

				expandPlaylist();

				Radio194878.getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				consumed = false;
		}

		if (!consumed)
		{
			if (super.onOptionsItemSelected(item))
				consumed = true;
		}

		return consumed;
	}

	/**
	 * Stores the first fully visible row, 0 when none, and the playlist's playback state name and
	 * current index in this activity's own preferences; refreshPlaylistAdapter scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager == null)
			;
		else
		{
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Checks, in order, that external storage is mounted, that the position holds an item, that it
	 * is not a live stream and, for ringtones only, that the device has phone service; each
	 * failure shows a toast. Then SetRingtoneService gets the item, the playlist folder and the
	 * type.
	 */
	private void startRingtoneService(int index, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null)
		{
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(index))
				audioItem = this.playlist.getItem(index);

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(Radio194878.this, SetRingtoneService.class);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three types named here are valid and any other value throws; the callers in this
	 * class pass one of the three.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Set when progress was requested before the refresh menu item existed; saved across
	 * recreation.
	 */
	boolean progressWhenReady;
	private String statusText;
	private Toast toast = null;
	/**
	 * Allow flags for the context menu entries and the share action; onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean showShareAction = true;
	/**
	 * The refresh item from the current menu, null when the menu has none or has not been built
	 * yet.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;


	/**
	 * Builds a playlist shell with folder, modes and owner, makes it the manager's current
	 * playlist, and sends an EXPAND intent naming the track arrays and the file to save to
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh indicator
	 * shows until then.
	 */
	private void expandPlaylist()
	{
		final Intent prepareIntent = new Intent("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194878_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio194878/radio_playlist_586937_236164_194878";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio194878_PlaylistManager.setCurrentPlaylist(builder.build());

		prepareIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194878_track_files);
		prepareIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194878_track_titles);
		prepareIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194878_track_descriptions);
		prepareIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194878_track_types);

		prepareIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194878_playlist.json");
		prepareIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(prepareIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved file, passing the age limit through unchanged; the answer
	 * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.LOAD", null, Radio194878.this, Radio194878_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194878_playlist.json");
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * One Toast is reused, so quick repeated changes replace the shown text rather than queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState. A pending autoplay runs only when the service is stopped, or
	 * paused on another playlist, so playback already running is not cut off; the request is
	 * cleared either way.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView == null)
			return;

		final RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
		if (currentAdapter == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(Radio194878.this, Radio194878.this, Radio194878.this, Radio194878.this.playlist, R.layout.audio_list_row_radio194878));
		}
		else
		{
			// The cast relies on recyclerView only ever holding a PlaylistAdapter.
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) currentAdapter;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(Radio194878.this.playlist);
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (Radio194878.this.playlist == null || Radio194878.this.audioService == null)
			;
		else if (autoPlayTrack >= 0)
		{
			final boolean isSamePlaylist = Radio194878.this.playlist.isSamePlaylist(Radio194878.this.audioService.getPlaylist());

			if (Radio194878.this.audioService.isStopped() || (Radio194878.this.audioService.isPaused() && !isSamePlaylist))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (Radio194878.this.autoPlayPending)
		{
			final boolean isSamePlaylist = Radio194878.this.playlist.isSamePlaylist(Radio194878.this.audioService.getPlaylist());

			if (Radio194878.this.audioService.isStopped() || (Radio194878.this.audioService.isPaused() && !isSamePlaylist))
				playTrack(0);

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE comes first; without one, the playlist's or the service's mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		final SharedPreferences prefs = getAudioPrefs();
		final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (Radio194878.this.playlist != null)
				mode = Radio194878.this.playlist.shuffleMode;
			else if (Radio194878.this.audioService != null)
				mode = Radio194878.this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * True only when the service is bound and its playlist passes isSamePlaylist with this one;
	 * the broadcast handlers and control updates check it before touching the UI.
	 */
	private boolean isPlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Marks the track current, looks it up through the adapter and, when both the item and the
	 * service exist, hands over this playlist and sends PLAY with the index. Dropping
	 * trackTitleView makes the next refreshPlaybackUi set the title again. If the service is not
	 * bound yet, the same intent is used to bind, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int trackIndex)
	{
		if (Radio194878.this.playlist != null)
			Radio194878.this.playlist.setCurrentIndex(trackIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);

			final Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, Radio194878.this, this.audioService.getClass());
			audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);

			startService(audioIntent);

			this.trackTitleView = null;

			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(audioIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. With a current track it shows the
	 * position, 0:00 for -1, sets the title only while trackTitleView is unset, and restarts the
	 * one-second ticker while playing; removing the callback first keeps a single ticker running.
	 */
	private void refreshPlaybackUi()
	{
		if (this.audioService == null || !isPlayingPlaylist())
			return;

		if (this.audioService.hasCurrentTrack())
		{
			if (this.trackTitleView == null)
				setTrackTitle(this.audioService.getNowPlayingText());

			int progress = this.audioService.getPosition();
			setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

			if (this.audioService.isPlaying())
			{
				if (Radio194878.this.timeCurrentView != null)
				{
					final long DELAY_BETWEEN_UPDATES = DateUtils.SECOND_IN_MILLIS;
					Radio194878.this.timeCurrentView.removeCallbacks(this.progressTicker);
					Radio194878.this.timeCurrentView.postDelayed(this.progressTicker, DELAY_BETWEEN_UPDATES);
				}
			}
		}
		else
			setTimeText("0:00");

		updatePlayPauseButtons(this.audioService.isPlaying());
	}

	private void setTimeText(final String timeText)
	{
		// The view is looked up on first use, since the controls come from the stub inflated in
		// onCreate.
		if (Radio194878.this.timeCurrentView == null)
		{
			Radio194878.this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (Radio194878.this.timeCurrentView != null)
			Radio194878.this.timeCurrentView.setText(timeText);
	}

	/**
	 * With AUTO_THEME_COLOR the color is the toolbar theme's text color, or the previous color
	 * when the theme attribute is missing; any other value is used as given. tintColor becomes the
	 * toolbar theme's accent with themeColor as fallback. Play, pause and stop are then tinted and
	 * the title and time text recolored.
	 */
	private void applyTheme(int newColorRgb)
	{
		if (newColorRgb == AUTO_THEME_COLOR)
		{
			// Take the color from the toolbar theme
			final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				final Context themeStyleId = ThemeUtils.getThemedContext(this, toolbarThemeId);
				themeColor = ThemeUtils.getTextColor(themeStyleId);
			}
		}
		else
			themeColor = newColorRgb;

		tintColor = themeColor;

		final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			final Context toolbarThemeStyleId = ThemeUtils.getThemedContext(this, toolbarThemeId);
			tintColor = ThemeUtils.getAccentColor(toolbarThemeStyleId, themeColor);
		}

		final View playControl = findViewById(R.id.play);
		if (playControl != null && playControl instanceof ImageView)
			((ImageView)playControl).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		final View pauseControl = findViewById(R.id.pause);
		if (pauseControl != null && pauseControl instanceof ImageView)
			((ImageView)pauseControl).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		final View trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null && trackTitle instanceof TextView)
			((TextView)trackTitle).setTextColor(themeColor);

		final View currentTime = findViewById(R.id.time_current);
		if (currentTime != null && currentTime instanceof TextView)
			((TextView)currentTime).setTextColor(themeColor);

		final View stopControl = findViewById(R.id.stop);
		if (stopControl != null && stopControl instanceof ImageView)
			((ImageView)stopControl).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.SAVE", null, Radio194878.this, Radio194878_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194878_playlist.json");
		Radio194878_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Sentinel for applyTheme; onToolbarSwatchReady passes a -1 font color through to it.
	 */
	private static final int AUTO_THEME_COLOR = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Brings the cache states of the playlist items in line with the cached files and the audio service
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Returns whether any cache entry changed. For each item with a cache entry, a downloaded
		 * flag is cleared when its file is gone, and a DOWNLOADED state without the flag is either
		 * flagged or reset to NONE. With a service, QUEUED items are queued again when downloads
		 * are allowed, PLAYING or STREAMING entries that are not the service's current item become
		 * STOPPED, and the current item takes STREAMING, PLAYING or PAUSED from the service. The
		 * loops stop early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist currentPlaylist = Radio194878.this.playlist;
			boolean changed = false;

			if (currentPlaylist != null && Radio194878.this.audioCacheService != null)
			{
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (Radio194878.this.audioService != null)
				{
					final boolean isSamePlaylist = Radio194878.this.playlist.isSamePlaylist(Radio194878.this.audioService.getPlaylist());
					final AudioItem currentItem = isSamePlaylist ? Radio194878.this.audioService.getCurrentItem() : AudioItem.empty();
					final int count = Radio194878.this.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem audioItem = Radio194878.this.playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							final boolean isCurrent = audioItem.isSameAs(currentItem);

							if (Radio194878.this.audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = Radio194878.this.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded flag is kept only while the file exists.
									if (!isCachedFilePresent(cacheItem.fileName))
									{
										Radio194878.this.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isCachedFilePresent(cacheItem.fileName))
										Radio194878.this.audioCacheService.setDownloaded(uri, true);
									else
										Radio194878.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										Radio194878.this.audioCacheService.enqueueDownload(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent))
								{
									Radio194878.this.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isSamePlaylist && isCurrent)
							{
								if (Radio194878.this.audioService.isPlaying())
								{
									if (Radio194878.this.audioService.isStreaming())
										Radio194878.this.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										Radio194878.this.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (Radio194878.this.audioService.isPaused())
								{
									Radio194878.this.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					final int count = Radio194878.this.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem audioItem = Radio194878.this.playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							if (Radio194878.this.audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = Radio194878.this.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// Without a service, an entry whose flag matches an existing
									// file, or that is neither flagged nor DOWNLOADED, is skipped;
									// every other entry counts as a change.
									if (isCachedFilePresent(cacheItem.fileName))
										continue;

									Radio194878.this.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (isCachedFilePresent(cacheItem.fileName))
										Radio194878.this.audioCacheService.setDownloaded(uri, true);
									else
										Radio194878.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changed && Radio194878.this.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = Radio194878.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
