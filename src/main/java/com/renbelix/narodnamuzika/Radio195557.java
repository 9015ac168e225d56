/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService through start intents, while a bound AudioCacheService
 * tracks downloaded files. Loading, expanding and saving the playlist run in a separate
 * playlist-manager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles; AudioServiceReceiver copies playback state into the title, the
 * time text and the play and pause buttons. Services are bound and receivers registered in onStart
 * and released in onStop, so audioService and cacheService can be null at other times and nearly
 * every path checks them. The playlist field is replaced on each load or expand and reaches the
 * service only after isSamePlaylist checks, so the service's current track survives a reload.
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

public class Radio195557 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Defaults for toolbarTextColor and toolbarAccentColor. applyThemeColors replaces them with
	 * the toolbar theme colors or the swatch colors once those are known.
	 */
	private static final int TOOLBAR_ACCENT_COLOR = 0xDFFFFFFF;
	private static final int TOOLBAR_TEXT_COLOR = 0xDFFFFFFF;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Group ids choose the action in onContextItemSelected, while each item's id carries the track
	 * position. The ringtone, notification and alarm values are also used as runtime-permission
	 * request codes, so onRequestPermissionsResult maps them back to ringtone types and passes any
	 * other code to the base class.
	 */
	private static final int GROUP_DETAILS = 6;

	/**
	 * Ids for the showDialog mechanism. Preparing the progress dialog starts the info fetch, and
	 * the info dialog is shown when the fetch completes.
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// One day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean configured = true;

	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether
	 * up-navigation has a target.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Background color taken from the toolbar swatch and applied to the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It survives recreation through the saved state. It is
	 * compared with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * Null until playerConnection delivers it and again after onDestroy, so every use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection. onStart binds the cache service only while this is false, and onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description. It is saved across recreation and reapplied
	 * after layout by a posted scrollTo, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog. updateTrackInfoFields fills them from a track and its
	 * StreamInfo, and they pass through the saved state so a recreated dialog shows the same
	 * values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null from the context menu choice until
	 * showTrackInfo or a cancel clears it. It is saved as a parcelable so a recreated activity
	 * fetches again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A track uri equal to this value makes a live-stream info request skip the network and show
	 * empty info. It is restored from and saved to the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager service. It decides
	 * between loading a saved playlist and building one directly, and whether onStop saves the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the playlist and the service are available; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configurationChanging;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu, or null before the menu is built or when it has no
	 * refresh item. refreshInProgress remembers a spinner request made before the menu exists.
	 * needRefreshAction decides whether the menu keeps the refresh item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * True while the info dialog should be visible. Its OK button and cancel clear it, and
	 * onPrepareDialog leaves the dialog untouched when it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown by this screen. It is replaced on every load or expand, and after
	 * onServiceConnected it can be the same instance the service holds.
	 */
	private Playlist playlist;
	private CacheLoader cacheSession;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means unset; onCreate fills in the default station, whose name is shared when no track
	 * text is available.
	 */
	int stationIndex = -1;

	/**
	 * Ringtone request parked across a permission dialog or the settings screen: the group id,
	 * used as the request code, and the track position. Both are -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;

	private int toolbarTextColor = TOOLBAR_TEXT_COLOR;
	private int toolbarAccentColor = TOOLBAR_ACCENT_COLOR;

	/**
	 * serviceBindRequested is set before bindService and stays set until onStop, so onStart does
	 * not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Context menu options offered for a track
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;

	/**
	 * Visibility that the next blink tick gives the time text.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever runs first
	 * consumes it: onServiceConnected, or refreshPlaylistView with a connected service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player connection. It stores the service, reconciles playlists so the activity and the
	 * service end up sharing one playlist object, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the checks below allow for a null
			// result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service already paused on this playlist restarts the blinking time text, which
			// onStop stopped.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
					blinkHelper.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist playlistInService = audioService.getPlaylist();
				if (playlistInService != null && playlistInService.size() != 0)
				{
					// The service's instance replaces the freshly built one, so its current index
					// and playback state stay visible and later changes on either side affect
					// both.
					if (playlist.isSamePlaylist(playlistInService))
					{
						playlist = playlistInService;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlistInService);
					}
				}
				else // The service has no usable playlist
				{
					// A service with no playlist, or an empty one, receives this screen's playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A specific track from the launch intent wins over the generic pending auto-play,
				// which starts track 0. Both are cleared so a later reconnect does not replay
				// them.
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

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache index file, then merges this screen's own cache file into
			// it and removes that file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio195557_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Flips the time text between visible and invisible on each tick. It is started while the
	 * player is paused and stopped on prepare, play, stop or onStop, each of which also forces the
	 * text visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the position display once a second. It reposts itself on a view while the service
	 * reports playing and stops rescheduling otherwise. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one track. The title is followed, in parentheses, by whichever of
	 * album, artist and year are non-empty, then by the uri when the track allows sharing it; a
	 * track with no title uses the uri alone. Example: title Song, no album, artist Band, year
	 * 1999 gives Song (Band, 1999), which is then placed into the listening_to string. A null
	 * track gives listening_to with empty text.
	 */
	private String describeTrack(AudioItem selectedTrack)
	{
		String nowPlayingText = "";
		String title = selectedTrack == null ? null : selectedTrack.title;
		String album = selectedTrack == null ? null : selectedTrack.album;
		String artist = selectedTrack == null ? null : selectedTrack.artist;
		String year = selectedTrack == null ? null : selectedTrack.year;
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		if (hasTitle)
		{
			nowPlayingText = title;
			if (hasAlbum || hasArtist || hasYear)
			{
				nowPlayingText += " (";
				if (hasAlbum)
				{
					nowPlayingText += album;
					if (hasArtist)
					{
						nowPlayingText += ", " + artist;
					}
					if (hasYear)
					{
						nowPlayingText += ", " + year;
					}
				}
				else if (hasArtist)
				{
					nowPlayingText += artist;
					if (hasYear)
					{
						nowPlayingText += ", " + year;
					}
				}
				else if (hasYear)
				{
					nowPlayingText += year;
				}
				nowPlayingText += ")";
			}
			// selectedTrack cannot be null here, because hasTitle requires it.
			if (selectedTrack.hasShareableUri())
			{
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += selectedTrack.uri;
			}
		}
		else if (selectedTrack != null && selectedTrack.uri != null && selectedTrack.uri.length() > 0)
		{
			nowPlayingText = selectedTrack.uri;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * requestCode is both the runtime-permission request code and the context-menu group (1
	 * ringtone, 2 notification, 3 alarm). The track position is parked in pendingTrackIndex
	 * until a result arrives. Both fields go back to -1 after every outcome.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		// Storage permission is missing, so the code either explains first or asks directly.
		// Either way the request code returns in onRequestPermissionsResult, which performs the
		// change for the parked track.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// One listener serves both buttons, so it switches on which; anything other than
				// the positive button drops the parked request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio195557.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// The permission is already held, so the change happens at once and the parked values are
		// cleared.
		switch (requestCode)
		{
			case GROUP_RINGTONE:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * as an extra. The outcome arrives as one of the broadcasts that PlaylistManagerReceiver
	 * handles.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.LOAD", null, this, Radio195557_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195557_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Completion point of every info fetch. The task and pending item are cleared at once, so a
	 * later cancel of the progress dialog no longer touches them. The dialog swap is posted to the
	 * handler, created on the main thread with the activity, so it runs there whatever thread
	 * called the listener.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					updateTrackInfoFields(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, which can be the same
	 * object. It then stores the mode under PLAYLIST_MODE, which getPlaybackMode prefers over any
	 * playlist. A null or empty message means no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist laylist = audioService != null ? audioService.getPlaylist() : null;
		if (laylist != null)
		{
			laylist.shuffleMode = shuffleMode;
		}
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Follows setShuffleMode, except that the service is told through its own setter. The stored
	 * REPEAT_MODE is read back when a saved playlist finishes loading.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Fills the dialog texts. With stream info the title gains the current song after a blank
	 * line: Station and Hit become Station, two line breaks, Hit. The shoutcast block lists
	 * status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * cleared, so onPrepareDialog hides those rows.
	 */
	private void updateTrackInfoFields(AudioItem track, StreamInfo info)
	{
		String shoutcastText;
		// Compared by reference, so only the StreamInfo.empty() instance itself counts as "no
		// info".
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
			// A status of 0 selects the offline text; any other value selects online.
			shoutcastText =
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Builds a two-button dialog with one listener for both buttons plus a cancel listener, as the
	 * permission prompts need.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when requested and the service holds this screen's playlist;
	 * otherwise the play button shows. The buttons are looked up lazily because they live in the
	 * inflated controls.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if (showPause && isPlayingPlaylist())
			showPause = true;
		else
			showPause = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks
	 * whether a file exists at the path the service resolves for the name.
	 */
	private boolean cacheFileExists(String cacheFileName)
	{
		return cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(cacheService.getFilePath(cacheFileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean hasNewHtml(String inHtml)
	{
		return inHtml != null && !inHtml.equals(lastBadHtml);
	}

	/**
	 * Parks the request and offers the system write-settings screen for this package. Its result
	 * reaches onActivityResult, which resumes through setRingtoneWithPermission if the permission
	 * is now held. Declining or cancelling the prompt drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping its current track and player state when it is the same playlist
	private void syncPlaylistWithService(Playlist loadedPlaylist)
	{
		// Nothing happens without both a service and a loaded playlist.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist playlistInService = audioService.getPlaylist();
			if (playlistInService != null)
			{
				Playlist.prepare();
				// At both call sites this.playlist is already the same object as loadedPlaylist.
				// If the service's playlist is not identical to it and is not the same playlist
				// either, the method returns and the service keeps what it has.
				if (!playlistInService.isIdentical(playlist))
				{
					if (!playlistInService.isSamePlaylist(loadedPlaylist))
						return;
					int currentTrackInService = playlistInService.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the playing item is looked up in the loaded
					// list, first as an item and then by uri. No match gives -1, which
					// isValidIndex rejects, so the loaded list keeps its own index.
					if (currentTrackInService == -1 || !AudioItem.areSame(playlistInService.getItem(currentTrackInService), audioService.getCurrentItem()))
					{
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null)
						{
							currentTrackInService = loadedPlaylist.indexOf(currentTrackItem);
							if (currentTrackInService == -1)
							{
								// Try using the URI to find the track
								currentTrackInService = loadedPlaylist.indexOfUri(currentTrackItem.uri);
							}
						}
						else
						{
							currentTrackInService = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentTrackInService))
						loadedPlaylist.setCurrentIndex(currentTrackInService);
				}
				// The loaded copy takes over the service's playback state before it replaces the
				// service's playlist.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// This point is also reached when the service had no playlist, which then simply
			// receives the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color. The text color then comes from the toolbar theme attribute, and if
	 * that attribute is missing the previous toolbarTextColor stays. The accent defaults to the
	 * text color unless the theme supplies one. The play, pause and stop buttons and the title and
	 * time views are tinted with the text color.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = themeColor;
			}
		}
		else
		{
			toolbarTextColor = themeColor;
		}
		toolbarAccentColor = toolbarTextColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(toolbarTextColor);
		}

		v = (ImageView) findViewById(R.id.stop);
		if (v != null)
		{
			v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position names a
	 * track, the track is not a live stream and, for ringtones, the device has a phone. Each
	 * failure shows its own toast. The work itself goes to SetRingtoneService, whose result
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedTrack = null;
				if (playlist.isValidIndex(position))
					selectedTrack = playlist.getItem(position);

				if (selectedTrack != null)
				{
					if (selectedTrack.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent svc = new Intent(this, SetRingtoneService.class);
					svc.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedTrack);
					svc.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svc.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(svc);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up lazily, so calls made before the controls exist do nothing.
	 */
	private void setCurrentTimeText(String titleText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(titleText);
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that index. The track is fetched
	 * through the adapter just to confirm the index; without a service the cursor still moves but
	 * nothing plays. trackTitleView is cleared so updatePlayerUi takes the new title from the
	 * service. If the service is not yet bound, the bind uses the play intent and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update the UI from the service
			updatePlayerUi();
		}
	}

	/**
	 * statusText keeps the text for the saved state and for the stopped-player checks.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Expanded playlists start with repeat off; loaded ones take the stored REPEAT_MODE instead.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		String className = "Radio";
		return className.toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the track resources. A builder-made playlist is published through
	 * the manager's static setter before the service starts. The intent carries the resource
	 * arrays, the file to write and a request to save after expanding. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195557_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio195557/radio_playlist_586937_236164_195557";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio195557_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195557_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195557_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195557_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195557_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195557_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * that savePlaybackState stored.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195557));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Auto-play needs both the playlist and the service; without the service the request waits
		// for onServiceConnected. Because && binds tighter than ||, playback starts only when the
		// service is stopped, or paused on another playlist, so a playing service is not
		// interrupted. Example: paused on this same playlist, samePlaylist is true, so nothing
		// starts, yet the request is still consumed.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					// Start playing the requested track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file for audio settings, separate from the activity's own getPreferences file,
	 * which holds the list position and player state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored mode wins, then this playlist's mode, then the service's, then SEQUENTIAL. A stored
	 * name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, for refreshPlaylistView, plus the
	 * playlist's state and current index. Nothing is written while the layout manager is missing.
	 */
	private void savePlaybackState()
	{
		// Save the list view position in persistent storage
		if (layoutManager != null)
		{
			int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompleteItem == RecyclerView.NO_POSITION)
				firstCompleteItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompleteItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist, whether or not it is playing.
	 * updatePlayerUi and AudioServiceReceiver do nothing while this is false.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer there is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; a device whose phone type is NONE does
	 * not.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the request is only remembered; onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.refreshInProgress = false;
		}
		else
		{
			this.refreshInProgress = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		this.refreshInProgress = false;
	}

	/**
	 * Refreshes title, time and buttons from the service, but only while it holds this screen's
	 * playlist. The title is read from the service only when trackTitleView is null, which
	 * playTrack and onStop arrange. The progress runnable is removed before it is reposted so a
	 * single copy runs.
	 */
	private void updatePlayerUi()
	{
		if (!(audioService != null && isPlayingPlaylist()))
			return;
		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int seekPosition = audioService.getPosition();
			setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null)
			{
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Publishes this playlist through the manager's static setter first, because the save intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.SAVE", null, this, Radio195557_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195557_playlist.json");
		Radio195557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track position as its item id, which onContextItemSelected reads back,
	 * and its group id as the action. Track info needs a non-null track, and the ringtone entry
	 * also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasCellularPhone())
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195557_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On return from the settings screen, a granted permission resumes the parked ringtone
	 * request, which may still have to ask for storage permission; otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or index 0 when there
	 * is no playlist. Pause and stop send the matching service actions.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", selectedIndex);
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svc);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service when it holds this playlist. Otherwise they
			// move only the local cursor and redraw the list.
			if (isPlayingPlaylist())
			{
				Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(svc);
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(svc);
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle, reading the current mode the way
			// getPlaybackMode resolves it.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
			// starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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

	/**
	 * The item id is the track position and the group is the action. A case that breaks out
	 * without acting, such as a disabled ringtone option, still reports the item as handled
	 * through the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Opens the progress dialog with the track parked; onPrepareDialog then starts the
			// matching info fetch.
			case GROUP_DETAILS:
			{
				if (playlist != null)
				{
					AudioItem selectedTrack = playlist.getItem(position);
					if (selectedTrack != null)
					{
						selectedTrack.type.isLiveStream();
						pendingTrackItem = selectedTrack;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				return true;
			}
			case GROUP_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// With write-settings access the ringtone path goes straight on to the storage
					// check; otherwise the settings screen is offered first. The notification and
					// alarm cases below follow the same steps.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(GROUP_RINGTONE, position);
						return true;
					}
					requestWriteSettingsPermission(GROUP_RINGTONE, position);
					return true;
				}
			} break;
			case GROUP_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(GROUP_NOTIFICATION, position);
						return true;
					}
					requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
					return true;
				}
			} break;
			case GROUP_ALARM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(GROUP_ALARM, position);
						return true;
					}
					requestWriteSettingsPermission(GROUP_ALARM, position);
					return true;
				}
			} break;
			case GROUP_SHARE:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null)
						{
							// When the description is empty, the station name is shared instead.
							String nowPlayingText = describeTrack(selectedTrack);
							String sharedText = nowPlayingText.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
			} break;
			case 11: // Download the track and play it when it is cached
			{
				if (playlist != null)
				{
					AudioItem selectedTrack = playlist.getItem(position);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream())
					{
						// Separate request codes keep this PendingIntent apart from the load one
						// and from earlier ones, since PendingIntents that differ only in extras
						// would otherwise match.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedTrack.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195557_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}
						// The load intent for the saved playlist file travels inside the play
						// intent as a PendingIntent.
						Intent loadIntent = Radio195557_PlaylistManager.createLoadIntent(this, "Radio195557_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download directly together with
						// autoplayIntent; otherwise the same request goes out as a DOWNLOAD start
						// intent.
						if (cacheService != null)
						{
							cacheService.download(selectedTrack.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} break;
			case 12: // Download the track
			{
				if (playlist != null)
				{
					AudioItem selectedTrack = playlist.getItem(position);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(selectedTrack.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
						downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
			} break;
			// Cancelling needs a bound cache service; without one the choice is still reported as
			// handled.
			case 13: // Cancel the download
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedTrack = playlist.getItem(position);
					if (selectedTrack != null)
					{
						cacheService.cancelDownload(selectedTrack.uri);
						return true;
					}
				}
			} break;
			// Both ids start the selected track, as tapping the row would.
			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: // Pause the current track
			{
				// Pause and stop act only when the selected row is the current track of the
				// service's copy of this playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
			} break;
			case 17: // Stop the current track
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
			} break;
			case 18: // Remove the cached file, stopping the track first if it is playing
			{
				if (audioService != null && playlist != null)
				{
					boolean removed = false;
					// If this track is the service's current one, playback stops first, then its
					// cache progress is reset to 0 when a cache service is bound. The list redraws
					// when either step ran.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						removed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						removed = true;
					}
					if (removed)
					{
						RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			} break;
			// Deletes through the bound cache service, or through a DELETE start intent when it is
			// not bound.
			case 19: // Delete the cached file
			{
				if (playlist != null)
				{
					AudioItem selectedTrack = playlist.getItem(position);
					if (selectedTrack != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(selectedTrack.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
						startService(deleteIntent);
						return true;
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and the list and restores track-info and refresh state from a saved
	 * bundle. It then starts loading or expanding the playlist, or, when the manager is already
	 * busy, only restores the refresh flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195557_activity_title);

		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null)
		{
			v.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			v.setInflatedId(View.NO_ID);
			View inflated = v.inflate();
			if (inflated == null)
			{
				v.setVisibility(View.GONE);
			}
		}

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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean shouldGetInfo;
		if (savedInstanceState != null)
		{
			// A saved pending info track means a fetch was interrupted, so it counts like a
			// showing dialog.
			shouldGetInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = shouldGetInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				shouldGetInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			shouldGetInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so a recreated activity does not
		// auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager service is already loading or expanding, no new request starts; its
		// broadcast will deliver the playlist.
		if (!Radio195557_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195557_track_types, R.array.Radio195557_track_files);
			if (playlistExpandable)
			{
				// Load the playlist
				needRefreshAction = true;
				// The one-day age limit applies normally; 0 is passed while track info is showing
				// or being fetched.
				loadPlaylist(!showingTrackInfo && !shouldGetInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else
			{
				// Resources that need no expanding become a playlist here directly, with the
				// stored shuffle mode and repeat off, and are shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio195557/radio_playlist_586937_236164_195557";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio195557_track_files,
						R.array.Radio195557_track_titles, R.array.Radio195557_track_descriptions,
						R.array.Radio195557_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195557_track_types, R.array.Radio195557_track_files);
			}
			if (Radio195557_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The OK button and a cancel both clear showingTrackInfo, so later prepare calls skip
			// the dialog.
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case TRACK_INFO_PROGRESS_DIALOG_ID:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops a running fetch and removes the dialog instance, so the next
				// showDialog builds and prepares a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item becomes a permanent action with its icon, or is removed. The refresh item
	 * stays only when needRefreshAction is set, and a spinner request made earlier is replayed
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch and drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items report unhandled, so the base class also receives them after the mode
	 * changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.refresh:
			{
				// The list position is saved before the playlist is rebuilt.
				savePlaybackState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			case R.id.share:
			{
				// Share text comes from the service's now-playing text plus a shareable uri when
				// it has a current track. Otherwise it comes from this playlist's current item,
				// and failing that from the station name. A now-playing text equal to no_track is
				// not used.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = describeTrack(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				isHandled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
				isHandled = true;
				break;
			default:
				isHandled = false;
				break;
		}

		if (!isHandled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configurationChanging = false;
	}

	/**
	 * The info dialog shows each section only when its text is non-empty and does nothing once
	 * showingTrackInfo is false. The progress dialog starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
		{
			// Live streams query stream info unless the uri matches lastBadHtml. Assets are read
			// through a file descriptor under the playlist folder, and any other track is fetched
			// remotely. All three report through showTrackInfo.
			final AudioItem track = pendingTrackItem;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					if (hasNewHtml(track.uri))
					{
						pendingTrackItem = track;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(track, info);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, StreamInfo.empty());
					return;
				}
				pendingTrackItem = track;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(track, info);
					}
				};
				if (track.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String assetPath = track.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						// Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
						// folder opens the uri as it is.
						String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ex)
					{
						// An unreadable asset still shows the dialog, with empty stream info.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(track, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{track.uri});
				return;
			}
			// With no pending track the progress dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The parked request is cleared after every outcome, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case GROUP_RINGTONE:
			{
				// An empty result array, as delivered when the request is interrupted, counts as
				// denied. pendingTrackIndex is passed on as the track position.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides: EXPANDED expands
	 * again, SAVED reloads with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio195557_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Flags that a configuration change is under way.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * These keys mirror the reads in onCreate. The scroll offset is captured only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services and registers the three receivers. Each step is guarded,
	 * so a repeated onStart without onStop does not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The stored player type is read again on every start.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player-type
			// extra travel with the bind intent.
			Intent playerIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then releases what
	 * onStart acquired. Clearing trackTitleView makes the next updatePlayerUi reload the title,
	 * and the blink stops with the time text left visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio195557_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);

		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (blinkHelper != null)
		{
			blinkHelper.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}

	/**
	 * A swatch background of -1 leaves the controls bar unchanged. The text color goes through
	 * applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColorFromSwatch, int textColorFromSwatch)
	{
		if (bgColorFromSwatch != -1)
		{
			toolbarColor = bgColorFromSwatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColorFromSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts while the activity is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager service's outcomes while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the old one, in which case the service then receives the new object.
				boolean playerWasStopped = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist takes the stored repeat and shuffle modes, is synced with the
				// service and shown, and is then saved back.
				String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio195557_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playerWasStopped)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					// Synchronize the blinker state
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
				return;
			}
			if ("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so one is rebuilt from the resources.
				startPlaylistExpand();
				return;
			}
			if ("com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playerWasStopped = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// An expanded playlist starts with repeat off. Saving is left to the manager,
				// which was asked to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio195557_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (playerWasStopped)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only an ERROR broadcast with an ERROR_EXPANDING status changes anything here, by
			// stopping the refresh spinner. A status name that is not a PlaylistStatus constant
			// makes valueOf throw.
			if (!"com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Copies the player's broadcasts into the controls, ignoring them unless the service holds
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Ignore events unless this activity's playlist is playing
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show the pause button and stop the blink. Stopped resets
				// the time and clears the title, and Paused shows play and starts blinking. The
				// list redraws after any state change.
				switch (AudioService.PlaybackState.valueOf(status))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A title equal to no_track is kept; any other title is cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					default:
						break;
				}
				RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
					return;
				}
				int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text from a stopped player is blanked while
				// the current title differs from no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
				return;
			}
			// Track changes need nothing here; an error shows its message as the title.
			if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache state of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by whoever creates the task, before execute; doInBackground reads the activity's
		 * playlist and services from the worker thread.
		 */
		Radio195557 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean differencesFound = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// While another playlist is playing, AudioItem.empty() stands in for the
					// current item, so no row counts as current.
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrackItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					differencesFound = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String trackUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentTrackItem);
						if (activity.cacheService.hasItem(trackUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
							// A downloaded flag whose file is gone is cleared. A DOWNLOADED state
							// without the flag becomes the flag when the file exists, or NONE when
							// it does not.
							if (cacheItem.downloaded)
							{
								// A cached flag is dropped when the file is gone.
								if (!activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(trackUri, false);
									differencesFound = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(trackUri, true);
								}
								else
								{
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
								differencesFound = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are enqueued again only when NetworkState allows
							// downloads and the item is downloadable and not live. A row still
							// marked playing or streaming that is not the player's current item
							// becomes STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.enqueueDownload(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !isCurrentItem))
							{
								activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
								differencesFound = true;
							}
						}
						// The player's current row takes its state from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused, and no change when neither.
						if (isPlayingPlaylist && isCurrentItem)
						{
							CacheItem.CacheState playerCacheState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									playerCacheState = CacheItem.CacheState.STREAMING;
								else
									playerCacheState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								playerCacheState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(trackUri, playerCacheState);
							differencesFound = true;
						}
					}
				}
				else // No playing item
				{
					// Without a player only the downloaded flag is reconciled, with the same rules
					// as above.
					int count = activity.playlist.size();
					differencesFound = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String trackUri = item.uri;
						if (activity.cacheService.hasItem(trackUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
							if (cacheItem.downloaded)
							{
								if (activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.cacheService.setDownloaded(trackUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(trackUri, true);
								}
								else
								{
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
							}
							differencesFound = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(differencesFound);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean differencesFound)
		{
			// A cancelled task, or one that found no differences, leaves the list as it is.
			if (!isCancelled() && differencesFound && activity.playlistView != null)
			{
				RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			}
		}
	}
}
