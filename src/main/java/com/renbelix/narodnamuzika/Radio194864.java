/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService, and keeps each
 * row's download and playback state in line with a bound AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks the Radio194864_PlaylistManager service to
 * load or expand it. That service answers with local broadcasts, and PlaylistManagerReceiver swaps
 * in the new playlist, syncs it with the audio service and refreshes the adapter. onStart binds
 * both services and registers three receivers; onStop saves the playlist, unbinds and unregisters,
 * so every start is paired with a stop. Buttons, the options menu and row context menus send
 * action intents to the audio service, and ringtone requests pass permission checks before
 * reaching SetRingtoneService; shuffle and repeat modes are written to shared preferences and
 * mirrored on the activity's and the service's playlists.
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

import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity registers itself as click listener for the control buttons and as row-click and
 * row-context-menu listener of PlaylistAdapter, so every user action enters through methods of
 * this class.
 */
public class Radio194864 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background pass over the playlist that brings each cache record into line with the files on
	 * disk and with what the audio service is playing. It returns true when any record was touched
	 * so onPostExecute can redraw the rows. The activity field must be assigned before execute,
	 * because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean>
	{
		Radio194864 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			// Both the playlist and a bound cache service are required; otherwise nothing is
			// checked and the task reports no change.
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Read once so every item in this pass is judged against the same network
				// decision.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					// the currently playing item only counts if the service plays this playlist
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, the comparison target becomes
					// the empty item, so the playing-state branches further down only apply to
					// this playlist's current track.
					AudioItem currentItem = isThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int items = activity.playlist.size();
					// The cancellation check lets onStop end the loop early through cancel(true).
					for(int i = 0; i < items && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem != null)
						{
							final String fromUri = audioItem.uri;

							boolean isCurrent = audioItem.isSameAs(currentItem);

							if(activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								// A cached entry only counts as available while the file is
								// present. Otherwise it is marked not downloaded and the rows are
								// redrawn.
								if(cacheItem.downloaded)
								{
									// check if the cached file is still there
									boolean available = activity.cachedFileExists(cacheItem.fileName);
									// The record claims a downloaded file that is no longer on
									// disk, so the flag is cleared and the row must be redrawn.
									if(!available)
									{
										activity.cacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check if the downloaded file is still there
									boolean available = activity.cachedFileExists(cacheItem.fileName);
									// State says DOWNLOADED but the flag is unset: the flag is set
									// when the file exists, and otherwise the state drops back to
									// NONE. A redraw is requested in both cases.
									if(available)
									{
										activity.cacheService.setDownloaded(fromUri, true);
									}
									else
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state;

								state = cacheItem.state;

								// Queued items are re-enqueued only while downloads are allowed,
								// and only when downloadable and not a live stream.
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									// A queued item is handed to the download queue again only if
									// it can be downloaded and is not a live stream.
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING record that is not the service's
									// current item is left over from an earlier track and is
									// marked STOPPED. For example, if track 3 shows PLAYING while
									// the service is on track 5, track 3 becomes STOPPED.
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// this check is made even if the cache doesn't track the item

							if(isThisPlaylist && isCurrent)
							{
								// For the service's current item: playing from a stream gives
								// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED,
								// and any other state leaves the record alone. changed is set even
								// when the state was already the same, so rows are redrawn on
								// every pass while playing.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(fromUri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(fromUri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}

						}
					}
				}
				else
				{
					// Without a bound audio service there is no playback state to mirror, so only
					// the file checks run.
					int items = activity.playlist.size();
					for(int i = 0; i < items && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem != null)
						{
							final String fromUri = audioItem.uri;
							// is the file tracked by the cache
							if(activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								if(cacheItem.downloaded)
								{
									// check if the cached file is still there
									boolean available = activity.cachedFileExists(cacheItem.fileName);

									if(available)
									{
										continue;
									}

									activity.cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check if the downloaded file is still there
									boolean available = activity.cachedFileExists(cacheItem.fileName);

									// Same rule as above: the flag follows whether the file
									// exists, and a missing file resets the state to NONE.
									if(available)
									{	// there is a file - set it to cached
										activity.cacheService.setDownloaded(fromUri, true);
									}
									else
									{	// there is no file - reset its state
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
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

			// True only if at least one record was modified.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// onPostExecute runs on the UI thread; a cancelled task leaves the views untouched.
			if(!isCancelled())
			{
				if(changed)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null)
						{
							// Which rows changed is not tracked, so the whole list is redrawn.
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private static boolean enabled = true;

	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when the resource arrays describe tracks that must go through the playlist manager's
	 * expansion instead of being built directly. Saved across recreation and checked in onRestart
	 * and onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * True while the track info dialog (id 2) should be on screen. It is saved in instance state,
	 * and when set at creation time it forces the playlist to be reloaded with a maximum age of
	 * zero.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved on rotation and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by the track info dialog; filled by setTrackInfo and restored from saved state so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	protected RecyclerView recyclerView;
	/**
	 * Null until it is built from resources or delivered by the playlist manager. It can later be
	 * replaced by the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private AudioService audioService;
	/**
	 * Binding callbacks for AudioService. onStart binds, and playTrack also binds when no binding
	 * exists yet.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through a reference whose get() may return null,
			// which is why audioService is null-checked below.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			// A paused track of this playlist is shown by blinking the time label.
			if(audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When both sides describe the same playlist, the service's instance is
					// adopted so the activity and the service share one object for current index
					// and playback state.
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						// it is the same list, so use the service's instance
						playlist = servicePlaylist;

						// 3 is the same player type this activity puts into every START and PLAY
						// intent it sends.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// if service doesn't have playlist yet then give it our playlist
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A track index from the launch intent takes precedence over pendingAutoPlay; both
				// are cleared so autoplay happens only once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Used by the share actions to name the station when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Last text written to the track title view; saved in instance state and restored in onCreate.
	 */
	private String statusText;

	// for loading track info
	AudioItem pendingItem;
	/**
	 * Task fetching info for the progress dialog (id 3). It is cancelled when that dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by differsFromLastHtml; when they match, live-stream info is not
	 * fetched and an empty StreamInfo is shown. Being volatile, a write from any thread is seen by
	 * later reads.
	 */
	volatile String lastBadHtml;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Hold a sound request across permission dialogs and the system settings screen: the request
	 * code (1 ringtone, 2 notification, 3 alarm) and the playlist index of the chosen row. -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	/**
	 * Evaluates to "radio_event".
	 */
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194864_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album and year
	 * "1990" gives "Song (A, 1990)", followed by a space and the uri when the uri is shareable.
	 * With an empty title only the uri is used, and a null item yields the format applied to an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if(hasArtist)
					{
						title += item.artist;

						if(hasAlbum)
						{
							title += ", " + item.album;
						}

						if(hasYear)
						{
							title += ", " + item.year;
						}
					}
					else if(hasAlbum)
					{
						title += item.album;
						if(hasYear)
						{
							title += ", " + item.year;
						}
					}
					else if(hasYear)
					{
						title += item.year;
					}
					title += ")";
				}

				if(item.hasShareableUri())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then checks storage permission. If the permission is missing, it either
	 * shows a rationale dialog whose OK asks for it, or asks directly; the answer arrives in
	 * onRequestPermissionsResult under the same code. If the permission is already granted, the
	 * code is mapped to a RingtoneManager type right away.
	 */
	private void setSoundWithPermission(int requestCode, int type)
	{
		// Stored before the check because the dialog listener and the permission callback read
		// these fields instead of the parameters.
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = type;

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the field, so it must still hold
									// the value stored above when the user presses OK.
									ActivityCompat.requestPermissions(Radio194864.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingSoundType = -1;
									break;

								default:
									pendingRequestCode = -1;
									pendingSoundType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
				return;
			}
			else
			{
				// No rationale is needed, so the system prompt appears directly; the pending
				// fields stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
			// other codes do nothing.
			switch(requestCode)
			{
			case 1: //Ringtone
				setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: //Sound notification
				setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: //Alarm
				setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// The request has been handled, so nothing remains pending.
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
	 * second case leads to expandPlaylist. onCreate passes 0 when track info must be refreshed and
	 * one day (86,400,000 ms) otherwise.
	 */
	private void loadPlaylist(long maxAgeInMillisecs)
	{
		// when it finishes loading, it will broadcast message
		Intent loadPlaylist = new Intent("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.action.LOAD", null,
				this, Radio194864_PlaylistManager.class);

		// let activity decide where it wants to save playlist file
		loadPlaylist.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194864_playlist.json");

		// how long should we wait before reloading playlist from the file
		loadPlaylist.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

		startService(loadPlaylist);
	}

	/**
	 * Completion path of the info tasks. The task and pending item are cleared at once so a state
	 * save no longer records a fetch in progress, and the dialog swap is posted to the handler
	 * created with the activity so it runs on that thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			Runnable proc = new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is discarded before the result dialog is shown.
					removeDialog(3);

					setTrackInfo(item, info);

					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastHtml(item.uri);
				}
			};
			handler.post(proc);
		}
	}

	/**
	 * Fills the dialog fields from an item and optional stream info. With info, the title gains a
	 * blank line and the song title, and the status lists online or offline, listeners, peak,
	 * maximum and bitrate, one per line. Without info, the status is empty.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String status;
		// The comparison with StreamInfo.empty() is by reference, so only that exact instance
		// counts as no info.
		if(info != null && info != StreamInfo.empty())
		{
			String line = System.getProperty("line.separator");

			if(info.getSongTitle().length() > 0)
			{
				trackTitle = item.title + line + line + info.getSongTitle();
			}
			else
			{
				trackTitle = item.title;
			}

			// A non-zero status is shown as online.
			status = (info.status != 0) ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);

			status += line
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);

			status += line
					+ getString(R.string.metadata_peak_listeners,
							info.peakListeners);

			status += line
					+ getString(R.string.metadata_max_listeners,
							info.maxListeners);

			status += line
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackTitle = item.title;
			status = "";
		}

		trackShoutcast = status;

		// Artist, album and year are set empty here, so the dialog hides those sections for
		// results built by this method.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist (these may
	 * be one object), then stores the enum name under PLAYLIST_MODE, where currentPlaylistMode
	 * finds it for later builds. commit writes synchronously.
	 */
	private void setPlaylistMode(ShuffleMode shuffle_mode, String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffle_mode;
		}
		Playlist srvPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(srvPlaylist != null)
		{
			srvPlaylist.shuffleMode = shuffle_mode;
		}

		SharedPreferences prefs = getPlaylistPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle_mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern for repeat mode, stored under REPEAT_MODE. PLAYLIST_LOADED reads that value
	 * back, while expansion resets repeat to OFF.
	 */
	private void setRepeatMode(RepeatMode repeat_mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeat_mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeat_mode;
		}

		SharedPreferences prefs = getPlaylistPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeat_mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch dismissal goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when playing is true and the
	 * service plays this playlist. Views are looked up on first use because the controls come from
	 * an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// the pause button is only shown while this playlist is playing
		boolean showPause = playing && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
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
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Null input gives false, so a null uri never counts as different.
	 */
	private boolean differsFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From API 23 writing system settings needs a grant made on a settings screen; below that the
	 * manifest entry is enough, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package. That screen returns through onActivityResult with code 50, which replays
	 * setSoundWithPermission with the stored values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type)
	{
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));

							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the service. If the service holds a playlist that is
	 * neither the current nor the new one, it returns and leaves the service alone. If the service
	 * is on the new list but not the old one, the track it is on is carried over as the new list's
	 * current index. Playback state is then copied and the service receives the new list; a
	 * service without a playlist simply receives it.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.isSamePlaylist(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is not trusted when it is -1 or points at another item than
					// the service's current one. The new list is then searched by item and then by
					// uri; for example, the playing "b.mp3" at index 2 in the old list may be
					// found at index 4.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found (-1) leaves the new list's current index unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; false only when the phone type is
	 * NONE, as on Wi-Fi-only devices.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static RepeatMode RepeatMode_OFF()
	{
		return RepeatMode.OFF;
	}

	/**
	 * One Toast is reused, so a new message replaces the text shown instead of queueing another
	 * toast.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int toolbarColor = -536870913;
	private int toolbarColorAlt = -536870913;
	private int controlsColor;

	/**
	 * Picks the control tint: the swatch color when one is given, otherwise (-1) the text color of
	 * the toolbar theme. The play, pause and stop icons are tinted with it, and the title and time
	 * labels use it as their text color.
	 */
	private void applyToolbarColors(int swatchBackgroundRgb)
	{
		final boolean noSwatchColor = swatchBackgroundRgb == -1;

		if(!noSwatchColor)
		{
			toolbarColor = swatchBackgroundRgb;
		}
		else
		{
			// take the color from the toolbar theme
			int secondaryColorResId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);

			if(secondaryColorResId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, secondaryColorResId));
			}
		}
		// Falls back to the main color when the toolbar theme attribute does not resolve.
		toolbarColorAlt = toolbarColor;
		int secondaryColorResId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if(secondaryColorResId != 0)
		{
			toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, secondaryColorResId),
					toolbarColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * bindPending stops onStart from binding again while a bind is still outstanding; both flags
	 * are reset in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags decide which context-menu entries are added and whether their handlers act.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The status-bar color also paints the music controls background; -1 leaves that background
	 * unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
	{
		if(statusBarColor != -1)
		{
			controlsColor = statusBarColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	/**
	 * Decides whether the refresh menu item is kept; saved in instance state.
	 */
	boolean needRefresh;
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. onServiceConnected or
	 * refreshAdapter uses it, whichever runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Flipped by blinkTask on each tick to alternate the time label.
	 */
	private boolean labelVisible = false;
	private int lastRotation = -1;
	/**
	 * Records that the refresh spinner should show once the menu item exists; onCreateOptionsMenu
	 * consumes it.
	 */
	private boolean refreshInProgress;

	/**
	 * Sets up the controls and list, restores saved state, then obtains the playlist: directly
	 * from resource arrays, or through the playlist manager when the tracks need expansion or the
	 * manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194864_activity_title);

		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsView != null)
		{
			// With NO_ID the inflated view keeps the id from the radio_controls layout, and
			// onToolbarSwatchReady later looks up music_controls as a LinearLayout.
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View controls = musicControlsView.inflate();
			if(controls == null)
			{
				// no controls, hide stub
				musicControlsView.setVisibility(View.GONE);
			}
		}
		// All three buttons route to onClick.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch in progress at save time marks gettingTrackInfo, which forces a fresh
			// playlist load below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so recreation after rotation does not start the
		// track again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, the playlist source is decided now. When it is busy, its
		// result arrives later through the broadcast receiver registered in onStart.
		if(!Radio194864_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194864_track_types,
					R.array.Radio194864_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// For example, a dialog that was showing gives a maximum age of 0 and forces a
				// reload; otherwise a saved file up to one day old is used.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else
			{
				// create playlist object that stores the information
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path expandPlaylist uses, so both ways of building refer to the same
				// playlist resources.
				expander.path = "Radio194864/radio_playlist_586937_236164_194864";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio194864_track_files,
						R.array.Radio194864_track_titles,
						R.array.Radio194864_track_descriptions,
						R.array.Radio194864_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				// Shuffle comes from the saved preference, and repeat always starts OFF for a
				// built playlist.
				resourceExpander.shuffleMode = currentPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				// Built synchronously, so the adapter can be attached right away.
				refreshAdapter();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Recomputed only on a fresh launch; after recreation the restored values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio194864_track_types, R.array.Radio194864_track_files);
				needRefresh = playlistExpandable;
			}

			if(Radio194864_PlaylistManager.isExpanding(this))
			{
				// Shows the spinner while the manager is still expanding from an earlier request.
				showRefreshItem();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 selects theme colors until the toolbar swatch arrives through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Preference file under a fixed name holding PLAYLIST_MODE and REPEAT_MODE; scroll position
	 * and track go to getPreferences instead.
	 */
	private SharedPreferences getPlaylistPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: saved preference, then this playlist's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException when the stored name matches no
	 * constant.
	 */
	private ShuffleMode currentPlaylistMode()
	{
		SharedPreferences prefs = getPlaylistPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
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
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * False while the service is unbound or no playlist is loaded.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before the menu exists, the request is only remembered, and onCreateOptionsMenu calls this
	 * again once refreshItem is set.
	 */
	private void showRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	private void startBlinking()
	{
		if(blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * Making the label visible again matters because blinking may have stopped in its hidden
	 * phase.
	 */
	private void stopBlinking()
	{
		if(blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if(progressBar == null)
		{
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The playlist object is put into the manager's static slot before the service starts, so the
	 * manager saves this instance to the given file.
	 */
	private void savePlaylist()
	{
		Intent savePlaylist = new Intent("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.action.SAVE", null,
				this, Radio194864_PlaylistManager.class);
		savePlaylist.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194864_playlist.json");

		Radio194864_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylist);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) for refreshAdapter to
	 * restore, plus playback state and current track when a playlist exists.
	 */
	private void savePosition()
	{
		if(layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(scrollIndex == -1)
			{
				scrollIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", scrollIndex);
					if(playlist != null)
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll is read from the live view only while the dialog is showing; otherwise the key is
		// absent and onCreate uses 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Id 2 builds the track info dialog, which clears showingTrackInfo on OK or cancel. Id 3
	 * builds an indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
		case 2:
		{
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
		}
		break;

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling interrupts the task and discards the dialog so the next
							// request builds a fresh one.
							if(trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});

			dialog = progressDialog;
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills each section, showing artist, album, year,
	 * status and description only when the text is non-empty. For id 3 it starts the fetch for
	 * pendingItem: stream info for live streams, asset info for bundled files, remote info
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case 2:
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView
						.findViewById(R.id.title_text);

				if(textView != null)
				{
					// A missing or empty title shows a placeholder string.
					String text = (trackTitle != null
							&& trackTitle.length() > 0) ? trackTitle
							: getString(R.string.track_has_no_title);

					textView.setText(text);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if(trackArtist != null && trackArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if(trackAlbum != null && trackAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if(trackYear != null && trackYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView
						.findViewById(R.id.shoutcast_text);

				if(trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView
						.findViewById(R.id.description_text);

				if(trackDescription != null && trackDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Scrolling is posted so it runs after the newly set text has been
							// laid out.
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
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}

				}
			}
			break;

		case 3:
		{
			final AudioItem item = pendingItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A uri equal to lastBadHtml skips the network fetch and shows the dialog with
					// empty stream info.
					if(differsFromLastHtml(item.uri))
					{
						this.pendingItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				this.pendingItem = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};

				if(item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is prefixed with the playlist folder; for example folder
						// "radio" and uri "a.mp3" open "radio/a.mp3".
						if(folder != null && !"".equals(folder))
						{
							path = folder + "/" + path;
						}

						// openFd throws IOException for an asset that is absent or cannot be
						// opened as a descriptor, and the catch below then closes the progress
						// dialog and names the file in a toast.
						AssetFileDescriptor afd = getAssets().openFd(path);

						assetInfoTask.execute(afd);
					}
					catch(IOException exception)
					{
						exception.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									Toast
											.makeText(
											Radio194864.this,
											getString(
													R.string.asset_file_not_found,
													item.uri),
											Toast.LENGTH_LONG)
											.show();
								}
							});
						}
					}
					return;
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(item.uri);
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is closed
				// on the handler.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							pendingItem = null;
							trackInfoTask = null;
							removeDialog(3);
						}
					});
				}
			}
		}
		break;

		default:
			break;
		}
	}

	/**
	 * Share is forced into the toolbar when enabled. The refresh item is kept only when the
	 * playlist is expandable, and a refresh spinner requested earlier is started here once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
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

		if(needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unhandled items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so refreshAdapter can restore it after the
			// expanded list arrives.
			savePosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The repeat choices are accepted only once a playlist exists.
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		// Prefers the service's now-playing text plus the current item's shareable uri; without a
		// current service track it uses this playlist's current item, and empty text falls back to
		// the station name.
		case R.id.share:
		{
			String text = "";
			if(audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUri())
				{
					if(text.length() > 0)
					{
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			final String toSend =
					text.length() == 0 ? getString(R.string.listening_to,
							StationNames.getName(this, stationIndex)) : text;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toSend);
			startActivity(intent);
			handled = true;
		}
		break;

		// Both shuffle choices are reported as unhandled, so the superclass's handler also runs
		// after the mode is applied.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Each entry's group id encodes the action and its item id the row index;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry requires a phone radio as well as the flag.
			if(canSetRingtone)
			{
				if(hasPhoneService())
				{
					menu.add(1, index, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if(canSetNotificationSound)
			{
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if(canSetAlarmSound)
			{
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if(canShare)
			{
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Dispatches a row action by group id, using the item id as the playlist index. Groups that
	 * break out of the switch still return true, so only an id of -1 or an unknown group reaches
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if(index != -1)
		{
			int groupId = item.getGroupId();
			switch(groupId)
			{
			case 1:
				if(canSetRingtone)
				{
					// Write-settings access is checked first; storage permission is checked next
					// inside setSoundWithPermission.
					if(canWriteSettings())
					{
						setSoundWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case 2:
				if(canSetNotificationSound)
				{
					if(canWriteSettings())
					{
						setSoundWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3:
				if(canSetAlarmSound)
				{
					if(canWriteSettings())
					{
						setSoundWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 4:
				if(canShare)
				{
					Intent intent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
						{
							final String text = buildNowPlayingText(audioItem);

							final String toSend =
									text.length() == 0 ? getString(R.string.listening_to,
											StationNames.getName(this, stationIndex)) : text;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toSend);
						}
						else
						{
							Toast
									.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6: // track info
			{
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						// showDialog(3) triggers onPrepareDialog, which starts the fetch for
						// pendingItem.
						showDialog(3);
					}
				}
			}
			break;

			case 11:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
					{
						// Distinct request codes keep the PendingIntents apart, since
						// PendingIntent matching ignores extras and would otherwise reuse an
						// earlier intent.
						final int requestCode = IdGenerator.next();

						final Playlist playlistToPlay = playlist;
						final String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
								Radio194864.this, AudioService.class);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

						if(playlistToPlay != null)
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
									playlistToPlay.id);
						}

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
								Radio194864_PlaylistManager.getPrefix());

						if(trackTitle != null
								&& !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
						}

						// The load intent travels with the play request so the manager's load of
						// this playlist file can be triggered later from the PendingIntent.
						Intent loadPlaylistIntent = Radio194864_PlaylistManager
								.createLoadIntent(this, "Radio194864_playlist.json");

						PendingIntent pendingLoadPlaylistIntent
								= PendingIntent.getService(this,
								IdGenerator.next(), loadPlaylistIntent, 0);

						playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadPlaylistIntent);

						PendingIntent pendingPlayIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);

						if(pendingPlayIntent != null)
						{
							// With a bound cache service the download is requested directly;
							// otherwise an equivalent DOWNLOAD intent carrying the same uri and
							// autoplay intent starts the service.
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);

								cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);

								startService(cacheIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
			}
			break;

			case 12: // download
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A bound cache queues the download; otherwise a DOWNLOAD intent with
						// AUTOPLAY false starts the cache service.
						if(cacheService != null)
						{
							cacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent(
									"com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
			}
			break;

			case 13: // cancel
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;

			case 14:
			case 15:
				playTrack(index);

				eventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // pause
			{
				if(audioService != null && playlist != null)
				{
					// Pause, stop and reset act on playback only when the row is the current item
					// of the playlist the service is playing.
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if(playingThisPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());

						startService(intent);
						return true;
					}
				}
			}
			break;

			case 17: // stop
			{
				if(audioService != null && playlist != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if(playingThisPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(intent);
						return true;
					}
				}
			}
			break;

			case 18: // reset track
			{
				if(audioService != null && playlist != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// Resetting clears the stored progress either way; playback is stopped only
					// for the playing row, and the rows are redrawn when progress was cleared.
					boolean needToNotify = false;
					if(playingThisPlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.stopPlayback();

						if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needToNotify = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						needToNotify = true;

					}

					if(needToNotify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case 19: // delete
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent(
									"com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saving position on every pause keeps listIndex current for the next refreshAdapter.
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * On a grant, the stored playlist index is passed to setAsSound with the matching
	 * RingtoneManager type; pending values are cleared whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
		case 1: // Ringtone
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: // Notification
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: // Alarm
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		// Back from the write-settings screen: if access was granted, the stored request is
		// replayed, which then checks storage permission.
		case 50: // returned from the write settings screen
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingSoundType != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;

		default:
			// leave it for the superclass
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll row, then handles autoplay when a
	 * service is bound. Autoplay starts only if the service is stopped, or paused on another
	 * playlist; for example, AutoPlayTrack=2 with a stopped service plays track 2, while a playing
	 * service leaves it alone. The request is cleared either way.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			final int rowLayoutId = R.layout.audio_list_row_radio194864;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutId));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if(!pendingAutoPlay)
				{
					// Nothing to autoplay, and pendingAutoPlay is already false.
					return;
				}

				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart()
	{
		// After returning to the screen, an expanded status triggers a new expansion and a saved
		// status reloads the file with a one-day maximum age.
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio194864_PlaylistManager
					.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio and cache services unless already bound and registers the three local
	 * receivers if absent; onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
					this, AudioService.class);
			// The same player type the rest of the activity uses for this playlist.
			bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager
						.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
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
			IntentFilter filter = new IntentFilter(
					"com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Refreshes title, elapsed time and buttons only when the service is playing this playlist.
	 * While playing, it schedules progressUpdater after one second; removing callbacks first keeps
	 * a single update chain when this is called repeatedly.
	 */
	private void updatePlayerUi()
	{
		if(audioService != null)
		{
			if(isPlayingThisPlaylist())
			{
				if(audioService.hasCurrentTrack())
				{
					if(trackTitleView == null)
					{
						// ie. if track title hasn't been set yet
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String timeText = "0:00";

					// -1 from the service means no position, shown as 0:00.
					if(position != -1)
					{
						timeText = TimeFormatter.format(position);
					}

					setCurrentTimeText(timeText);

					if(audioService.isPlaying())
					{
						if(currentTimeView != null)
						{
							// call updater in 1 second
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					// not active
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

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
	 * Selects the index, gives the service this playlist and sends a PLAY intent for that index.
	 * If the service is not bound yet, it binds with the same intent, and onServiceConnected
	 * refreshes the UI; otherwise the UI is updated at once.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; without an adapter or item nothing is sent.
		AudioItem item = adapter != null
				? adapter.getItem(index) : null;

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final String action = audioService.getPlayAction();
			Intent playIntent = new Intent(action, null, this,
					audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the cached view makes the next updatePlayerUi write the new track's title.
			trackTitleView = null;

			if(!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// keep playlist up to date
		if(playlistExpandable)
		{
			// The playlist is saved only when the manager is neither saving nor expanding, so an
			// ongoing write is not started twice.
			if(!Radio194864_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Stops the cache pass so it does not post to a stopped activity.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Receivers are unregistered and nulled so onStart registers fresh ones.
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

		// Ends the progress chain started by updatePlayerUi.
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		progressBar = null;
		stopBlinking();
		hideRefreshItem();
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) return;

			if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateName = intent
						.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				switch(AudioService.PlaybackState
						.valueOf(playbackStateName))
				{
				case Preparing:
				{
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					stopBlinking();
					if(progressBar != null)
					{
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}
				break;

				case Stopped:
				{
					resetProgress();
					updatePlayPauseButtons(false);

					stopBlinking();

					// After a stop the title is cleared, unless it already shows the no-track
					// text.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
				}
				break;

				case Playing:
				{
					updatePlayerUi();
					updatePlayPauseButtons(true);

					stopBlinking();
				}
				break;

				case Paused:
				{
					updatePlayPauseButtons(false);

					startBlinking();
				}
				break;

				default:
					break;
				}

				// Every state change redraws the rows so their icons follow playback.
				RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
				if(adapterBase != null)
				{
					adapterBase.notifyDataSetChanged();
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED"
					.equals(action))
			{
				if(progressBar != null)
				{
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

					progressBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				final String titleText = intent.getStringExtra(
						"com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				String newTitle;
				// Empty text becomes the no-track string. Text arriving while stopped is blanked
				// unless the title already shows no track, so a stopped player does not show a
				// stale title.
				if(titleText == null || titleText.length() == 0)
				{
					newTitle = getString(R.string.no_track);
				}
				else
				{
					newTitle = titleText;

					if(audioService != null && audioService
							.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText
							.equals(getString(R.string.no_track)))
					{
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
			}
			else if(!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent
						.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives recreation through
	 * saved state.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expects RingtoneManager type constants: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2), TYPE_ALARM
	 * (4). Any other value throws.
	 */
	private String soundTypeName(int soundType)
	{
		int nameId;

		switch(soundType)
		{
		case 1:
			nameId = R.string.ringtone;
			break;
		case 2:
			nameId = R.string.notification_sound;
			break;
		case 4:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(nameId);
	}

	/**
	 * menuItemIndex is the playlist index of the chosen row. External storage must be mounted,
	 * live streams are refused, and ringtones need a phone radio. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int menuItemIndex, int soundType)
	{
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if(playlist != null)
			{
				AudioItem audioItem;

				if(playlist.isValidIndex(menuItemIndex))
				{
					audioItem = playlist.getItem(menuItemIndex);
				}
				else
				{
					audioItem = null;
				}

				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(soundType)),
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							Intent setIntent = new Intent(Radio194864.this,
									SetRingtoneService.class);
							setIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(setIntent);
						}
					}

				}
				else
				{
					Toast
							.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast
					.makeText(this, getString(
							R.string.unable_to_set_no_external_storage,
							soundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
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
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and is synced with the service, a failed load triggers expansion, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Decided before the playlist is replaced: the service gets the new list only if
				// it had none or was on the old one.
				boolean shouldPlay = (audioService != null)
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				SharedPreferences prefs = getPlaylistPrefs();
				String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				// A saved repeat mode is reused, otherwise OFF; valueOf throws on an unknown
				// stored name.
				RepeatMode newRepeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
				ShuffleMode newShuffleMode = currentPlaylistMode();

				Playlist loadedPlaylist = Radio194864_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					// Repeat comes from the saved mode, OFF when none is saved. The list is saved
					// again after syncing with the service.
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					syncWithServicePlaylist(playlist);
					refreshAdapter();

					// Saved again so the file carries the modes just applied.
					savePlaylist();

					if(shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();

					if(audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}

			}
			else if("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if("com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// An expanded playlist always starts with repeat OFF, unlike a loaded one.
				RepeatMode newRepeatMode = RepeatMode_OFF();
				ShuffleMode newShuffleMode = currentPlaylistMode();

				Playlist expandedPlaylist = Radio194864_PlaylistManager.getCurrentPlaylist();

				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					syncWithServicePlaylist(playlist);
					refreshAdapter();

					if(shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist was delivered.
				hideRefreshItem();
			}
			else if(!"com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renbelix.narodnamuzika.Radio194864.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					// valueOf throws if the status names no PlaylistStatus constant; only
					// expansion errors change the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch(playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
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
	 * Places an empty playlist shell with path and modes in the manager's static slot, then asks
	 * the service to fill it from the four resource arrays, save it to the file and broadcast
	 * PLAYLIST_EXPANDED. The spinner runs until that broadcast or an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.renbelix.narodnamuzika.Radio194864.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio194864_PlaylistManager.class);

		final Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Radio194864/radio_playlist_586937_236164_194864";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio194864_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio194864_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio194864_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio194864_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio194864_track_types);

		// when we expand the playlist, it will be saved to this file
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio194864_playlist.json");

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		eventName();

		getActivityTitleForAnalytics();
	}

	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect the cache service is pointed at the shared cache file and the per-activity cache
	 * file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio194864_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheConnector = null;
		}
	};
	private CacheLoader cacheConnector;

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch keeps its completion from posting dialogs to a destroyed activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Each tick flips the time label between visible and invisible; stopBlinking leaves it
	 * visible.
	 */
	private BlinkTimer blinkTask =
			new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					if(currentTimeView != null)
					{
						int visibility = labelVisible
								? View.VISIBLE : View.INVISIBLE;
						currentTimeView.setVisibility(visibility);
						labelVisible = !labelVisible;
					}
				}
			});

	/**
	 * Created with the activity and used to post dialog changes from the info-task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates elapsed time once per second. It reposts itself only while the service is playing,
	 * so the chain ends after a pause or stop. It posts on the progress bar when one exists and on
	 * the time label otherwise.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(progressBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						progressBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						progressBar.setProgress(position);
						String timeText = "0:00";
						setCurrentTimeText(timeText);
					}

					if(audioService.isPlaying())
					{
						// call updater in 1 sec
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else // we don't have progress bar
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						String timeText = TimeFormatter.format(position);

						setCurrentTimeText(timeText);
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						// call updater in 1 sec
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}

		}
	};

	// media control button listeners
	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}

		switch(view.getId())
		{
		case R.id.play:
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Resumes at the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());

				startService(intent);
			}
			break;

		case R.id.stop:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
		{
			// When the service is on another list, previous and next only move this list's
			// selection and redraw the rows.
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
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
					Toast
							.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			}
		}
		break;

		case R.id.next:
		{
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast
							.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			}
		}
		break;

		case R.id.indicator_shuffle:
		{
			String toastMessage = "";
			// Toggles between SEQUENTIAL and SHUFFLE based on the resolved current mode and toasts
			// the new state.
			if(currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				toastMessage = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(ShuffleMode.SHUFFLE, toastMessage);
			}
			else
			{
				toastMessage = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(ShuffleMode.SEQUENTIAL, toastMessage);
			}
		}
		break;

		case R.id.indicator_repeat:
		{
			String toastMessage = "";
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
			// is no playlist.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch(repeatMode)
			{
				case OFF:
					toastMessage = getString
							(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
					break;
				case ONE_TRACK:
					toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
					break;
				case ALL_TRACKS:
					toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
					break;
				default:
					break;
			}

		}
		break;
		}
	}
}
