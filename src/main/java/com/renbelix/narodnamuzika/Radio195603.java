/*
 * Runs a radio-station screen. It builds or loads the station playlist, shows it in a
 * RecyclerView, and passes play, pause, stop, next, previous, shuffle and repeat requests to
 * AudioService by starting it with action intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so live bindings and receivers exist only between those two calls.
 * Playlist loading and expansion run in Radio195603_PlaylistManager and come back as PLAYLIST_*
 * broadcasts, which replace the playlist field, hand it to the service and redraw the list.
 * AudioService broadcasts drive the seek bar, elapsed time, title and play/pause buttons, and each
 * track row has a context menu for track info, sound setting, sharing, caching and playback.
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
 * The adapter built in refreshPlaylistView gets this activity for three of its arguments, so row
 * clicks arrive in onItemClick and context-menu requests in onCreateItemContextMenu, while the
 * control buttons route to onClick.
 */
public class Radio195603 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
	{
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. Binding finishes
	 * asynchronously after onStart or playTrack, so nearly every use first checks it against null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks. serviceBinding marks a bindService call
	 * already made, so onStart does not bind a second time while the first connection is pending.
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Fixed feature switches. With the first three false, onCreateItemContextMenu adds no
	 * ringtone, notification or alarm entries, and onContextItemSelected ignores those groups even
	 * if they arrive. Sharing stays on, both as a context entry and as the share action in the
	 * toolbar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so a start after a stop registers it again exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so every instance of this screen shares one ParentChecker for isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded by the
	 * playlist manager. It also decides whether onStop saves the playlist and whether onRestart
	 * reloads or re-expands it. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service exist. onCreate always
	 * resets it to false, and refreshPlaylistView or onServiceConnected consume it.
	 */
	private boolean autoPlayPending;

	private boolean instanceRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning records a spinner request made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can replay it. needRefresh decides whether the refresh item stays in the
	 * menu at all. Both survive recreation through the saved instance state.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;

	/**
	 * Contents of the track-info dialog (id 2). These are kept in fields and in the saved instance
	 * state so that onPrepareDialog can refill a recreated dialog. trackInfoScrollY restores the
	 * description's scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched behind the progress dialog (id 3). A non-null value means
	 * a fetch is wanted or running. It is saved as a Parcelable, and onCreate uses its presence to
	 * reload the playlist at once.
	 */
	AudioItem pendingTrack;
	private View trackInfoView;
	/**
	 * Running fetch, kept so that cancelling the progress dialog or destroying the activity can
	 * call cancel(true) on it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isDifferentHtml compares a live stream's uri against this value. On a match, onPrepareDialog
	 * skips the network fetch and shows empty stream info instead.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private CacheLoader playbackHelper;

	/**
	 * Index into StationNames, filled with the default index in onCreate while still -1. Both
	 * share paths use it to build fallback text when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation so the title can be shown
	 * before the service reconnects, and it is compared with no_track when playback stops.
	 */
	private String statusText;

	/**
	 * A sound request waiting on a permission. pendingRequestCode holds the sound type (1
	 * ringtone, 2 notification, 3 alarm), which also serves as the permission request code, and
	 * pendingTrackIndex holds the playlist index. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Views looked up lazily with findViewById when first needed. onStop and playTrack null some
	 * of them, so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * A single reused Toast, so quick repeated taps on shuffle or repeat replace the message
	 * instead of queueing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Defaults that stay in place until applyThemeColors or onToolbarSwatchReady supply colours
	 * from the theme or the toolbar swatch.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	private AudioCacheService audioCacheService;
	private PlaylistCacheTask cacheTask;
	private boolean cacheBound;

	private boolean timeBlinkVisible = false;
	/**
	 * Flashes the elapsed-time view while playback is paused. Each tick shows or hides the view
	 * and then flips timeBlinkVisible, so successive ticks alternate. Code that stops the blinker
	 * also sets the view VISIBLE, because the last tick may have left it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable()
				{
				@Override
				public final void run()
					{
					if (currentTimeView != null)
						{
						currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
						}
					}
				}
		);

	/**
	 * Created on the main thread with the activity, so runnables posted from the track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then, or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It takes precedence over autoPlayPending and is played once by whichever of
	 * onServiceConnected or refreshPlaylistView runs with both the playlist and the service
	 * present.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return this.getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		boolean parentReachable = parentChecker.isReachable(this, "material");
		return parentReachable;
		}

	/**
	 * Builds share text for one track: the title, then artist, album and year in parentheses
	 * joined by commas, then the uri when it is shareable, all wrapped in the listening_to string.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)" before the
	 * uri and prefix are added. A null track formats an empty string into listening_to.
	 */
	private String buildNowPlayingText(AudioItem track)
		{
		String nowPlayingText = "";

		if (track != null)
			{
			String title = track.title;

			// An untitled track skips the details and the extra uri and shows only its uri, or
			// nothing when the uri is empty too.
			if (title == null || title.length() <= 0)
				{
				if (track.uri != null && track.uri.length() > 0)
					nowPlayingText = track.uri;
				}
			else
				{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
					{
					title += " (";

					// The nesting puts ", " only between parts that exist. Album and year without
					// an artist give "(Album, 1999)", and a year alone gives "(1999)", with no
					// stray comma.
					if (hasArtist)
						{
						title += artist;

						if (hasAlbum)
							{
							title += ", " + album;

							if (hasYear)
								title += ", " + year;
							}
						else if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasAlbum)
						{
						title += album;

						if (hasYear)
							title += ", " + year;
						}
					else if (hasYear)
						{
						title += year;
						}

					title += ")";
					}

				// A shareable uri is appended after a space, so the shared message carries a link
				// next to the description.
				if (track.hasShareableUri())
					{
					if (title.length() > 0)
						title += " ";

					title += track.uri;
					}

				nowPlayingText = title;
				}
			}

		// The whole description is inserted into the listening_to format string.
		String nowPlayingWithPrefix = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingWithPrefix;
		}
	
	// Updates the seek bar and elapsed time, reposting itself every second while playing
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int seekPosition = audioService.getPosition();

					// A position of -1 means the service has none, and the time then reads 0:00.
					if (seekPosition != -1)
						{
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
						}
					else
						{
						seekBar.setProgress(seekPosition);
						String time = "0:00";
						setCurrentTimeText(time);
						}

					// Reposting only while playing ends the one-second chain on its own once
					// playback pauses or stops. refreshPlaybackUi starts a new chain.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					}
				else
					{
					// Without a seek bar, the same one-second loop runs through currentTimeView's
					// message queue and updates only the time text.
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
						{
						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
						}
					else
						{
						String time = "0:00";
						setCurrentTimeText(time);
						}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	private ServiceConnection playerConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
			{
			// The binder exposes the service through serviceRef. Reading it here completes the
			// asynchronous bind started in onStart or playTrack.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A paused service that is playing this playlist restarts the blinking time, so the
			// paused look returns after a restart or recreation.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
				if (blinker != null)
					{
					blinker.start();
					}
				}

			// When the service already holds a non-empty playlist that is the same playlist, the
			// activity adopts the service's object, so both share one current index and state. An
			// empty or missing service playlist is replaced by ours. A different non-empty
			// playlist in the service is left as it is.
			if (playlist != null && audioService != null)
				{
				Playlist existingPlaylist = audioService.getPlaylist();

				if (existingPlaylist != null && existingPlaylist.size() != 0)
					{
					if (playlist.isSamePlaylist(existingPlaylist))
						{
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Refresh the playlist data
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							{
							adapter.setPlaylist(existingPlaylist);
							}
						}
					}
				else
					{
					// The service has no playlist yet; hand it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					}

				// A deferred auto-play request runs once, now that the service exists. An explicit
				// autoPlayTrack takes precedence over autoPlayPending, which plays track 0.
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
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
			}
		};

	/////////////////////////////////
	// Audio Cache Service connection
	/////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
			{
			// setCurrentFile selects audio_cache.dat before mergeAndDeleteCache is called with
			// this screen's own Radio195603_cache.dat.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195603_cache.dat");
			}

		@Override
		public final void onServiceDisconnected(ComponentName className)
			{
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			playbackHelper = null;
			}
		};

	/**
	 * Sets a track as ringtone (1), notification (2) or alarm (3) sound when
	 * WRITE_EXTERNAL_STORAGE is already granted. Otherwise it shows the rationale dialog or asks
	 * for the permission directly. The sound type doubles as the permission request code, so
	 * onRequestPermissionsResult picks the matching RingtoneManager type and reads the stored
	 * pendingTrackIndex.
	 */
	private void setAsSoundWithPermission(int soundType, int itemIndex)
		{
		// Store the pending request, which will be matched to the response in onRequestPermissionsResult()
		pendingRequestCode = soundType;
		pendingTrackIndex = itemIndex;
		int permissionCheck = PackageManager.PERMISSION_GRANTED;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			permissionCheck = PackageManager.PERMISSION_DENIED;

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			{
			// Any other sound type falls through without action but still clears the pending pair
			// below.
			switch (soundType)
				{
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
				}

			// All done with this request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			return;
			}
		else
			{
			// Android returns true here only after the user has refused once without choosing not
			// to be asked again, so the explanation is shown before the second request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				String fileSaveMessage = getString(R.string.file_save_permission_request);

				// Display the rationale for needing this permission and ask again
				showPermissionDialog(fileSaveMessage,
						new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										// Asks again with the stored pendingRequestCode, which
										// equals soundType here, so the answer lands in the
										// matching case of onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio195603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// All done with this request
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							},
						new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialog)
								{
								// All done with this request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
								}
							}
				);
				}
			else
				{
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
				}
			}
		}

	/**
	 * Checks in this order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone radio when setting a ringtone. It shows a long toast and stops at the
	 * first failure. Otherwise it hands the item, the playlist folder and the RingtoneManager type
	 * to SetRingtoneService, which reports back through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
		{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
			}

		if (playlist == null)
			{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}

		AudioItem item = null;

		if (playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);

		if (item == null)
			{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
			}

		if (item.type.isLiveStream())
			{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
			}

		// Notification and alarm sounds are allowed on devices without telephony; only ringtones
		// are refused there.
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
	 * Starts the playlist manager's LOAD action for the saved JSON file. onCreate passes 0 while
	 * track info is shown or being fetched and one day otherwise, and onRestart passes one day.
	 * The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
		{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.action.LOAD", null, this, Radio195603_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195603_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
		}

	/**
	 * Called from a TrackInfoTask listener or from the asset-open failure path. It clears the task
	 * and the pending track at once, so onSaveInstanceState stops saving a pending fetch. The
	 * UI-thread work then closes the progress dialog (3), fills the trackInfo fields and opens the
	 * info dialog (2).
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
		{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
			{
			handler.post(
					new Runnable()
						{
						@Override
						public final void run()
							{
							removeDialog(3);

							trackInfoTitle = "";
							trackInfoShoutcast = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = "";

							// StreamInfo.empty() is compared by identity as the no-data marker.
							// Any other info puts the song title under the item title after a
							// blank line and builds the status, listener and bitrate block.
							if (info != null && info != StreamInfo.empty())
								{
								String lineSeparator = System.getProperty("line.separator");

								trackInfoTitle = item.title;

								if (info.getSongTitle().length() > 0)
									trackInfoTitle = trackInfoTitle + lineSeparator + lineSeparator + info.getSongTitle();

								String shoutcastText = "";

								// Display shoutcast info if we have it
								String stats;

								// A non-zero status is shown as online, and zero as offline.
								if (info.status != 0)
									shoutcastText += getString(R.string.metadata_status_online);
								else
									shoutcastText += getString(R.string.metadata_status_offline);

								shoutcastText += lineSeparator;
								stats = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
								shoutcastText += stats + lineSeparator;
								stats = getString(R.string.metadata_peak_listeners, info.peakListeners);
								shoutcastText += stats + lineSeparator;
								stats = getString(R.string.metadata_max_listeners, info.maxListeners);
								shoutcastText += stats + lineSeparator;
								stats = getString(R.string.metadata_bitrate, info.bitrate);
								shoutcastText += stats;
								trackInfoShoutcast = shoutcastText;
								}
							else
								{
								trackInfoTitle = item.title;
								}

							// Artist, album and year are always empty at this point, so
							// onPrepareDialog hides those sections. The description comes from the
							// playlist item.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;

							// A newly fetched dialog starts at the top. Only a recreated dialog
							// uses a saved scroll offset.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							}
						}
			);
			}
		}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener, so every way out of
	 * the dialog ends in one of the two listeners.
	 */
	private void showPermissionDialog(String messageText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
		{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(messageText).setPositiveButton(R.string.ok, okListener).setNegativeButton(R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
		}

	/**
	 * A playing state counts only when the service is playing this playlist, so playback started
	 * from another screen shows the play button here. Exactly one of play and pause is visible
	 * after the call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
		{
		if (isPlaying)
			isPlaying = isPlayingThisPlaylist();

		// Set up appropriate appearance of Play and Pause buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			{
			if (isPlaying)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			{
			if (isPlaying)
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
	 * Returns true for any non-null value that differs from lastBadHtml. A null uri returns false,
	 * so onPrepareDialog shows empty info for a live stream without a uri instead of starting a
	 * fetch.
	 */
	private boolean isDifferentHtml(String newHtml)
		{
		if (newHtml != null && !newHtml.equals(lastBadHtml))
			return true;

		return false;
		}

	/**
	 * Used when Settings.System.canWrite is false. The positive button opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the stored request if access was granted there.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemIndex)
		{
		// Store the pending request, which will be resumed in onActivityResult()
		pendingRequestCode = soundType;
		pendingTrackIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Let the user grant the permission in the system settings
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri scopes the system screen to this application's
								// package.
								settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
								startActivityForResult(settingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// All done with this request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					},
				new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// All done with this request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
						}
					}
		);
		}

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

	/**
	 * Reacts to the playlist manager's broadcasts. A load or an expansion replaces the playlist
	 * and hands it to the service, a failed load falls back to expansion, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Computed against the old playlist, before it is replaced. A service with no
				// playlist counts as a match, so it receives the new one below.
				boolean sameAsService = false;

				if (audioService != null)
					{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null)
						sameAsService = true;
					else
						sameAsService = servicePlaylist.isSamePlaylist(playlist);
					}

				// Every load takes the saved repeat mode, OFF when none is saved; shuffle comes from
				// getPlayOrder().
				SharedPreferences prefs = getPlayerPreferences();
				String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				// Enum valueOf throws IllegalArgumentException when the saved name is not a
				// RepeatMode constant.
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Radio195603_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
					{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the view refresh, so a track the service is already handling
					// keeps its index in the new list.
					syncServicePlaylist(playlist);

					// Populate the list
					refreshPlaylistView();
					// Saving right away writes the modes just applied back through the playlist
					// manager.
					savePlaylist();

					// sameAsService can only be true when audioService was non-null at the check
					// above.
					if (sameAsService)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}

					// And this also refreshes the playlist and status display
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if (blinker != null)
							{
							blinker.start();
							}
						}
					}
				}
			else if ("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// No usable saved copy, so the playlist is rebuilt from the bundled resource
				// arrays.
				expandPlaylist();
				}
			else if ("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean sameAsService = false;

				if (audioService != null)
					{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null)
						sameAsService = true;
					else
						sameAsService = servicePlaylist.isSamePlaylist(playlist);
					}

				// Unlike a load, an expansion always starts with repeat OFF rather than the saved
				// REPEAT_MODE.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Radio195603_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
					{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Populate the list
					refreshPlaylistView();

					if (sameAsService)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}

				// The spinner stops whether or not the manager produced a playlist.
				hideRefreshProgress();
				}
			else if ("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.ERROR".equals(action))
				{
				// The STATUS extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
				// needs handling here, to stop the spinner started by expandPlaylist.
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				if (status != null)
					{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
						{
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

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
		{
		// With a null service or a null new playlist nothing changes.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();

			// When the service has no playlist, the new one is handed over without reconciling
			// indexes.
			if (servicePlaylist != null)
				{
				Playlist.prepare();

				// When isIdentical reports that the service playlist matches the activity's
				// playlist, reconciling is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist))
					{
					// A service holding a different playlist returns early, so its playlist is not
					// replaced.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service playlist's index is kept only when its item is the item the
					// service reports as current. Otherwise the current item is searched in the
					// new list, first as an item and then by uri, giving -1 when absent.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
							{
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						else
							{
							trackIndex = -1;
							}
						}

					// An index of -1, or one beyond the new list, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
					}

				// Copies the service's playback state, so rows can show whether the current track
				// is playing or paused.
				newPlaylist.playbackState = audioService.getState();
				}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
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
	 * Maps AudioService broadcasts onto the control bar. It is registered only between onStart and
	 * onStop, and it ignores everything while the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			// Ignore messages meant for other activities
			if (!isPlayingThisPlaylist())
				{
				return;
				}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
				final String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");

				// Enum valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
					{
					case Preparing:
						// State may occur more quickly than TRACK_CHANGED message
						if (audioService != null)
							{
							setTrackTitle(audioService.getNowPlayingText());
							}

						// Preparing is shown as playing, so the pause button is available while
						// the track buffers. Progress restarts at 0:00.
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
							{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
							}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
							{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
							}

						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							{
							blinker.start();
							}

						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
							{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
							}

						// The title is blanked unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
					}

				// Refresh as needed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					// A missing SEEK_POSITION extra reads as 0 and shows 0:00.
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String timeString = TimeFormatter.format(progress);
					setCurrentTimeText(timeString);
					}
				else
					{
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(progress);
					setCurrentTimeText(timeString);
					}
				}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Real text that arrives while stopped becomes empty
				// unless the title currently reads no_track, matching the blanking in the Stopped
				// case.
				if (nowPlaying == null || nowPlaying.length() == 0)
					{
					nowPlaying = getString(R.string.no_track);
					}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
						nowPlaying = "";
						}
					}

				setTrackTitle(nowPlaying);
				}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{
				}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
				{
				final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
				}
			}
		}

	/**
	 * Looks the view up lazily. Without a time view in the layout, the call does nothing.
	 */
	private void setCurrentTimeText(String timeString)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeString);
		}

	/**
	 * A toolbarColor of -1 means none was supplied. The text colour is then read from the
	 * toolbar_theme attribute, and toolbarThemeColor keeps its previous value when that attribute
	 * does not resolve. The play, pause and stop icons use a SRC_IN colour filter, so only their
	 * shapes take the colour, and the title and time text take it as text colour.
	 */
	private void applyThemeColors(int toolbarColor)
		{
		if (toolbarColor == -1)
			{
			// Detect toolbar theme color
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.toolbarThemeColor = toolbarColor;
				}
			}
		else
			{
			this.toolbarThemeColor = toolbarColor;
			}

		// tintColor starts from the toolbar colour and is replaced by ThemeUtils.getAccentColor
		// when the theme attribute resolves.
		tintColor = this.toolbarThemeColor;  // base case

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarThemeColor);

		ImageView playButtonView = (ImageView)findViewById(R.id.play);

		if (playButtonView != null)
			{
			playButtonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);

		if (pauseButtonView != null)
			pauseButtonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView)findViewById(R.id.track_title);

		if (titleTextView != null)
			titleTextView.setTextColor(toolbarThemeColor);

		TextView timeTextView = (TextView)findViewById(R.id.time_current);

		if (timeTextView != null)
			timeTextView.setTextColor(toolbarThemeColor);

		ImageView stopButtonView = (ImageView)findViewById(R.id.stop);

		if (stopButtonView != null)
			stopButtonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

	/**
	 * statusText is recorded even when the view is missing, so saved state and the stop-handling
	 * checks still see the latest title.
	 */
	private void setTrackTitle(String title)
		{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
		}

	/**
	 * Selects the index in the playlist. Then, when the adapter has an item there and the service
	 * is known, it hands the playlist to the service and starts it with the play action and a
	 * TRACK_INDEX extra. A null adapter item or a null service makes the call only move the
	 * selection.
	 */
	private void playTrack(int trackIndex)
		{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;

		if (adapter != null)
			trackItem = adapter.getItem(trackIndex);

		if (trackItem != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulling the cached view forces refreshPlaybackUi to refill the title, which it sets
			// only when trackTitleView is null.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the UI once the connection completes.
			if (!serviceBound)
				{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
			else
				{
				refreshPlaybackUi();
				}
			}
		}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int soundType)
		{
		int soundTypeNameResId;

		switch (soundType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeNameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeNameResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeNameResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}

		String soundTypeName = getString(soundTypeNameResId);
		return soundTypeName;
		}

	private static String getEventName()
		{
		// Lower-casing "Radio_event" yields "radio_event".
		return ("Radio" + "_" + "event").toLowerCase();
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Radio195603_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Radio";
		}

	/**
	 * Builds an empty expander for this station's asset path, with the current shuffle order and
	 * repeat OFF, and publishes it through Radio195603_PlaylistManager.setCurrentPlaylist. It then
	 * starts the EXPAND action with the four resource arrays and the save-after-expanding flag.
	 * The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the spinner
	 * started at the end.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195603_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio195603/radio_playlist_586937_236164_195603";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlayOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;

		// The owner class name determines which action is appropriate
		playlistExpander.ownerClassName = this.getClass().getName();
		// Publishing comes before startService, so the manager finds the expander when it handles
		// the intent.
		Radio195603_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195603_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195603_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195603_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195603_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195603_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
		}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the listIndex saved by savePlaybackPosition in this activity's private
	 * preferences, defaulting to row 0.
	 */
	private void refreshPlaylistView()
		{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195603);
			recyclerView.setAdapter(adapter);
			}
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
			{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(listIndex);
				}
			}

		// After refresh, perform any action requested by user

		if (playlist == null || audioService == null)
			return;

		// A deferred auto-play runs only when the service is stopped, or paused on a different
		// playlist, so playback already running is left alone. The request is consumed either way.
		if (autoPlayTrack >= 0)
			{
			boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
				{
				playTrack(autoPlayTrack);
				}

			autoPlayTrack = -1;
			}
		else
			{
			// Without any auto-play request the method ends here, leaving autoPlayPending false.
			if (!autoPlayPending)
				return;

			boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
				{
				playTrack(0);
				}
			}

		autoPlayPending = false;
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE for the player, separate from this
	 * activity's own getPreferences store.
	 */
	private SharedPreferences getPlayerPreferences()
		{
		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
		return prefs;
		}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, the order comes from the current playlist, then
	 * from the service, then falls back to SEQUENTIAL. A saved name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlayOrder()
		{
		SharedPreferences prefs = getPlayerPreferences();
		String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode tempOrder = (savedOrder != null) ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

		if (tempOrder == null)
			{
			if (playlist != null)
				tempOrder = playlist.shuffleMode;
			else if (audioService != null)
				tempOrder = audioService.getShuffleMode();
			else
				tempOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return tempOrder;
		}

	/**
	 * Applies the order to both the activity's and the service's playlist objects, which may be
	 * the same object, so the next advance uses it. The choice is persisted before the optional
	 * toast.
	 */
	private void setPlayOrder(Playlist.ShuffleMode order, String toastMessage)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = order;
			}

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = order;

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so the value is on disk before the toast appears.
				editor.commit();
				}
			}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}

	/**
	 * The service is told through setRepeatMode rather than by editing its playlist, and the
	 * choice is persisted in the same preferences file as the play order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
		{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}

	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			// Created once with empty text. Later calls only change the text and show it again.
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
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * this activity's private preferences. refreshPlaylistView reads listIndex back to restore the
	 * scroll position.
	 */
	private void savePlaybackPosition()
		{
		// Store in preferences
		if (layoutManager != null)
			{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// The layout manager returns -1 when no row is fully visible, and that is stored as
			// row 0.
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
					{
					editor.putInt("listIndex", listIndex);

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
	 * True only when both sides exist and isSamePlaylist matches the service's playlist. Most
	 * handlers use this to ignore playback that belongs to another screen.
	 */
	private boolean isPlayingThisPlaylist()
		{
		if (audioService != null && playlist != null)
			{
			Playlist existingPlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(existingPlaylist))
				return true;
			}

		return false;
		}

	private boolean canWriteSettings()
		{
		boolean canWriteSettings = true;

		// Settings.System.canWrite exists from Android 6.0 (API 23). Earlier versions report true,
		// so no write-settings request is made there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			canWriteSettings = Settings.System.canWrite(this);
			}

		return canWriteSettings;
		}

	private boolean hasPhoneService()
		{
		// Devices without telephony, such as pure Wi-Fi devices, cannot use ringtones
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result;

		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
		if (tm == null)
			result = true;
		else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;
		else
			result = true;

		return result;
		}

	////////////////////////////////
	// Activity Lifecycle
	////////////////////////////////

	private void updateRefreshMenuItem()
		{
		// Expands the refresh item's action view to show progress. When the menu does not exist
		// yet, refreshSpinning stays true, so onCreateOptionsMenu calls this again once the item
		// is found.
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			}

		refreshSpinning = (refreshMenuItem == null);
		}

	/**
	 * Collapses the refresh action view when it exists and clears the pending request in any case.
	 */
	private void hideRefreshProgress()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

		refreshSpinning = false;
		}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Inflates the radio controls into the stub, wires the three buttons, sets up the list and
		// restores saved fields. It then gets the playlist in one of three ways: load the saved
		// copy through the manager, build it directly from the resource arrays when it cannot be
		// expanded, or, when the manager is already busy, wait for its broadcast.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195603_activity_title);

		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlStub != null)
			{
			// With NO_ID, the inflated root keeps the id given in the radio_controls layout.
			controlStub.setInflatedId(View.NO_ID);
			controlStub.setLayoutResource(R.layout.radio_controls);

			View inflated = controlStub.inflate();

			if (inflated == null)
				controlStub.setVisibility(View.GONE);
			}

		// Set up callbacks for buttons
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationIndex is used as a StationNames index.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean pendingTrackInfo = false;

		// Restores the dialog, status and menu fields written in onSaveInstanceState under the
		// same keys. A saved pendingTrack marks an info fetch that was still running.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null)
				pendingTrackInfo = true;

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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent intent = getIntent();

		// AutoPlayTrack is read only on a fresh start, so a recreated activity does not replay the
		// launch request.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}

		autoPlayPending = false;

		// While the manager is idle this screen starts its own load. While it is loading or
		// expanding, the result arrives later as a broadcast.
		if (!Radio195603_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195603_track_types, R.array.Radio195603_track_files);

			if (playlistExpandable)
				{
				needRefresh = true;

				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
				long maxAge = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || pendingTrackInfo)
					{
					// Reload right away while track info is being shown or fetched
					maxAge = 0;
					}

				loadPlaylist(maxAge);
				}
			else
				{
				// A playlist that cannot be expanded is built here synchronously from the resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195603/radio_playlist_586937_236164_195603";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio195603_track_files, R.array.Radio195603_track_titles, R.array.Radio195603_track_descriptions, R.array.Radio195603_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlayOrder();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
				}
			}
		else
			{
			// On a fresh start while the manager is busy, expandability is still computed so the
			// refresh menu item can be decided. A running expansion shows the spinner.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195603_track_types, R.array.Radio195603_track_files);
				needRefresh = playlistExpandable;
				}

			if (Radio195603_PlaylistManager.isExpanding(this))
				{
				updateRefreshMenuItem();
				}
			}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display is obtained through the window service and may be null, in which case
		// rotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyThemeColors read the colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
		}

	/**
	 * Dialog 2 is built once around trackInfoView and refilled in onPrepareDialog before each
	 * showing. Dialog 3 is an indeterminate progress dialog whose cancel aborts the running info
	 * task. removeDialog discards it, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id)
			{
			case 2:  // track info
				{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int id)
						{
						// Clearing the flag on OK and on cancel keeps a closed dialog from being
						// restored after recreation.
						showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						}
					).create();
				break;
				}

			case 3:  // getting track info
				{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// Cancelling with no task running leaves the dialog in place;
						// onPrepareDialog closes it when pendingTrack is null.
						if (trackInfoTask != null)
							{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
							}
						}
					}
				);
				dialog = progressDialog;
				break;
				}

			default:
				dialog = super.onCreateDialog(id);
				break;
			}

		return dialog;
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// Entries carry the track index as item id and the action as group id, as set in
		// onCreateItemContextMenu. An id of -1 goes to the superclass.
		int clickedItemIndex = item.getItemId();

		if (clickedItemIndex == -1)
			return super.onContextItemSelected(item);

		int menuItemId = item.getGroupId();
		AudioItem track;

		switch (menuItemId)
			{
			case 6:  // track info
				{
				if (playlist != null)
					{
					final AudioItem infoTrack = playlist.getItem(clickedItemIndex);

					if (infoTrack != null)
						{
						// showDialog(3) leads to onPrepareDialog, which starts the fetch for
						// pendingTrack.
						pendingTrack = infoTrack;
						showDialog(3);
						}
					}

				break;
				}

			case 1:  // ringtone
				{
				if (ringtoneEnabled)
					{
					// Write-settings access is checked first. The storage permission is then
					// handled inside setAsSoundWithPermission.
					if (canWriteSettings())
						{
						setAsSoundWithPermission(1, clickedItemIndex);
						}
					else
						{
						requestWriteSettingsPermission(1, clickedItemIndex);
						}
					}

				break;
				}

			case 2:  // notification sound
				{
				if (notificationEnabled)
					{
					if (canWriteSettings())
						{
						setAsSoundWithPermission(2, clickedItemIndex);
						}
					else
						{
						requestWriteSettingsPermission(2, clickedItemIndex);
						}
					}

				break;
				}

			case 3:  // alarm sound
				{
				if (alarmEnabled)
					{
					if (canWriteSettings())
						{
						setAsSoundWithPermission(3, clickedItemIndex);
						}
					else
						{
						requestWriteSettingsPermission(3, clickedItemIndex);
						}
					}

				break;
				}

			case 4:  // share
				{
				Intent sendIntent = null;

				if (shareEnabled)
					{
					String nowPlayingText = null;

					if (playlist != null)
						{
						track = playlist.getItem(clickedItemIndex);

						if (track != null)
							{
							nowPlayingText = buildNowPlayingText(track);

							// Falls back to the station's name when the track yields no text.
							if (nowPlayingText.length() == 0)
								{
								String listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								nowPlayingText = listeningTo;
								}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

					if (sendIntent != null)
						{
						startActivity(sendIntent);
						}
					}

				break;
				}

			case 11:  // prebuffer the track and play it when ready
				{
				if (playlist != null)
					{
					track = playlist.getItem(clickedItemIndex);

					// Only downloadable tracks that are not live streams can be prebuffered.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
						// Two PendingIntents get fresh request codes from IdGenerator. The play
						// intent carries the track index, player type, playlist id and title, and
						// inside it travels a second PendingIntent that reloads the saved
						// playlist. Distinct codes keep PendingIntent.getService from returning an
						// earlier intent that matches on everything but the extras.
						int requestCode = IdGenerator.next();
						Playlist tempPlaylist = playlist;

						String trackTitle = track.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", clickedItemIndex);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

						if (tempPlaylist != null)
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", tempPlaylist.id);

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195603_PlaylistManager.getPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);

						Intent intent = Radio195603_PlaylistManager.createLoadIntent(this, "Radio195603_playlist.json");
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent == null)
							{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}

						// A bound cache service is called directly. Otherwise the download is
						// requested by starting AudioCacheService with the same uri and autoplay
						// data as extras.
						if (audioCacheService != null)
							{
							audioCacheService.download(track.uri, false, true, pendingIntent);
							}
						else
							{
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
							}

						getEventName();
						getActivityTitleForAnalytics();
						}
					}

				break;
				}

			case 12:  // cache the track
				{
				if (playlist != null)
					{
					track = playlist.getItem(clickedItemIndex);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
						if (audioCacheService != null)
							{
							audioCacheService.enqueueDownload(track.uri);
							}
						else
							{
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheIntent);
							}
						}
					}

				break;
				}

			case 13:  // cancel caching of the track
				{
				// Cancelling needs a bound cache service; without one the menu choice has no
				// effect.
				if (playlist != null && audioCacheService != null)
					{
					track = playlist.getItem(clickedItemIndex);

					if (track != null)
						{
						audioCacheService.cancelDownload(track.uri);
						}
					}

				break;
				}

			case 14:
			case 15:  // play the track
				{
				playTrack(clickedItemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				}

			case 16:  // pause the playing track
				{
				if (audioService != null && playlist != null)
					{
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row is its current track.
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(clickedItemIndex))
						{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						}
					}

				break;
				}

			case 17:  // stop the playing track
				{
				if (audioService != null && playlist != null)
					{
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(clickedItemIndex))
						{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						}
					}

				break;
				}

			case 18:  // clear the saved playback position
				{
				boolean success = false;

				if (audioService != null && playlist != null)
					{
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(clickedItemIndex))
						{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// The playback of the current track is stopped before its saved progress
						// is reset to 0, so the track next starts from the beginning.
						audioService.stopPlayback();

						if (audioCacheService != null)
							{
							String streamUrl = playlist.getUri(clickedItemIndex);
							audioCacheService.setProgress(streamUrl, 0);
							}

						success = true;
						}
					else
						{
						// If it's not playing, the position can still be removed from the cache
						if (audioCacheService != null)
							{
							String streamUrl = playlist.getUri(clickedItemIndex);
							audioCacheService.setProgress(streamUrl, 0);
							success = true;
							}
						}

					if (success)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					}

				break;
				}

			case 19:  // delete the cached copy
				{
				if (playlist != null)
					{
					track = playlist.getItem(clickedItemIndex);

					if (track != null)
						{
						if (audioCacheService != null)
							{
							audioCacheService.deleteCachedFile(track.uri);
							}
						else
							{
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							startService(cacheIntent);
							}
						}
					}

				break;
				}

			default:
				return super.onContextItemSelected(item);
			}

		// Return true to indicate that a menu option was handled
		return true;
		}

	@Override
		public void onItemClick(int itemIndex)
			{
			// Negative indexes are ignored before any playback starts.
			if (itemIndex < 0)
				return;

			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
		{
		// The group id encodes the action and the item id the track index, matching the switch in
		// onContextItemSelected. The ringtone entry also needs telephony. A null item gets the
		// generic header and no info entry.
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return;

		AudioItem item = playlist.getItem(itemIndex);

		if (item != null)
			{
			menu.setHeaderTitle(item.title);
			String infoText = getString(R.string.audio_context_menu_track_info);
			menu.add(6, itemIndex, 0, infoText);
			}
		else
			{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		if (ringtoneEnabled)
			{
			if (hasPhoneService())
				{
				String ringtoneText = getString(R.string.audio_context_menu_ringtone);
				menu.add(1, itemIndex, 0, ringtoneText);
				}
			}

		if (notificationEnabled)
			{
			String notificationText = getString(R.string.audio_context_menu_notification_sound);
			menu.add(2, itemIndex, 0, notificationText);
			}

		if (alarmEnabled)
			{
			String alarmText = getString(R.string.audio_context_menu_alarm_sound);
			menu.add(3, itemIndex, 0, alarmText);
			}

		if (shareEnabled)
			{
			String shareText = getString(R.string.audio_context_menu_share);
			menu.add(4, itemIndex, 0, shareText);
			}
		}

	private void refreshPlaybackUi()
		{
		// Does nothing unless the service is playing this playlist. With no current track it only
		// resets the time to 0:00.
		if (audioService != null && isPlayingThisPlaylist())
			{
			if (audioService.hasCurrentTrack())
				{
				// The title is refilled only when trackTitleView is null, which is the case after
				// playTrack or onStop nulls it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int seekPosition = audioService.getPosition();
				String time = "";

				if (seekPosition != -1)
					time = TimeFormatter.format(seekPosition);
				else
					time = "0:00";

				setCurrentTimeText(time);

				if (audioService.isPlaying() && currentTimeView != null)
					{
					// Removing before reposting leaves a single one-second chain, however often
					// this runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			else
				{
				String time = "0:00";
				setCurrentTimeText(time);
				}

			updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	private void savePlaylist()
		{
		// The manager's static current playlist is set before SAVE starts, because the intent
		// carries only the file name.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.action.SAVE", null, this, Radio195603_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195603_playlist.json");
		Radio195603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Returning from the write-settings screen
		if (requestCode == 50)
			{
			// The result code from the system screen is not used; canWrite is queried again
			// instead. A refusal clears the pending pair, and a grant resumes the stored request.
			boolean canWriteSettings = canWriteSettings();

			if (canWriteSettings)
				{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
		{
		// A swatch of -1 leaves the control bar background unchanged. The text colour is passed on
		// either way, and -1 there makes applyThemeColors read it from the theme.
		if (swatchColor != -1)
			{
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
				{
				layout.setBackgroundColor(toolbarColor);
				}
			}

		applyThemeColors(textColor);
		}

	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			int id = view.getId();

			// Play hands the playlist to the service and starts it at the playlist's current
			// index. 0 is used only when there is no playlist.
			if (id == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();

					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.prev)
				{
				// Without this playlist playing, previous and next only move the local selection
				// and redraw the list. The play button later starts from that index.
				if (isPlayingThisPlaylist())
					{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.next)
				{
				if (isPlayingThisPlaylist())
					{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.indicator_shuffle)
				{
				Playlist.ShuffleMode currentOrder = getPlayOrder();

				// Toggles between SEQUENTIAL and SHUFFLE, starting from the effective order that
				// getPlayOrder returns.
				if (currentOrder == Playlist.ShuffleMode.SEQUENTIAL)
					{
					currentOrder = Playlist.ShuffleMode.SHUFFLE;
					String toastText = getString(R.string.audio_shuffle_is_on);
					setPlayOrder(currentOrder, toastText);
					}
				else
					{
					currentOrder = Playlist.ShuffleMode.SEQUENTIAL;
					String toastText = getString(R.string.audio_shuffle_is_off);
					setPlayOrder(currentOrder, toastText);
					}
				}
			else if (id == R.id.indicator_repeat)
				{
				String toastText;

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast. With no
				// playlist the mode counts as OFF, so the first tap sets ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
					{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastText);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastText);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, toastText);
						break;

					default:
						break;
					}
				}
			}
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		// Saving here keeps the list scroll and the playback index for the next
		// refreshPlaylistView.
		savePlaybackPosition();
		instanceRetained = false;
		}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
		{
		super.onPrepareDialog(dialogId, dialog);

		// Dialog 2 is refilled from the trackInfo fields. Each optional section (heading, divider
		// line, text) is shown only when its value is non-empty. Dialog 3 starts the fetch for
		// pendingTrack, and every path ends in showTrackInfo.
		if (dialogId == 2)
			{
			// Must dynamically update the dialog's views now
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
					{
					String titleText = null;

					// An empty or missing title shows track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText = trackInfoTitle;
					else
						titleText = getString(R.string.track_has_no_title);

					titleTextView.setText(titleText);
					}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistTextView != null)
						{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
					}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumTextView != null)
						{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
					}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearTextView != null)
						{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
					}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null)
						{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
					}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionTextView != null)
						{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
							{
							// Posting waits until the dialog has laid out the description, so the
							// saved offset can be reached; scrolling before layout would stop at
							// the top.
							scrollView.post(
									new Runnable()
										{
										@Override
										public final void run()
											{
											scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					}
				else
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		else if (dialogId == 3)
			{
			if (pendingTrack != null)
				{
				final AudioItem item = pendingTrack;

				// Live streams are queried with StreamInfoTask unless their uri matches
				// lastBadHtml, in which case empty info is shown right away.
				if (item.type.isLiveStream())
					{
					if (isDifferentHtml(item.uri))
						{
						pendingTrack = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
							{
							@Override
							public void onTrackInfo(StreamInfo info)
								{
								showTrackInfo(item, info);
								}
							};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						}
					else
						{
						showTrackInfo(item, StreamInfo.empty());
						}
					}
				else
					{
					pendingTrack = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
						@Override
						public void onTrackInfo(StreamInfo info)
							{
							showTrackInfo(item, info);
							}
						};

					// Bundled assets are read through an AssetFileDescriptor by AssetInfoTask, and
					// every other track goes through RemoteInfoTask with its uri.
					if (item.isAsset())
						{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
							{
							String assetFileName = item.uri;
							// The playlist folder prefixes the asset name: uri "a.mp3" in folder
							// "tracks" opens "tracks/a.mp3". A null or empty folder uses the uri
							// as given.
							String assetFolder = (playlist != null) ? playlist.folder : null;

							if (assetFolder != null && !"".equals(assetFolder))
								assetFileName = assetFolder + "/" + assetFileName;

							AssetFileDescriptor afd = this.getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[]{afd});
							}
						catch (IOException ioe)
							{
							// When the asset cannot be opened, the fetch is abandoned and empty
							// info is shown through the handler, so the progress dialog still
							// closes.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null)
								{
								handler.post(
										new Runnable()
											{
											@Override
											public final void run()
												{
												showTrackInfo(item, StreamInfo.empty());
												}
											}
									);
								}
							}
						}
					else
						{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						}
					}
				}
			else
				{
				// With no pending track, for example after a cancel, the progress dialog is
				// removed on the next loop pass instead of staying open.
				if (handler != null)
					{
					handler.post(
							new Runnable()
								{
								@Override
								public final void run()
									{
									removeDialog(3);
									}
								}
						);
					}
				}
			}
		}

	////////////////////////////////
	// Options menu
	////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Share is forced into the toolbar while showShareAction is true. The refresh item is kept
		// only when needRefresh is true, and a spinner requested earlier is started now that the
		// item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
			{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		if (needRefresh)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				{
				updateRefreshMenuItem();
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
		public boolean onPrepareOptionsMenu(Menu menu)
			{
			return super.onPrepareOptionsMenu(menu);
			}

	@Override
		public boolean onOptionsItemSelected(MenuItem item)
			{
			// Items left with success false are passed to the superclass. This includes both
			// shuffle choices and the repeat choices when there is no playlist.
			boolean success = false;

			switch (item.getItemId())
				{
				case R.id.shuffle_mode_off:
				{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlayOrder(shuffleMode, null);
				break;
				}

				case R.id.shuffle_mode_on:
				{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlayOrder(shuffleMode, null);
				break;
				}

				case R.id.repeat_mode_single:
				{
				if (playlist != null)
					{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					success = true;
					}

				break;
				}

				case R.id.repeat_mode_all:
				{
				if (playlist != null)
					{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					success = true;
					}

				break;
				}

				case R.id.repeat_mode_off:
				{
				if (playlist != null)
					{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					success = true;
					}

				break;
				}

				case R.id.share:
				{
					String nowPlayingText = "";

					// The service's now-playing text is preferred when it has a current track,
					// with a shareable uri appended. Otherwise the text comes from the playlist's
					// current item, and then from the station name.
					if (audioService != null && audioService.hasCurrentTrack())
						{
						String title = audioService.getNowPlayingText();

						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							nowPlayingText = getString(R.string.listening_to, title);

						AudioItem track = audioService.getCurrentItem();

						if (track != null && track.hasShareableUri())
							{
							if (nowPlayingText.length() > 0)
								nowPlayingText += " ";

							nowPlayingText += track.uri;
							}
						}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						{
						AudioItem track = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(track);
						}

					if (nowPlayingText.length() == 0)
						{
						nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(sendIntent);
					success = true;
					break;
				}

				// This item always shows the no_current_track toast.
				case R.id.goto_current_track:
				{
				String errorText = getString(R.string.no_current_track);
				Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				success = true;
				break;
				}

				case R.id.stop:
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}

				success = true;
				break;
				}

				case R.id.refresh:
				{
				// The scroll position is saved before the list is rebuilt, so refreshPlaylistView
				// can restore it afterwards.
				savePlaybackPosition();
				expandPlaylist();
				success = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;
				}

				default:
				break;
				}

			// Returns false only when this code did not handle the item and the superclass did not
			// either.
			if (!success && !super.onOptionsItemSelected(item))
				{
				return false;
				}

			return true;
			}

	@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
			{
			// The request code is the sound type chosen in setAsSoundWithPermission. An
			// interrupted request arrives with empty result arrays and does nothing.
			switch (requestCode)
				{
				case 1:  // ringtone
				{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}

				break;
				}

				case 2:  // notification sound
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}

				break;
				}

				case 3:  // alarm sound
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}

				break;
				}

				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}

			// All done with this request
			pendingRequestCode = -1;
			// The pending pair is cleared after every result, granted or not.
			pendingTrackIndex = -1;
			}

	@Override
		protected void onUserLeaveHint()
			{
			}

	@Override
		public void onDelayedAdLoad()
			{
			super.onDelayedAdLoad();
			AdManager.loadContentAd(Radio195603.this, (LinearLayout)findViewById(R.id.contentAdLayout));
			}

	@Override
		protected void onDestroy()
			{
			// Cancelling the fetch stops a finished task from calling showTrackInfo on a destroyed
			// activity.
			if (trackInfoTask != null)
				{
				trackInfoTask.cancel(true);
				trackInfoTask = null;
				}

			pendingTrack = null;
			audioService = null;
			super.onDestroy();
			}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
		public Object onRetainCustomNonConfigurationInstance()
			{
			// Marks that the instance is being kept across a configuration change; onPause resets
			// the flag.
			instanceRetained = true;
			return super.onRetainCustomNonConfigurationInstance();
			}

	@Override
		public void onSaveInstanceState(Bundle savedState)
			{
			// Writes the same keys that onCreate reads back. The description's scroll offset is
			// taken from the live view at this moment.
			super.onSaveInstanceState(savedState);

			if (pendingTrack != null)
				{
				savedState.putParcelable("GettingTrackInfo", pendingTrack);
				}

			savedState.putString("LastBad7Html", lastBadHtml);
			savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

			if (showingTrackInfo && trackInfoView != null)
				{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
					{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
					}
				}

			savedState.putString("TrackInfoTitle", trackInfoTitle);
			savedState.putString("TrackInfoAlbum", trackInfoAlbum);
			savedState.putString("TrackInfoArtist", trackInfoArtist);
			savedState.putString("TrackInfoYear", trackInfoYear);
			savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
			savedState.putString("TrackInfoDescription", trackInfoDescription);
			savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
			savedState.putBoolean("NeedRefreshAction", needRefresh);
			savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
			savedState.putString("StatusText", statusText);
			}

	@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState)
			{
			super.onRestoreInstanceState(savedInstanceState);
			}

	@Override
		protected void onRestart()
			{
			super.onRestart();

			// Only expandable playlists react here. A last status of EXPANDED expands again, and
			// SAVED reloads the saved copy with a one-day limit.
			if (playlistExpandable)
				{
				AdManager.refresh();
				PlaylistStatus playlistStatus = Radio195603_PlaylistManager.readStatus(this);

				if (playlistStatus == PlaylistStatus.EXPANDED)
					{
					expandPlaylist();
					}
				else if (playlistStatus == PlaylistStatus.SAVED)
					{
					long maxAge = 24 * 60 * 60 * 1000;
					loadPlaylist(maxAge);
					}
				}
			}

	@Override
		protected void onResume()
			{
			super.onResume();
			}

	@Override
		protected void onStart()
			{
			super.onStart();
			// Binds both services and registers the receivers that onStop removed, then refreshes
			// the control bar from whatever the service already holds.
			playerType = PodcastPreferences.getPlayerType(this);

			// serviceBinding blocks a second bind while the first connection is still pending.
			if (!serviceBound && !serviceBinding)
				{
				serviceBinding = true;
				Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}

			// The cache service is bound whenever the flag is clear, so a start after onStop binds
			// it again.
			if (!cacheBound)
				{
				bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
				}

			// Each receiver listens with CATEGORY_DEFAULT through the LocalBroadcastManager, so it
			// receives only broadcasts sent inside this application.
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
					localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}

			if (ringtoneReceiver == null)
				{
				IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				ringtoneReceiver = new SetRingtoneReceiver();

				if (ringtoneReceiver != null)
					localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
				}

			if (playlistReceiver == null)
				{
				IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.renbelix.narodnamuzika.Radio195603.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistReceiver = new PlaylistManagerReceiver();

				if (playlistReceiver != null)
					localBroadcastManager.registerReceiver(playlistReceiver, filter);
				}

			refreshPlaybackUi();
			}

	@Override
		protected void onStop()
			{
			super.onStop();

			// The playlist is saved unless the manager is already saving or expanding, which would
			// deliver its own result.
			if (playlistExpandable)
				{
				if (!Radio195603_PlaylistManager.isSavingOrExpanding(this))
					savePlaylist();
				}

			// Teardown mirrors onStart. Services are unbound and their flags cleared, and
			// receivers are unregistered and nulled so the next onStart creates them again.
			if (cacheTask != null)
				{
				cacheTask.cancel(true);
				cacheTask = null;
				}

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

			if (ringtoneReceiver != null)
				{
				localBroadcastManager.unregisterReceiver(ringtoneReceiver);
				ringtoneReceiver = null;
				}

			if (playlistReceiver != null)
				{
				localBroadcastManager.unregisterReceiver(playlistReceiver);
				playlistReceiver = null;
				}

			// Stops the progress loop and the blinker and leaves the time visible. Cached views
			// are forgotten so the next start looks them up again.
			if (currentTimeView != null)
				currentTimeView.removeCallbacks(progressUpdater);

			trackTitleView = null;
			seekBar = null;
			if (blinker != null)
				{
				blinker.stop();
				if (currentTimeView != null)
					currentTimeView.setVisibility(View.VISIBLE);
				}
			hideRefreshProgress();
			}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class PlaylistCacheTask extends AsyncTask
		{
		/**
		 * Activity whose playlist and service references are read from the background thread.
		 */
		Radio195603 activity;

		@Override
		protected final void onCancelled()
			{
			}

		/**
		 * For each track known to the cache, it compares cache records with the files and the
		 * player. A downloaded flag whose file is gone is cleared. A DOWNLOADED state is
		 * confirmed, or reset to NONE when the file is missing. QUEUED items are queued again when
		 * downloads are allowed. The service's own track is marked PLAYING, STREAMING or PAUSED.
		 * Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
			{
			Playlist playlist = activity.playlist;
			boolean playlistChanged = false;

			if (playlist != null && activity.audioCacheService != null)
				{
				// Read once per run, so a network change during the loop does not affect queued
				// downloads until the next run.
				boolean hasInternet = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
					{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean sameAsService = activity.playlist.isSamePlaylist(servicePlaylist);
					AudioItem serviceTrack = null;

					// For a playlist other than the service's, the service track is replaced by an
					// empty item before the per-track comparison.
					if (sameAsService)
						serviceTrack = activity.audioService.getCurrentItem();
					else
						serviceTrack = AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
						{
						AudioItem track = activity.playlist.getItem(i);

						if (track != null)
							{
							String trackUrl = track.uri;
							boolean sameAsServiceTrack = track.isSameAs(serviceTrack);

							// Tracks unknown to the cache get no file checks, but they can still
							// take the player's state below.
							if (activity.audioCacheService.hasItem(trackUrl))
								{
								CacheItem cacheTrack = activity.audioCacheService.getCacheItem(trackUrl);

								// A record marked downloaded is trusted only if its file exists
								// under the cache service's path. An empty file name counts as
								// missing.
								if (cacheTrack.downloaded)
									{
									boolean isCached = false;

									if (activity.audioCacheService != null)
										{
										String cachePath = cacheTrack.fileName;

										if (cachePath != null && cachePath.length() > 0)
											{
											String appCachePath = activity.audioCacheService.getFilePath(cachePath);
											File appCache = new File(appCachePath);
											isCached = appCache.exists();
											}
										}

									if (!isCached)
										{
										activity.audioCacheService.setDownloaded(trackUrl, false);
										playlistChanged = true;
										}
									}
								else if (cacheTrack.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean isCached = false;

									if (activity.audioCacheService != null)
										{
										String cachePath = cacheTrack.fileName;

										if (cachePath != null && cachePath.length() > 0)
											{
											String appCachePath = activity.audioCacheService.getFilePath(cachePath);
											File appCache = new File(appCachePath);
											isCached = appCache.exists();
											}
										}

									if (isCached)
										{
										activity.audioCacheService.setDownloaded(trackUrl, true);
										}
									else
										{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
										}

									playlistChanged = true;
									}

								CacheItem.CacheState cacheState = cacheTrack.state;

								// Queued, downloadable, non-live tracks are handed to the download
								// queue again only while downloads are allowed.
								if (hasInternet && (cacheState == CacheItem.CacheState.QUEUED))
									{
									if (track.isDownloadable())
										{
										if (!track.type.isLiveStream())
											{
											activity.audioCacheService.enqueueDownload(track.uri);
											}
										}
									}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									{
									// A PLAYING or STREAMING record for any track the service is
									// not handling in this playlist becomes STOPPED.
									boolean cacheStopped = false;

									if (!sameAsServiceTrack || !sameAsService)
										{
										cacheStopped = true;
										}

									if (cacheStopped)
										{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
										}
									}
								}

							// Mirror the player's state on the track it is handling
							if (sameAsServiceTrack && sameAsService)
								{
								// Only a playing or paused service changes the record. A stopped
								// service leaves it as set above.
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										}
									else
										{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										}

									playlistChanged = true;
									}
								else if (activity.audioService.isPaused())
									{
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
									}
								}
							}
						}
					}
				else
					{
					// Without an audio service only the file checks run, and no playback states
					// are touched.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
						{
						AudioItem track = activity.playlist.getItem(i);

						if (track != null)
							{
							String trackUrl = track.uri;

							if (activity.audioCacheService.hasItem(trackUrl))
								{
								CacheItem cacheTrack = activity.audioCacheService.getCacheItem(trackUrl);

								if (cacheTrack.downloaded)
									{
									boolean isCached = false;

									if (activity.audioCacheService != null)
										{
										String cachePath = cacheTrack.fileName;

										if (cachePath != null && cachePath.length() > 0)
											{
											String appCachePath = activity.audioCacheService.getFilePath(cachePath);
											File appCache = new File(appCachePath);
											isCached = appCache.exists();
											}
										}

									if (!isCached)
										{
										activity.audioCacheService.setDownloaded(trackUrl, false);
										playlistChanged = true;
										}
									}
								else if (cacheTrack.state == CacheItem.CacheState.DOWNLOADED)
									{
									boolean isCached = false;

									if (activity.audioCacheService != null)
										{
										String cachePath = cacheTrack.fileName;

										if (cachePath != null && cachePath.length() > 0)
											{
											String appCachePath = activity.audioCacheService.getFilePath(cachePath);
											File appCache = new File(appCachePath);
											isCached = appCache.exists();
											}
										}

									if (isCached)
										{
										activity.audioCacheService.setDownloaded(trackUrl, true);
										}
									else
										{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
										}

									playlistChanged = true;
									}
								}
							}
						}
					}
				}

			// Boxed because AsyncTask passes the result to onPostExecute as an Object.
			return (new Boolean(playlistChanged));
			}

		/**
		 * The list is redrawn only when the task was not cancelled and some cache record changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
			{
			Boolean playlistChanged = (Boolean)result;

			if (!isCancelled())
				{
				if (playlistChanged && activity.recyclerView != null)
					{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
