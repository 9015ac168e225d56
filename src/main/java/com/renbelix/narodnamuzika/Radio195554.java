/*
 * A radio station list screen that shows a playlist in a RecyclerView and controls playback
 * through a bound AudioService, with AudioCacheService used for downloads and cache state. The
 * playlist is either built directly from resource arrays or obtained through
 * Radio195554_PlaylistManager, which loads, expands and saves a JSON file and reports back by
 * local broadcast to PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers, and onStop undoes all of it; when the player connects, the activity reconciles its
 * playlist with the service's playlist and handles any pending auto-play. Row context menus start
 * the track-info flow, in which showDialog(DIALOG_GETTING_TRACK_INFO) leads onPrepareDialog to
 * start a task whose result reaches showTrackInfo and then DIALOG_TRACK_INFO. The same menus start
 * the ringtone flow, which checks write-settings access, then the storage permission, then calls
 * setRingtone.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the control buttons through onClick, and row taps and row context menus
 * through the PlaylistAdapter callbacks, which onCreate wires by passing this activity to the
 * adapter as both listeners.
 */
public class Radio195554 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/** Displays information about the selected track. */
	private static final int DIALOG_TRACK_INFO = 2;

	/** Displays a progress dialog while we discover the remote file's metadata. */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Values 1 to 3 serve both as runtime-permission request codes and as pendingRequestCode, so
	 * onRequestPermissionsResult and the immediate branch of requestStoragePermission can map them
	 * to a RingtoneManager type; they share no namespace with the dialog ids above.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult before the
	 * stored pending request is resumed.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Maximum playlist file age passed to loadPlaylist: 24 h × 60 min × 60 s × 1000 ms =
	 * 86,400,000 ms, so a saved playlist up to a day old is reused, while a threshold of 0 reloads
	 * it at once.
	 */
	private static final long ONE_DAY_THRESHOLD = 86400000L;

	private static boolean enabledByDefault = true;

	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Toolbar
	private int toolbarColor;

	/**
	 * Last text written to the track title view, kept so it survives recreation and so state
	 * broadcasts can tell whether the title is currently the no_track string.
	 */
	private String statusText;

	// Service
	private AudioService audioService;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;

	// Cache service
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; every cache operation checks it and otherwise falls
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so a background cache sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask metadataTask;
	private View trackInfoView;

	/**
	 * The track-info fields are filled by showTrackInfo, read by onPrepareDialog to build the
	 * dialog, and saved and restored with the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track whose info is being retrieved
	AudioItem gettingTrackInfo;

	// Asynchronous state
	TrackInfoTask getTrackInfoTask;

	/**
	 * Holds the value last reported by a StreamInfoTask error; isNewHtml compares against it so a
	 * stream URI that just failed is not fetched again. It is volatile so writes made from the
	 * task listener are visible where it is read.
	 */
	volatile String lastBadHtml;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected or refreshAdapter starts track 0 once both the service and the
	 * playlist exist, and then clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean activityPaused;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * then expands the refresh item. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept at all; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be shown; cleared by its OK and cancel handlers and
	 * saved so onCreate can reload the playlist at once instead of waiting a day.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoader serviceSession;

	// UI
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate asks StationNames for the default index; used for the fallback share text.
	 */
	int stationIndex = -1;
	/**
	 * -1 in both fields means no ringtone request is waiting; they hold the request across the
	 * permission dialog and the write-settings screen so the result handlers can finish it.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Defaults used until applyToolbarColors replaces them from the toolbar theme or the palette
	 * swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;

	/**
	 * serviceBinding blocks a second bindService while one is in flight; onStop resets both flags
	 * so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Preferences
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareIconVisible = true;

	// Progress indicator
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posts made from task callbacks run on the activity's thread,
	 * where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Row to auto-play, taken from the launch intent's "AutoPlayTrack" extra only on a fresh
	 * start; -1 means none. It is used once by onServiceConnected or refreshAdapter and then
	 * reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the playback service; on connect it syncs the UI, shares one playlist instance
	 * with the service and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service rather than the service itself, so the
			// result can be null if that reference no longer holds it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updatePlaybackUi();
			// A connection made while this playlist is paused restarts the time blink that onStop
			// turned off.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist that is the same as ours, the activity
				// adopts the service's instance so both see one cursor and state. If the service
				// holds none, ours is handed over. A different, non-empty service playlist is left
				// untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isAutoStartEnabled());
						isAutoStartEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				// An explicit auto-play row wins over autoPlayPending, and the early return keeps
				// track 0 from being started as well.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; records the service and prepares its cache files when it
	 * connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file name is set first, then the activity-specific cache file name
			// is passed to mergeAndDeleteCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195554_cache.dat");
			isAutoStartEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops the session object with the service, so nothing keeps using a disconnected
			// cache.
			serviceSession = null;
			isAutoStartEnabled();
		}
	};

	/**
	 * Each tick run by BlinkTimer flips the elapsed-time view between visible and invisible;
	 * stopBlinking restores VISIBLE once it stops the timer.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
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
	 * Polls the service position once a second while it plays and reposts itself, so the chain
	 * ends on its own when playback stops or pauses.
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
					// A position of -1 means the service has no position, so "0:00" is shown
					// instead of a formatted time.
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
						// The next tick is posted on the seek bar when one exists, and otherwise
						// on the time view.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					isTimeDisplayEnabled();
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Fixed feature switches of this activity
	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isDownloadEnabled()
	{
		return false;
	}

	/**
	 * With auto-start off, every setAutoStart call that is given this value passes false.
	 */
	private static boolean isAutoStartEnabled()
	{
		return false;
	}

	/**
	 * Builds the share sentence for a track: the title with album, artist and year in parentheses
	 * (each only if non-empty), then a shareable URI. For example, title "Song", no album, artist
	 * "A" and year "1999" give "Song (A, 1999)". With no title only the URI is used. The result is
	 * always wrapped in the listening_to string, even when the message is empty.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String message = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				// The separators depend on which field comes first, so that no leading comma
				// appears: album opens the list if present, otherwise artist, otherwise year.
				if (hasAlbum || hasArtist || hasYear)
				{
					message = trackTitle + " (";
					if (hasAlbum)
					{
						message += trackAlbum;
						if (hasArtist)
						{
							message += ", " + trackArtist;
						}
						if (hasYear)
						{
							message += ", " + trackYear;
						}
					}
					else
					{
						if (hasArtist)
						{
							message += trackArtist;
							if (hasYear)
							{
								message += ", " + trackYear;
							}
						}
						else
						{
							if (hasYear)
							{
								message += trackYear;
							}
						}
					}
					message += ")";
				}
				else
				{
					message += trackTitle;
				}
				if (audioItem.hasShareableUri())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					message = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * First stores the request as pending, then either asks for WRITE_EXTERNAL_STORAGE (after a
	 * rationale dialog when the system advises one) or, if it is already granted, sets the sound
	 * immediately and clears the pending fields.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code is used as the request code so
									// onRequestPermissionsResult can map it back to a ringtone
									// type.
									ActivityCompat.requestPermissions(
										Radio195554.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this, new String[]
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Maps the request code to a RingtoneManager type; an unrecognised code sets nothing,
			// but the pending fields are still cleared below.
			int type = RingtoneManager.TYPE_RINGTONE;
			// Perform the request now
			switch (requestCode)
			{
			case REQUEST_RINGTONE:
				type = RingtoneManager.TYPE_RINGTONE;
				setRingtone(trackIndex, type);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(trackIndex, type);
				break;
			case REQUEST_ALARM_SOUND:
				type = RingtoneManager.TYPE_ALARM;
				setRingtone(trackIndex, type);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * threshold milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long threshold)
	{
		Intent intent = new Intent(
			"com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.LOAD",
			null, this, Radio195554_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio195554_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
		startService(intent);
	}

	/**
	 * Clears the fetch state immediately, then posts the dialog work to the handler because it is
	 * called from task callbacks. The post removes the progress dialog, fills the track-info
	 * fields and shows DIALOG_TRACK_INFO, whose contents onPrepareDialog fills in.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
	{
		getTrackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Stream details are used only when info is non-null and is not the same
					// instance that StreamInfo.empty() returns.
					boolean hasCurrent = (info != null && info != StreamInfo.empty());
					String separator = System.getProperty("line.separator");
					if (hasCurrent)
					{
						// For a live stream with a current song, the title becomes the item title,
						// two line breaks, then the song title, for example "Station", blank line,
						// "Artist - Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ?
							audioItem.title + separator + separator + info.getSongTitle() :
							audioItem.title;
					}
					else
						trackInfoTitle = audioItem.title;
					// The stream block has five lines: online or offline (any non-zero status
					// counts as online), current and unique listeners, peak, maximum and bitrate.
					// It is left empty without stream info, so that section is hidden.
					String shoutcast = hasCurrent ? getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
						getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
						getString(R.string.metadata_bitrate, info.bitrate) : "";
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so onPrepareDialog hides those rows and
					// shows nothing from a previous track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * the same instance, then stores the enum name under PLAYLIST_MODE, where getPlaylistMode and
	 * later playlist loads read it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is told through setRepeatMode and the activity's playlist field is set directly.
	 * The name stored under REPEAT_MODE is reapplied when a PLAYLIST_LOADED broadcast arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share okListener, so the listener's switch on which tells OK from Cancel, while
	 * cancelListener covers the back key.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(R.string.ok, okListener)
			.setNegativeButton(R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play or pause. playing is forced to false unless the service holds this
	 * playlist, so another screen's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * whether the file exists at the cache service's path for that name.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for any non-null value that differs from the last one recorded by a StreamInfoTask
	 * error. For example, after a failure on a stream URI, asking for info on that same URI shows
	 * empty stream info instead of fetching again.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}
		return false;
	}

	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		// Remember these parameters until the user says yes or no and we call "onActivityResult"
		// (or "onCancel" if he just backs out of the dialog).  Then we'll try to perform the operation
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;
		// OK opens the system write-settings screen for this package, and onActivityResult
		// continues the request if access was granted.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/** Hands the newly loaded playlist to the playback service, keeping its current track. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Only when the service holds a different instance from ours does the current
				// track need carrying over. If its playlist is not the same playlist as the new
				// one, the method returns without handing anything to the service.
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only if it points at the item
					// the service is playing. Otherwise the new list is searched by item, then by
					// URI, and -1 results if neither matches.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the new list renders the right play,
				// pause or stop row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is created lazily and reused, with its text replaced on each call; empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A swatch of -1 means no palette colour, so the text colour of the toolbar theme is used. If
	 * that theme cannot be resolved either, themeColor keeps its previous value. The accent colour
	 * is then derived from it, and the play, pause, stop, title and time views are tinted.
	 */
	private void applyToolbarColors(int swatchMain)
	{
		if (swatchMain == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context themeContext = ThemeUtils.getThemedContext(this, theme);
				this.themeColor = ThemeUtils.getTextColor(themeContext);
			}
		}
		else
			this.themeColor = swatchMain;
		themeAccentColor = themeColor;

		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context themeContext = ThemeUtils.getThemedContext(this, theme);
			themeAccentColor = ThemeUtils.getAccentColor(themeContext,
				themeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(themeColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Directs the act of setting a file as the ringtone, notifications or alarm sound
	 * by starting the service that does the work in background.
	 * Note:  Do not call this without checking permissions first!
	 *
	 * @param trackIndex The position in the list of the track corresponding to the clicked menu item.
	 * @param ringtoneType The type of sound file to set.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String externalState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalState))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);
		}
		if (item == null)
		{
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Looks the view up lazily; onStop clears only trackTitleView, so this reference lasts for the
	 * life of the activity.
	 */
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * Sets the playlist cursor first, then sends the play action with the index to the service.
	 * Without a service or a valid adapter item, only the cursor moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the service's
			// now-playing text again, since it sets the title only when this reference is null.
			trackTitleView = null;
			// If the service is not yet bound, the play intent itself is used to bind, and
			// onServiceConnected updates the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view is missing, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Gives the display name used in the error toasts; any type other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String sendAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist description with the expander, stores it as the manager's current
	 * playlist, then asks the manager to fill it from the four resource arrays and save the
	 * result. The refresh spinner shown here is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio195554_PlaylistManager.class);
		// The expander is given the same path and modes that onCreate uses for non-expandable
		// playlists, with repeat reset to OFF.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195554/radio_playlist_586937_236164_195554";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio195554_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio195554_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio195554_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio195554_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio195554_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio195554_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the list scroll saved by savePlaybackPosition and runs any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_radio195554));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is this activity's private file, separate from the getPrefs file that
		// holds the playback modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int mRecyclerViewPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(mRecyclerViewPosition);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Check if this music is being played
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on another playlist,
				// so it does not replace playback that is running or paused on this list.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(autoPlayTrack);
				// The requested row is consumed even when the condition blocks playback, so a
				// later refresh does not start it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	/**
	 * The named file keeps the shuffle and repeat modes apart from the per-activity list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved PLAYLIST_MODE name, then the activity's playlist, then the
	 * service, then SEQUENTIAL. valueOf throws if a stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * NO_POSITION occurs when no row is fully visible, and is stored as 0.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", position);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Means only that the service holds the same playlist, not that anything is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing before the time view has been looked up, so the timer keeps running until one
	 * exists.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && timeCurrentView != null)
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Write-settings access exists below Android M, so this returns true there and asks
		// Settings.System.canWrite otherwise.
		boolean isAndroidM = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		boolean canWrite = true;
		if (isAndroidM)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts
		// as no phone service.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
			return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the flag makes onCreateOptionsMenu expand the refresh action
		// later.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. It shows the title, position and button
	 * state, and restarts the once-per-second progress polling.
	 */
	private void updatePlaybackUi()
	{
		if (audioService == null || !isPlayingThisPlaylist())
			return;
		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			if (position != -1)
				setCurrentTimeText(TimeFormatter.format(position));
			else
				setCurrentTimeText("0:00");
			if (audioService.isPlaying() && timeCurrentView != null)
			{
				// Removing pending callbacks first keeps a single progressRunnable chain running,
				// rather than one per call.
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
		else
			setCurrentTimeText("0:00");
		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	private void savePlaylist()
	{
		// The playlist is passed through the manager's static current-playlist slot before the
		// SAVE service starts, since the intent carries only the file name.
		Intent intent = new Intent(
			"com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.SAVE", null, this,
			Radio195554_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195554_playlist.json");
		Radio195554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids choose the action in onContextItemSelected: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm and 4 share. The item id carries the row position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		int resId = R.string.Radio195554_activity_title;
		return getString(resId);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, the stored request continues into the
		// storage-permission step only if access was granted and both pending fields are set;
		// otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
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
	 * Play sends the current playlist index (0 without a playlist), pause and stop send service
	 * actions, and previous and next either go through the service or move the local cursor. The
	 * shuffle and repeat indicators change modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// If the service is playing another list, previous and next move only this playlist's
			// cursor and redraw the rows, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for example one tap on
			// OFF selects ONE_TRACK.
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
			}
		}
	}

	/**
	 * Reads the action from the group id and the row position from the item id set in
	 * onCreateItemContextMenu; an item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem = null;
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId)
		{
		case 1:
			// Ringtone
			if (ringtoneAllowed)
			{
				// Write-settings access is confirmed before the storage permission, because
				// requestWriteSettingsPermission's result path in onActivityResult calls
				// requestStoragePermission afterwards.
				if (canWriteSettings())
					requestStoragePermission(REQUEST_RINGTONE, itemId);
				else
					requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
			}
			break;
		case 2:
			// Notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestStoragePermission(REQUEST_NOTIFICATION_SOUND, itemId);
				else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
			}
			break;
		case 3:
			// Alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestStoragePermission(REQUEST_ALARM_SOUND, itemId);
				else
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
			}
			break;
		case 4:
			// Share
			if (shareAllowed)
			{
				String message = "";
				Intent sendIntent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						message = describeTrack(audioItem);
						// If the described message is empty, the station name is used as the share
						// text.
						if (message.length() == 0)
							message = getString(R.string.listening_to,
								StationNames.getName(this, stationIndex));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						int messageId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		case 6:
			// Track info
			if (playlist != null)
			{
				audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// Setting the item before showDialog is what makes onPrepareDialog start the
					// fetch for it.
					gettingTrackInfo = audioItem;
					// Show the "getting track info" dialog box
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null)
			{
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, so it does
					// not match an earlier one built from the same intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// Create a pending intent for playback
					Intent playIntent =
						new Intent(
							"com.renbelix.narodnamuzika.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
					// The play intent carries the playlist id, the manager prefix, the title and a
					// pending load intent, so the service has them when the cache service fires it
					// after the download completes.
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
						Radio195554_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					// Create a pending intent for loading the playlist
					Intent loadIntent =
						Radio195554_PlaylistManager.createLoadIntent(this, "Radio195554_playlist.json");
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent =
						PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null)
					{
						// A bound cache service downloads directly; otherwise the download is
						// started by intent with AUTOPLAY set and the play intent attached.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						else
						{
							// Start the audio file cache service
							Intent downloadIntent =
								new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						sendAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					else
					{
						// Somehow couldn't create the pending intent
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null)
			{
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
						audioCacheService.enqueueDownload(audioItem.uri);
					else
					{
						// Start the audio file cache service
						Intent intent =
							new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null)
			{
				audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14:
		case 15:
			// Play
			playTrack(itemId);
			sendAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null)
			{
				// Pause and stop act only when the service holds this playlist and the row is
				// playable, so a menu on one list cannot stop another list's playback.
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
				if (trackIsCurrent)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent =
						new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null)
			{
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
				if (trackIsCurrent)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent =
						new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// Resume from start
			if (audioService != null && playlist != null)
			{
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
				boolean clearedPlayback = false;
				if (trackIsCurrent)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					// For the current track, playback is stopped and the stored progress reset to
					// 0; for any other track only the progress is reset, which requires the cache
					// service. The rows are redrawn only if something was cleared.
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress(
							playlist.getUri(itemId),
							0);
					clearedPlayback = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							playlist.getUri(itemId),
							0);
						clearedPlayback = true;
					}
				}
				if (clearedPlayback)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete download
			if (playlist != null)
			{
				audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else
					{
						// Start the audio file cache service
						Intent intent =
							new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the auto-play extra, and then
	 * obtains a playlist, either by loading or expanding it through the manager or by building it
	 * from resources on the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195554_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
			{
			// The stub is replaced by the radio controls layout; if inflation returns null the
			// stub is hidden.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set up the tracks list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Restore state
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as restoring track info, so the playlist reload
			// below uses a threshold of 0.
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Check for AutoPlayTrack parameter
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Get the default playlist for the location
		if (!Radio195554_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio195554_track_types, R.array.Radio195554_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload right away when track info is being restored
				long threshold = !showingTrackInfo && !restoringTrackInfo ?
					ONE_DAY_THRESHOLD :
					0;
				loadPlaylist(threshold);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown immediately, without any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195554/radio_playlist_586937_236164_195554";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Radio195554_track_files,
					R.array.Radio195554_track_titles,
					R.array.Radio195554_track_descriptions,
					R.array.Radio195554_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these here; after recreation the saved values from
				// the bundle are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195554_track_types, R.array.Radio195554_track_files);
			}
			if (Radio195554_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarColors to take colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Track info is a view-based alert whose OK and cancel both clear showingTrackInfo. The
	 * progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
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
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (getTrackInfoTask != null)
						{
							getTrackInfoTask.cancel(true);
							getTrackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Share stays in the menu only when its icon is enabled, and refresh only for expandable
	 * playlists. A spinner requested earlier is started now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareIconVisible)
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
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled so its callback does not post a dialog for a destroyed activity.
		if (getTrackInfoTask != null)
		{
			getTrackInfoTask.cancel(true);
			getTrackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items set handled to false after changing the mode, so the superclass also
	 * receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			savePlaybackPosition();
			expandPlaylist();
			sendAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.share:
		{
			String message = "";
			// Share prefers the service's now-playing text plus a shareable URI, then the
			// playlist's current item, then the station name. A now-playing text equal to no_track
			// is not used.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				message = describeTrack(currentItem);
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to,
					StationNames.getName(this, stationIndex));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		default:
		{
			handled = false;
			break;
		}
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll and current track each time the activity leaves the foreground, so
		// refreshAdapter can restore them.
		savePlaybackPosition();
		activityPaused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section appears only if its text is non-empty, so the fields cleared by
			// showTrackInfo hide their heading, divider and text.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Display the title, or that there isn't one
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				// Display the artist, if there is one
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				// Display the album, if there is one
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				// Display the year, if there is one
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				// Display the shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				// Display the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content; it uses the offset saved by onSaveInstanceState.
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
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfo;
			// With no item there is nothing to fetch, so removal of the dialog is posted to run
			// after this prepare call returns.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			// Otherwise discover the track info
			if (item.type.isLiveStream())
			{
				// For a stream whose URI last failed, empty stream info is shown straight away;
				// otherwise a StreamInfoTask fetches it and records failures in lastBadHtml.
				if (isNewHtml(item.uri))
				{
					gettingTrackInfo = item;
					StreamInfoTask streamTask = new StreamInfoTask(new Downloader.DownloadListener()
					{
						@Override
						public void onError(String html, int code)
						{
							if (isNewHtml(html))
								lastBadHtml = html;
						}

						@Override
						public void onResult(StreamInfo trackInfo)
						{
							showTrackInfo(item, trackInfo);
						}
					});
					getTrackInfoTask = streamTask;
					streamTask.execute(new String[] { item.uri });
					return;
				}
				showTrackInfo(item, StreamInfo.empty());
				return;
			}
			gettingTrackInfo = item;
			TrackInfoTask.Listener infoArrivedCallback = new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(StreamInfo info)
				{
					showTrackInfo(item, info);
				}
			};
			// Assets are read through a file descriptor at the playlist folder plus the URI, for
			// example folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or missing
			// folder uses the URI alone.
			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(infoArrivedCallback);
				getTrackInfoTask = assetTask;
				try
				{
					String name = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					return;
				}
				catch (IOException e)
				{
					// If the asset cannot be opened, the fetch state is cleared and only the
					// progress dialog is removed, so no info dialog appears.
					e.printStackTrace();
					getTrackInfoTask = null;
					gettingTrackInfo = null;
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					return;
				}
			}
			// Any other item is treated as a remote file whose metadata RemoteInfoTask reads from
			// its URI.
			RemoteInfoTask remoteTask = new RemoteInfoTask(infoArrivedCallback);
			getTrackInfoTask = remoteTask;
			remoteTask.execute(new String[] { item.uri });
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int type = RingtoneManager.TYPE_RINGTONE;
		// The row comes from pendingTrackIndex set before the request, and both pending fields are
		// cleared whatever the result.
		switch (requestCode)
		{
		case REQUEST_RINGTONE:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_RINGTONE;
				setRingtone(pendingTrackIndex, type);
			}
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(pendingTrackIndex, type);
			}
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_ALARM;
				setRingtone(pendingTrackIndex, type);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After returning to the activity, a playlist that is only expanded is expanded again and
		// a saved one is reloaded if older than a day; other states change nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio195554_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY_THRESHOLD);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the activity as paused when it is retained across a configuration change.
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves everything onCreate reads back, including the live scroll offset of the info
		// dialog, so the dialog and title can be rebuilt after recreation.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Preserve the dialog scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save the status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the playback service with a START intent and the cache service,
	 * registers the three local receivers, then refreshes the playback UI.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so that a bind still pending from playTrack or an earlier start
		// is not repeated.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter(
				"com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			iFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			// DEFAULT intent category is required to receive broadcast
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter(
				"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			// DEFAULT intent category is required to receive broadcast
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter(
				"com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.ERROR");
			// DEFAULT intent category is required to receive broadcast
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio195554_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinding and unregistering undo onStart; the flags are reset so the next onStart binds
		// and registers again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		// Views cached by reference are dropped so they are looked up again, and the progress
		// chain on the time view is removed.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		stopBlinking();
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int palette, int accent)
	{
		// A palette of -1 leaves the controls background unchanged; the accent is passed to
		// applyToolbarColors in either case.
		if (palette != -1)
		{
			toolbarColor = palette;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(accent);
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
	 * Applies the manager's results: a loaded or expanded playlist replaces ours and is synced to
	 * the service, a missing saved file triggers expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updatePlaybackService = false;
				// Checked before the playlist is replaced, so the service receives the new list
				// only if it had none or held this same playlist.
				if (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updatePlaybackService = true;
				}
				String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				// A loaded playlist gets the saved repeat mode (OFF if none) and the shuffle mode
				// from getPlaylistMode, and is then saved again.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195554_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (updatePlaybackService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isDownloadEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isAutoStartEnabled();
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updatePlaybackService = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updatePlaybackService = true;
				}
				// An expanded playlist starts with repeat OFF instead of the saved mode, and is
				// not saved here because the expand request already asked the manager to save it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195554_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updatePlaybackService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoStartEnabled();
				}
				hideRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// valueOf throws if the status name matches no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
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
			isAutoStartEnabled();
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist, updating the
	 * title, buttons, elapsed time and blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or does not name a PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
					{
					case Preparing:
						// Starting to stream a new file
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							setTrackTitle("");
							}
						break;
					case Playing:
						isDownloadEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
				// Every state change redraws the rows so the playing, paused or stopped marker
				// moves with it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
					{
					int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				else
					{
					isTimeDisplayEnabled();
					int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a real text that arrives while the service is
				// stopped is blanked, unless the title already reads no_track.
				if (text != null && text.length() != 0)
					{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
						text = "";
						}
					}
				else
					{
					text = getString(R.string.no_track);
					}
				setTrackTitle(text);
				return;
			}
			if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				return;
			if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
				{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
				}
		}
	}

	/**
	 * Runs off the UI thread to reconcile the cache service's records with the files on disk and
	 * with the current playback, and returns whether any row needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195554 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean refreshNeeded = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The current item is taken from the service only if it holds this playlist;
					// otherwise an empty item stands in.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A record marked downloaded whose file is gone is unmarked. A record
							// in the DOWNLOADED state without the flag gets the flag if the file
							// exists, and is reset to NONE if it does not.
							if (cacheItem.downloaded)
							{
								if (!activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									refreshNeeded = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// The state must be reversed!
								if (activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(fromUri, true);
								else
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								refreshNeeded = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued download is enqueued again while downloads are allowed,
							// but only for downloadable, non-stream items.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								// If the download was queued while offline, enqueue it
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.enqueueDownload(audioItem.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								&& (!playingThisPlaylist || !isCurrent))
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								refreshNeeded = true;
							}
						}
						if (playingThisPlaylist && isCurrent)
						{
							CacheItem.CacheState playState;
							// The current item is marked STREAMING, PLAYING or PAUSED; a current
							// item that is stopped keeps its record unchanged.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									playState = CacheItem.CacheState.STREAMING;
								else
									playState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(fromUri, playState);
							refreshNeeded = true;
						}
					}
				}
				else
				{
					// Without a playback service, only the downloaded-file checks run and no play
					// states are touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded)
							{
								if (activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(fromUri, true);
								else
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							refreshNeeded = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshNeeded = (Boolean)result;
			// The rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && refreshNeeded && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
