/*
 * Shows a list of audio tracks and plays them through a bound AudioService, keeping the on-screen
 * controls in step with the service. The list is built from array resources or loaded from a saved
 * JSON file. On creation the list is either built in place or requested from
 * Radio195538_PlaylistManager; that service's load, expand and error broadcasts come back to
 * PlaylistManagerReceiver, which installs the list and hands it to AudioService. onStart binds the
 * audio and cache services and registers three local receivers; onStop undoes this and saves the
 * list, while AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button
 * updates. Buttons, the options menu and the row context menu send action intents to the service,
 * set a track as a system sound once storage and settings permissions allow it, or fetch track
 * details in a background task for a dialog. Repeat mode, shuffle mode and the list scroll
 * position persist in shared preferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as click listener for the control buttons and as the row click and context-menu listener
 * of the PlaylistAdapter; setupPlaylistAdapter passes this activity as both listeners and as the
 * adapter's context.
 */
public class Radio195538 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Obtained in onCreate. onStart registers all three receivers through it and onStop
	 * unregisters them, so onCreate must run before onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means the station index has not been looked up yet. onCreate fills it once from
	 * StationNames, and the share actions pass it on to get the station name.
	 */
	int stationIndex = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@SuppressWarnings("unused")
	private static boolean enabled = true;

	/**
	 * One static instance shared by every instance of this activity. isParentReachable asks it
	 * about this activity under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent activities come from the activity_000_classes array resource rather
		// than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	private CacheLoader serviceStatus;

	/**
	 * Holds the last text passed to setTrackTitle, even when the title view was missing. It is
	 * saved under "StatusText" and restored in onCreate. The receivers compare it with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item, and null otherwise.
	 * startRefreshProgress and stopRefreshProgress expand or collapse its action view to show a
	 * refresh in progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh started while refreshMenuItem was still null. onCreateOptionsMenu then
	 * starts the progress on the new item. The flag is saved across recreation.
	 */
	private boolean refreshSpinning;

	/**
	 * Decides whether the refresh item stays in the options menu. onCreate sets it for expandable
	 * playlists, and it is saved across recreation.
	 */
	private boolean needRefresh;


	private static String getAnalyticsEvent()
	{
		// Lowercases the type name before adding the suffix, so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195538_activity_title);
	}

	/**
	 * The list this screen shows and plays. It stays null until built in onCreate or delivered by
	 * the playlist manager. When the bound service already holds the same playlist, the service's
	 * instance replaces it on connect, so both then share one object and its current index.
	 */
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * True when the track resources need the playlist manager to expand them. It decides whether
	 * onCreate loads from file, whether onStop saves and whether onRestart reloads, and it is
	 * saved across recreation.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;

	/**
	 * When true, track 0 is played as soon as both the playlist and the bound service are
	 * available. setupPlaylistAdapter and the service connection clear it after acting on it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy. Almost every control
	 * action checks it for null and does nothing without it. onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;

	/**
	 * Set when the cache service connects. While it is null, download, autoplay-download and
	 * delete actions start AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True only between onServiceConnected and onStop. onStop unbinds only when this is set.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before the connection arrives. It keeps onStart from
	 * binding a second time. onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	private boolean audioCacheBound;

	/**
	 * A value of -1 means no request is waiting. Together with pendingItemIndex it carries a
	 * set-sound request across the permission dialog and the system settings screen. Each denial,
	 * cancel or completion path resets both to -1.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once and reused by showToast, so a quick run of shuffle or repeat changes replaces
	 * the text of one toast instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * These defaults stay in use until applyToolbarTheme replaces them; themeColor tints the play,
	 * pause and stop buttons and the title and time text.
	 */
	private int themeColor = 0xdfffffff;

	private int highlightColor = 0xdfffffff;

	/**
	 * Each of the four allow flags gates both the entry added in onCreateItemContextMenu and its
	 * handling in onContextItemSelected, so changing one affects both places.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;

	private int toolbarColor;

	/**
	 * The blink runnable reads and flips this flag on every run to decide the time view's next
	 * visibility.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so tasks and dialog callbacks use it to post dialog changes onto
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is looked up lazily by setTimeText, so the blink does nothing until
			// the view has been found.
			if(currentTimeView != null)
			{
				// Applies the current flag and then inverts it, so successive runs alternate
				// visible and invisible: starting from false the view goes invisible, then
				// visible, then invisible.
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Receives the AudioService broadcasts registered in onStart: state changes, position ticks,
	 * now-playing text, track changes and errors. It updates only the views of this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			// Every broadcast is dropped while the service is playing some other list or is not
			// bound, so playback started elsewhere does not move these controls.
			if(!isPlayingPlaylist())
			{
				return;
			}
			if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(sAction))
			{
				String sPlaybackState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant, so every state broadcast must carry a valid name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
				switch(playbackState)
				{
					case Playing:
						// refreshPlaybackUi re-reads the title and position from the service and
						// restarts the one-second progress chain. The time view is made visible at
						// once, and the blink timer is also started.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						// While preparing, the time is reset to 0:00 and the seek bar to 0, so the
						// previous track's position does not show during buffering.
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Paused:
						// Pausing stops the blink timer, so the time view keeps whatever
						// visibility it has at that moment.
						updatePlayPauseButtons(false);
						if(blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					case Stopped:
						// Reset the seekbar, if any
						if(seekBar == null) {
							// onStop sets seekBar to null, so it is looked up again before being
							// reset to zero.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked, unless it already shows the no_track
						// message, which is kept.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every row is redrawn so the adapter can show the new state on the affected
				// track; recyclerView is set in onCreate and used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(sAction))
			{
				if(seekBar != null)
				{
					// The same position drives both the seek bar and the time text; when there is
					// no seek bar only the text changes.
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(sAction))
			{
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. Real text that arrives while the service
				// is stopped is blanked, unless the title already reads no_track.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(sAction))
			{
			}
			else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(sAction))
			{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				// Without a message extra the current title is left as it is.
				if(errorMessage != null)
				{
					// Show the error message until something changes it, such as track change or playback change.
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
	 * Handles the playlist manager's replies. A load or expansion installs the new list and hands
	 * it to the service. "Not loaded" starts an expansion. Expansion errors stop the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			if("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(sAction))
			{
				// If AudioService is playing and its playlist matches or is not set, then after
				// we reload the playlist, we will start playing in the new list instead of
				// the old list.
				boolean playNewList = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// playNewList can be true only when audioService is non-null. It is computed
					// against the old list, before the field is replaced, so playback moves to the
					// new list only when the service was playing the old one or nothing.
					playNewList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// Reloaded lists take the saved repeat mode, or repeat off when none is saved.
				final String savedRepeat = getPlaybackPrefs().getString(Prefs.REPEAT_MODE, null);
				final Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				// Shuffle comes from the saved preference through getPlaylistMode, falling back to
				// the current list's mode.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Reads the list that the manager exposes through its static accessor;
				// expandPlaylist and savePlaylistToFile write the same slot with
				// setCurrentPlaylist.
				Playlist newPlaylist = Radio195538_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					// The field must be assigned before syncServicePlaylist runs, because that
					// method compares the service's list with this field.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					// Writes the reloaded list back to the JSON file, with the repeat and shuffle
					// modes just applied.
					savePlaylistToFile();

					if(playNewList)
					{
						// No null check is needed here, because playNewList is false whenever
						// audioService is null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					// Once the UI is refreshed, a paused service stops the blink, matching what
					// the Paused broadcast does.
					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}
			else if("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(sAction))
			{
				// Playlist not loaded. Expand it instead.
				expandPlaylist();
			}
			else if("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(sAction))
			{
				// The expansion path mirrors the load path, with two differences: repeat is always
				// OFF, and nothing is saved here, since expandPlaylist asked the manager to save
				// after expanding.
				boolean playNewList = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playNewList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio195538_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if(playNewList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a list came back, so the refresh progress started by
				// expandPlaylist always ends on this broadcast.
				stopRefreshProgress();
			}
			else if("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(sAction))
			{
			}
			else if("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.ERROR".equals(sAction))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws for a status name with no PlaylistStatus constant. Only
					// ERROR_EXPANDING stops the progress, since only expansion started it.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(sAction))
			{
			}
			else if("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(sAction))
			{
			}
		}

	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newList)
	{
		if(audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			// When the service holds no list, the new one is handed over directly, without
			// matching the current track.
			if(serviceList != null)
			{
				Playlist.prepare();
				// An identical list needs no index matching. Because callers already set the field
				// to newList, this effectively tests the service list against the new one.
				if(!serviceList.isIdentical(playlist))
				{
					// Lists with no items in common return before setPlaylist, so the service
					// keeps playing its own list untouched.
					if(!serviceList.isSamePlaylist(newList))
					{
						// The playlists have no items in common.
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is actually playing. Otherwise the current item is looked up in the
					// new list, first as an item and then by uri.
					if(serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							serviceIndex = newList.indexOf(currentItem);
							if(serviceIndex == -1)
							{
								serviceIndex = newList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}
					// Example: the playing item sat at index 4 and is found at index 2 of the new
					// list, so the new list's current index becomes 2. When it is not found, the
					// result is -1, which is not a valid index, so the new list keeps its own
					// index.
					if(newList.isValidIndex(serviceIndex))
					{
						newList.setCurrentIndex(serviceIndex);
					}
				}
				// Copies the service's playback state onto the new list so its current row shows
				// as playing, paused or stopped.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request code that requestWriteSettingsThen uses to open the system
		// write-settings page.
		switch(requestCode)
		{
			case 50:
				// The result code is ignored. Whether write access was granted is read again from
				// the system.
				boolean ok = canWriteSettings();
				if(ok)
				{
					// Retry
					final int retryRequestCode = pendingRequestCode;
					final int retryItemIndex = pendingItemIndex;
					if(retryRequestCode != -1 && retryItemIndex != -1)
					{
						// The retry goes on to the storage-permission step with the remembered
						// sound request and row. Without a remembered request, nothing happens.
						setSoundWithPermission(retryRequestCode, retryItemIndex);
					}
				}
				else
				{
					// Permission denied. Do nothing.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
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
	 * Before API 23 there is no separate write-settings grant to check, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Remembers the request and row so onActivityResult can resume them after the settings screen.
	 * OK opens the system page for this app; Cancel, back or any other button clears the pending
	 * request.
	 */
	private void requestWriteSettingsThen(final int requestCode, int itemPosition)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemPosition;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" uri directs the settings screen to this app's own entry.
						Uri pkgUri = Uri.parse("package:" + "com.renbelix.narodnamuzika");
						intent.setData(pkgUri);
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the `which` argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Permission request codes 1, 2 and 3 map to sound types 1, 2 and 4, which
		// getSoundTypeName names as ringtone, notification sound and alarm sound. For example,
		// code 3 granted calls setAsSound(row, 4). A denied or empty result does nothing.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The pending fields are stored first because the rationale dialog's OK button and
	 * onRequestPermissionsResult read them back later, not the arguments.
	 */
	private void setSoundWithPermission(final int requestCode, int indexOfItem)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = indexOfItem;

		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		boolean permissionGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		if(!permissionGranted)
		{
			// When the system asks for a rationale, the explanation dialog is shown first. Its OK
			// button requests the permission with the stored request code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio195538.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// With storage access already granted, the sound is set at once using the same mapping
			// of codes to types, where 3 becomes 4, and the pending state is cleared.
			switch(requestCode)
			{
				case 1:
					setAsSound(indexOfItem, 1);
					break;
				case 2:
					setAsSound(indexOfItem, 2);
					break;
				case 3:
					setAsSound(indexOfItem, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Returns true when no TelephonyManager is available. It is false only when the phone type is
	 * PHONE_TYPE_NONE. The result hides the ringtone entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony;
		hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Menu group ids encode the action: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
	 * share. The item id carries the row position, which onContextItemSelected reads back as the
	 * track index. Positions outside the list add nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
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
			if(ringtoneAllowed && hasTelephony())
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
	 * The group id selects the action and the item id is the row index. Groups 11 to 19 cover
	 * playing after download, download, cancelling a download, playing, pause, stop, reset and
	 * deleting a cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int keyIndex = item.getItemId();
		// An item id of -1 carries no row and goes straight to the superclass.
		if(keyIndex != -1)
		{
			Intent intent = null;
			AudioItem audioItem;
			switch(item.getGroupId())
			{
				case 1:
					// Ringtone
					if(ringtoneAllowed)
					{
						// Setting a system sound needs write-settings access first, then storage
						// access; both paths end in setSoundWithPermission.
						if(canWriteSettings())
						{
							setSoundWithPermission(1, keyIndex);
						}
						else
						{
							requestWriteSettingsThen(1, keyIndex);
						}
						return true;
					}
					break;
				case 2:
					// Notification sound
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(2, keyIndex);
						}
						else
						{
							requestWriteSettingsThen(2, keyIndex);
						}
						return true;
					}
					break;
				case 3:
					// Alarm sound
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(3, keyIndex);
						}
						else
						{
							requestWriteSettingsThen(3, keyIndex);
						}
						return true;
					}
					break;
				case 4:
					// Share current title and station
					if(shareAllowed)
					{
						int errorMessage;
						// The row's text is built by buildNowPlayingText; the station name from
						// StationNames is used only when that text is empty.
						if(playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(keyIndex);
							if(selectedItem != null)
							{
								String sharedText = buildNowPlayingText(selectedItem);
								if(sharedText.length() == 0)
								{
									String station = StationNames.getName(this, stationIndex);
									sharedText = getString(R.string.listening_to, station);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
							}
							else
							{
								errorMessage = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							errorMessage = R.string.error_no_playlist;
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6:
					// Track info
					if(playlist != null)
					{
						AudioItem trackInfoAudioItem = playlist.getItem(keyIndex);
						if(trackInfoAudioItem != null)
						{
							trackInfoAudioItem.type.isLiveStream();
							// onPrepareDialog reads pendingTrackItem to choose and start the info
							// task, so it must be set before showDialog.
							pendingTrackItem = trackInfoAudioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Start playback when ready
					if(playlist != null)
					{
						audioItem = playlist.getItem(keyIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// IdGenerator gives each PendingIntent its own request code, so a
							// later request does not match and reuse an earlier one that has an
							// equal intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent startPlaybackIntent;
							PendingIntent startPlayback;
							startPlaybackIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
							startPlaybackIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", keyIndex);
							startPlaybackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null)
							{
								startPlaybackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							startPlaybackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195538_PlaylistManager.getPrefix());
							if(title != null && !title.isEmpty())
							{
								startPlaybackIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
							}
							// A PendingIntent for loading this screen's JSON playlist travels
							// inside the play intent as PLAYLIST_LOAD_INTENT.
							Intent loadPlaylistIntent = Radio195538_PlaylistManager.createLoadIntent(this, "Radio195538_playlist.json");
							PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							startPlaybackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
							startPlayback = PendingIntent.getService(this, requestCode, startPlaybackIntent, 0);
							if(startPlayback != null)
							{
								// With the cache service bound, the download is started directly
								// and fires startPlayback when done; otherwise the same request
								// goes out as a DOWNLOAD intent with the AUTOPLAY extras.
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, startPlayback);
								}
								else
								{
									intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
									intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", startPlayback);
									startService(intent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				case 12:
					// Download
					if(playlist != null)
					{
						audioItem = playlist.getItem(keyIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								// A plain download is queued without autoplay; the unbound path
								// sends AUTOPLAY false to the same effect.
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				case 13:
					// Cancel Download
					if(playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(keyIndex);
						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				// Groups 14 and 15 fall through to the same playTrack call.
				case 14:
					// Resource Name
				case 15:
					// File Name
					playTrack(keyIndex);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause
					if(audioService != null && playlist != null)
					{
						// Pause, stop and reset act only when the service is playing this same
						// list and the row is playable; otherwise the case breaks and still
						// reports handled.
						boolean playingSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(keyIndex);
						if(playingSelectedItem)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pause);
							return true;
						}
					}
					break;
				case 17:
					// Stop
					if(audioService != null && playlist != null)
					{
						boolean playingSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(keyIndex);
						if(playingSelectedItem)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stop);
							return true;
						}
					}
					break;
				case 18:
					// Reset
					if(audioService != null && playlist != null)
					{
						boolean playingSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(keyIndex);
						boolean updated = false;
						if(playingSelectedItem)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							// Reset stops playback and sets the cached progress for the row back
							// to 0; if this list is not the one playing, only the cached progress
							// is reset.
							audioService.stopPlayback();
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(keyIndex), 0);
							}
							updated = true;
						}
						else if(audioCacheService != null)
						{
							// Update the cache info
							audioCacheService.setProgress(playlist.getUri(keyIndex), 0);
							updated = true;
						}
						if(updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete file
					if(playlist != null)
					{
						audioItem = playlist.getItem(keyIndex);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Any group that broke out of the switch is reported as handled here, even when its
			// checks did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		boolean isPlayingPlaylist;
		// True only when both the service and the playlist exist and the service holds the same
		// playlist; receivers and the prev, next and play/pause updates depend on it.
		isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingPlaylist;
	}

	/**
	 * Builds the text inside the listening_to string. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)". A shareable uri is
	 * appended after a space. With no title the uri alone is used, and a null item gives an empty
	 * insert.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Without artist, album or year the title is used bare, with no empty parentheses.
				if(hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if(hasArtist)
					{
						details = details + artist;
						if(hasAlbum)
						{
							details = details + ", " + album;
						}
						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if(!hasAlbum)
					{
						if(hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				if(item.hasShareableUri())
				{
					if(title.length() > 0)
					{
						title = title + " ";
					}
					title = title + item.uri;
				}
				text = title;
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// The text is always wrapped in listening_to, even when it is empty.
		return getString(R.string.listening_to, text);
	}


	/**
	 * Ids that showDialog passes to onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * Value of autoPlayTrackIndex meaning no track is waiting to auto-play.
	 */
	private static final int AUTOPLAY_NONE = -1;

	/**
	 * True while the track info dialog is showing. OK or cancel clears it. It is saved so the
	 * dialog content can be restored after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * These fields hold what the info dialog displays. setTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
	 * them into the views.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The description's scroll offset. It is captured on save only while the dialog shows, and
	 * reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	AudioItem pendingTrackItem;

	/**
	 * The running info fetch, if any. The progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	private View trackInfoView;

	/**
	 * A stream uri equal to this value skips the network fetch and shows empty info. It is saved
	 * and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Read from the launching intent's "AutoPlayTrack" extra. It is played once both the playlist
	 * and the service exist, then reset to AUTOPLAY_NONE.
	 */
	private int autoPlayTrackIndex = AUTOPLAY_NONE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the Local Broadcast Manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195538_activity_title);

		// The controls come from a stub inflated with the radio_controls layout. NO_ID keeps the
		// inflated layout's own root id instead of the stub's id.
		ViewStub s = (ViewStub)findViewById(R.id.music_controls);
		if(s != null)
		{
			s.setLayoutResource(R.layout.radio_controls);
			s.setInflatedId(ViewStub.NO_ID);
			View playerWidget = s.inflate();
			if(playerWidget == null)
			{
				s.setVisibility(View.GONE);
			}
		}

		// The button lookups run after inflation so views from the inflated controls layout are
		// found; a missing button is skipped.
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

		// The list view is assumed present; later code calls getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if(stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoPending;
		// After recreation, an open dialog or an unfinished info fetch sets trackInfoPending,
		// which makes the playlist load below ask for a maximum age of 0.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			trackInfoPending = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after a
		// rotation does not start the track again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from the JSON file, and its reply
		// arrives as a broadcast. Otherwise the list is built here from the array resources and
		// shown at once.
		if(!Radio195538_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195538_track_types, R.array.Radio195538_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// The maximum age is 86400000 ms, which is 24 hours, while no track info is
				// showing or pending, and 0 otherwise.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending? 86400000L: 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio195538/radio_playlist_586937_236164_195538";
				builder = builder.withResources(this, R.array.Radio195538_track_files, R.array.Radio195538_track_titles, R.array.Radio195538_track_descriptions, R.array.Radio195538_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is already loading or expanding, its broadcast will deliver the
			// list. The expandable flag is only recomputed on a fresh start, and a running
			// expansion shows progress.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195538_track_types, R.array.Radio195538_track_files);
				needRefresh = playlistExpandable;
			}
			if(Radio195538_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to resolve the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Puts a skeleton list with the path, modes and owner into the manager's slot, then asks the
	 * manager to expand the track resources and save the result to the JSON file. The reply comes
	 * back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio195538_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio195538/radio_playlist_586937_236164_195538";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio195538_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195538_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195538_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195538_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195538_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195538_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start playlist expansion
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the scroll position that savePlaybackState stored under LIST_INDEX, and handles any waiting
	 * auto-play.
	 */
	private void setupPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this/*ItemClickListener*/, this/*CreateContextMenuListener*/, this/*Context*/, playlist, R.layout.audio_list_row_radio195538));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int viewIndex = prefs.getInt(Prefs.LIST_INDEX, 0);
			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(viewIndex);
			}
		}
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track plays when the service is stopped, or
				// when it is paused on a different list; a service that is playing is left alone.
				if(audioService.isStopped() || audioService.isPaused() && playlistChanged)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = AUTOPLAY_NONE;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && playlistChanged)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylistToFile()
	{
		// The manager saves whatever is in its current-playlist slot, so setCurrentPlaylist must
		// run before the SAVE intent is sent.
		Intent savePlaylistIntent = new Intent("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.SAVE", null, /*Context*/this, Radio195538_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195538_playlist.json");
		Radio195538_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void loadPlaylistFile(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.LOAD", null, /*Context*/this, Radio195538_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195538_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible)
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
		// The refresh item is kept only for lists that need refreshing. If a refresh started
		// before the menu existed, its progress starts now on the new item.
		if(needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning)
			{
				startRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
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
		boolean handled;
		// goto_current_track only shows the no_current_track toast. The repeat entries report
		// unhandled when there is no playlist, so the superclass sees them.
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Stores the scroll position and track before the list is rebuilt by expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.share:
			{
				String sharedText = "";
				// Example: now-playing text "Song" plus a shareable uri gives listening_to("Song")
				// followed by a space and the uri. A no_track title adds nothing, so only the uri
				// remains.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						sharedText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri())
					{
						if(sharedText.length() > 0)
						{
							sharedText = sharedText + " ";
						}
						sharedText = sharedText + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					sharedText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(sharedText.length() == 0)
				{
					sharedText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle entries set the mode and then report unhandled, so the superclass also
				// receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

	@Override
	public final void onItemClick(int itemId)
	{
		// Negative ids come from rows with no valid position and are ignored.
		if(itemId < 0)
		{
			return;
		}
		playTrack(itemId);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int listIndex)
	{
		if(playlist != null)
		{
			// The current index is set before the item is read through the adapter, which shows
			// this same playlist.
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null? adapter.getItem(listIndex): null;
		if(currentItem != null && audioService != null)
		{
			// The whole list goes to the service, and the play intent carries only the index, so
			// the service looks up the track in this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Playback is started asynchronously by the audio service
			Intent play = new Intent(audioService.getPlayAction(), null, this /*Context*/, audioService.getClass() /*Class*/);
			play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
			startService(play);

			// Nulling the title view makes refreshPlaybackUi look it up again and reload the
			// now-playing text.
			trackTitleView = null;

			// When the service is not yet bound, the play intent also serves as the bind intent,
			// and the UI refresh happens in onServiceConnected.
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int viewId = v.getId();
			if(viewId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent play = new Intent(audioService.getPlayAction(), null, this /*Context*/, audioService.getClass() /*Class*/);
					// Without a playlist the play intent asks for track 0.
					play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
					play.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(play);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pause = new Intent(audioService.getPauseAction(), null, this /*Context*/, audioService.getClass() /*Class*/);
					startService(pause);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this /*Context*/, audioService.getClass() /*Class*/);
					startService(stop);
				}
			}
			else if(viewId == R.id.prev)
			{
				// While the service plays this list, prev and next go to the service. Otherwise
				// only the local selection moves and the rows are redrawn.
				if(isPlayingPlaylist())
				{
					Intent skip = new Intent(audioService.getPreviousAction(), null, this /*Context*/, audioService.getClass() /*Class*/);
					startService(skip);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingPlaylist())
				{
					Intent skip = new Intent(audioService.getNextAction(), null, this /*Context*/, audioService.getClass() /*Class*/);
					startService(skip);
				}
				else
				{
					if(playlist != null)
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, with a toast naming the new mode.
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat)
			{
				// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF; no playlist counts as OFF.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	private void refreshPlaybackUi()
	{
		// Acts only when the service plays this list. The title is reloaded only when
		// trackTitleView was reset, and a position of -1 shows 0:00.
		if(audioService != null && isPlayingPlaylist())
		{
			// Update the UI
			if(audioService.hasCurrentTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = position != -1? TimeFormatter.format(position): "0:00";
				setTimeText(time);

				if(audioService.isPlaying())
				{
					if(currentTimeView != null)
					{
						// Removing before posting keeps a single progress chain running, even when
						// this is called again while playing.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run reposts itself 1000 ms later while the service is playing, so the chain ends on its
	 * own once playback stops. It posts on the seek bar when one exists, otherwise on the time
	 * view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The field is read once, so onDestroy clearing it does not affect a run already in
			// progress.
			AudioService service = audioService;
			if(service != null)
			{
				if(seekBar != null)
				{
					int position = service.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(service.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = service.getPosition();
					if(position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if(service.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTimeText(String position_string)
	{
		// The time view is looked up lazily and cached. Without one in the layout, the call does
		// nothing.
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(position_string);
		}
	}

	private SharedPreferences getPlaybackPrefs()
	{
		// A named preferences file holds the repeat and shuffle modes. It is separate from
		// getPreferences, which savePlaybackState uses for scroll and track.
		return getSharedPreferences(Prefs.PLAYBACK, Context.MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				android.support.v7.app.AlertDialog.Builder builder;
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener confirmListener;
				DialogInterface.OnCancelListener cancelListener;
				confirmListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, confirmListener)
				.setOnCancelListener(cancelListener);
				dialog = builder.create();
			}
			break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog builds it afresh. Without a running task the
						// dialog just closes.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when a fetch is in progress. onCreate treats its
		// presence as a pending info request.
		if(pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);

		// The scroll offset is captured only while the dialog shows; otherwise the stored field
		// value is not updated here.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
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
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// GETTING_TRACK_INFO starts a fetch each time the dialog is prepared. Live streams use
		// StreamInfoTask, assets use AssetInfoTask on a file descriptor, and anything else uses
		// RemoteInfoTask. Every result goes to showTrackInfo.
		switch(id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem trackInfoAudioItem = pendingTrackItem;
				if(trackInfoAudioItem == null)
				{
					if(handler != null)
					{
						// Removal is posted so it runs after the current show call returns.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}
				if(trackInfoAudioItem.type.isLiveStream())
				{
					// STREAM
					if(isDifferentFromLastBad(trackInfoAudioItem.uri))
					{
						pendingTrackItem = trackInfoAudioItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo trackInfo)
							{
								showTrackInfo(trackInfoAudioItem, trackInfo);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { trackInfoAudioItem.uri });
					}
					else
					{
						showTrackInfo(trackInfoAudioItem, StreamInfo.empty());
					}
					break;
				}
				pendingTrackItem = trackInfoAudioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo trackInfo)
					{
						showTrackInfo(trackInfoAudioItem, trackInfo);
					}
				};
				if(trackInfoAudioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						// Load and display local metadata
						String filename = trackInfoAudioItem.uri;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens the uri as given.
						String audioFolder = playlist != null ? playlist.folder : null;
						String sFilename;
						if(audioFolder != null && !"".equals(audioFolder))
						{
							sFilename = audioFolder + "/" + filename;
						}
						else
						{
							sFilename = filename;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(sFilename) });
					}
					catch(IOException e)
					{
						// A missing asset still ends in the info dialog, built from the item alone
						// with null stream info.
						e.printStackTrace();
						trackInfoTask = null;

						pendingTrackItem = null;

						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showTrackInfo(trackInfoAudioItem, null);
								}
							});
						}
					}
					break;
				}
				// REMOTE
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { trackInfoAudioItem.uri });
			}
			break;
			case DIALOG_SHOW_TRACK_INFO:
			{
				// Each section's heading, divider line and text are shown only when its field is
				// non-empty, and set to GONE otherwise. An empty title falls back to
				// track_has_no_title.
				if(showingTrackInfo && trackInfoView != null)
				{
					// Set the track title
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleTextView != null)
					{
						String title;
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					// Set the track artist
					{
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
						if(hasArtist)
						{
							if(artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if(artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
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
							if(artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}
					}

					// Set the album title
					{
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
						if(hasAlbum)
						{
							if(albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if(albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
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
							if(albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}
					}

					// Set the track year
					{
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
						if(hasYear)
						{
							if(yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if(yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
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
							if(yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}
					}
					// Set the track Shoutcast data
					{
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
						if(hasShoutcast)
						{
							if(shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if(shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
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
							if(shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
					}
					// Set the track description
					{
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
						if(hasDescription)
						{
							if(descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if(descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// Restore the scroll position
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null)
								{
									// The scroll is posted so it applies after the description has
									// been laid out; scrolling earlier could be clamped by a view
									// that is not yet measured.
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
							if(descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		}
	}

	private boolean isDifferentFromLastBad(String uri)
	{
		// A null uri counts as not different, so such streams skip the fetch and show empty info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
	{
		// Task callbacks arrive here. The task and pending item are cleared at once, and the
		// dialog work is posted to the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the progress dialog before showing the track info
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, trackInfo);
					// A new track's description starts at the top, not at the previous track's
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo trackInfo)
	{
		String shoutcast;
		// StreamInfo.empty() is compared by reference and treated like null. Otherwise the song
		// title is appended after two line separators, and online status, listeners, peak, maximum
		// and bitrate follow, one per line.
		if(trackInfo != null && trackInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle(): audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(trackInfo.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always set empty here, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when no title view exists, so it is still saved and
		// restored.
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Only the info task and blink timer are stopped here; unbinding and unregistering already
		// happened in onStop.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true /*interrupt thread?*/);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}

		// Clearing the reference makes later callbacks, such as progressUpdater, find no service.
		audioService = null;

		super.onDestroy();
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String eventText)
	{
		// The mode is applied to this list and to the service's list, which can be the same
		// object. It is then stored with a synchronous commit. The toast appears only when text is
		// given.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = audioService != null? audioService.getPlaylist(): null;
		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(Prefs.PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		if(eventText != null && eventText.length() > 0)
		{
			showToast(eventText);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A saved mode wins; valueOf throws if the stored name is no longer a ShuffleMode. Without
		// one, the playlist's mode is used, then the service's, then SEQUENTIAL.
		String savedMode = getPlaybackPrefs().getString(Prefs.PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(mode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play or pause is visible. Pause is shown only when the service is playing
		// this screen's list.
		boolean show = isPlaying && isPlayingPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(show)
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
			if(show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String eventText)
	{
		// The service is told through its setter, while the local list's field is set directly.
		// The mode is then saved for lists loaded later.
		if(this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if(this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(Prefs.REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		if(eventText != null && eventText.length() > 0)
		{
			showToast(eventText);
		}
	}

	private void showToast(String eventText)
	{
		// Does nothing for null or empty text. Otherwise it reuses the single toast.
		if(eventText != null && eventText.length() > 0)
		{
			if(this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				this.toast.setText(eventText);
				this.toast.show();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and track on every pause, so the state survives even if the
		// process dies in the background.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only lists that need expansion are refreshed on restart: an EXPANDED status expands
		// again, and SAVED reloads the file with the same 24-hour maximum age.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio195538_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylistFile(maxAge);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent and auto-creation. The connection callback sets audioService
		// and serviceBound later; until then refreshPlaybackUi below finds no service and does
		// nothing.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startService = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, /*Context*/this, /*Class*/AudioService.class);
			startService.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!audioCacheBound)
		{
			// The cache service is bound on every start that finds it unbound; its connection
			// callback sets audioCacheBound.
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// AudioServiceReceiver for AudioService
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// SetRingtoneReceiver for SetRingtoneService
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// PlaylistManagerReceiver for PlaylistManager
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Sync the activity with the service
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved unless the manager is still expanding; that expansion was started with
		// SAVE_AFTER_EXPANDING, so it saves on its own.
		if(playlistExpandable && !Radio195538_PlaylistManager.isExpanding(this))
		{
			savePlaylistToFile();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true /*interrupt if running*/);
			cacheSyncTask = null;
		}

		// Unbinds only once the connection has arrived. Both flags are cleared so the next onStart
		// binds again.
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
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

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stops the progress chain posted on the time view.
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Reset the UI
		trackTitleView = null;
		// Nulling seekBar and the title view makes the receivers and refreshPlaybackUi look them
		// up again after a restart.
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color; the controls background is kept and only the text color is
		// passed on.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is saved, and -1, when no row is fully visible, is
			// stored as 0. setupPlaylistAdapter scrolls back to this row.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					int viewIndex = firstVisiblePosition;
					prefsEditor.putInt(Prefs.LIST_INDEX, viewIndex);
					// The playback state name and current index are stored with the scroll
					// position whenever a playlist exists.
					if(playlist != null)
					{
						prefsEditor.putString(Prefs.PLAYER_STATE, playlist.playbackState.name());
						prefsEditor.putInt(Prefs.CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same playlist, this
				// screen adopts the service's instance. If it holds a different playlist, the
				// service keeps it. An empty or missing list is replaced by this screen's list.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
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
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A requested track takes priority over a pending play of track 0, and both flags
				// are cleared once one of them runs.
				if(autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = AUTOPLAY_NONE;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			audioCacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.mergeAndDeleteCache("Radio195538_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			serviceStatus = null;
		}
	};

	private boolean cachedFileExists(String filename)
	{
		// False when the service is not bound or the name is null or empty. Otherwise it checks
		// the path the cache service reports for the name.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Brings the cache states of the playlist items in line with the files and the playback state
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * No constructor sets this field, so it must be assigned before execute; doInBackground
		 * dereferences it without a check.
		 */
		Radio195538 activity;

		/**
		 * Runs off the UI thread. A download stays marked only with the file present. A
		 * DOWNLOADED state without the flag is either marked or reset to NONE. Queued downloads
		 * resume when online. PLAYING and STREAMING states are reset to STOPPED on every track
		 * except the current one. The result is true when any state changed. The isCancelled check
		 * ends the loop early.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean different = false;
			if(playlist != null && activity.audioCacheService != null)
			{
				boolean downloadable = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, and playingPlaylist being false already rules out the
					// current-track branches below.
					AudioItem currentItem = playingPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
					int tracks = activity.playlist.size();
					for(int listIndex = 0; listIndex < tracks && !isCancelled(); listIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(listIndex);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							boolean sameTrack = audioItem.isSameAs(currentItem);
							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.downloaded)
								{
									if(!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										different = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									different = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only when NetworkState allows downloads
								// and the item is downloadable and not a live stream.
								if(downloadable && state == CacheItem.CacheState.QUEUED)
								{
									// Resume the queued download
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !sameTrack))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									different = true;
								}
							}
							// The current track's cache state is set to STREAMING, PLAYING or
							// PAUSED to match the service. When the service is neither playing nor
							// paused, the row is skipped.
							if(playingPlaylist && sameTrack)
							{
								AudioCacheService service;
								CacheItem.CacheState trackState;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										trackState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										trackState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									trackState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, trackState);
								different = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked against the
					// files; playback states are left unchanged.
					int tracks = activity.playlist.size();
					for(int listIndex = 0; listIndex < tracks && !isCancelled(); listIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(listIndex);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.downloaded)
								{
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								different = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(different);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean saveCache)
		{
			// The rows are redrawn only when the task was not cancelled and some cache state
			// changed.
			if(!isCancelled() && saveCache && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
	}

	private void applyToolbarTheme(int toolbarColor)
	{
		// With -1 the text color is resolved from the toolbar theme. If that theme attribute
		// cannot be resolved, themeColor keeps its previous value.
		if(toolbarColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.themeColor = toolbarColor;
			}
		}
		else
		{
			this.themeColor = toolbarColor;
		}
		this.highlightColor = this.themeColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			// The highlight uses the theme's accent color, falling back to themeColor.
			this.highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.themeColor);
		}
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

		ImageView playView = (ImageView)(findViewById(R.id.play));
		if(playView != null)
		{
			playView.setColorFilter(this.themeColor, mode);
		}
		ImageView pauseView = (ImageView)(findViewById(R.id.pause));
		if(pauseView != null)
		{
			pauseView.setColorFilter(this.themeColor, mode);
		}
		TextView titleView = (TextView)(findViewById(R.id.track_title));
		if(titleView != null)
		{
			titleView.setTextColor(this.themeColor);
		}
		TextView timeView = (TextView)(findViewById(R.id.time_current));
		if(timeView != null)
		{
			timeView.setTextColor(this.themeColor);
		}
		ImageView stopView = (ImageView)(findViewById(R.id.stop));
		if(stopView != null)
		{
			stopView.setColorFilter(this.themeColor, mode);
		}
	}

	private String getSoundTypeName(int type)
	{
		int resourceId;
		// Types 1, 2 and 4 match those passed to setAsSound; any other value throws
		// IllegalArgumentException.
		switch(type)
		{
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void startRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// Example: with no menu item yet the flag becomes true, and onCreateOptionsMenu starts the
		// progress once the item exists; with an item present it expands at once and the flag
		// becomes false.
		refreshSpinning = refreshMenuItem == null;
	}

	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even when no menu item exists, so a later menu creation does not
		// start progress.
		refreshSpinning = false;
	}

	private void setAsSound(int itemPosition, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		// External storage must be mounted before anything is attempted. Otherwise a toast names
		// the sound type that could not be set.
		boolean canSetSound = Environment.MEDIA_MOUNTED.equals(extStorageState);
		if(canSetSound)
		{
			if(this.playlist != null)
			{
				// An index outside the list is treated like a missing item and shows the error
				// toast.
				AudioItem audioItem = this.playlist.isValidIndex(itemPosition)? this.playlist.getItem(itemPosition): null;
				if(audioItem != null)
				{
					boolean notStream = !audioItem.type.isLiveStream();
					if(notStream)
					{
						// Ringtones need telephony; notification and alarm sounds are allowed
						// without it. The item, the playlist folder and the type go to
						// SetRingtoneService, which reports back with the broadcasts
						// SetRingtoneReceiver listens for.
						if(hasTelephony() || type != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String formatted = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, formatted, Toast.LENGTH_LONG).show();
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
			String formatted = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, formatted, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * PLAYBACK names the preferences file that holds PLAYLIST_MODE and REPEAT_MODE. LIST_INDEX,
	 * PLAYER_STATE and CURRENT_TRACK are keys in the activity's own preferences.
	 */
	interface Prefs
	{
		String PLAYBACK = "com.renbelix.narodnamuzika.AudioActivity";

		String LIST_INDEX = "listIndex";

		String PLAYER_STATE = "playerState";

		String CURRENT_TRACK = "currentTrack";

		String PLAYLIST_MODE = "PLAYLIST_MODE";

		String REPEAT_MODE = "REPEAT_MODE";
	}
}
