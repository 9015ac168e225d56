/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and track caching through a bound AudioCacheService. The
 * playlist is loaded, expanded or saved by starting the Radio195612_PlaylistManager service. Its
 * result comes back as a local broadcast, and the new playlist is then read from that manager's
 * static current playlist. Service broadcasts update the title, time label and buttons, and
 * progressTicker polls the position once a second while playing. Context-menu actions set
 * ringtones through a chain of permission steps, share text, or fetch track info in background
 * tasks shown in managed dialogs 2 and 3. onStart creates the service bindings and receivers, and
 * onStop releases them.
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
 * Registers itself as the click listener of the control buttons and passes itself to
 * PlaylistAdapter for row clicks and context menus.
 */
public class Radio195612 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean flagEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's connect callback and onStop's unbind; onStart binds the cache
	 * service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 should fetch. It is set before showDialog(3) and read in
	 * onPrepareDialog. It is saved as "GettingTrackInfo", so a recreated activity prepares the
	 * fetch again. showTrackInfo, the cancel listener, the asset-open error path and onDestroy
	 * clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Non-null only while a fetch is current. Both info callbacks drop results when it is null, so
	 * clearing it is how a fetch is abandoned.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch gave null or StreamInfo.empty().
	 * onPrepareDialog skips the network fetch for that same uri and shows empty info at once. It
	 * is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Deferred spinner request: updateRefreshAction sets it when the menu item does not exist yet,
	 * and onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in
	 * onCreate and restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 should show content; cleared by its OK button or cancel, and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheNotifier;
	private SeekBar progressSeekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate replaces it with StationNames' default index; used for the fallback share
	 * text.
	 */
	int stationIndex = -1;
	/**
	 * pendingRingtoneType and pendingRingtoneTrack carry a ringtone request across the permission
	 * dialogs and the write-settings screen; -1 in both means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Start values for the control tint; applyToolbarColors overwrites them from the theme or the
	 * toolbar palette.
	 */
	private int themeTextColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true from the player connect callback to unbind or disconnect.
	 * serviceBinding marks a bindService call already issued, so onStart does not bind twice while
	 * a connection is pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. Ringtone, notification
	 * and alarm entries start disabled, and share starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread; info results and error toasts are posted through it
	 * so the dialog work runs there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
	 * refreshPlaylistView consumes it once, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reacts to the player-service connection: adopts or hands over the playlist, then runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;
			// Syncs the title, time and buttons first; this does nothing unless the service
			// already holds a playlist matching this one.
			syncPlaybackState();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Both need to exist. Without a playlist, nothing is reconciled here and
			// refreshPlaylistView does it later.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds the same playlist, its instance is adopted so
					// the activity and the service share one current index and state. An empty or
					// absent service playlist is replaced with ours instead.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Player type 3 is the same value every play intent in this activity
						// carries.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					// Returning here keeps the autoPlayFirst branch from also starting track 0.
					return;
				}

				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// After binding, the cache service is pointed at "audio_cache.dat", and
			// mergeAndDeleteCache is called with this activity's own cache file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195612_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache notifier is dropped with the connection, since it belongs to the cache
			// service.
			cacheNotifier = null;
		}
	};

	// toggles the elapsed time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each BlinkTimer tick flips the label between visible and invisible; stopBlinking forces
		// it back to visible.
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling position poll. It reposts every 1000 ms only while the service reports
	 * playing, so the chain ends on pause or stop and syncPlaybackState restarts it. A position of
	 * -1 means no position and shows "0:00".
	 */
	private Runnable progressTicker = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (progressSeekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						progressSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The seek bar branch posts on the seek bar, and the other branch posts on
						// the time label, so onStop's removeCallbacks on the label does not remove
						// a chain posted here.
						progressSeekBar.postDelayed(progressTicker, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressTicker, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text "title (artist, album, year)", leaving out empty parts and the parentheses
	 * when all three are empty. The uri follows after a space when hasShareableUri is true. With
	 * no title it uses the uri alone. Example: title "Song", artist "A", year "1999" and no album
	 * give "Song (A, 1999)". The result is always wrapped in R.string.listening_to.
	 */
	private String formatItemTitle(AudioItem item)
	{
		String itemTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					itemTitle = title + " (";
					if (haveArtist)
					{
						itemTitle += artist;
						if (haveAlbum)
						{
							itemTitle += ", " + album;
						}

						if (haveYear)
						{
							itemTitle += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						itemTitle += album;

						if (haveYear)
						{
							itemTitle += ", " + year;
						}
					}
					else if (haveYear)
					{
						itemTitle += year;
					}

					itemTitle += ")";
				}
				else
				{
					itemTitle = title;
				}

				if (item.hasShareableUri())
				{
					if (itemTitle.length() > 0)
					{
						itemTitle += " ";
					}

					itemTitle += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					itemTitle = item.uri;
				}
			}
		}

		String formatString = getString(R.string.listening_to, itemTitle);
		return formatString;
	}

	/**
	 * Last permission step before setting a sound. It records the request, then checks
	 * WRITE_EXTERNAL_STORAGE. When the permission is missing, it asks, with a rationale dialog
	 * first if the platform suggests one. The type is passed as the request code so
	 * onRequestPermissionsResult can finish the job. The pending fields stay set while the request
	 * is outstanding.
	 */
	private void setRingtoneAfterPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingRingtoneTrack = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldRequest)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, 1, 2 or 3, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(
									Radio195612.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;

							// default falls through to the negative case, so any other button also
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
					}
				});

				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}

		// request types 1, 2 and 3 map to the ringtone types 1, 2 and 4
		switch (type)
		{
			case 1:
				setRingtone(trackIndex, 1);
				break;

			case 2:
				setRingtone(trackIndex, 2);
				break;

			case 3:
				setRingtone(trackIndex, 4);
				break;
		}

		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The maxAge
	 * value is passed through as the MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.LOAD", null, this, Radio195612_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195612_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Ends a fetch and shows its result. It clears trackInfoTask first, so any later callback of
	 * the same fetch is ignored. Then it posts work that closes progress dialog 3, fills the
	 * trackInfo fields and opens dialog 2, and onPrepareDialog copies those fields into the view.
	 * Artist, album and year are set empty, so those rows stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					String shoutcastText = "";
					// StreamInfo.empty() is compared by identity. An empty result still opens the
					// dialog, showing only the item title.
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// A non-empty song title goes two line separators below the item
							// title, for example "Station\n\nSong" on a "\n" platform.
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// info.status 0 selects the offline text and any other value selects
						// online. Listener counts and bitrate follow, one per line.
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, because they can
	 * be different objects. The mode is also stored as PLAYLIST_MODE, which getPlaylistMode reads
	 * before anything else.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service is updated through setRepeatMode, the local playlist directly, and the choice is
	 * stored as REPEAT_MODE, which the PLAYLIST_LOADED handler reapplies.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. If
	 * the service holds a different playlist, not the same one by isSamePlaylist, the method
	 * returns and the service keeps it. The PlaylistManagerReceiver callers assign playlist before
	 * calling, so isIdentical compares the service's playlist with the new object itself.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied, so rows of the new playlist show the
				// live state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; backing out
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Keeps a single Toast and changes its text, so quick successive messages update one toast.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns false for a null url, and also when the url is the last uri whose live-stream info
	 * came back empty.
	 */
	private boolean differsFromLastBad(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Returns false while the cache service is unbound or the name is empty; otherwise it checks
	 * the file at the service's path for that name.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * refreshSpinning so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshAction()
	{
		// If the action bar hasn't been created yet then just set a flag.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows, so exactly one of the two is visible whenever both
	 * views exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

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
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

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
	 * Updates the UI from the service, but only while the service holds this playlist. The title
	 * is written only when trackTitleView is null; playTrack and onStop null it to force a
	 * rewrite. The ticker is removed before reposting, so repeated calls keep one poll chain.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressTicker);
						timeCurrentView.postDelayed(progressTicker, 1000L);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The service holding the same playlist is enough to return true: paused or stopped playback
	 * still counts.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system sounds needs Settings.System.canWrite; older versions are
	 * treated as always allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Toggles between SEQUENTIAL and SHUFFLE from the current mode, so any mode other than
	 * SEQUENTIAL switches to SEQUENTIAL.
	 */
	private void setShufflePlayMode(String toastMessageOn, String toastMessageOff)
	{
		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessageOn);
		}
		else
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessageOff);
		}
	}

	/**
	 * First step of the ringtone chain on API 23 and later. It records the request and, after
	 * confirmation, opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then resumes with the recorded type and track.
	 */
	private void requestWriteSettingsPermission(int pendingType, int trackIndex)
	{
		pendingRingtoneType = pendingType;
		pendingRingtoneTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
		});
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// A swatch of -1 leaves the control bar background alone, but the tint is still reapplied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleColor);
	}

	/**
	 * Tints the control icons and labels. A titleColor of -1 takes the text color from the toolbar
	 * theme attribute, and if that attribute does not resolve, the previous themeTextColor is
	 * kept. The accent starts from the text color and is replaced by the theme accent when the
	 * attribute resolves.
	 */
	private void applyToolbarColors(int titleColor)
	{
		// -1 means: take the color from the toolbar theme
		if (titleColor == -1)
		{
			int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resid != 0)
			{
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
				themeTextColor = titleColor;
			}
		}
		else
		{
			themeTextColor = titleColor;
		}

		themeAccentColor = themeTextColor;
		int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resid != 0)
		{
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), themeTextColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(themeTextColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(themeTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Final ringtone step, run after the permissions are in place. It requires mounted external
	 * storage, a playlist, a valid index and a track that is not a live stream. Type 1, the
	 * ringtone, also requires telephony. It then starts SetRingtoneService with the item, the
	 * playlist folder and the type, and each failed check shows a long toast instead.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up lazily because onStop nulls other cached views, and it may not exist
	 * until the controls stub is inflated.
	 */
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Plays one track. It sets the playlist's current index, reads the item through the adapter,
	 * hands the playlist to the service and starts the play action with the index. It binds with
	 * the same intent when not bound, or syncs the UI when bound. It does nothing when the adapter
	 * has no item or the service is not connected yet. recyclerView must be set, as onCreate does.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// force title to be reset
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackState();
			}
		}
	}

	private void setTrackTitle(String message)
	{
		// statusText is kept for onSaveInstanceState and for the no_track comparisons in
		// AudioServiceReceiver.
		statusText = message;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	/**
	 * Only ringtone types 1, 2 and 4 have labels; any other value throws IllegalArgumentException,
	 * so callers must pass the mapped type, not the request type.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int rtRes;

		switch (ringtoneType)
		{
			case 4:
				rtRes = R.string.alarm_sound;
				break;

			case 2:
				rtRes = R.string.notification_sound;
				break;

			case 1:
				rtRes = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(rtRes);
	}

	private static String getAnalyticsEventName()
	{
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative indices, such as a row with no position, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		String eventName = getAnalyticsEventName();
		String category = getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the menu item's group id and the track index in its item id;
	 * onContextItemSelected decodes both. Group 6, track info, is offered only when the item
	 * exists.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Re-expands the playlist from resources. It stores an expander-built playlist as the
	 * manager's current playlist, then starts EXPAND with the ids of the file, title, description
	 * and type arrays and asks for a save afterwards. It starts the refresh spinner, which stops
	 * on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195612_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio195612/radio_playlist_586937_236164_195612";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio195612_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195612_track_files);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195612_track_titles);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195612_track_descriptions);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195612_track_types);
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195612_playlist.json");
		expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		updateRefreshAction();
	}

	/**
	 * Attaches or updates the adapter, scrolls to the "listIndex" saved by saveListPosition, then
	 * handles auto-play. A pending autoPlayTrack plays only when the service is stopped, or paused
	 * on a different playlist; otherwise it is simply dropped.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195612);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() && !match): a
				// service paused on this same playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !match)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !match)
				{
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preference file for shuffle and repeat modes, separate from the activity-private
		// getPreferences store that holds the list position.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in order: the saved PLAYLIST_MODE, then the activity playlist,
	 * then the service, then SEQUENTIAL. An unknown saved name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, which is stored as 0.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Background reconciliation of cache entries with files on disk and with live playback. It
	 * returns TRUE when any entry changed, and onPostExecute then redraws the rows. The activity
	 * field has no constructor and must be assigned before execute. The loops check isCancelled
	 * per item, so onStop's cancel stops them between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195612 activity;

		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean mobile = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, every item is compared with
					// AudioItem.empty() instead of the live item.
					AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean sameItem = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// downloaded is the pinned flag. A pinned entry whose file is gone
								// is unpinned, and an entry in DOWNLOADED state without the flag
								// is pinned if its file exists or reset to NONE if it does not.
								if (cacheItem.downloaded)
								{
									// file was deleted - unpin
									if (!activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A queued entry is handed to the download queue again only while
								// mobile is true and the item is cacheable and not a live
								// stream.
								if (mobile && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!playlistPlaying || !sameItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The live item's state is rewritten from the service on each run:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (playlistPlaying && sameItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run; playback states are left
					// unchanged.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// file was deleted - unpin
									if (!activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		protected final void onCancelled()
		{
		}

		protected final void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean) result;
			// A cancelled run or a run with no changes skips the redraw.
			if (!isCancelled() && boolResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed, the chain goes on to the storage permission step; otherwise
		// the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1)
				{
					setRingtoneAfterPermission(pendingRingtoneType, pendingRingtoneTrack);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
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
	 * Control bar handler. Play hands the playlist to the service and plays its current index, or
	 * 0 without a playlist. Prev and next go to the service only when it holds this playlist.
	 * Otherwise they just move the local current index and redraw the rows, without starting
	 * playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				String eventName = getAnalyticsEventName();
				String category = getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlaylistPlaying())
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
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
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
		else if (viewId == R.id.indicator_shuffle)
		{
			String shuffleOnMessage = getString(R.string.audio_shuffle_is_on);
			String shuffleOffMessage = getString(R.string.audio_shuffle_is_off);
			setShufflePlayMode(shuffleOnMessage, shuffleOffMessage);
		}
		else if (viewId == R.id.indicator_repeat)
		{
			String message;

			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			switch (repeatMode)
			{
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;

				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;

				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// get the id
		int podcastId = item.getItemId();
		if (podcastId == -1)
		{
			// not us, let the parent handle this
			return super.onContextItemSelected(item);
		}

		// check the group id
		int groupId = item.getGroupId();
		// Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 are cache and
		// playback actions, and any other group goes to super.
		switch (groupId)
		{
			case 1:
			{
				// Ringtone chain: write settings first on API 23 and later, then the storage
				// permission in setRingtoneAfterPermission, then setRingtone. The request type is
				// 1, 2 or 3, and the ringtone type becomes 1, 2 or 4.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(1, podcastId);
					}
					else
					{
						requestWriteSettingsPermission(1, podcastId);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(2, podcastId);
					}
					else
					{
						requestWriteSettingsPermission(2, podcastId);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(3, podcastId);
					}
					else
					{
						requestWriteSettingsPermission(3, podcastId);
					}
				}
				break;
			}

			case 4:
			{
				if (shareAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(podcastId);
						if (track != null)
						{
							String text = formatItemTitle(track);
							// The fallback names the current station for when the formatted text
							// comes out empty.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

			case 6:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(podcastId);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingTrackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(podcastId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Download then play. A play PendingIntent, with a fresh IdGenerator
						// request code so earlier ones are not reused, plus a PendingIntent that
						// reloads the playlist JSON, go to the cache service as the autoplay
						// intent. When the cache service is unbound, the same request goes as a
						// DOWNLOAD intent.
						int id = IdGenerator.next();

						Playlist playlistInfo = playlist;
						String itemTitle = track.title;

						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", podcastId);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

						if (playlistInfo != null)
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlistInfo.id);
						}

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195612_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Radio195612_PlaylistManager.createLoadIntent(this, "Radio195612_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

						// A null PendingIntent ends the action with an error toast, but the item
						// still counts as handled.
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cacheIntent);
						}

						String eventName = getAnalyticsEventName();
						String category = getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(podcastId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Downloads without playing. The bound service queues the download, or a
						// DOWNLOAD intent with AUTOPLAY false is sent instead.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(track.uri);
						}
						else
						{
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(podcastId);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(podcastId);

				String eventName = getAnalyticsEventName();
				String category = getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause (16) and stop (17) act only on the row that is the current track of the
				// playlist the service holds; other rows are ignored.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(podcastId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(podcastId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 18:
			{
				// Resets the saved position to 0. If the row is the playing track, playback stops
				// first. Otherwise the reset needs the bound cache service. Rows redraw only when
				// something was done.
				if (audioService != null && playlist != null)
				{
					boolean processed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(podcastId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(podcastId), 0);
						}

						processed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(podcastId), 0);
						processed = true;
					}

					if (processed)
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

			case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(podcastId);
					if (track != null)
					{
						// Deletes through the bound cache service, or with a DELETE intent when
						// unbound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls and list, restores saved fields, then picks the playlist source. If the
	 * manager is busy, it only updates flags and maybe the spinner. For an expandable playlist it
	 * calls loadPlaylist, and the result arrives later by broadcast. Otherwise it builds the
	 * playlist synchronously from resource arrays and shows it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195612_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			// A stub that inflates to nothing is hidden, and the later findViewById lookups for
			// the controls then return null.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later code calls recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean forcePlaylistRefresh = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still pending in saved state means dialog 3 will be prepared again, so the
			// playlist is loaded with a max age of 0.
			if (pendingTrackInfoItem != null)
			{
				forcePlaylistRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent. The flags are
		// computed only on first creation, because saved state already carries them.
		if (Radio195612_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195612_track_types, R.array.Radio195612_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio195612_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195612_track_types, R.array.Radio195612_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 0 while track info is shown or being fetched, and 86400000
				// otherwise, which is 24 hours when read as milliseconds.
				loadPlaylist((showingTrackInfo || forcePlaylistRefresh) ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio195612/radio_playlist_586937_236164_195612";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
					R.array.Radio195612_track_files,
					R.array.Radio195612_track_titles,
					R.array.Radio195612_track_descriptions,
					R.array.Radio195612_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// so that the volume controls act on the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (screen != null)
		{
			lastRotation = screen.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Live-stream result handler. An empty or null result records the uri in lastBadHtml, so a
	 * later request for the same stream goes straight to the empty display.
	 */
	static class StreamInfoCallback implements TrackInfoTask.Listener
	{
		AudioItem item;
		Radio195612 activity;

		StreamInfoCallback(Radio195612 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(StreamInfo info)
		{
			// A result counts only while a fetch is still current. Cancelling the progress
			// dialog, onDestroy and showTrackInfo all clear trackInfoTask, so late results from
			// older fetches are ignored.
			if (activity.trackInfoTask != null)
			{
				if (info == null || info == StreamInfo.empty())
				{
					activity.lastBadHtml = item.uri;
				}

				activity.showTrackInfo(item, info);
			}
		}
	}

	/**
	 * Asset and remote result handler; unlike StreamInfoCallback, it records no failed uri.
	 */
	static class AssetInfoCallback implements TrackInfoTask.Listener
	{
		AudioItem item;
		Radio195612 activity;

		AssetInfoCallback(Radio195612 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(StreamInfo info)
		{
			if (activity.trackInfoTask != null)
			{
				activity.showTrackInfo(item, info);
			}
		}
	}

	/**
	 * Posted when the asset file cannot be opened: closes progress dialog 3 and shows an error
	 * toast.
	 */
	static class AssetErrorRunnable implements Runnable
	{
		AudioItem item;
		Radio195612 activity;

		AssetErrorRunnable(Radio195612 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item, such as after the fetch state was
	 * cleared.
	 */
	static class NoItemRunnable implements Runnable
	{
		Radio195612 activity;

		NoItemRunnable(Radio195612 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Managed dialogs are created once and reused; onPrepareDialog fills them on each show. Dialog
	 * 2 shows track info, and its OK button and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// track info
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dlg, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			// progress while the track info is being fetched
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the current fetch and clears its state. Since
						// trackInfoTask is now null, a result already on its way is dropped by the
						// callback.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * When share is visible, it is forced into the action bar with the share icon; otherwise it is
	 * removed. The refresh item is kept only when needRefreshAction is set, and a deferred spinner
	 * request is replayed once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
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
			if (refreshSpinning)
			{
				updateRefreshAction();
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

	@Override
	protected void onDestroy()
	{
		// Cancelling and nulling trackInfoTask makes late callbacks ignore their results.
		// audioService is also released here, not in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items the switch does not handle, plus both shuffle items, leave handled false and go to
	 * super. The shuffle mode is therefore changed and the item is still passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
			{
				// The list position is saved first, so refreshPlaylistView can scroll back after
				// the expansion broadcast.
				saveListPosition();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String category = getActivityTitleForAnalytics();
			}

			break;

			case R.id.share:
				// Share text order: the service's now-playing text unless it is empty or no_track,
				// plus a shareable uri. Next comes the formatted current playlist item. The
				// station name is the last fallback.
				String trackName = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						trackName = getString(R.string.listening_to, title);
					}

					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasShareableUri())
					{
						if (trackName.length() > 0)
						{
							trackName += " ";
						}

						trackName += serviceItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackName = formatItemTitle(playlist.getCurrentItem());
				}

				if (trackName.length() == 0)
				{
					trackName = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);

				startActivity(sendIntent);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		// Saving on every pause keeps the scroll position, playback state and current track in the
		// activity preferences.
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills a managed dialog before each show. For dialog 2, each section is shown only when its
	 * text is non-empty. For dialog 3, the fetch for pendingTrackInfoItem starts here, so showing
	 * dialog 3 is what starts a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is posted so it runs after layout; scrolling before
								// layout would have no height to scroll into.
								sv.post(new Runnable()
								{
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				// Live streams use StreamInfoTask, unless the uri already failed, in which case
				// empty info shows at once. Assets open a file descriptor for AssetInfoTask, and
				// other items use RemoteInfoTask on the uri.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (differsFromLastBad(item.uri))
						{
							pendingTrackInfoItem = item;

							StreamInfoCallback callback = new StreamInfoCallback(this, item);

							StreamInfoTask task = new StreamInfoTask(callback);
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
						pendingTrackInfoItem = item;

						AssetInfoCallback callback = new AssetInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String uri = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}

								AssetFileDescriptor afd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// On an open failure the fetch state is cleared before the error
								// runnable closes the dialog, so nothing waits for a result.
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new AssetErrorRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new NoItemRunnable(this));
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the request types from setRingtoneAfterPermission, mapped to ringtone
		// types 1, 2 and 4. A denial or empty result simply drops the request.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneTrack, 1);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneTrack, 2);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneTrack, 4);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, including codes passed to super.
		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's saved status decides: EXPANDED triggers a fresh
		// expansion, SAVED a load with the same 86400000 max age. Other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio195612_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change retained this instance; onPause sets it back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys mirror those read in onCreate. The scroll offset is taken from the live dialog
		// only while it is showing; otherwise the last stored value is written.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the player service unless bound or binding, and binds the cache service if unbound. It
	 * registers the three local receivers, each guarded by null, since onStop unregisters and
	 * nulls them. audioService keeps its old reference after onStop, so the final sync can use it
	 * before the new connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackState();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] strings = getResources().getStringArray(R.array.activity_000_classes);
		return strings;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is delegated to the shared static checker with the "material"
		// key.
		boolean b = navHelper.isReachable(this, "material");
		return b;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195612_activity_title);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. It stops the time ticker
	 * posted on the label and nulls the cached title and seek bar views, so they are looked up
	 * again. It then stops blinking and the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio195612_PlaylistManager.isSavingOrExpanding(this))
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
		{
			timeCurrentView.removeCallbacks(progressTicker);
		}

		trackTitleView = null;
		progressSeekBar = null;
		stopBlinking();
		stopRefreshAction();
	}

	/**
	 * Ignores every service broadcast while the service holds another playlist. STATE_CHANGED sets
	 * the buttons, blinking and time label for Preparing, Stopped, Playing and Paused, then
	 * redraws the rows. A missing or unknown STATE extra makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (progressSeekBar != null)
						{
							progressSeekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
						if (progressSeekBar == null)
						{
							progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressSeekBar != null)
						{
							progressSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
					{
						syncPlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressSeekBar != null)
				{
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(progress);

					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes no_track. Non-empty text that arrives while
				// stopped clears the title, unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
	 * Handles the playlist manager's results. collated is computed before playlist is replaced: it
	 * is true when the service has no playlist or holds one matching the old playlist, and then
	 * the new one is handed to the service too. A load re-saves the playlist, and a failed load
	 * falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean collated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				SharedPreferences prefs = getPrefs();
				String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio195612_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Repeat mode comes from the saved REPEAT_MODE on every load, while the shuffle
					// mode comes from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					savePlaylist();

					if (collated)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackState();

					if (audioService != null && isPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean collated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// After an expansion, repeat is reset to OFF instead of being read from the saved
				// REPEAT_MODE; shuffle still comes from getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio195612_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (collated)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						// Only an expansion error stops the refresh spinner; loading and saving
						// errors change nothing here.
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;

						default:
							break;
					}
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
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is started, so
	 * the manager reads this playlist when it handles the save.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.SAVE", null, this, Radio195612_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195612_playlist.json");

		Radio195612_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
