/*
 * An activity that shows a radio playlist as a list with play, pause and stop controls, and drives
 * playback through a bound audio service and a bound audio cache service. On start it binds both
 * services and registers three local broadcast receivers. The audio service reports state,
 * position and now-playing text by broadcast, and these update the title, time text, seek bar and
 * buttons, but only while the service is playing this activity's playlist. The playlist is either
 * built directly from resource arrays or loaded and expanded by a playlist manager service that
 * answers by broadcast; each new playlist is handed to the audio service. Context and options menu
 * actions reach the services as intents. On stop the activity saves the playlist, unbinds both
 * services and unregisters every receiver.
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

import com.renbelix.narodnamuzika.CacheItem.CacheState;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio194877 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with the default index, and
	 * share text falls back to the station name at this index.
	 */
	int stationIndex = -1;

	/**
	 * A pending ringtone, notification or alarm request (codes 1, 2 or 3) and its playlist
	 * position, kept while the write-settings screen or the storage permission prompt is open; -1
	 * in both means nothing is pending, and every outcome path resets them to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Refreshed from the podcast preferences each time the activity starts.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the toast
	 * already on screen.
	 */
	private Toast toast = null;

	/**
	 * Starts as a mostly opaque white (alpha 0xDF) and is replaced by applyThemeColors with the
	 * toolbar theme's text color or the swatch color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int swatchColor;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds; serviceBindRequested
	 * keeps onStart from issuing a second bindService call while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handlers; with these initial values
	 * the menu offers track info and share only.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean shareMenuVisible = true;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Flipped by the blink timer on every tick; it drives the visibility of the current time view,
	 * not the title.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; whichever runs first,
	 * the service connection or refreshPlaylistView, plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the audio service instance; while it is connected, the playback UI and the playlist
	 * handoff below depend on it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// Bound to the audio service; take its instance from the binder
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The UI is brought up to date with the service before the playlist handoff, so the
			// title, time and buttons match whatever the service is already doing.
			refreshPlaybackUi();

			// A service already paused on this playlist starts the blinking time display, just as
			// a Paused broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState serviceState = audioService.getState();
				if (serviceState == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}
			// Handoff: a service with no playlist, or an empty one, receives this activity's
			// playlist; a service already playing the same playlist keeps its own, and the
			// activity and adapter adopt that instance so they share its current index and state.
			if (Radio194877.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Radio194877.this.playlist);
					// 3 is the player type this activity uses everywhere, both here and in the
					// PLAYER_TYPE extras.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (Radio194877.this.playlist.isSamePlaylist(playlist)) {
					Radio194877.this.playlist = playlist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playlist);
				}

				// An explicit track from the launching intent wins over autoPlayOnLoad; both are
				// cleared afterwards so playback starts only once per creation.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if(autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}

		// Only the flag is cleared; the audioService field keeps its last value until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the audio service's local broadcasts and mirrors them in the controls; every
	 * broadcast is ignored while the service is playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				 // Preparing shows the new now-playing text, switches to the pause button at once,
				 // stops any blinking and resets the seek bar and time to the start.
				 case Preparing: {
					 if (audioService != null) {
						 setTrackTitle(audioService.getNowPlayingText());
					 }
					 updatePlayPauseButtons(true);
					 if (blinkTimer != null && currentTimeView != null) {
						 blinkTimer.stop();
						 currentTimeView.setVisibility(View.VISIBLE);
					 }
					 if (seekBar != null) seekBar.setProgress(0);
					 setCurrentTimeText("0:00");
				 }
				 break;
				 // Playing restarts the once-a-second progress ticks through refreshPlaybackUi and
				 // leaves the time text steadily visible.
				 case Playing: {
					 refreshPlaybackUi();
					 updatePlayPauseButtons(true);
					 if (blinkTimer != null && currentTimeView != null) {
						 blinkTimer.stop();
						 currentTimeView.setVisibility(View.VISIBLE);
					 }
				 }
				 break;
				 // Paused makes the time text blink until another state stops the timer.
				 case Paused: {
					 updatePlayPauseButtons(false);
					 if (blinkTimer != null) {
						 blinkTimer.start();
					 }
				 }
				 break;
				 case Stopped: {
					 // onStop nulls seekBar, so it is looked up again here before being reset.
					 if (seekBar == null) {
						 seekBar = (SeekBar)findViewById(R.id.seekbar);
					 }
					 if (seekBar != null) {
						 seekBar.setProgress(0);
					 }
					 setCurrentTimeText("0:00");
					 updatePlayPauseButtons(false);
					 if (blinkTimer != null && currentTimeView != null) {
						 blinkTimer.stop();
						 currentTimeView.setVisibility(View.VISIBLE);
					 }
					 // When the stop arrives while a real title is shown, the title is cleared;
					 // the no-track text is left in place.
					 if (Radio194877.this.statusText != null && !Radio194877.this.statusText.equals(getString(R.string.no_track))) {
						 String title = "";
						 setTrackTitle(title);
					 }
				 }
				 break;
				 default:
				 break;
				}
				// Rows show each item's play state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) trackTitle = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(Radio194877.this.statusText != null && !Radio194877.this.statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (trackTitle != null) setTrackTitle(trackTitle);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives replies from the playlist manager service, which publishes its result through the
	 * static current playlist holder rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so the service takes the new playlist
				// only if it had none or was playing the earlier copy of this same playlist.
				boolean serviceActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio194877.this.playlist));
				SharedPreferences preferences = getAudioPreferences();
				// Repeat mode comes back from the REPEAT_MODE preference written by setRepeatMode,
				// defaulting to OFF; shuffle mode comes from getShuffleMode.
				String savedRepeat = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
				RepeatMode repeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				// Null means the manager has nothing to offer, and then the current playlist and
				// view are left untouched.
				Playlist newPlaylist = Radio194877_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio194877.this.playlist = newPlaylist;
					Radio194877.this.playlist.repeatMode = repeatMode;
					Radio194877.this.playlist.shuffleMode = shuffleMode;
					// Called after this.playlist is replaced, so its identity check compares the
					// service's playlist with the newly loaded one and carries the current track
					// across.
					updateServicePlaylist(Radio194877.this.playlist);
					refreshPlaylistView();
					// Writes the loaded playlist back through the manager so the restored repeat
					// and shuffle modes are stored with it.
					savePlaylist();
					if (serviceActive) {
						audioService.setPlaylist(Radio194877.this.playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState serviceState = audioService.getState();
						if (serviceState == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio194877.this.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio194877_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio194877.this.playlist = newPlaylist;
					Radio194877.this.playlist.repeatMode = repeatMode;
					Radio194877.this.playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(Radio194877.this.playlist);
					refreshPlaylistView();
					if (serviceActive) {
						audioService.setPlaylist(Radio194877.this.playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner stops whether or not an expanded playlist arrived.
				hideRefreshProgress();
			}
			else if ("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					 case ERROR_EXPANDING: {
						 hideRefreshProgress();
					 }
					 break;
					 case ERROR_SAVING:
					 case ERROR_LOADING:
					 default:
					 break;
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities that may act as this one's parent, read from a resource
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio194877_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
	 * user granted the permission, the pending request moves on to the storage permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int req, int res, Intent intent)
	{
		// 50 is the request code of the write settings screen
		if (req == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					ensureStoragePermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(req, res, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
	 * is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		int viewId = (view != null ? view.getId() : -1);
		if (view == null) return;
		// Play hands the current playlist to the service, then starts it at the playlist's current
		// index, or 0 when there is no playlist.
		if (viewId == R.id.play) {
			if (this.audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,  this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is on this playlist it moves to the previous track itself;
			// otherwise only the local current index moves and the list redraws, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,  this, audioService.getClass());
				startService(serviceIntent);
			}
			else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the local index advances as a manual step.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,  this, audioService.getClass());
				startService(serviceIntent);
			}
			else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			int messageRes = 0;
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				messageRes = R.string.audio_shuffle_is_on;
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				messageRes = R.string.audio_shuffle_is_off;
			}
			String message = getString(messageRes);
			setShuffleMode(shuffleMode, message);
		}
		else if (viewId == R.id.indicator_repeat) {
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			int messageRes = 0;
			switch (repeatMode) {
			 case OFF:
				 repeatMode = RepeatMode.ONE_TRACK;
				 messageRes = R.string.repeating_current_song;
				 break;
			 case ONE_TRACK:
				 repeatMode = RepeatMode.ALL_TRACKS;
				 messageRes = R.string.repeating_all_songs;
				 break;
			 case ALL_TRACKS:
				 repeatMode = RepeatMode.OFF;
				 messageRes = R.string.repeat_is_off;
				 break;
			 default:
				 return;
			}
			String message = getString(messageRes);
			setRepeatMode(repeatMode, message);
		}
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress shown while the info is
	 * being fetched; onPrepareDialog fills or starts each one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		 case 2: {
				 LayoutInflater inflater = LayoutInflater.from(this);
				 // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				 // its scroll offset.
				 trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				 dialog = new AlertDialog.Builder(this)
				 .setTitle(R.string.track_info_dialog_title)
				 .setView(trackInfoView)
				 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					 // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
					 // reopen the dialog.
					 @Override public void onClick(DialogInterface dialog, int id) {
						 showingTrackInfo = false;
					 }
				 })
				 .setOnCancelListener(new DialogInterface.OnCancelListener(){
					 @Override public void onCancel(DialogInterface dialog) {
						 showingTrackInfo = false;
					 }
				 })
				 .create();
			 }
			 break;
		 case 3: {
				 ProgressDialog progress = new ProgressDialog(this);
				 progress.setMessage(getString(R.string.getting_track_info));
				 progress.setIndeterminate(true);
				 // Cancelling the progress dialog cancels the fetch and clears the pending item,
				 // so onSaveInstanceState no longer records an info request.
				 progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
					 @Override public void onCancel(DialogInterface dialog) {
						 if (trackInfoTask != null) {
							 trackInfoTask.cancel(true);
							 trackInfoTask = null;
							 gettingTrackInfoItem = null;
							 removeDialog(3);
						 }
					 }
				 });
				 dialog = progress;
			 }
			 break;
		 default: {
				 dialog = super.onCreateDialog(id);
			 }
			 break;
		}
		return dialog;
	}

	/**
	 * Each context menu item carries the playlist position as its item id and the action as its
	 * group id; groups 1 to 4 and 6 come from onCreateItemContextMenu, and the rest are handled
	 * here as well. Item id -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1) {
			boolean showInfo = false;
			int groupId = item.getGroupId();
			switch (groupId) {
			 // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
			 // the actual fetch. The selection is consumed even when the item is missing.
			 case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean isLive = audioItem.type.isLiveStream();
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}
			 // Groups 1, 2 and 3 share one path: on Android M and later the write-settings
			 // permission comes first, then storage permission, and the group number is reused as
			 // the request code.
			 case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, position);
							return true;
						}
						else {
							requestWriteSettingsPermission(1, position);
							return true;
						}
					}
				}
				break;
			 case 2: {
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, position);
							return true;
						}
						else {
							requestWriteSettingsPermission(2, position);
							return true;
						}
					}
				}
				break;
			 case 3: {
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, position);
							return true;
						}
						else {
							requestWriteSettingsPermission(3, position);
							return true;
						}
					}
				}
				break;
			 // Shares the item's description as plain text through the system chooser, or shows a
			 // toast when there is no playlist or no item at that position.
			 case 4: {
					if (shareAllowed) {
						Intent shareIntent = null;
						int messageRes = 0;
						if (this.playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String emailBody = buildShareText(audioItem);
								if (emailBody.length() == 0) {
									emailBody = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
							}
							else {
								messageRes = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageRes = R.string.error_no_playlist;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
						else {
							Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			 // Deletes the item's cached file, calling the cache service directly when it is bound
			 // or sending it a DELETE intent when it is not.
			 case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (this.audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
								return true;
							}
							else {
								Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
					}
				}
				break;
			 // Download and then play. Items that can't be downloaded and live streams are
			 // skipped. The play intent carries the position, playlist id, manager prefix and
			 // title, plus a PendingIntent that loads the saved playlist file, and it is wrapped
			 // in a PendingIntent that is handed to the cache service with the download.
			 case 11: {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							if (!playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
								// Leaving the switch here still ends in returning true, so nothing
								// else handles the selection.
								break;
							}
							String uri = playlistItem.uri;
							String title = playlistItem.title;
							// Separate request codes from IdGenerator keep the two PendingIntents
							// distinct, so the load intent cannot replace the play intent.
							int intentId = IdGenerator.next();
							Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194877_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
							}
							Intent loadIntent = Radio194877_PlaylistManager.createLoadIntent(this, "Radio194877_playlist.json");
							playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
							if (autoPlayIntent != null) {
								if (this.audioCacheService != null) {
									audioCacheService.download(uri, false, true, autoPlayIntent);
									showInfo = true;
								}
								else {
									Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", uri);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
									showInfo = true;
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			 // Queues a download without autoplay, with the same skip rule for items that can't be
			 // downloaded and live streams.
			 case 12: {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							if (!playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
								break;
							}
							if (this.audioCacheService != null) {
								audioCacheService.enqueueDownload(playlistItem.uri);
								return true;
							}
							else {
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
					}
				}
				break;
			 // Cancelling a download works only through a bound cache service; otherwise the
			 // selection is consumed without effect.
			 case 13: {
					if (playlist != null) {
						if (this.audioCacheService != null) {
							AudioItem playlistItem = playlist.getItem(position);
							if (playlistItem != null) {
								audioCacheService.cancelDownload(playlistItem.uri);
								return true;
							}
						}
					}
				}
				break;

			 // Pause and stop act only when the service is on this playlist and the chosen
			 // position is playable; the intent carries no index, so the service acts on its
			 // current track.
			 case 16: {
					if (this.audioService != null && playlist != null) {
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (this.playlist.isSamePlaylist(audioServicePlaylist) && (this.playlist.isPlayable(position))) {
							Intent serviceIntent = null;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							serviceIntent = new Intent(audioService.getPauseAction(), null,  this, audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}
				}
				break;
			 case 17: {
					if (this.audioService != null && playlist != null) {
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (this.playlist.isSamePlaylist(audioServicePlaylist) && (this.playlist.isPlayable(position))) {
							Intent serviceIntent = null;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							serviceIntent = new Intent(audioService.getStopAction(), null,  this, audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}
				}
				break;
			 // Restart stops playback and resets the track's saved progress to 0 when the service
			 // owns this playlist; for another playlist only the progress is reset, which needs a
			 // bound cache service.
			 case 18: {
					if (this.audioService != null && playlist != null) {
						boolean restartable = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (this.playlist.isSamePlaylist(audioServicePlaylist) && (this.playlist.isPlayable(position))) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (this.audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							restartable = true;
						}
						else if (this.audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							restartable = true;
						}
						if (restartable) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;
			 // Both groups play the track at the chosen position.
			 case 14:
			 case 15: {
					playTrack(position);
					showInfo = true;
				}
				break;
			 default: return super.onContextItemSelected(item);
			}

			if (showInfo) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Startup order matters: controls are inflated and wired first, then the list, then saved
		// state is restored and the auto-play extra is read before the playlist source is chosen.
		boolean savedShowingInfo = false;
		Intent startIntent;
		int trackIndex;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio194877_activity_title);
		// The stub is swapped for the radio controls layout; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already cached, and the activity handles all their
		// clicks in onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list starts without an adapter; refreshPlaylistView attaches one once a playlist
		// exists.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// A pending info fetch saved before recreation counts as showing info, which forces the
		// playlist load below to use a maximum age of 0.
		if (savedInstanceState != null) {
			savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				savedShowingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown right away, before the service reconnects and refreshes it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startIntent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after
		// rotation does not replay the track.
		if (startIntent != null && savedInstanceState == null) {
			trackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrack = trackIndex;
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;

		// If the manager is already loading or expanding, no second request is sent; its result
		// arrives through PlaylistManagerReceiver. The spinner is shown only for an expansion.
		if (Radio194877_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio194877_track_types, R.array.Radio194877_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio194877_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		else {
			// An expandable playlist is loaded from the saved file with a maximum age of 86400000
			// ms, which is 24 hours, or 0 when the info dialog is showing or pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio194877_track_types, R.array.Radio194877_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !savedShowingInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that can't be expanded is built synchronously from the resource
				// arrays and displayed without involving the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194877/radio_playlist_586937_236164_194877";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio194877_track_files, R.array.Radio194877_track_titles, R.array.Radio194877_track_descriptions, R.array.Radio194877_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout primaryAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, primaryAdLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) this.initialRotation = display.getRotation();
		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced into the toolbar with an icon, and the refresh item is kept
		// only when the playlist can be refreshed.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		if (shareMenuVisible) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh that started before the menu existed left startProgressWhenReady set, so
			// the spinner starts now that the item is available.
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout primaryAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, primaryAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// The info fetch is cancelled here; the service bindings themselves were already released
		// in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// consumed starts true; the shuffle items and the repeat items with no playlist set it to
		// false so the base class also receives them.
		String shareText = "";
		boolean consumed = false;
		int itemId = item.getItemId();
		consumed = true;
		Intent shareIntent;
		switch (itemId) {
		 // Saves the scroll position and playback state before asking the manager to rebuild the
		 // playlist.
		 case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		 case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
			}
			consumed = false;
			break;
		 case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			}
			consumed = false;
			break;
		 case R.id.repeat_mode_off: {
				if (this.playlist == null) {
					consumed = false;
					break;
				}
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		 case R.id.repeat_mode_single: {
				if (this.playlist == null) {
					consumed = false;
					break;
				}
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		 case R.id.repeat_mode_all: {
				if (this.playlist == null) {
					consumed = false;
					break;
				}
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		 case R.id.stop: {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,  this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		 // Share text prefers the service's now-playing text, formatted into the listening-to
		 // string, followed by a space and the current item's URI when that URI may be shared.
		 // Without a current service track it uses the local playlist's current item, and the
		 // station name is the last fallback.
		 case R.id.share: {
				if (audioService != null && audioService.hasCurrentTrack()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, status);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
			}
			break;
		 // Only a toast is shown for this item.
		 case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		 default: consumed = false;
			break;
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(item)) return true;
		}
		else {
			return true;
		}
		return false;
	}

	/**
	 * The list position and playback state are saved every time the activity leaves the
	 * foreground; retainingInstance, set for a configuration change, is cleared again here.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields every time it is shown; dialog 3 starts the
	 * fetch that produces those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		 case 2: {
					if (!showingTrackInfo || trackInfoView == null) return;
					// 8 is the value of View.GONE, used to hide each empty section.
					int scrollViewVisibility = 8;
					TextView contentTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (contentTitleView != null) contentTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description each show their heading,
					// divider and text only when non-empty, so an absent field leaves no blank
					// header behind.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(scrollViewVisibility);
						if (artistLine != null) artistLine.setVisibility(scrollViewVisibility);
						if (artistTextView != null) artistTextView.setVisibility(scrollViewVisibility);
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(scrollViewVisibility);
						if (albumLine != null) albumLine.setVisibility(scrollViewVisibility);
						if (albumTextView != null) albumTextView.setVisibility(scrollViewVisibility);
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(scrollViewVisibility);
						if (yearLine != null) yearLine.setVisibility(scrollViewVisibility);
						if (yearTextView != null) yearTextView.setVisibility(scrollViewVisibility);
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(scrollViewVisibility);
						if (shoutcastLine != null) shoutcastLine.setVisibility(scrollViewVisibility);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(scrollViewVisibility);
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the dialog has laid out its text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(scrollViewVisibility);
						if (descriptionLine != null) descriptionLine.setVisibility(scrollViewVisibility);
						if (descriptionTextView != null) descriptionTextView.setVisibility(scrollViewVisibility);
					}
				 }
				 break;
		 case 3: {
					final AudioItem item = gettingTrackInfoItem;
					// With no item to look up, the progress dialog is removed in a posted
					// runnable, after this prepare call has returned.
					if (item == null) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override public void run() {
									removeDialog(3);
								}
							});
						}
					}
					else if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							this.gettingTrackInfoItem = item;
							TrackInfoTask.Listener responseListener = new TrackInfoTask.Listener(){
								@Override public void onTrackInfo(StreamInfo trackInfo) {
									showTrackInfoDialog(item, trackInfo);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(responseListener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
						else {
							showTrackInfoDialog(item, StreamInfo.empty());
						}
					}
					else {
						this.gettingTrackInfoItem = item;
						TrackInfoTask.Listener responseListener = new TrackInfoTask.Listener(){
							@Override public void onTrackInfo(StreamInfo trackInfo) {
								showTrackInfoDialog(item, trackInfo);
							}
						};
						// Asset files are opened relative to the playlist folder; for example,
						// folder "music" and URI "a.mp3" open "music/a.mp3". If opening fails, the
						// dialog is shown with empty info instead.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(responseListener);
							trackInfoTask = assetInfoTask;
							try {
								String uri = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									uri = audioFolder + "/" + uri;
								}
								assetInfoTask.execute(getAssets().openFd(uri));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								this.gettingTrackInfoItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override public void run() {
										showTrackInfoDialog(item, StreamInfo.empty());
									}
								});
							}
						}
						else {
							// Every other URI is fetched remotely, with the same listener that
							// opens the dialog.
							RemoteInfoTask remoteTask = new RemoteInfoTask(responseListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				}
				break;
		 default: break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int req, String[] permissions, int[] grantResults)
	{
		// Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4, matching
		// getSoundTypeName's ringtone, notification and alarm. The pending request is cleared
		// whatever the result.
		int itemIndex = -1;
		int ringtoneType = 0;
		switch (req) {
		 case 1: {
				itemIndex = permissionItemIndex;
				ringtoneType = 1;
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(itemIndex, ringtoneType);
				}
			}
			break;
		 case 2: {
				itemIndex = permissionItemIndex;
				ringtoneType = 2;
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(itemIndex, ringtoneType);
				}
			}
			break;
		 case 3: {
				itemIndex = permissionItemIndex;
				ringtoneType = 4;
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(itemIndex, ringtoneType);
				}
			}
			break;
		 default: super.onRequestPermissionsResult(req, permissions, grantResults);
			break;
		}
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is re-synced on return: after an expansion it is expanded
		// again, and after a save it is reloaded with a maximum age of one day.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Radio194877_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is saved. Keys match the reads in onCreate.
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service with the START action and this activity's player type, binds the
		// cache service, registers each receiver once, then refreshes the UI from whatever is
		// already bound.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",  null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep a receiver from being registered twice; onStop unregisters it and
		// sets it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Undoes onStart. An expandable playlist is saved unless the manager is still saving or
		// expanding, the cache task is cancelled, the bindings and receivers are released, and
		// progress ticks and blinking stop.
		super.onStop();
		if (playlistExpandable && !Radio194877_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

		// Cached views are dropped so they are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;
		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int darkVibrantColor)
	{
		// -1 means no swatch color; the dark vibrant color goes to applyThemeColors, where -1
		// again means use the theme.
		if (defaultColor != -1) {
			this.swatchColor = defaultColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(darkVibrantColor);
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
	public final void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row that is no longer bound, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu; every entry's item id is the row position so
	 * onContextItemSelected can find the track, and the group id selects the action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone needs a device with telephony as well as the allow flag.
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds share text from an item's metadata. For example, title "Song", album "Album", year
	 * "1999" and no artist give "Song (Album, 1999)", followed by a space and the URI if it may be
	 * shared. With no title the URI alone is used. The result is formatted into the listening-to
	 * string, and a null item formats an empty string.
	 */
	private String buildShareText(AudioItem item) {
		String status = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				if (gotAlbum || gotArtist || gotYear) {
					title += " (";
					if (gotAlbum) {
						title += album;
						if (gotArtist) title += ", " + artist;
						if (gotYear) title += ", " + year;
					}
					else if (gotArtist) {
						title += artist;
						if (gotYear) title += ", " + year;
					}
					else if (gotYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				status = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					status = item.uri;
				}
			}
		}
		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * With -1 the text color comes from the toolbar theme, and the previous value stays if the
	 * theme attribute does not resolve; tintColor is the theme's accent color, falling back to the
	 * text color. The control icons and text are then recolored.
	 */
	private void applyThemeColors(int defaultColor) {
		int toolbarThemeId;
		if (defaultColor == -1) {
			toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.textColor = defaultColor;
			}
		}
		else {
			this.textColor = defaultColor;
		}
		this.tintColor = this.textColor;
		toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
		}
		ImageView actionButton = (ImageView)findViewById(R.id.play);
		if (actionButton != null) actionButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		actionButton = (ImageView)findViewById(R.id.pause);
		if (actionButton != null) actionButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);
		actionButton = (ImageView)findViewById(R.id.stop);
		if (actionButton != null) actionButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	private boolean canWriteSettings() {
		// Before Android M this permission is granted at install time, so no check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return (Settings.System.canWrite(this));
		else
			return true;
	}

	/**
	 * A phone type of 0 is PHONE_TYPE_NONE; a device without the telephony service is treated as
	 * capable.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType != 0) phoneCapable = true;
		}
		else {
			phoneCapable = true;
		}
		return phoneCapable;
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles; the negative
	 * button or a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				 case DialogInterface.BUTTON_POSITIVE: {
						 Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						 intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						 startActivityForResult(intent, 50);
					 }
					 break;
				 default: {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface di) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	// Request codes 1, 2 and 3 set the item as ringtone, notification sound and alarm sound
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						 case DialogInterface.BUTTON_POSITIVE: {
								 // Uses the field, which was set to this request's code at the top
								 // of the method.
								 ActivityCompat.requestPermissions(Radio194877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							 }
							 break;
						 default: {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface di) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
			 case 1: setAsSound(itemIndex, 1); break;
			 case 2: setAsSound(itemIndex, 2); break;
			 case 3: setAsSound(itemIndex, 4); break;
			 default: break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.ok, onOkListener)
		.setNegativeButton(R.string.cancel, onOkListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	private void showToast(String message) {
		// Empty messages are skipped, so callers may pass null.
		if (message == null || message.length() == 0) return;
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Maps the sound type used by setAsSound to a display name: 1 is ringtone, 2 notification
	 * sound, 4 alarm sound; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String name = "ringtone";
		int nameResId = 0;
		switch (soundType) {
		 case 1: nameResId = R.string.ringtone; break;
		 case 2: nameResId = R.string.notification_sound; break;
		 case 4: nameResId = R.string.alarm_sound; break;
		 default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		name = getString(nameResId);
		return name;
	}

	//-------------------------------------------------------------------------
	// Sets the selected audio item as ringtone, notification or alarm sound
	//-------------------------------------------------------------------------
	private void setAsSound(int selectedItemIndex, int soundType) {
		// Requires mounted external storage, a playlist, a valid index, an item that is not a live
		// stream and, for ringtones, a phone. Otherwise a toast names the sound type or the error.
		// On success SetRingtoneService receives the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(selectedItemIndex)) {
					audioItem = playlist.getItem(selectedItemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	private void setCurrentTimeText(String timeString) {
		// The view is looked up lazily because onStop does not clear it but the controls may not
		// exist yet.
		if (this.currentTimeView == null) this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * The local index moves even when nothing plays. The item comes from the adapter, so the
	 * position is a row position. trackTitleView is cleared so refreshPlaybackUi resets the title
	 * from the service, and the service is rebound if the binding was lost.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
				serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is saved in instance state and compared with the no-track text by the
		// receivers.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * The mode goes to the service, the local playlist and the REPEAT_MODE preference, which is
	 * read back when a saved playlist is loaded.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) audioService.setRepeatMode(repeatMode);
		if (this.playlist != null) this.playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Precedence: the saved PLAYLIST_MODE preference, then the local playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Both the local playlist and the service's playlist change, since they may be different
		// instances of the same playlist.
		if (this.playlist != null) this.playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's playlist is the same playlist as the one
		// shown here.
		boolean isCurrent = ((audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isCurrent;
	}

	//-------------------------------------------------------------------------
	// Hands a newly loaded playlist to the audio service, keeping the
	// current track and playback state when it is the same playlist
	//-------------------------------------------------------------------------
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not identical to this.playlist but is the same
				// playlist, the current track is carried over: the service's current index if it
				// still points at the item being played, otherwise the item found by equality,
				// then by URI.
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service busy with a different playlist keeps it; the new playlist is
						// not handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, meaning the item was not found, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// A service without any playlist receives the new one directly, without index or state
			// carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
		// PlaylistManagerReceiver.
		Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.LOAD", null, this, Radio194877_PlaylistManager.class);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194877_playlist.json");
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	//-------------------------------------------------------------------------
	// Expands the playlist of tracks on a background service thread
	//-------------------------------------------------------------------------
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194877_PlaylistManager.class);
		// A fresh, empty playlist is set as the manager's current playlist, and the resource ids
		// let the manager fill it; the reply is PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194877/radio_playlist_586937_236164_194877";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio194877_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194877_track_files);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194877_track_titles);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194877_track_descriptions);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194877_track_types);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194877_playlist.json");
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Starts the refresh spinner now, or marks it to start once the menu is created.
		updateRefreshItem();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter;
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the playlist in.
		if (adapter == null) {
			playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194877);
			recyclerView.setAdapter(playlistAdapter);
		}
		else {
			playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// Restores the scroll position written by savePlaybackState to this activity's private
		// preferences.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play starts only when the service is stopped, or paused on another playlist; a
		// pending track is cleared even when it did not play.
		if (playlist != null && audioService != null) {
			boolean notCurrent = false;
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				notCurrent = !playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && notCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnLoad) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				notCurrent = !playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && notCurrent)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * A preference file named for audio activities, separate from the activity-private preferences
	 * that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private void savePlaybackState() {
		if (this.layoutManager == null) return;
		// -1 means no row is fully visible, and it is stored as 0.
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
		if (prefsEditor != null) {
			prefsEditor.putInt("listIndex", listIndex);
			if (this.playlist != null) {
				prefsEditor.putString("playerState", playlist.playbackState.name());
				prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			prefsEditor.commit();
		}
	}

	private void updateRefreshItem() {
		// Expanding the refresh item's action view shows the progress; without a menu yet, the
		// flag, which survives recreation, makes onCreateOptionsMenu start it.
		if (this.refreshMenuItem != null) {
			// Show the refresh progress on the menu item now, otherwise once the menu exists
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Does nothing unless the service is on this playlist; the title is taken from the service
		// only when no title view is cached, for example after playTrack clears it.
		if (audioService == null || !isPlayingCurrentPlaylist()) return;
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			// Any earlier tick is removed before scheduling a new one, so only one update chain
			// runs.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while this playlist is playing; in every other case the play button
		// is shown.
		boolean playingCurrent = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service plays and stops on its own otherwise; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.SAVE",  null, this, Radio194877_PlaylistManager.class);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194877_playlist.json");
		// The manager saves whatever is in its static holder, so the holder is set before the
		// service starts.
		Radio194877_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(serviceIntent);
	}

	private boolean isNewHtml(String html) {
		// lastBadHtml is the last URI whose fetch was skipped or failed; it survives recreation
		// through instance state and is volatile because fetch tasks may touch it off the main
		// thread.
		boolean isNew = (html != null && !html.equals(lastBadHtml));
		return isNew;
	}

	private boolean fileExists(String fileName) {
		// Checks that the cache service is bound and that a file exists at the path it gives for
		// the cached file name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void showTrackInfoDialog(final AudioItem item, final StreamInfo trackInfo) {
		// The fetch state is cleared right away, and the dialog work is posted to the main
		// handler.
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) this.handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					String trackInfoShoutcast = "";
					String trackInfoTitle = "";
					// Stream info adds the song title after a blank line and lists online status,
					// listeners, peak, maximum and bitrate; a status of 0 shows offline. Empty
					// info gives the item title only.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						String description = trackInfo.getSongTitle();
						if (description.length() > 0) trackInfoTitle = item.title + eol + eol + description;
						else trackInfoTitle = item.title;
						String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = status
						+ eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
						+ eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
						+ eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
						+ eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					Radio194877.this.trackInfoTitle = trackInfoTitle;
					Radio194877.this.trackInfoShoutcast = trackInfoShoutcast;
					Radio194877.this.trackInfoArtist = "";
					Radio194877.this.trackInfoAlbum = "";
					Radio194877.this.trackInfoYear = "";
					Radio194877.this.trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});

	}

	/**
	 * Text for the track info dialog, restored in onCreate and saved in onSaveInstanceState so the
	 * dialog survives recreation.
	 */
	private PlaylistCacheTask cacheTask;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayOnLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheServiceHandle;
	private SeekBar seekBar;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * On connect, the cache service switches to the shared cache file and merges this activity's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// Bound to the audio cache service; take its instance from the binder
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio194877_cache.dat");
		}

		//-----------------------------------------------------------------------------------------
		// Disconnected from background service
		//-----------------------------------------------------------------------------------------
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Toggles the time text visibility each tick while paused; the timer leaves the last state
	 * when stopped, so every caller sets the view visible afterwards.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private TextView trackTitleView;
	private TextView currentTimeView;
	private String statusText;
	/**
	 * Background pass that reconciles cache records with files on disk and with playback. activity
	 * must be set before execute, since doInBackground uses it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio194877 activity;

		@Override protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Queued items are re-enqueued only when the network currently allows downloads.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				int count = -1;
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, isPlayingItem is only ever acted on
					// together with playingPlaylist, which is false then.
					AudioItem playingItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								boolean scanOk = true;
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded record is kept only with its file present;
								// otherwise its downloaded flag is cleared.
								if (cacheItem.downloaded) {
									scanOk = false;
									if (activity.fileExists(cacheItem.fileName)) {
										scanOk = true;
									}
									if (!scanOk) {
										activity.audioCacheService.setDownloaded(uri, scanOk);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									scanOk = false;
									if (activity.fileExists(cacheItem.fileName)) {
										scanOk = true;
									}
									if (scanOk) activity.audioCacheService.setDownloaded(uri, scanOk);
									else activity.audioCacheService.setStatus(uri, CacheState.NONE);
									updated = true;
								}
								CacheState cacheState = cacheItem.state;
								// Items that can't be downloaded and live streams stay queued
								// without a download request.
								if (downloadAllowed && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!playingPlaylist || !isPlayingItem) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The item the service is playing takes its state from the service:
							// streaming, playing or paused.
							if (playingPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run, and playback states are
					// left as they are.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								boolean scanOk = true;
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									scanOk = false;
									if (activity.fileExists(cacheItem.fileName)) {
										scanOk = true;
									}
									if (!scanOk) {
										activity.audioCacheService.setDownloaded(uri, scanOk);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									scanOk = false;
									if (activity.fileExists(cacheItem.fileName)) {
										scanOk = true;
									}
									if (scanOk) activity.audioCacheService.setDownloaded(uri, scanOk);
									else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// Tells onPostExecute whether anything changed and the list needs redrawing.
			return new Boolean(updated);
		}

		//-----------------------------------------------------------------------------------------
		// (Main thread) Refreshes the track list after the cache states were updated
		//-----------------------------------------------------------------------------------------
		@Override protected final void onPostExecute(Object value) {
			Boolean updated = (Boolean)value;
			// Redraws only when records changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override protected final void onCancelled() {
			// no op
		}
	}
}
