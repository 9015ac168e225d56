/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist comes from one of two sources. It is either built directly from resource arrays, or
 * loaded and expanded by the Radio195254_PlaylistManager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver installs and syncs into the audio service.
 * AudioServiceReceiver mirrors playback broadcasts into the controls, but only while the service
 * is playing this activity's playlist. Row context menus can set a track as a ringtone,
 * notification or alarm sound after the needed permissions, share it, manage its cache entry, or
 * open a track-info dialog filled by background metadata tasks. onStart binds both services and
 * registers the receivers, and onStop undoes each of these, so the two must stay paired.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the control buttons, and as both the row-click and
 * context-menu listener for the PlaylistAdapter that updateAdapter creates.
 */
public class Radio195254 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so no sync keeps running after the activity stops.
	 */
	private Radio195254.CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout; showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, saved and restored through the instance
	 * Bundle, and rendered by onPrepareDialog. fillTrackInfo sets album, artist and year to empty
	 * strings, so their rows are hidden for any info it produced.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched for dialog 3; non-null while a fetch is pending. It is
	 * saved under "GettingTrackInfo" so a recreated activity reopens the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it; showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by differsFromLastBadHtml: a live stream whose uri equals this value skips the
	 * network fetch and gets empty info. Declared volatile so reads see writes made on any thread;
	 * persisted under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * True only when the playlist is expandable; decides whether onCreateOptionsMenu keeps the
	 * refresh item or removes it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader playbackCallback;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate fills in the default station; share actions fall back to this station's
	 * name when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Together with pendingTrackIndex, this remembers a sound-setting request across the
	 * permission dialogs and result callbacks; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors keep these defaults until applyToolbarColor resolves a theme or swatch color.
	 */
	private int foregroundColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not issue a second bind while the first is still
	 * pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blink timer applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, either
	 * by onServiceConnected or by updateAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Runs whenever the audio service connects. It refreshes the controls, then reconciles which
	 * playlist the service holds, and finally performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance comes out of the binder's reference, and the steps below
			// null-check audioService instead of assuming get() returned one.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateUiFromService();
			// Restarts the blinking time label when the activity attaches to playback of this
			// playlist that is already paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the service already holds this same playlist, the activity adopts the
					// service's instance so both share the current index and playback state, and
					// the adapter is repointed at it. A service holding a different, non-empty
					// playlist keeps it untouched.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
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
					// An empty or missing service playlist is replaced with this activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A specific autoplay track wins over autoPlayFirst, and the early return keeps
				// track 0 from also being started.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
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
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Binds the cache service that CacheSyncTask, the download context actions and
	 * isCachedFilePresent rely on.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current cache file is selected before the activity-specific cache file is passed
			// to mergeAndDeleteCache.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio195254_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// playbackCallback is dropped together with the binding, so nothing keeps it after the
			// cache service goes away.
			playbackCallback = null;
		}
	};
	// Toggles the elapsed time label on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				TextView view;
				int visibility;
				if (blinkVisible)
				{
					view = timeCurrentView;
					visibility = View.VISIBLE;
				}
				else
				{
					view = timeCurrentView;
					visibility = View.INVISIBLE;
				}

				// Each tick applies the current state and then flips it. Starting from false, the
				// ticks go INVISIBLE, VISIBLE, INVISIBLE, and so on, which makes the label blink.
				view.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed-time label from the service position, and reposts itself
	 * every 1000 ms only while the service reports playing, so the chain ends by itself on pause
	 * or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The repost goes to whichever view exists: the seek bar when it has been
						// looked up, otherwise the time label.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for one item, in the form title (album, artist, year) with empty parts
	 * omitted. If the item has a shareable uri, a space and the uri are appended. For example,
	 * title "Song", no album, artist "A" and year "1999" give "Song (A, 1999)". With no title the
	 * uri alone is used, and a null item gives "". The result is wrapped in the listening_to
	 * string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of album, artist or year is
				// present, so a bare title stays unwrapped.
				if (hasAlbum || hasArtist || hasYear)
				{
					String titleWrapped = title + " (";
					if (hasAlbum)
					{
						titleWrapped = titleWrapped + album;
						if (hasArtist)
						{
							titleWrapped = titleWrapped + ", " + artist;
						}

						if (hasYear)
						{
							titleWrapped = titleWrapped + ", " + year;
						}
					}
					else if (hasArtist)
					{
						titleWrapped = titleWrapped + artist;
						if (hasYear)
						{
							titleWrapped = titleWrapped + ", " + year;
						}
					}
					else if (hasYear)
					{
						titleWrapped = titleWrapped + year;
					}

					title = titleWrapped + ")";
				}

				if (item.hasShareableUri())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names as
	 * ringtone, notification sound and alarm sound. Callers reach this method only after
	 * canWriteSettings passes; it then handles the storage permission.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// Kept across the asynchronous permission flow so onRequestPermissionsResult and
		// onActivityResult can finish the request. -1 in both means nothing is pending.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Any result other than PERMISSION_GRANTED means storage writes are not yet allowed.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the user is asked first. The positive button re-requests
			// with pendingRequestCode, so onRequestPermissionsResult sees the same code that was
			// passed in.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Any other outcome drops the pending request the same way a refusal does.
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio195254.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// The pending fields stay set here; onRequestPermissionsResult consumes them and
			// clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// The permission is already held, so the sound is set right away, translating request code
		// 3 into sound type 4.
		switch (requestCode)
		{
			case 1:
				this.setAsSound(trackIndex, 1);
				break;
			case 2:
				this.setAsSound(trackIndex, 2);
				break;
			case 3:
				this.setAsSound(trackIndex, 4);
				break;
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
	 * is within maxAgeMillis old (0 in onCreate forces a reload). The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and the latter triggers
	 * refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.action.LOAD", (Uri) null, this, Radio195254_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195254_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Listener target for every metadata task. It clears the task bookkeeping at once, and posts
	 * the dialog work to the handler so the progress dialog (3) is removed and the info dialog (2)
	 * is shown on the thread the handler belongs to.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With stream info, the dialog title becomes the item title, a blank line, and the song title;
	 * for example "Station" and "Song" give "Station", blank, "Song". The server section lists
	 * status, current and unique listeners, peak, max listeners and bitrate, one per line.
	 * info.status != 0 selects the online wording.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// A null info, or the very StreamInfo.empty() object, takes the plain path: title only and
		// no server section.
		if (info != null && info != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			shoutcast = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist, then stores it
	 * under PLAYLIST_MODE. getShuffleMode reads this key first. The toast is skipped for a null or
	 * empty message, which is how the options-menu callers stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = this.getAudioPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}

	}

	/**
	 * Updates the service, the activity playlist and the REPEAT_MODE preference.
	 * PlaylistManagerReceiver reads that preference back when a loaded playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		SharedPreferences preferences = this.getAudioPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Back-button or outside-touch dismissal goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button replaces the play button only when playing is true and the service holds
	 * this playlist. Playback of another playlist therefore still shows play here. Button views
	 * are looked up lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			this.pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise the name is
	 * resolved through the cache service to a path and checked on disk.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
	}

	/**
	 * A null url counts as not differing, so no live-stream fetch is started for it.
	 */
	private boolean differsFromLastBadHtml(String url)
	{
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Explains the need for the write-settings permission. The positive button opens the system
	 * settings screen for this package with request code 50, and onActivityResult re-checks the
	 * permission and resumes with the stored request. A refusal or cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						Radio195254.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, keeping the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. With no service playlist, the new one
		// is handed over directly.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service still holds the activity's current playlist object, no index
				// search is needed. Otherwise the search runs only when the service's playlist is
				// the same playlist as the new one; for a different one the method returns and the
				// service keeps its playlist.
				if (!servicePlaylist.isIdentical(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the playing item is looked up in the new
					// list, first by item and then by uri; for example, an item found only by uri
					// at position 4 makes 4 the new current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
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

				// The new playlist inherits the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (this.toast == null)
				{
					// One Toast is reused, so new messages replace each other instead of queueing.
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}

	}

	/**
	 * A color of -1 means that the foreground should be taken from the toolbar theme's text color.
	 * If the theme attribute is missing, the previous foregroundColor is kept. The accent is
	 * derived from that foreground through the same theme. Only the play, pause and stop icons and
	 * the title and time labels are tinted.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				this.foregroundColor = color;
			}
		}
		else
		{
			this.foregroundColor = color;
		}

		this.accentColor = this.foregroundColor;
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.foregroundColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.foregroundColor);
		}

		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(this.foregroundColor);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Needs mounted external storage, a playlist, and a valid index. Live streams are refused, and
	 * a ringtone (type 1) is refused on devices without telephony. Otherwise SetRingtoneService
	 * does the work, receiving the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		String storageState = Environment.getExternalStorageState();
		// "mounted" is the value Environment reports for mounted external storage; any other state
		// ends in the no-storage toast below.
		if ("mounted".equals(storageState))
		{
			if (this.playlist != null)
			{
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex))
				{
					item = this.playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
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
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(text);
		}

	}

	/**
	 * Sets the cursor on the activity playlist, but takes the item from the adapter. Nothing
	 * happens without both an item and a service. The service gets the playlist and a play intent
	 * carrying the index. If the service is not bound yet, a bind is started and
	 * onServiceConnected refreshes the UI when it connects.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		else
		{
			item = null;
		}

		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updateUiFromService set the now-playing text
			// again, because it only writes the title when this view is null.
			this.trackTitleView = null;
			if (!this.serviceBound)
			{
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateUiFromService();
		}
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared against
	 * the no-track string by the stop handling.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm); any other value, including the
	 * request code 3, throws IllegalArgumentException. Callers must therefore translate request
	 * codes before calling.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		if (soundType != 4)
		{
			switch (soundType)
			{
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the base playlist from the folder with the saved shuffle mode and repeat forced OFF,
	 * and publishes it to the manager through setCurrentPlaylist before sending EXPAND, so the
	 * service finds it. The resource arrays and target file travel as extras, and
	 * SAVE_AFTER_EXPANDING asks the service to save the result. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status ends the animation.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio195254_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio195254/radio_playlist_586937_236164_195254";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio195254_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195254_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195254_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195254_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195254_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195254_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and repoints it otherwise, then scrolls to the row saved
	 * under "listIndex" by savePlaylistPosition. If the service is bound, it handles any pending
	 * autoplay once; without a service the flags survive for onServiceConnected.
	 */
	private void updateAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio195254));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Because && binds tighter than ||, this reads: stopped, or paused on a different
				// playlist. A service paused on this same playlist is left alone rather than
				// restarted.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayFirst)
				{
					return;
				}

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					this.playTrack(0);
				}
			}

			this.autoPlayFirst = false;
		}

	}

	/**
	 * Preferences file shared with the other audio screens, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolution order: the saved PLAYLIST_MODE, then the activity playlist, then the service,
	 * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = this.getAudioPrefs();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.shuffleMode;
			}

			if (this.audioService != null)
			{
				return this.audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). When a playlist
	 * exists, it also stores the playback state name and the current track in this activity's own
	 * preferences.
	 */
	private void savePlaylistPosition()
	{
		if (this.layoutManager != null)
		{
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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

	/**
	 * False without a service or playlist; otherwise the playlist comparison decides.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Leaves the label visible after stopping, so a pause that ended mid-blink does not leave it
	 * hidden. Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (this.blinkTimer != null && this.timeCurrentView != null)
		{
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables the
	 * ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the refresh menu item, the request is only recorded in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		}
		else
		{
			this.progressWhenReady = true;
		}

	}

	private void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setTimeText("0:00");
	}

	/**
	 * Clearing progressWhenReady also cancels any animation that was still waiting for the menu.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is filled only when trackTitleView
	 * is null, meaning after playTrack or onStop cleared it. The pending updater is removed before
	 * being reposted, so repeated calls never run two update chains.
	 */
	private void updateUiFromService()
	{
		if (this.audioService != null && this.isPlayingThisPlaylist())
		{
			if (this.audioService.hasCurrentTrack())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null)
				{
					this.timeCurrentView.removeCallbacks(this.progressUpdater);
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else
			{
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * The playlist goes through the manager's static slot, which must be set before SAVE is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.action.SAVE", (Uri) null, this, Radio195254_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195254_playlist.json");
		Radio195254_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Negative indexes coming from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		this.playTrack(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Only valid indexes get a menu, and the track-info entry
	 * needs a non-null item. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (this.playlist != null && this.playlist.isValidIndex(index))
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195254_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	 * Request code 50 comes from requestWriteSettingsPermission. If the permission is now granted
	 * and a request is pending, the request continues into the storage-permission step; otherwise
	 * the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
				{
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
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
	 * Routes control buttons by view id. Play hands the activity playlist to the service and
	 * starts it at the playlist's current index (0 without a playlist); pause and stop send the
	 * matching service actions.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local cursor moves and the rows are redrawn, so the change
				// shows on the next play.
				if (this.isPlayingThisPlaylist())
				{
					this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
				if (this.isPlayingThisPlaylist())
				{
					this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, not
				// only the playlist field.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF and moves to ONE_TRACK.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}

	}

	/**
	 * The item id is the track index; -1 falls through to super. Group 6 opens the track-info
	 * progress dialog. Groups 1 to 3 set sounds after the write-settings check, 4 shares, and 11
	 * to 19 handle download, play, pause, stop, progress-reset and delete actions. Unknown groups
	 * go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			int groupId = menuItem.getGroupId();
			if (groupId != 6)
			{
				Intent shareIntent = null;
				boolean cacheChanged = false;
				// A break to menuGroups leaves both switches and reaches the return true at the
				// end. A plain break inside the inner switch reaches the return true after the
				// inner switch instead. Either way, the selection counts as handled.
				menuGroups:
				switch (groupId)
				{
					case 1:
						if (this.ringtoneEnabled)
						{
							if (this.canWriteSettings())
							{
								this.setRingtoneWithPermission(1, itemId);
								return true;
							}

							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (this.notificationEnabled)
						{
							if (this.canWriteSettings())
							{
								this.setRingtoneWithPermission(2, itemId);
								return true;
							}

							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.alarmEnabled)
						{
							if (this.canWriteSettings())
							{
								this.setRingtoneWithPermission(3, itemId);
								return true;
							}

							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.shareEnabled)
						{
							if (this.playlist != null)
							{
								AudioItem item = this.playlist.getItem(itemId);
								if (item != null)
								{
									String text = this.formatNowPlaying(item);
									// Empty share text falls back to "listening to" plus the
									// station name.
									String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : text;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch (groupId)
						{
							case 11:
							{
								if (this.playlist != null)
								{
									AudioItem item = this.playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream())
									{
										// Each PendingIntent gets its own request code from
										// IdGenerator, so Android keeps distinct intents apart
										// instead of reusing an earlier one.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = item.title;
										// The play intent carries everything needed to start this
										// track later without the activity: the index, the player
										// type, the playlist id, the manager prefix, the title
										// when present, and a PendingIntent that reloads the saved
										// playlist.
										Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", (Uri) null, this, AudioService.class);
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null)
										{
											playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
										}

										playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195254_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty())
										{
											playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
										}

										Intent loadIntent = Radio195254_PlaylistManager.createLoadIntent(this, "Radio195254_playlist.json");
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoplayIntent != null)
										{
											// With the cache service bound, the download is
											// started directly with the autoplay intent. Otherwise
											// a DOWNLOAD intent carries the uri and the autoplay
											// request to the service.
											if (this.cacheService != null)
											{
												this.cacheService.download(item.uri, false, true, autoplayIntent);
												break;
											}

											Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
											this.startService(downloadIntent);
											break;
										}

										// Reached only when PendingIntent.getService returned
										// null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;
							}
							case 12:
							{
								if (this.playlist != null)
								{
									AudioItem item = this.playlist.getItem(itemId);
									// Only downloadable items that are not live streams are
									// queued; other items fall through as handled without action.
									if (item != null && item.isDownloadable() && !item.type.isLiveStream())
									{
										if (this.cacheService != null)
										{
											this.cacheService.enqueueDownload(item.uri);
											return true;
										}

										Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break menuGroups;
							}
							case 13:
							{
								// Cancelling needs the bound cache service; there is no intent
								// fallback here.
								if (this.playlist != null && this.cacheService != null)
								{
									AudioItem item = this.playlist.getItem(itemId);
									if (item != null)
									{
										this.cacheService.cancelDownload(item.uri);
										return true;
									}
								}
								break menuGroups;
							}
							case 14:
							case 15:
								this.playTrack(itemId);
								break;
							case 16:
							{
								// Pause and stop act only when the selected row is the service's
								// current track in this same playlist.
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
								{
									this.audioService.playerType = 3;
									this.audioService.setAutoStart(false);
									Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
									this.startService(pauseIntent);
									return true;
								}
								break menuGroups;
							}
							case 17:
							{
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
								{
									this.audioService.playerType = 3;
									this.audioService.setAutoStart(false);
									Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
									this.startService(stopIntent);
									return true;
								}
								break menuGroups;
							}
							case 18:
							{
								// Resets the stored playback progress of the track to 0. If it is
								// the track playing now, playback is stopped first. Rows are
								// redrawn only when a reset happened.
								if (this.audioService != null && this.playlist != null)
								{
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
									{
										this.audioService.playerType = 3;
										this.audioService.setAutoStart(false);
										this.audioService.stopPlayback();
										if (this.cacheService != null)
										{
											this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
										}
										cacheChanged = true;
									}
									else if (this.cacheService != null)
									{
										this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
										cacheChanged = true;
									}

									if (cacheChanged)
									{
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;
							}
							case 19:
							{
								if (this.playlist != null)
								{
									AudioItem item = this.playlist.getItem(itemId);
									if (item != null)
									{
										// Deletion uses the bound service when available,
										// otherwise a DELETE intent.
										if (this.cacheService != null)
										{
											this.cacheService.deleteCachedFile(item.uri);
											return true;
										}

										Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break menuGroups;
							}
							default:
								return super.onContextItemSelected(menuItem);
						}

						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						return true;
				}
			}
			else if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null)
				{
					item.type.isLiveStream();
					// onPrepareDialog reads pendingTrackItem to choose a metadata task, so it must
					// be set before showDialog(3).
					this.pendingTrackItem = item;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Order matters: the controls are inflated before their buttons are looked up, the
	 * RecyclerView is set up before updateAdapter can use it, and saved state is restored before
	 * the playlist source is chosen, because the load age depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio195254_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from radio_controls that are
			// looked up below.
			controlsStub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden.
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.stationIndex == -1)
		{
			this.stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoPending;
		// trackInfoPending is true when the dialog was showing or a metadata fetch was in progress
		// at save time.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		// The autoplay extra is honoured only on a fresh launch, so rotation does not restart
		// playback.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		// If the manager is already loading or expanding, no new request is made; this activity
		// waits for that operation's broadcast.
		if (!Radio195254_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists go through the manager service. Others are built synchronously
			// from the resource arrays, with repeat OFF and the saved shuffle mode, and shown at
			// once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195254_track_types, R.array.Radio195254_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// A fresh start accepts a cached playlist up to a day old; a restored one reloads it
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio195254/radio_playlist_586937_236164_195254";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio195254_track_files, R.array.Radio195254_track_titles, R.array.Radio195254_track_descriptions, R.array.Radio195254_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh launch recomputes these flags here; after recreation the values
				// restored from the Bundle are kept.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195254_track_types, R.array.Radio195254_track_files);
			}

			if (Radio195254_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The rotation is recorded once, at creation.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// Initial tint from the theme; onToolbarSwatchReady may override it later.
		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
	 * onPrepareDialog, and dismissing it clears showingTrackInfo. Dialog 3 is the progress dialog;
	 * cancelling it cancels a running metadata task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						Radio195254.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Radio195254.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (Radio195254.this.metadataTask != null)
						{
							Radio195254.this.metadataTask.cancel(true);
							Radio195254.this.metadataTask = null;
							Radio195254.this.pendingTrackItem = null;
							Radio195254.this.removeDialog(3);
						}

					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and any animation requested
	 * earlier starts now. The share item is forced into the toolbar when enabled and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuVisible)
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

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The metadata task is cancelled so its listener does not try to show dialogs after
	 * destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items report unhandled after applying the mode, so super also sees them. Repeat
	 * items need a playlist. goto_current_track only shows the no-current-track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaylistPosition();
				this.refreshPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's now-playing text, skipping the no-track
				// placeholder, plus the shareable uri. For example, "Song" with a shareable uri
				// gives listening_to("Song") followed by a space and the uri. Without a service
				// track, the playlist's current item is formatted instead.
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
					{
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = this.formatNowPlaying(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the scroll row and playback position so updateAdapter can restore them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		this.savePlaylistPosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields each time it shows. Each section's heading,
	 * rule and text are hidden when the field is null or empty. Dialog 3 starts the metadata fetch
	 * that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable, after the text has
						// been laid out, so the offset is not clamped to an empty view.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem item = this.pendingTrackItem;
			if (item != null)
			{
				// Live streams fetch server info unless their uri matches lastBadHtml; in that
				// case empty info is shown at once.
				if (item.type.isLiveStream())
				{
					if (this.differsFromLastBadHtml(item.uri))
					{
						this.pendingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						});
						this.metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}

				this.pendingTrackItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};
				// Asset tracks are read from the APK through a file descriptor, while other tracks
				// are fetched remotely by uri.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.metadataTask = assetTask;
					try
					{
						String url = item.uri;
						String audioFolder = this.playlist != null ? this.playlist.folder : null;
						// The path is folder + "/" + uri when the playlist has a non-empty folder;
						// for example, folder "F" and uri "track.mp3" give "F/track.mp3".
						// Otherwise the uri is used alone.
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// A missing asset clears the bookkeeping and shows the dialog with the
						// item's own title and description only.
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				this.metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, the progress dialog is removed in a posted runnable, after
			// this prepare call has returned.
			if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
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
	 * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound types 1, 2 and
	 * 4. The pending pair is cleared afterwards in every case, including denials and foreign
	 * codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An empty grantResults counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react here. An EXPANDED status re-runs the expansion, and a SAVED
	 * status reloads the file, accepting a cached copy up to 86400000 ms old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio195254_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.refreshPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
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
	 * The flag is set during a configuration-change retain and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
	 * Binds the audio and cache services, unless a bind is already held or pending, and registers
	 * the three local receivers once each. onStop releases all of these. The closing
	 * updateUiFromService refreshes the controls if the service is already connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested)
		{
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", (Uri) null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running.
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound)
		{
			this.bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Radio195254.AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new Radio195254.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new Radio195254.PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updateUiFromService();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the sync task, unbinds, and unregisters, resetting each flag so onStart can redo the
	 * work. The cached views are cleared so they are looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable && !Radio195254_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		if (this.syncTask != null)
		{
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		if (this.serviceBound)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopBlinking();
		this.stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged. The foreground is passed on,
	 * and -1 there makes applyToolbarColor use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foreground)
	{
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else
			{
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's broadcasts. Loaded and expanded playlists replace the activity
	 * playlist and are synced into the service. Not-loaded triggers an expansion, and an
	 * ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean keepServicePlaylist = false;
			if (loaded)
			{
				// keepServicePlaylist is decided before the playlist field is replaced, so it
				// compares the service against the previous playlist. It is true when the service
				// has no playlist or holds this same one.
				if (Radio195254.this.audioService != null
						&& (Radio195254.this.audioService.getPlaylist() == null || Radio195254.this.audioService.getPlaylist().isSamePlaylist(Radio195254.this.playlist)))
				{
					keepServicePlaylist = true;
				}

				// After a load, repeat mode follows the saved mode (OFF when none is saved) and
				// shuffle mode follows getShuffleMode.
				SharedPreferences preferences = Radio195254.this.getAudioPrefs();
				String storedRepeat = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio195254.this.getShuffleMode();
				Playlist loadedPlaylist = Radio195254_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Radio195254.this.playlist = loadedPlaylist;
					Radio195254.this.playlist.repeatMode = repeatMode;
					Radio195254.this.playlist.shuffleMode = shuffleMode;
					Radio195254.this.syncServicePlaylist(Radio195254.this.playlist);
					Radio195254.this.updateAdapter();
					// A freshly loaded playlist is saved again after its modes are applied.
					Radio195254.this.savePlaylist();
					if (keepServicePlaylist)
					{
						Radio195254.this.audioService.setPlaylist(Radio195254.this.playlist);
						Radio195254.this.audioService.playerType = 3;
					}

					Radio195254.this.updateUiFromService();
					if (Radio195254.this.audioService != null && Radio195254.this.isPlayingThisPlaylist()
							&& Radio195254.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Radio195254.this.startBlinking();
					}
				}
				return;
			}

			if ("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Radio195254.this.refreshPlaylist();
				return;
			}

			if ("com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (Radio195254.this.audioService != null
						&& (Radio195254.this.audioService.getPlaylist() == null || Radio195254.this.audioService.getPlaylist().isSamePlaylist(Radio195254.this.playlist)))
				{
					keepServicePlaylist = true;
				}

				// After an expansion, repeat is reset to OFF rather than read from preferences;
				// the manager itself saves the result when asked to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio195254.this.getShuffleMode();
				Playlist expandedPlaylist = Radio195254_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					Radio195254.this.playlist = expandedPlaylist;
					Radio195254.this.playlist.repeatMode = repeatMode;
					Radio195254.this.playlist.shuffleMode = shuffleMode;
					Radio195254.this.syncServicePlaylist(Radio195254.this.playlist);
					Radio195254.this.updateAdapter();
					if (keepServicePlaylist)
					{
						Radio195254.this.audioService.setPlaylist(Radio195254.this.playlist);
						Radio195254.this.audioService.playerType = 3;
					}
				}

				Radio195254.this.stopRefreshAnimation();
				return;
			}

			// This reduces to the action being ERROR; PLAYLIST_SAVED needs no handling.
			if (!"com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renbelix.narodnamuzika.Radio195254.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws
					// IllegalArgumentException.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio195254.this.stopRefreshAnimation();
							return;
						default:
							return;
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
	 * Mirrors the audio service's broadcasts into the controls, and ignores all of them unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Radio195254.this.isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState; a null makes valueOf
				// throw NullPointerException and an unknown name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// While a track is preparing, the title is taken from the service, pause is
					// shown, blinking stops, and the progress resets to 0.
					case Preparing:
						if (Radio195254.this.audioService != null)
						{
							Radio195254.this.setTrackTitle(Radio195254.this.audioService.getNowPlayingText());
						}

						Radio195254.this.updatePlayPauseButtons(true);
						Radio195254.this.stopBlinking();
						if (Radio195254.this.seekBar != null)
						{
							Radio195254.this.seekBar.setProgress(0);
						}

						Radio195254.this.setTimeText("0:00");
						break;
					// On stop, the title is cleared unless it already shows the no-track text.
					case Stopped:
						Radio195254.this.resetProgress();
						Radio195254.this.updatePlayPauseButtons(false);
						Radio195254.this.stopBlinking();
						if (Radio195254.this.statusText != null && !Radio195254.this.statusText.equals(Radio195254.this.getString(R.string.no_track)))
						{
							Radio195254.this.setTrackTitle("");
						}
						break;
					case Playing:
						Radio195254.this.updateUiFromService();
						Radio195254.this.updatePlayPauseButtons(true);
						Radio195254.this.stopBlinking();
						break;
					case Paused:
						Radio195254.this.updatePlayPauseButtons(false);
						Radio195254.this.startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so per-row playing indicators follow
				// the service.
				RecyclerView.Adapter adapter = Radio195254.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The position comes from the SEEK_POSITION extra, defaulting to 0.
			if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio195254.this.seekBar != null)
				{
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					Radio195254.this.seekBar.setProgress(position);
					Radio195254.this.setTimeText(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
				Radio195254.this.setTimeText(TimeFormatter.format(position));
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked when the
				// service is stopped and the title already shows something other than no-track, so
				// a stopped player does not show a track name.
				if (text != null && text.length() != 0)
				{
					if (Radio195254.this.audioService != null && Radio195254.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Radio195254.this.statusText != null
							&& !Radio195254.this.statusText.equals(Radio195254.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = Radio195254.this.getString(R.string.no_track);
				}

				Radio195254.this.setTrackTitle(text);
				return;
			}

			// This reduces to the action being ERROR, which puts the error message in the title
			// line; TRACK_CHANGED needs no handling.
			if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Radio195254.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache state of every playlist item with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground dereferences this without a check, so it must be assigned before execute.
		 */
		Radio195254 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null)
			{
				// The download permission is sampled once per run and applies to every queued
				// item.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null)
				{
					boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparison item.
					AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					// The loop checks cancellation before each item, so onStop's cancel ends it
					// early.
					for (int i = 0; i < size && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// A complete item stays complete only with its file still on
									// disk. Otherwise it is marked incomplete.
									if (!this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										this.activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download is promoted to complete under the same
									// file test. Otherwise it is reset to NONE.
									if (this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										this.activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are resubmitted while downloads are allowed, but only for
								// remote tracks that are not live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other service state the
							// entry is left as it is.
							if (playingThis && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}

									service = this.activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}

								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the disk-presence reconciliation runs.
					// Each item handled here sets changed, while items skipped with continue do
					// not.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (this.activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}

									this.activity.cacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										this.activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.cacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only when the sync changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
