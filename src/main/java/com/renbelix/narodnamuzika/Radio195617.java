/*
 * Drives a radio playlist screen: it shows tracks in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and sends play, pause, stop and other commands to
 * them as intents. The playlist is either built locally from resource arrays in onCreate or
 * obtained from Radio195617_PlaylistManager, which loads, expands and saves it in the background
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. When the service
 * already holds the same tracks, the activity adopts the service's Playlist object, so both share
 * one current index and playback state. Playback changes reach the screen through
 * AudioServiceReceiver broadcasts and a one-second progress poll. Track info, ringtone setting and
 * sharing start from the row context menu and run through dialogs, permission requests and helper
 * services.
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
import com.renbelix.narodnamuzika.CacheItem.CacheState;

public class Radio195617 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Static variables
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate replaces it with the default station index; the station name is used
	 * for share text when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * When set, the first track is played once both the playlist and the service are available;
	 * onCreate clears it.
	 */
	private boolean autoPlayPending;

	private boolean retainedOnConfigChange;

	/**
	 * Can be replaced by the service's own Playlist instance in onServiceConnected or by the
	 * manager's playlist in PlaylistManagerReceiver, so code should read the field each time
	 * rather than keep an old reference.
	 */
	private Playlist playlist;
	private CacheLoader cacheClient;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog; these fields and the scroll offset survive recreation
	 * through the instance-state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while dialog 2 should be visible; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; it is saved as a parcelable, so a recreated activity
	 * knows a lookup was under way.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask loaderTask;
	/**
	 * Last live-stream URL whose info lookup returned null, so the same URL is not fetched again;
	 * volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastBadUrl;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the track list comes from the playlist manager rather than a local build; it decides
	 * loading, saving and refresh behaviour.
	 */
	private boolean playlistExpandable;

	/**
	 * Refresh action, null while the menu is not built yet or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is wanted before the menu item exists; onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Last title given to setTrackTitle, saved across recreation and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most commands do nothing
	 * while it is null.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set once a bind is requested, so onStart does not bind again while the connection is
	 * pending; reset together with serviceBound in onStop.
	 */
	private boolean serviceBinding;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each receiver is registered in onStart and unregistered in onStop; null means not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once playback has been attempted.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Pending sound request kept across permission dialogs: type 1, 2 or 3 (ringtone,
	 * notification, alarm) plus the track position, both -1 when nothing is pending.
	 */
	private int ringtoneType = -1;
	private int ringtoneTrackIndex = -1;

	private int toolbarColor;
	/**
	 * Tint for the player controls, replaced in applyThemeColors.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeTextColor = 0xDFFFFFFF;

	/**
	 * Gate which context-menu actions are offered and which are honoured when selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareShown = true;

	/**
	 * Next visibility for the current-time label; flipped on every blink tick.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick shows or hides the time label in turn, so a paused position flashes; the tick does
	 * nothing while the label is not found yet.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					if(currentTimeView != null)
					{
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	/**
	 * Rotation of the default display at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * On connect the activity syncs its controls, then either gives the service its playlist or
	 * adopts the service's equal playlist, and finally starts any requested autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			final ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;

			// Runs before playlist adoption; syncPlayerUi acts only if the service already plays
			// this playlist.
			syncPlayerUi();

			// If the service is already paused on this playlist, the time label starts blinking at
			// once.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null) blinker.start();
			}

			if(playlist != null && audioService != null)
			{
				// Adopt the service playlist if it holds the same tracks
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced with this one without
				// auto-starting playback.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// With the same tracks, the service's instance replaces playlist and the adapter, so
					// the current index and state are shared rather than copied.
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// The adapter is pointed at the adopted object too, so the list draws from
						// the same playlist the service updates.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Now check if we need to start playback
				if(autoPlayTrack >= 0)
				{
					// autoPlayTrack takes priority over autoPlayPending; both are cleared after
					// starting, so a later reconnect does not play again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			final ServiceBinder sb = (ServiceBinder)binder;
			cacheService = (AudioCacheService)sb.serviceRef.get();
			cacheBound = true;
			// Both calls run on every connect: the service is set to the shared audio_cache.dat
			// and given this activity's own cache file name to merge and delete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio195617_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The loader client is dropped together with the cache service connection.
			cacheClient = null;
		}
	};

	/**
	 * Update the time slider according to the current track progress.
	 */

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls once a second: each run shows the position and reposts itself only while
			// playing, so it stops on pause or stop until syncPlayerUi posts it again.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// -1 means no position; the bar then receives -1 and the label shows 0:00.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					// Without a seek bar only the label is updated, and the repost goes through
					// currentTimeView instead.
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for a track: the title, then artist, album and year in parentheses joined
	 * by commas, then the URI when it is shareable. For title "Song", artist "A", no album, year
	 * "1999" and a shareable uri u, the inner text is "Song (A, 1999) u", wrapped by the
	 * listening_to string. Without a title only the URI is used; a null item puts the empty string
	 * into listening_to.
	 */
	private String describeTrack(final AudioItem item)
	{
		String trackDescription = "";

		if(item != null &&
				item.title != null &&
				item.title.length() > 0)
		{
			trackDescription = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			// Null and empty strings both count as missing, so no empty parentheses are produced.
			if(haveArtist || haveAlbum || haveYear)
			{
				// Append track info to the description
				trackDescription += " (";

				if(haveArtist)
				{
					trackDescription += artist;
					if(haveAlbum)
					{
						trackDescription += ", " + album;
					}

					if(haveYear)
					{
						trackDescription += ", " + year;
					}
				}
				else if(haveAlbum)
				{
					trackDescription += album;
					if(haveYear)
					{
						trackDescription += ", " + year;
					}
				}
				else if(haveYear)
				{
					trackDescription += year;
				}

				trackDescription += ")";
			}

			if(item.hasShareableUri())
			{
				// Append the stream URL
				if(trackDescription.length() > 0)
				{
					trackDescription += " ";
				}

				trackDescription += item.uri;
			}
		}
		else
		{
			if(item != null)
			{
				if(item.uri != null && item.uri.length() > 0)
				{
					trackDescription = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Second step of setting a sound, after write-settings access: checks storage write permission
	 * and either asks for it or starts the ringtone job. The type also serves as the permission
	 * request code, which onRequestPermissionsResult maps back to a RingtoneManager type; the
	 * track index waits in ringtoneTrackIndex for that callback.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex)
	{
		// Stored before any dialog, because the answer arrives later in callbacks that read these
		// fields.
		ringtoneType = type;
		ringtoneTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						                    new DialogInterface.OnClickListener()
							                    {
								                    public void onClick(DialogInterface dialog, int which)
								                    {
									                    switch(which)
									                    {
										                    case Dialog.BUTTON_POSITIVE:
											                    // ringtoneType is read when the button is pressed
											                    // and still holds the type passed in.
											                    ActivityCompat.requestPermissions(Radio195617.this,
													                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
													                    ringtoneType);
											                    break;
										                    case Dialog.BUTTON_NEGATIVE:
										                    default:
											                    // Declining, or any other button, drops the pending
											                    // request.
											                    ringtoneType = -1;
											                    ringtoneTrackIndex = -1;
											                    break;
									                    }
								                    }
							                    },
						                    new DialogInterface.OnCancelListener()
							                    {
								                    public void onCancel(DialogInterface dialog)
								                    {
									                    ringtoneType = -1;
									                    ringtoneTrackIndex = -1;
								                    }
							                    });
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				// The callback method gets the result of the request.
			}
		}
		else
		{
			// We already have permission
			switch(type)
			{
				// Maps the menu code to the RingtoneManager type; any other code sets nothing.
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset the pending data
			ringtoneType = -1;
			// Cleared after the granted path as well, so a later permission callback finds nothing
			// pending.
			ringtoneTrackIndex = -1;
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access is now granted and a request is pending, it continues with the storage-permission
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
			{
				if(canWriteSettings())
				{
					if(ringtoneType != -1 && ringtoneTrackIndex != -1)
					{
						setRingtoneWithPermission(ringtoneType, ringtoneTrackIndex);
					}
				}
				else
				{
					ringtoneType = -1;
					ringtoneTrackIndex = -1;
				}
				break;
			}
		}

		// Called for every code, so the base activity still receives other results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the result comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000, one day (24 × 60
	 * × 60 × 1000 ms), or 0 as the maximum age.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		final Intent i = new Intent("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.action.LOAD", null,
				Radio195617.this, Radio195617_PlaylistManager.class);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195617_playlist.json");
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}

	/**
	 * Turns a lookup result into the track info fields and opens dialog 2. Clearing loaderTask and
	 * pendingTrack first marks the lookup as finished, so saved state no longer holds the track.
	 * The dialog work is posted to uiHandler and runs on that handler's thread whichever thread
	 * the listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		loaderTask = null;
		pendingTrack = null;

		Handler h = uiHandler;
		if(h != null)
		{
			h.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog before the result dialog opens.
					removeDialog(3);

					// StreamInfo.empty() is compared by identity and treated like no info: only
					// the title is shown.
					if(info != null && info != StreamInfo.empty())
					{
						String separator = System.getProperty("line.separator");

						// With a stream song title, the title block is the track title, a blank
						// line, then the song title.
						if(info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The status line reads online for any nonzero status, followed by
						// listener counts, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Only title, stream details and description are filled here; artist, album
					// and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts the dialog scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which can be the same
	 * object after adoption, then stores its name under PLAYLIST_MODE, where getShuffleMode looks
	 * first. commit writes synchronously before the toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Changes the service through its setter and the local playlist directly, then stores the name
	 * under REPEAT_MODE, which the PLAYLIST_LOADED handler reads back. A null or empty message, as
	 * the options menu passes, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
							   .setMessage(msg)
							   .setPositiveButton(R.string.ok, listener)
							   .setNegativeButton(R.string.cancel, listener)
							   .setOnCancelListener(cancelListener)
							   .create()
							   .show();
	}

	/**
	 * Shows exactly one of play and pause. A playing flag counts only when the service plays this
	 * playlist, so playback of another list keeps the play button visible here. Buttons are looked
	 * up if they were not found earlier.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				(new File(cacheService.getFilePath(fileName))).exists();
	}

	/**
	 * True for a non-null URL that differs from the last URL whose lookup failed; a null URL is
	 * never new.
	 */
	private boolean isNewBadUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * First step of setting a sound when write-settings access is missing: explains, then opens
	 * the system settings screen for this package with request code 50, whose result
	 * onActivityResult handles. Declining or cancelling clears the pending type and track.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		ringtoneType = type;
		ringtoneTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// App is not allowed to modify the system settings, launch the
								// activity for result
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(i, 50);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default:
								ringtoneType = -1;
								ringtoneTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						ringtoneType = -1;
						ringtoneTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and playback
	 * state. When the service playlist differs from the field playlist and also from newPlaylist,
	 * it returns early and the service keeps its own list. Otherwise the service's index is kept
	 * if it still points at the service's current item, else that item is searched in newPlaylist
	 * by item and then by URI; an item at service index 4 found at index 2 in newPlaylist gives
	 * index 2.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();

				// Check if the current index needs updating
				if(!servicePlaylist.isIdentical(playlist))
				{
					// Callers pass the field playlist, so this compares the same playlist that the outer
					// check uses.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// Find the service's current item in the new playlist
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if(currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index not valid in newPlaylist, including -1, leaves newPlaylist's own
					// index unchanged.
					if(newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The state is copied whenever the service has a playlist, including when the two
				// are identical.
				newPlaylist.playbackState = audioService.getState();
			}

			// Tell the audio service to use the latest playlist
			audioService.setPlaylist(newPlaylist);
			// Same player type as in every other call here that hands the service a playlist.
			audioService.playerType = 3;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String s)
	{
		if(s != null && s.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Tints the play, pause and stop icons and the title and time text with themeColor. A swatch
	 * of -1 means no palette colour: the toolbar theme's text colour is used, and themeColor stays
	 * as it was if that theme attribute is missing. themeTextColor is derived from themeColor
	 * through the toolbar theme's accent.
	 */
	private void applyThemeColors(int swatch)
	{
		if(swatch == -1)
		{
			final int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeAttr != 0)
			{
				swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));

				themeColor = swatch;
			}
		}
		else
		{
			themeColor = swatch;
		}

		// Start with the theme color
		themeTextColor = themeColor;

		// Then adjust the text color
		final int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeAttr != 0)
		{
			themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
		}


		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null)
		{
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null)
		{
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null)
		{
			tv.setTextColor(themeColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null)
		{
			tv.setTextColor(themeColor);
		}

		iv = (ImageView)findViewById(R.id.stop);
		if(iv != null)
		{
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Last step of setting a sound: requires mounted external storage, a playlist and a valid
	 * index, refuses live streams and ringtones on devices without telephony, then starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
	 * failure shows a long toast, most of them naming the sound type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type)
	{
		// Set the ringtone from the given track
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if(item != null)
				{
					// A live stream is refused before the telephony check, whatever the type.
					if(item.type.isLiveStream())
					{
						Toast.makeText(Radio195617.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// No ringtone on devices without telephony
						Toast.makeText(Radio195617.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(Radio195617.this, SetRingtoneService.class);
						i.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
				{
					// item is null
					Toast.makeText(Radio195617.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// playlist is null
				Toast.makeText(Radio195617.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage
			Toast.makeText(Radio195617.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the label up when not cached; nothing happens if the layout has none.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * The index is set on playlist before the service receives it, so the PLAY intent and the playlist
	 * agree. Nothing happens when the adapter has no item at position or the service is not
	 * connected.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item check uses the adapter, so the index is set on playlist even when the adapter
		// has no row at that position.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				// The service receives the playlist before the PLAY intent, which names the track
				// only by index.
				Intent i = new Intent(audioService.getPlayAction(), null,
						Radio195617.this, audioService.getClass());
				i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
				startService(i);

				// Make sure UI syncs the first time
				trackTitleView = null;

				// If the connection was lost, the same intent is bound again so the UI syncs on
				// connect; otherwise it syncs now.
				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlayerUi();
				}
			}
		}
	}

	/**
	 * The title is kept in statusText even when no view is found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Takes a RingtoneManager type, not the 1 to 3 menu codes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True when the device reports a phone type and also when no TelephonyManager is available, so
	 * only a reported PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prev and next go to the service only when it plays this playlist. Otherwise playlist's cursor moves
	 * locally and the list is redrawn to show the new selection.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				// Play gives the service this playlist and asks for its current index, or 0 when
				// there is no playlist.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent i = new Intent(audioService.getPlayAction(), null, Radio195617.this, audioService.getClass());
					i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Radio195617.this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Radio195617.this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Radio195617.this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio195617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Radio195617.this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio195617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
				// starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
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
	}

	/**
	 * Each entry's item id is the row position and its group id is the action code that
	 * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share. An invalid position adds nothing, and track info needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the flag and telephony; the other sounds and share need only
			// their flag.
			if(ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id; the ringtone, notification, alarm and share flags are checked
	 * again here as well as when the menu is built. Cases that return handle the item fully; case
	 * 11 on success and cases 14 and 15 break out of the switch and reach the return true at the
	 * end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateItemContextMenu. A value of -1 means
		// there is no track.
		final int position = item.getItemId();

		if(position != -1)
		{
			final int group = item.getGroupId();

			switch(group)
			{
				case 1:
				{
					// Write-settings access comes first; with it the storage-permission step runs,
					// without it the settings screen is offered.
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					return true;
				}
				case 2:
				{
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					return true;
				}
				case 3:
				{
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					return true;
				}

				// 4 = Share
				case 4:
				{
					if(shareAllowed)
					{
						Intent i = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if(audioItem != null)
							{
								// Get the trackDescription
								String trackDescription = describeTrack(audioItem);

								// If description length is still zero, just use the station name
								if(trackDescription.length() == 0)
								{
									trackDescription = getString(R.string.listening_to,
											StationNames.getName(this, stationIndex));
								}

								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else
							{
								Toast.makeText(Radio195617.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// playlist is null
							Toast.makeText(Radio195617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(i != null)
						{
							startActivity(i);
						}
					}
					return true;
				}

				// 6 = Get Track info
				case 6:
				{
					// Stores the track and opens progress dialog 3; onPrepareDialog starts the
					// lookup from pendingTrack.
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					return true;
				}

				// 11 = Start download
				case 11:
				{
					// Downloads a downloadable, non-live track and supplies a PendingIntent that
					// plays it at this position, carrying the playlist id, manager prefix,
					// optional title and a PendingIntent that reloads the playlist JSON. A bound
					// cache service takes the request directly; otherwise AudioCacheService is
					// started with AUTOPLAY true.
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Get the PendingIntent
							final int reqCode = IdGenerator.next();

							final Playlist currentPlaylist = playlist;
							final String scTitle = audioItem.title;
							final Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
									Radio195617.this, AudioService.class);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

							if(currentPlaylist != null)
							{
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195617_PlaylistManager.getPrefix());

							// Add the scTitle
							if(scTitle != null && !scTitle.isEmpty())
							{
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", scTitle);
							}

							Intent loadIntent = Radio195617_PlaylistManager.createLoadIntent(this, "Radio195617_playlist.json");
							// The load PendingIntent gets its own request code from IdGenerator,
							// separate from reqCode.
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(
									this, reqCode, playIntent,
									0);

							// On success the code breaks out of the switch instead of returning,
							// so the toast below is skipped.
							if(pendingIntent != null)
							{
								if(cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								break;
							}

							// No pending intent?
							Toast.makeText(Radio195617.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
					return true;
				}

				// 12 = Enqueue download
				case 12:
				{
					// Queues the download without autoplay, using the same bound-or-intent choice
					// as case 11.
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								Intent i = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					return true;
				}
				case 13:
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if(playlist != null && cacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}

				case 14:
				case 15:
				{
					// Both codes play the track at this row.
					playTrackAt(position);
					break;
				}

				// Pause
				case 16:
				{
					// Pause and stop act only when the service holds the same playlist and the row
					// is playable; the intent itself does not name the track.
					if(audioService != null && playlist != null)
					{
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								           playlist.isPlayable(position);

						if(same)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent i = new Intent(audioService.getPauseAction(), null, Radio195617.this, audioService.getClass());
							startService(i);
						}
					}
					return true;
				}

				// Stop
				case 17:
				{
					if(audioService != null && playlist != null)
					{
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								           playlist.isPlayable(position);

						if(same)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent i = new Intent(audioService.getStopAction(), null, Radio195617.this, audioService.getClass());
							startService(i);
						}
					}
					return true;
				}

				// Reset progress
				case 18:
				{
					// When the service holds this playlist and the row is playable, playback is
					// stopped before the stored progress is set to 0; otherwise only the stored
					// progress is reset, which needs a bound cache service. The list is redrawn
					// whenever a reset path ran.
					if(audioService != null && playlist != null)
					{
						boolean redraw = false;

						boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isPlayable(position);

						if(active)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							audioService.stopPlayback();

							if(cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}

							redraw = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							redraw = true;
						}

						if(redraw)
						{
							// Redraw the list to show the reset progress
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}

				// Delete download
				case 19:
				{
					// Deletes the cached file through the bound service or, when unbound, by
					// starting AudioCacheService with the DELETE action.
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent i = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					return true;
				}

				// Unknown groups are passed to the base class.
				default:
					return super.onContextItemSelected(item);
			}

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		// A position of -1 also goes to the base class.
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved state, then either asks the manager for the
	 * playlist or builds it from resources. recyclerView and layoutManager must exist before
	 * refreshPlaylistAdapter runs, and restored flags such as showingTrackInfo decide the load age
	 * below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195617_activity_title);

		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if(vs != null)
		{
			// NO_ID keeps the id declared in the radio_controls layout on the inflated view.
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			if(v == null)
			{
				vs.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Get the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without null checks here and elsewhere, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationIndex is -1 on a fresh instance, so the default station is looked up on each
		// creation.
		if(stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Do other restoring
		boolean restoreTrackInfoDialog;

		if(savedInstanceState != null)
		{
			// Key names must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfoDialog = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
			{
				// A lookup under way at save time counts as a track info dialog being restored.
				restoreTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoreTrackInfoDialog = false;
		}

		Intent i = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreating the activity does not start
		// playback again.
		if(i != null && savedInstanceState == null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Skipped when the manager is already loading or expanding; its broadcast will deliver the
		// playlist.
		if(!Radio195617_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load the playlist file
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195617_track_types,
					R.array.Radio195617_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved playlist up to one day old is requested; while track info is
				// showing or being restored, 0 is passed instead.
				loadPlaylistFile(!showingTrackInfo && !restoreTrackInfoDialog ? 86400000L : 0L);
			}
			else
			{
				// Build a local playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio195617/radio_playlist_586937_236164_195617";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
						R.array.Radio195617_track_files,
						R.array.Radio195617_track_titles,
						R.array.Radio195617_track_descriptions,
						R.array.Radio195617_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				// The locally built playlist goes straight into the adapter; no manager broadcast
				// follows for it.
				playlist = trackBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start expandability is worked out here, since there is no saved state to
			// supply it.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195617_track_types,
						R.array.Radio195617_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Manager is loading/expanding the playlist
			if(Radio195617_PlaylistManager.isExpanding(this))
			{
				// Shows the refresh spinner, or queues it until the menu item exists.
				updateRefreshMenu();
			}
		}

		// Make HW volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme colour until a palette swatch arrives in
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Two managed dialogs: 2 shows track info in trackInfoView and clears showingTrackInfo on OK
	 * or cancel; 3 is an indeterminate progress dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
			{
				// Create track info view
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3:
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and forgets the track; removeDialog makes
						// the next showDialog(3) build a new dialog.
						if(loaderTask != null)
						{
							loaderTask.cancel(true);
							loaderTask = null;

							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Keeps share as an always-shown icon when shareShown, otherwise removes it, and keeps refresh
	 * only when needRefreshAction. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareShown)
		{
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
			{
				updateRefreshMenu();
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
		// Load the ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Negative positions are ignored; a row tap plays that track.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0) return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if(loaderTask != null)
		{
			loaderTask.cancel(true);
			loaderTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * handled false passes the item on to the base class; the shuffle items do this even after
	 * changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{
			// Repeat changes need a playlist; without one the item goes to the base class.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null,
							Radio195617.this, audioService.getClass());
					startService(i);
				}
				break;
			}

			case R.id.share:
			{
				Intent i = null;
				String s = "";

				// Share text comes from the service's now-playing text plus a shareable URI when
				// the service has a track, otherwise from describeTrack of the playlist's current
				// track, and finally from the station name.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();

					// The no_track placeholder counts as empty text.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri())
					{
						if(s.length() > 0)
						{
							s += " ";
						}

						s += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					s = describeTrack(playlist.getCurrentItem());
				}

				// If description length is still zero, just use the station name
				if(s.length() == 0)
				{
					s = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, s);

				startActivity(i);

				break;
			}

			// Refresh saves the list position and playback state first, then re-expands, which
			// also starts the spinner.
			case R.id.refresh:
			{
				// Save the playback state
				savePlaybackState();

				// Expand the playlist again
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			default:
				handled = false;
				break;
		}

		return handled ?
				       true :
				       super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and player state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();

		retainedOnConfigChange = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it fills the info sections from the
	 * trackInfo fields; for 3 it starts the lookup that matches the kind of pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
			{
				// Each section's heading, divider and text are shown together when its text is
				// non-empty and hidden together otherwise.
				if(showingTrackInfo && trackInfoView != null)
				{
					// Set the title text
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null)
					{
						// An empty title falls back to track_has_no_title.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								           trackInfoTitle :
								           getString(R.string.track_has_no_title));
					}

					// Set the artist text
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);

						if(tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}

					// Set the album text
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);

						if(tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}

					// Set the year text
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);

						if(tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}

					// Set the Shoutcast text
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);

						if(tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}

					// Set the description text
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);

						if(tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted, so the saved offset is applied after the new
							// text has been laid out.
							if(scrollView != null)
							{
								// Scroll to previous position
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				// pendingTrack is set by the context menu or restored from saved state; null ends
				// in an error toast.
				final AudioItem item = pendingTrack;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// Stream
						if(isNewBadUrl(item.uri))
						{
							pendingTrack = item;
							// A null result records the URL in lastBadUrl, so the next request for
							// it skips the network and shows only title and description.
							final TrackInfoTask.Listener c = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									// Check what we got
									if(info == null)
									{
										lastBadUrl = item.uri;
										pendingTrack = null;

										if(uiHandler != null)
										{
											uiHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);

													Toast.makeText(Radio195617.this,
															R.string.error_cannot_get_track_info,
															Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
									else
									{
										showTrackInfo(item, info);
									}
								}
							};

							// The task is kept in loaderTask, so cancelling dialog 3 or destroying
							// the activity can stop it.
							StreamInfoTask streamTask = new StreamInfoTask(c);
							loaderTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							// The same bad URL is not fetched again. An empty StreamInfo makes
							// showTrackInfo show only the title and description.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						// Other types of tracks
						pendingTrack = item;
						final TrackInfoTask.Listener c = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								// Check what we got
								if(info == null)
								{
									pendingTrack = null;

									if(uiHandler != null)
									{
										uiHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);

												Toast.makeText(Radio195617.this,
														R.string.error_cannot_get_track_info,
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
								else
								{
									showTrackInfo(item, info);
								}
							}
						};

						// Bundled assets are read through an asset file descriptor with the
						// playlist folder prefixed, so folder f and uri a.mp3 open f/a.mp3.
						if(item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(c);
							loaderTask = assetTask;

							try
							{
								String filename = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								if(folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}

								assetTask.execute(getAssets().openFd(filename));
							}
							catch(IOException e)
							{
								// A missing or unreadable asset ends the lookup at once with the
								// same error toast as a failed fetch.
								e.printStackTrace();

								loaderTask = null;
								pendingTrack = null;

								if(uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);

											Toast.makeText(Radio195617.this,
													R.string.error_cannot_get_track_info,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else
						{
							// Remote track
							RemoteInfoTask remoteTask = new RemoteInfoTask(c);
							// Any other track is looked up by URL with RemoteInfoTask.
							loaderTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if(uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);

								Toast.makeText(Radio195617.this,
										R.string.error_cannot_get_track_info,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types set in setRingtoneWithPermission; each maps
	 * to its RingtoneManager type and uses the stored track index. An empty result array counts as
	 * denied; other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every code, so a denied or unrelated result also drops any pending sound
		// request.
		ringtoneType = -1;
		ringtoneTrackIndex = -1;
	}

	/**
	 * For manager-backed playlists, returning to the activity refreshes the ad and follows the
	 * manager's stored status: EXPANDED re-expands, SAVED reloads with a one-day age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio195617_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must stay in step with the reads in onCreate. The dialog scroll offset is measured only
	 * while track info is showing; otherwise no TrackInfoScrollY is written and onCreate restores
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A null track writes no key, which reads back as null in onCreate.
		if(pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		// Save track info available
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position if showing track info
		if(showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh start waiting for menu item
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds AudioService with the START action and player type
	 * 3, binds AudioCacheService and registers the three local receivers, each step guarded so a
	 * repeated onStart does not do it twice. onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the stream type preference
		streamType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the audio service
		if(!serviceBound && !serviceBinding)
		{
			// serviceBinding stays true until onStop, so onStart does not bind again while waiting
			// for the connection.
			serviceBinding = true;
			Intent i = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
					Radio195617.this, AudioService.class);
			i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Only cacheBound guards this bind; there is no pending-bind flag for the cache
			// service.
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Sync stuff
		syncPlayerUi();
	}

	/**
	 * True when the service's playlist holds the same tracks as playlist; this test decides
	 * whether broadcasts and controls concern this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Mirrors onStart: saves a manager-backed playlist unless the manager is busy, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. trackTitleView and seekBar
	 * are cleared so they are looked up again, the progress poll and blink stop, and the time
	 * label is left visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Radio195617_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			// Unbind from the audio service
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		if(blinker != null)
		{
			blinker.stop();
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		hideRefreshSpinner();
	}

	/**
	 * -1 means no colour for that swatch: the control bar keeps its background, and
	 * applyThemeColors falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int primary)
	{
		if(vibrant != -1)
		{
			toolbarColor = vibrant;

			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if(ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primary);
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195617_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Member Classes
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service plays this playlist, then updates title,
		 * buttons, blink, seek bar and time for state, position, now-playing and error broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(!isPlayingThisPlaylist()) return;

			if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
				// null or unknown names.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track resets the bar and label to zero and shows pause while it loads.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update the play/pause button state
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Playing:
					{
						syncPlayerUi();

						updatePlayPauseButtons(true);

						// Stop blinking the current time
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// The blinking time label marks a paused position.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if(blinker != null)
						{
							blinker.start();
						}
						break;
					}

					case Stopped:
					{
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// After a stop the title is blanked, unless it already reads no_track.
						if(statusText != null && !statusText.equals(Radio195617.this.getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				// Update the list adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list, so the rows show the new state.
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position comes from the SEEK_POSITION extra, 0 when absent, and is
					// formatted by TimeFormatter.
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

					// Update the seek bar
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text while stopped is blanked unless the
				// title already reads no_track.
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a null message leaves it as it is.
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Keeps playlist in step with the playlist manager. The manager hands over the playlist through its
	 * static current playlist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced below, because it compares the service playlist
				// with the playlist this activity had before loading. A null service playlist
				// counts as a match.
				boolean isSameAsService = audioService != null &&
						                          (audioService.getPlaylist() == null ||
								                           audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat mode comes from REPEAT_MODE (OFF when unset) and shuffle from
				// getShuffleMode, and both overwrite the modes in the loaded playlist. REPEAT_MODE
				// must hold a RepeatMode name.
				SharedPreferences preferences = getPrefs();
				String savedRepeatMode = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
				final Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null playlist from the manager leaves this screen unchanged.
				Playlist loadedPlaylist = Radio195617_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Get the player state from service and sync to playlist
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// The loaded playlist is saved back through the manager straight away.
					savePlaylist();

					// isSameAsService was measured against the old playlist, so a service that
					// held the old copy switches to the new one.
					if(isSameAsService)
					{
						// Tell the audio service to use the latest playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();

					// Restarts the blink if the adopted state is paused.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist is not saved. Just expand it
				expandPlaylist();
			}
			else if("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Must be evaluated before playlist is reassigned, for the same reason as in the loaded
				// branch.
				boolean isSameAsService = audioService != null &&
						                          (audioService.getPlaylist() == null ||
								                           audioService.getPlaylist().isSamePlaylist(playlist));

				// Expanded playlists start with repeat off instead of the stored REPEAT_MODE.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio195617_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Get the player state from service and sync to playlist
					syncServicePlaylist(playlist);

					// No save is started here; the expand request already asked the manager to
					// save after expanding.
					refreshPlaylistAdapter();

					if(isSameAsService)
					{
						// Tell the audio service to use the latest playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the spinner
				hideRefreshSpinner();
			}
			else if("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error stops the spinner; load and save errors are ignored. The
				// STATUS extra must name a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}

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
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the player, returning true if it changed any record so onPostExecute redraws the list.
	 * It reads the playlist and services through activity, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195617 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Queued downloads are resumed only when downloads are allowed at this moment.
				boolean handleDownloadState = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared instead,
					// so no row counts as current.
					AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for(int i = 0; i < count; i++)
					{
						// Cancellation is checked before each item, so a cancel from onStop ends
						// the loop early.
						if(isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean sameAsCurrentItem = item.isSameAs(currentItem);

							if(activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A downloaded flag is dropped when the file is gone.
								if(cacheItem.downloaded)
								{
									if(!activity.cachedFileExists(cacheItem.fileName))
									{
										// Mark it as not downloaded
										activity.cacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag gets the flag if the
									// file exists, else falls back to NONE; both count as a
									// change.
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										// Mark it as downloaded
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheState.NONE);
									}

									updated = true;
								}

								CacheState state = cacheItem.state;
								// A queued, downloadable, non-live track is handed back to the
								// download queue.
								if(handleDownloadState && state == CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if(state == CacheState.PLAYING ||
												 state == CacheState.STREAMING)
								{
									// If not the current item, set status to STOPPED
									if(!sameAsCurrent || !sameAsCurrentItem)
									{
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current row is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped player leaves it unchanged.
							if(sameAsCurrent && sameAsCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheState.PLAYING);
									}

									updated = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the downloaded flags and DOWNLOADED states are
					// checked.
					final int count = activity.playlist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;

							if(activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if(cacheItem.downloaded)
								{
									if(!activity.cachedFileExists(cacheItem.fileName))
									{
										// Mark it as not downloaded
										activity.cacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheState.DOWNLOADED)
								{
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										// Mark it as downloaded
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task or an unchanged cache skips the redraw.
			if(!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null)
			{
				// Refresh the list adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file for the modes, separate from the activity-private
		// getPreferences store that savePlaybackState uses.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	// Internal Methods
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Precedence: a stored PLAYLIST_MODE name, then the playlist's mode, then the service's,
		// then SEQUENTIAL. The stored value must be a ShuffleMode name, as setShuffleMode writes
		// it.
		SharedPreferences preferences = getPrefs();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}

			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void savePlaybackState()
	{
		// Remember the list position and the player state
		if(layoutManager != null)
		{
			// The first fully visible row is saved as listIndex for refreshPlaylistAdapter to
			// scroll back to; -1, when no row is fully visible, is saved as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == -1)
			{
				pos = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					// Save the list index
					editor.putInt("listIndex", pos);

					// Save the playlist state
					if(playlist != null)
					{
						// The playback state and current index are saved alongside under
						// playerState and currentTrack.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Save the playlist
		Intent i = new Intent("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.action.SAVE", null, this,
				Radio195617_PlaylistManager.class);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195617_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is set before the
		// service starts.
		Radio195617_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void expandPlaylist()
	{
		// Create an intent to expand Radio195617
		Intent i = new Intent("com.renbelix.narodnamuzika.Radio195617.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio195617_PlaylistManager.class);

		// Prepare the playlist with default properties
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// A fresh builder with default modes; the four resource arrays named in the extras
		// describe the tracks, and the receiver's PLAYLIST_EXPANDED branch picks up the result.
		builder.path = "Radio195617/radio_playlist_586937_236164_195617";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		// Set before startService, as in savePlaylist.
		Radio195617_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195617_track_files);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195617_track_titles);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195617_track_descriptions);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195617_track_types);

		// Put the playlist file name and save it after expanding
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195617_playlist.json");
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service to expand the playlist
		startService(i);

		// Start the spinner in the refresh menu item
		updateRefreshMenu();
	}

	private void updateRefreshMenu()
	{
		// The flag stays set while the menu item does not exist yet, so onCreateOptionsMenu starts
		// the spinner later; otherwise the action view is expanded and the flag cleared.
		refreshInProgress = true;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	private void hideRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item, which cancels a queued spinner.
		refreshInProgress = false;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no write-settings check, so access counts as granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void syncPlayerUi()
	{
		// Acts only when the service plays this playlist; playback of another list leaves these
		// controls alone.
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				// The title is set only when the cached view is null, which playTrackAt and onStop
				// arrange by clearing it.
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if(currentPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing first keeps a single poll loop when this runs repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// No current track
				setCurrentTimeText("0:00");
			}

			// Update the Play/Pause button state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later pointed at each new playlist object.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195617));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			// Scrolls back to the row saved by savePlaybackState, or to the top when none is
			// saved.
			int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Handle autoPlayTrack
		if(playlist != null && audioService != null)
		{
			// A requested track plays only if the service is stopped, or paused on a different
			// playlist, so running playback and this playlist's paused track are not interrupted.
			// The request is consumed either way.
			if(autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					// Start playback
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					// Start playback
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}
}
