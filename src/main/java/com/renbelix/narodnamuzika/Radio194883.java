/*
 * Shows one radio station's playlist in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, while a separately bound AudioCacheService records download and play state
 * per track. In onCreate the playlist is either built at once from resource arrays or, when
 * expandable, requested from Radio194883_PlaylistManager, whose local broadcasts later install it
 * and sync it with the playlist the service already holds. onStart binds both services and
 * registers three local receivers, and onStop reverses each of these and asks the manager to save
 * an expandable playlist. Service broadcasts keep the play/pause buttons, time text and title in
 * step. Track info uses managed dialogs fed by background info tasks, and ringtone actions pass
 * through a two-step permission flow whose target is kept in pendingPermissionType and
 * pendingPermissionRequest.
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

import com.renbelix.narodnamuzika.AudioService.PlaybackState;
import com.renbelix.narodnamuzika.CacheItem.CacheState;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as both the item-click and context-menu
 * listener of PlaylistAdapter. refreshPlaylistView passes this activity for all three roles when
 * it creates the adapter.
 */
public class Radio194883 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
	 * and onPrepareDialog refills it before every showing. removeDialog discards it, so the next
	 * showDialog builds it again.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * waiting ringtone request once the user returns.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Stored in pendingPermissionType when no ringtone request is waiting. It is always set
	 * together with pendingPermissionRequest = -1.
	 */
	private static final int TYPE_NONE = -1;

	/**
	 * Context menu group ids. The group tells onContextItemSelected which action was chosen, and
	 * the item id carries the playlist position. The ringtone, notification and alarm values also
	 * serve as permission request codes, which onRequestPermissionsResult switches on.
	 */
	private static final int CONTEXT_RINGTONE_GROUP = 1;
	private static final int CONTEXT_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_ALARM_GROUP = 3;
	private static final int CONTEXT_SHARE_GROUP = 4;
	private static final int CONTEXT_INFO_GROUP = 6;
	private static final int CONTEXT_CACHE_PLAY_GROUP = 11;
	private static final int CONTEXT_CACHE_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_TOGGLE_CACHE_PINNED_GROUP = 13;
	private static final int CONTEXT_PLAY_NOW_GROUP = 14;
	private static final int CONTEXT_PLAY_AFTER_CURRENT_GROUP = 15;
	private static final int CONTEXT_PAUSE_GROUP = 16;
	private static final int CONTEXT_STOP_GROUP = 17;
	private static final int CONTEXT_STOP_AFTER_CURRENT_GROUP = 18;
	private static final int CONTEXT_CACHE_REMOVE_GROUP = 19;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio194883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio194883_activity_title);

		// The controls area is a ViewStub replaced by radio_controls. With an inflated id of
		// NO_ID, the inflated root keeps the id set in its own layout instead of taking the stub's
		// id. If inflation yields nothing, the stub is hidden.
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null)
		{
			v.setLayoutResource(R.layout.radio_controls);
			v.setInflatedId(View.NO_ID);
			View view = v.inflate();
			if (view == null)
				v.setVisibility(View.GONE);
		}

		// Each button is looked up only if it is not already cached, and updatePlayPauseButtons
		// repeats the same lazy lookup. A button missing from the layout is tolerated and simply
		// gets no listener.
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

		// The playlist views are assumed present in audio_main; every later adapter access goes
		// through recyclerView.getAdapter().
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationIndex starts at -1 and is resolved once to the default station. It supplies the
		// station name used in share text when a track gives no description.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);
		
		boolean showingInfo = false;
		// Restores the track-info state. A pending info lookup also counts as showing info;
		// showingInfo then makes the playlist load below ask for max age 0 instead of 24 hours.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo |= (pendingTrackInfoItem != null);
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Putting the saved status text back through setTrackTitle fills the title view and
			// also stores the text in statusText again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; after recreation the bundle wins, so a rotation
		// does not request the track again. A value of -1 means none. The value is used once, by
		// refreshPlaylistView or by playerConnection.onServiceConnected, whichever first has both
		// a playlist and a bound service.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is sent. The result still arrives through PlaylistManagerReceiver once onStart
		// registers it.
		boolean existing = Radio194883_PlaylistManager.isLoadingOrExpanding(this);
		if (!existing)
		{
			// expandable playlists are loaded by the playlist manager, others are built here
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio194883_track_types,
					R.array.Radio194883_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours. The value travels to the manager as the
				// MAX_AGE_MILLISECS extra of the LOAD request, and it is 0 when track info was
				// open.
				long maxAge = (showingInfo ? 0 : 86400000L);
				loadPlaylist(maxAge);
			}
			else
			{
				// For a non-expandable playlist the list is built on the spot from the four
				// resource arrays, using the same path, expand mode, shuffle and repeat settings
				// as expandPlaylist. The list is then shown without any manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio194883/radio_playlist_586937_236164_194883";
				expander = expander.withResources(this,
						R.array.Radio194883_track_files,
						R.array.Radio194883_track_titles,
						R.array.Radio194883_track_descriptions,
						R.array.Radio194883_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}

		}
		else
		{
			// On a fresh launch both flags are recomputed from the resources. After recreation
			// they keep the values read from the bundle above.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
					R.array.Radio194883_track_types,
					R.array.Radio194883_track_files);

			// The options menu may not exist yet here. In that case updateRefreshAction only sets
			// progressStartPending, and onCreateOptionsMenu shows the progress once the refresh
			// item exists.
			if (Radio194883_PlaylistManager.isExpanding(this))
			{
				// expand in progress, show progressbar
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front,
		// even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// set up ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// update current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the current rotation in displayRotation; a null display leaves it at -1.
		if (display != null)
			displayRotation = display.getRotation();

		// use default color until we know otherwise
		applyToolbarColors(-1);
    }

	/**
	 * Stores three values in this activity's private preferences: the first fully visible row, the
	 * playlist's playback state name and its current index. refreshPlaylistView reads listIndex
	 * back to restore the scroll position. commit writes synchronously before onPause returns.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, as with an empty list, so 0 is
			// stored instead.
			if (first == RecyclerView.NO_POSITION)
				first = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A background color of -1 means no usable swatch, and the control bar keeps its background.
	 * applyToolbarColors runs in either case; a text color of -1 makes it fall back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor)
	{
		// if we got a color, use it
		if (swatchBgColor != -1)
		{
			toolbarColor = swatchBgColor;
			LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
			if (linear != null)
				linear.setBackgroundColor(toolbarColor);
		}
		
		// always set colors, which may be default for our current theme if the swatch color was not usable
		applyToolbarColors(swatchTextColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so every instance of this activity shares one checker.
		return parentChecker.isReachable(this, "material");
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The share item is either pinned as an always-visible action or removed. The refresh item
	 * survives only when needRefreshAction is set. refreshMenuItem keeps that item for
	 * updateRefreshAction and hideRefreshAction, or is null when the item was removed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
	
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// progressStartPending means an expand began before the menu existed, so the progress
			// is shown now that the item is available.
			if (progressStartPending)
				updateRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The shuffle cases apply the mode and still report unhandled, which lets the base class
		// also see those ids. The repeat cases report unhandled only when there is no playlist.
		// Every unhandled id is passed to super, whose result decides the return value.
		boolean handled = true;
		switch (item.getItemId()) 
		{
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					handled = false;
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					handled = false;
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
			}
			break;
			
			// The scroll position is saved before expanding, so the refreshPlaylistView that
			// follows PLAYLIST_EXPANDED scrolls back to the same row.
			case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.share:
			{
				// get current track generic description (artist and album)
				String description = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, nowPlaying);
					
					// add URI if item is named
					final AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUri())
					{
						if (description.length() > 0)
							description += " ";
						description += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					description = describeTrack(audioItem);
				}
						
				String shareMessage;
				// For example, with no track in the service and no current index, description
				// stays "" and the message becomes the listening_to string formatted with the
				// station name.
				if (description.length() == 0)
					shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				else
					shareMessage = description;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(shareIntent);
			}
			break;
			
			case R.id.stop:
			{
				// Stop is sent to the service as its stop action instead of a direct call, so the
				// service handles it like any other incoming command.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		
			default:
			{
				handled = false;
			}
			break;
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled = true;
		}

		return handled;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		// Play gives the service this playlist and player type 3, then starts it at the playlist's
		// current index, or 0 without a playlist. Prev and next go through the service only while
		// it holds this playlist. Otherwise they only move the local cursor and redraw the rows.
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Shuffle toggles between two modes. Any mode other than SEQUENTIAL switches to
			// SEQUENTIAL, and the toast reports the new setting.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
			// cycle starts from OFF, so the first tap selects ONE_TRACK.
			RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : RepeatMode.OFF);
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved at every pause. configChanging is cleared because
		// onRetainCustomNonConfigurationInstance sets it only for a configuration change.
		savePlaylistPosition();
		configChanging = false;
	}
	
	@Override
	protected void onResume()
	{ 
		super.onResume();
		
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Runs only for expandable playlists. If the manager's stored status is EXPANDED, the
		// playlist is expanded again. If it is SAVED, the playlist is reloaded with the 24-hour
		// age. Any other status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio194883_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);

	    // The pending item is written only while a lookup is running. onCreate treats its presence
	    // as an open info dialog.
	    if (pendingTrackInfoItem != null)
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is taken from the live dialog view. When the dialog is not open
	    // nothing is written, and onCreate falls back to 0.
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

	    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being rebuilt for a configuration change; onPause clears the
		// flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBindPending stops a second bind while the first is still connecting. onStop
		// clears both flags, so the next onStart binds again.
		if (!serviceBound && !serviceBindPending)
		{
			// bind to the audio service, creating it if needed
			serviceBindPending = true;
			
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// Unlike the player, the cache binding has no pending flag; cacheBound only becomes
			// true in cacheConnection.onServiceConnected.
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// set up audio service receiver
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and sets the field to null, so registrations stay paired across start
			// and stop.
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// set up ringtone service receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// set up playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// If the service is not bound yet this does nothing, and
		// playerConnection.onServiceConnected calls it again once the service is available.
		updatePlayerUi();
	}

	/**
	 * Refreshes the control bar only while the service holds this playlist. The title is set from
	 * the service only if trackTitleText has not been looked up yet. A position of -1 shows as
	 * 0:00. While playing, any queued progressUpdater is removed before it is posted again, so
	 * only one one-second chain runs.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			boolean active = audioService.hasCurrentTrack();
			if (active)
			{
				if (trackTitleText == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPos = audioService.getPosition();
				setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
				if (audioService.isPlaying())
				{
					// keep the time display updated
					if (currentTimeText != null)
					{
						currentTimeText.removeCallbacks(progressUpdater);
						currentTimeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService != null && audioService.isPlaying());

		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	
		// The save is skipped while the manager is already saving or expanding; expandPlaylist's
		// request carries SAVE_AFTER_EXPANDING.
		if (playlistExpandable)
		{
			if (!Radio194883_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistFile();
		}
		
		// Cancelling asks the task to stop and sets the field to null, so a running pass no longer
		// refreshes the list.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding clears both flags so onStart binds again. audioService itself is only cleared
		// in onDestroy.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = serviceBindPending = false;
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

		if (currentTimeText != null)
			currentTimeText.removeCallbacks(progressUpdater);

		// The cached title and seek bar references are dropped and looked up again on next use.
		// The blinker is stopped and the time text made visible, in case a blink had left it
		// hidden.
		trackTitleText = null;
		progressBar = null;
		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeText != null)
				currentTimeText.setVisibility(View.VISIBLE);
		}
		
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled and its item dropped before the activity goes away, so
		// showTrackInfo is not reached through this activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) 
	{
		// Back from the system write-settings screen: if writing is now allowed and a request is
		// waiting, the flow continues into the storage permission check. Otherwise the waiting
		// request is dropped. super always runs as well.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != TYPE_NONE &&
						pendingPermissionRequest != -1)
						requestRingtonePermission(pendingPermissionType, pendingPermissionRequest);
				}
				else
				{
					pendingPermissionType = TYPE_NONE;
					pendingPermissionRequest = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// trackInfoView is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				LayoutInflater inflater = LayoutInflater.from(this);
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        final Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					        {
					            @Override
					            public void onClick(DialogInterface dialog, int which)
					            {
					            	// Both OK and cancel clear showingTrackInfo, so the dialog is
					            	// not restored after recreation.
					            	showingTrackInfo = false;
					            }
					        }
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
						)
						.create();
				return dialog;
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog cancels the lookup, clears the pending item and
	            // removes the dialog, so the next request builds a fresh one.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	            	@Override
	            	public void onCancel(DialogInterface dialog)
	            	{
	            		if (trackInfoTask != null)
	            		{
	            			trackInfoTask.cancel(true);
	            			trackInfoTask = null;
	            			
	            			pendingTrackInfoItem = null;
	            			removeDialog(GETTING_TRACK_INFO_DIALOG);
	            		}
	            	}
	            });
	            return progressDialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Refills every section of the info dialog from the trackInfo fields. Each of
				// artist, album, year, stream details and description is shown only when
				// non-empty; showTrackInfo sets artist, album and year to "", which hides those
				// three sections.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title falls back to the track_has_no_title string.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
									getString(R.string.track_has_no_title));
					titleText.setText(title);
				}

				View albumHeading = null;
				View albumLine = null;
				TextView albumText = null;
				View artistHeading = null;
				View artistLine = null;
				TextView artistText = null;
				View yearHeading = null;
				View yearLine = null;
				TextView yearText = null;
				View shoutcastHeading = null;
				View shoutcastLine = null;
				TextView shoutcastText = null;
				View descriptionHeading = null;
				View descriptionLine = null;
				TextView descriptionText = null;

				// show/hide Artist
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						
						// The scroll is posted so it runs after the dialog has laid out; scrolling
						// earlier would have no content height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							// restore the previous scroll position once the layout is done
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
			break;
			
			case GETTING_TRACK_INFO_DIALOG:
			{
				// Starts a lookup that depends on the item's kind. A live stream runs
				// StreamInfoTask on its URI unless that URI equals lastBadHtml, in which case
				// empty info is shown at once. An asset runs AssetInfoTask on a file descriptor.
				// Anything else runs RemoteInfoTask. Every task callback ends in showTrackInfo.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							// getting details for a remote stream item
							pendingTrackInfoItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(final StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
						{
							// this URL failed before, show empty info
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								// Asset paths are relative to the playlist folder. For example,
								// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
								// empty folder leaves the URI unchanged.
								String fileName = item.uri;
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(GETTING_TRACK_INFO_DIALOG);
										}
									});
								}
								return;
							}
						}
						else
						{
							RemoteInfoTask exTask = new RemoteInfoTask(callback);
							trackInfoTask = exTask;
							exTask.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item there is nothing to look up, so the progress dialog
					// removes itself on the next loop pass.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu, and -1 goes to the
		// base class. Cases that break instead of returning fall through to the final return true,
		// even when their inner condition did not hold.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case CONTEXT_INFO_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			}
			break;
			
			case CONTEXT_RINGTONE_GROUP:
			{
				// Ringtone-type actions need two permissions in turn: system write-settings, from
				// API 23 up, and then storage. requestWriteSettingsPermission asks for the first
				// and onActivityResult resumes with the second.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_RINGTONE_GROUP, itemId);
					else
						requestWriteSettingsPermission(CONTEXT_RINGTONE_GROUP, itemId);
					return true;
				}
			}
			break;

			case CONTEXT_NOTIFICATION_GROUP:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_NOTIFICATION_GROUP, itemId);
					else
						requestWriteSettingsPermission(CONTEXT_NOTIFICATION_GROUP, itemId);
					return true;
				}
			}
			break;
			
			case CONTEXT_ALARM_GROUP:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_ALARM_GROUP, itemId);
					else
						requestWriteSettingsPermission(CONTEXT_ALARM_GROUP, itemId);
					return true;
				}
			}
			break;

			case CONTEXT_SHARE_GROUP:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String description = describeTrack(audioItem);
							if (description.length() == 0)
								description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
			}
			break;

			case CONTEXT_PLAY_NOW_GROUP:
			// Play-now and play-after-current both start the chosen row at once through playTrack.
			case CONTEXT_PLAY_AFTER_CURRENT_GROUP:
			{
				playTrack(itemId);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case CONTEXT_PAUSE_GROUP:
			{
				// switch to this item and pause it
				if (audioService != null && playlist != null)
				{
					boolean playNewSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (playNewSong)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;
			
			case CONTEXT_STOP_GROUP:
			{
				// switch to this item and stop it
				if (audioService != null && playlist != null)
				{
					boolean playNewSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (playNewSong)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;
			
			case CONTEXT_STOP_AFTER_CURRENT_GROUP:
			{
				// stop playing after current song
				if (audioService != null && playlist != null)
				{
					// When the chosen row is current in the service's playlist, playback stops at
					// once and its cache progress resets to 0. Otherwise only the progress is
					// reset. Either case redraws the rows.
					boolean playNewSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean updateViews = false;
					if (playNewSong)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						updateViews = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						updateViews = true;
					}
					
					if (updateViews)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case CONTEXT_CACHE_DOWNLOAD_GROUP:
			{
				// download specified item to cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Only downloadable, non-live items are queued. The bound cache service is
					// called directly if available; otherwise a DOWNLOAD intent with AUTOPLAY
					// false starts the service.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;
			
			case CONTEXT_CACHE_PLAY_GROUP:
			{
				// download specified item into cache and play it when it finishes downloading
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Builds a PLAY intent for AudioService carrying the index, player type 3,
						// playlist id, manager prefix, title and a nested PendingIntent that loads
						// Radio194883_playlist.json. It is wrapped in a PendingIntent whose
						// request code comes from IdGenerator.next(), and the cache service fires
						// it once the download finishes.
						int notificationId = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						
						Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (p != null)
							intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);

						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194883_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						Intent loadIntent = Radio194883_PlaylistManager.createLoadIntent(this, "Radio194883_playlist.json");
						intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						// With flags 0, PendingIntent.getService may return an existing
						// PendingIntent that matches this request code and intent instead of
						// creating a new one.
						final PendingIntent playIntent = PendingIntent.getService(this, notificationId, intent, 0);
						if (playIntent != null)
						{
							// queue URL for download to cache, and run playIntent when done downloading
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							else
							{
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			}
			break;
			
			case CONTEXT_CACHE_REMOVE_GROUP:
			{
				// remove specified item from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;

			// Calls cancelDownload on the bound cache service for the item's URI. Without a bound
			// cache service nothing happens and the menu still reports handled.
			case CONTEXT_TOGGLE_CACHE_PINNED_GROUP:
			{
				// toggle pinned attribute of selected item
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Registered in onStart for the ringtone service's set and error actions; neither branch does
	 * anything with the broadcast.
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
	
	/**
	 * Applies the manager's results. LOADED installs the loaded playlist with the saved repeat
	 * mode, syncs it with the service, refreshes the list and saves it. NOT_LOADED starts an
	 * expand. EXPANDED installs the result with repeat off and hides progress. ERROR hides
	 * progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// match is computed before the playlist field is replaced. It compares the service
				// with the old playlist and is also true when the service has no playlist at all.
				boolean match = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist)));

				SharedPreferences prefs = getPlaylistPreferences();
				String savedRepeat = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
				// The stored name comes from setRepeatMode's repeatMode.name(), so valueOf maps it
				// back to the same constant; with no stored value, repeat is OFF.
				RepeatMode repeatMode = (savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF);
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio194883_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update playlist state
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// save loaded playlist to default playlist file
					savePlaylistFile();

					if (match)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlayerUi();
					
					// A paused service on this playlist starts the blinking time text, the same as
					// after reconnecting.
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// playlist doesn't exist, expand it and notify us when done
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean match = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio194883_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update playlist state
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					
					if (match)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra holds a PlaylistStatus constant name that valueOf maps
					// back.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						break;

						case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
						break;

						default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's position. If the service
	 * already holds a playlist with the same track list that is not identical, the current index
	 * is carried over. If the service's list differs, the method returns early and the service
	 * keeps its own list. The playback state is always copied from the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.prepare();
				if (!activePlaylist.isIdentical(playlist))
				{
					// ensure track lists match
					if (!activePlaylist.isSamePlaylist(newPlaylist))
						return;

					// get current track index
					int index = activePlaylist.getCurrentIndex();
					// The active playlist's index is trusted only when its item equals the
					// service's current item. Otherwise the current item is searched in
					// newPlaylist, first as an item and then by URI. For example, if the stale
					// index is 3 but the service plays the item at 5, newPlaylist's current index
					// becomes 5.
					if (index == -1 ||
						!AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// no current index or not a match, search for new track
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Background pass that reconciles cache records with files on disk and with the player state
	 * for every playlist row. It returns whether anything changed, and onPostExecute redraws the
	 * list only if so and not cancelled. activity must be assigned before execute, since every
	 * step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio194883 activity;

		@Override
		protected final void onPostExecute(final Object result)
		{
	        Boolean needsRefresh = (Boolean) result;
			if (!isCancelled() && needsRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needsRefresh = false;

			// update all cache info in case we missed some broadcasts
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per pass, so a network change during the loop does not affect which
				// queued items are enqueued.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// if player is attached to our playlist, compare against its current item
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// active item, so no row counts as current.
					AudioItem active = (playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						final String audioUri = item.uri;
						boolean current = item.isSameAs(active);
						
						// if we have this in the cache
						if (activity.audioCacheService.hasItem(audioUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

							// A downloaded flag is cleared when its file is gone. A DOWNLOADED
							// state without the flag is repaired: the flag is set if the file
							// exists, otherwise the state goes back to NONE.
							if (cacheItem.downloaded)
							{
								// clear the downloaded flag if the pinned file is gone
								boolean pinned = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!pinned)
								{
									activity.audioCacheService.setDownloaded(audioUri, false);
									needsRefresh = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// do this item's cache state and download status match? 
								boolean downloaded = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (downloaded)
								{
									activity.audioCacheService.setDownloaded(audioUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(audioUri, CacheState.NONE);
								}
								
								needsRefresh = true;
							}

							CacheState state = cacheItem.state;
							// Queued items are enqueued only while downloads are allowed and only
							// if downloadable and not live. Rows still marked PLAYING or STREAMING
							// that are not the current row of the active playlist are set to
							// STOPPED.
							if (downloadAllowed && state == CacheState.QUEUED)
							{
								// if on WiFi and item is queued, schedule it for download
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.enqueueDownload(item.uri);
							}
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
									(!playlistActive || !current))
							{
								activity.audioCacheService.setStatus(audioUri, CacheState.STOPPED);
								needsRefresh = true;
							}
						}

						// The current row takes STREAMING or PLAYING from the service when it is
						// playing, or PAUSED when paused. A stopped service leaves the row's state
						// unchanged.
						if (playlistActive && current)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(audioUri, CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(audioUri, CacheState.PLAYING);
								}
								needsRefresh = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(audioUri, CacheState.PAUSED);
								needsRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run; no play states are changed.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						final String audioUri = item.uri;
						
						// if we have this in the cache
						if (activity.audioCacheService.hasItem(audioUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

							if (cacheItem.downloaded)
							{
								// clear the downloaded flag if the pinned file is gone
								boolean pinned = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!pinned)
								{
									activity.audioCacheService.setDownloaded(audioUri, false);
									needsRefresh = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// do this item's cache state and download status match? 
								boolean downloaded = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (downloaded)
								{
									activity.audioCacheService.setDownloaded(audioUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(audioUri, CacheState.NONE);
								}

								needsRefresh = true;
							}
						}
					}
				}
			}

			return new Boolean(needsRefresh);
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
	 * Every service broadcast is ignored unless the service holds this playlist. State changes
	 * update the buttons, blinker and time text and then redraw the rows. Position, now-playing
	 * text and error broadcasts each update one part of the control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				
	        	String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
	        	intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
 		                     
	        	switch (PlaybackState.valueOf(stateName))
				{
					case Playing:
					{
						// Update track name and show controls
						Radio194883.this.updatePlayerUi();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeText != null)
						{
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
					}
					break;
					
					case Stopped:
					{
						// reset the time display
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
						
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeText != null)
						{
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;

					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeText != null)
						{
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;

					default:
					break;
				}

				// redraw the playlist to update the indicators on the active row
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// With a seek bar both the bar and the time text follow the position;
					// otherwise only the text does.
					int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
		        String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				
	        	// Missing or empty text shows the no_track placeholder. When the service is
	        	// stopped and the title is not already that placeholder, the title is cleared.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0)
		        	nowPlayingText = getString(R.string.no_track);
		        else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
		        {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
		        }
		        
                setTrackTitle(nowPlayingText);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Returns the user-facing label for a RingtoneManager type, used inside toast messages. Any
	 * other type throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Moves the local cursor, then reads the item through the adapter, whose positions match
	 * playlist indices. The playlist goes to the service with autostart off, followed by a PLAY
	 * intent for the index. trackTitleText is reset so updatePlayerUi reads the title again. If
	 * the service is not bound, the same intent is also used to bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = radioAdapter != null ? radioAdapter.getItem(index) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleText = null;

				if (!serviceBound)
				{
					serviceBindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the ringtone type passed by requestRingtonePermission. A granted
		// result sets the sound for pendingPermissionRequest, while a denial or an empty result
		// array does nothing. The pending values are cleared for every request code.
		switch (requestCode)
		{
			case CONTEXT_RINGTONE_GROUP:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case CONTEXT_NOTIFICATION_GROUP:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case CONTEXT_ALARM_GROUP:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);

			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = TYPE_NONE;
		pendingPermissionRequest = -1;
	}
	
	/**
	 * Stores the target, then checks storage permission. If it is already granted, the sound is
	 * set at once and the pending values cleared. Otherwise either a rationale dialog or the
	 * system request runs, with the type as the request code, and the pending values wait for
	 * onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int permissionType, int requestId)
	{
		pendingPermissionType = permissionType;
		pendingPermissionRequest = requestId;

		// check for permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain why we need this permission
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    switch (which)
	                    {
		                    case DialogInterface.BUTTON_POSITIVE:
		                    {
								// The request code is read from pendingPermissionType when the
								// button is clicked, not taken from the permissionType argument.
								ActivityCompat.requestPermissions(
										Radio194883.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
		                    }
		                    break;

		                    case DialogInterface.BUTTON_NEGATIVE:
		                    {
		    					pendingPermissionType = TYPE_NONE;
		    					pendingPermissionRequest = -1;
		                    }
		                    break;

		                    default:
		                    {
		    					pendingPermissionType = TYPE_NONE;
		    					pendingPermissionRequest = -1;
		                    }
		                    break;
	                    }
	                }
	            };
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = TYPE_NONE;
						pendingPermissionRequest = -1;
					}
				};
	            showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				// ask system for permission
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else
		{
			switch (permissionType)
			{
				case CONTEXT_RINGTONE_GROUP:
				{
					setRingtone(requestId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case CONTEXT_NOTIFICATION_GROUP:
				{
					setRingtone(requestId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case CONTEXT_ALARM_GROUP:
				{
					setRingtone(requestId, RingtoneManager.TYPE_ALARM);
				}
				break;

				default:
					break;
			}

			pendingPermissionType = TYPE_NONE;
			pendingPermissionRequest = -1;
		}
	}

	/**
	 * Stores the target, then asks the user to open the system screen that allows writing settings
	 * for this package. The result returns to onActivityResult under
	 * PERMISSION_REQUEST_WRITE_SETTINGS. Any other button or a cancel drops the waiting request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int requestID)
	{
		pendingPermissionType = permissionType;
		pendingPermissionRequest = requestID;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = TYPE_NONE;
						pendingPermissionRequest = -1;
					}
					break;
					
					default:
					{
						pendingPermissionType = TYPE_NONE;
						pendingPermissionRequest = -1;
					}
					break;					
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = TYPE_NONE;
				pendingPermissionRequest = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * The same click listener serves both buttons and switches on which, so one listener covers OK
	 * and cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickListener)
			.setNegativeButton(R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();		
	}

	/**
	 * On connection the service is taken from the binder's reference. If the service already holds
	 * a non-empty playlist with the same track list, the activity adopts that object and passes it
	 * to the adapter. If the service holds nothing or an empty list, it receives ours. A different
	 * non-empty list is left as it is. Any requested autoplay then runs once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			Radio194883.this.updatePlayerUi();

			if (audioService != null && isPlayingPlaylist() &&
				audioService.getState() == PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0)
					{
						// use the service's playlist if the track lists match
						if (playlist.isSamePlaylist(newPlaylist))
						{
							playlist = newPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (radioAdapter != null)
							{
								radioAdapter.setPlaylist(newPlaylist);
							}
						}
					}
					else
					{
						// hand our playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// if a track was specified on the intent, play it now.
					// Otherwise, auto play the first track if autoplay is requested
					if (autoPlayTrack >= 0)
					{
						// autoPlayTrack is used up here, so refreshPlaylistView does not play it
						// again.
						playTrack(autoPlayTrack);

						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else
					{
						if (autoPlayPending)
						{
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Fields carrying track-info state across recreation through onSaveInstanceState.
	 */
	int stationIndex = -1;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean progressStartPending;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null only while the getting-info dialog waits for a
	 * task.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	// URL whose stream info is not requested again
	volatile String lastBadHtml;

	protected LinearLayoutManager layoutManager;
	
	/**
	 * Target of a ringtone request waiting on a permission step: the context group and the
	 * playlist position.
	 */
	private int pendingPermissionType = TYPE_NONE;
	private int pendingPermissionRequest = -1;
    
	/**
	 * The playlist shown in the list. It may be replaced by the service's own playlist object in
	 * playerConnection or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	
	private PlayerType playerMode = PlayerType.STREAM;
	
	private SeekBar progressBar;
	private TextView currentTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	private int primaryThemeColor = -536870913;
	private int displayThemeColor = -536870913;
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Both flags are cleared by onStop; serviceBindPending also guards playTrack's fallback bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false; 

	// which optional entries the context menu offers
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;
	
	/**
	 * Created with the activity on the main thread, so posted runnables can touch views and
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	
	/** Blinker for time text */
    private BlinkTimer blinker;
    /**
     * Next visibility the blinker applies to the time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    
	/** Playlist manager broadcast receiver */
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Keeps the refresh menu item; true for expandable playlists and restored from the bundle.
	 */
	private boolean needRefreshAction;
	private boolean configChanging;
	private CacheLoader cacheStatusProbe;
	private boolean autoPlayPending;
	private CacheSyncTask syncTask;
	private int displayRotation = -1;
	/**
	 * Track index requested by the launch intent, or -1 when none is waiting.
	 */
	private int autoPlayTrack = -1;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	{
		// The blinker's runnable flips the time text between visible and invisible on each tick.
		// It is started while paused, and stopped with the text made visible again on play, stop,
		// prepare and onStop.
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
	    });
	}

	/** Updates the seek bar and time text once a second while playing */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the seek bar, if any, and the time text from the service position, then
			// reposts itself one second later while the service is still playing. Once playback
			// stops, the chain ends. A position of -1 shows as 0:00.
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						progressBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						progressBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(Radio194883.this.progressUpdater, 1000);
					return;
				}

				int seekPos = audioService.getPosition();
				if (seekPos != -1)
					setCurrentTime(TimeFormatter.format(seekPos));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying())
					currentTimeText.postDelayed(Radio194883.this.progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * On connection the cache service is told to use audio_cache.dat and to merge
	 * Radio194883_cache.dat into it through mergeAndDeleteCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio194883_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStatusProbe = null;
		}
	};

	/**
	 * Installs a newly built, unexpanded playlist as the manager's current playlist, then asks the
	 * manager to expand it from the four resource arrays and save it to Radio194883_playlist.json
	 * afterwards. Refresh progress is shown, and the outcome arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194883_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio194883/radio_playlist_586937_236164_194883";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio194883_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194883_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194883_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194883_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194883_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194883_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	private void savePlaylistFile()
	{
		// The manager saves whatever playlist is its current one, so setCurrentPlaylist must run
		// before the service is started.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.action.SAVE", null, this, Radio194883_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194883_playlist.json");
		Radio194883_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads the
		// receiver to expand the playlist instead.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194883.PlaylistManager.action.LOAD", null, this, Radio194883_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194883_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void updateRefreshAction()
	{
		// Expanding the refresh item's action view shows the progress. Without the item yet, the
		// request is remembered in progressStartPending.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			// menu not ready yet, show progress once it is
			progressStartPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressStartPending = false;
	}

	/**
	 * The adapter is created on first use and later given the new playlist, so the list keeps one
	 * adapter. The list scrolls to the saved row. Autoplay runs only when the service is stopped,
	 * or paused on another playlist; the request is cleared either way. For example, AutoPlayTrack
	 * 2 with the service paused on this playlist plays nothing but still clears autoPlayTrack.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// add this playlist to the adapter and notify the list
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio194883));
		else
		{
			PlaylistAdapter radioAdapter = (PlaylistAdapter) adapter;
			if (radioAdapter != null)
				radioAdapter.setPlaylist(playlist);
		}
		
		// scroll to last active item
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		// play first track in list if requested. Otherwise, leave the service in the stopped state
		boolean playing = false;
		boolean samePlaylist = false;
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				playing = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

				if (playing)
				{
					// Play the track at the requested position
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				playing = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

				if (playing)
				{
					// Play first track when list is loaded
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}
	
	// PlaylistAdapter callback for audio row click
	
	@Override
	public void onItemClick(int adapterPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition < 0)
			return;
		playTrack(adapterPosition);
    	getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the position as item id. Info is offered only when the row has an
	 * item, ringtone only on telephony devices, and the others according to their enabled flags.
	 * An invalid position gives an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
	{
		AudioItem audioItem = null;
		String title;

		if (playlist == null)
			return;
		
		if (!playlist.isValidIndex(adapterPosition))
			return;

		audioItem = playlist.getItem(adapterPosition);
		if (audioItem != null)
		{
			title = audioItem.title;
			menu.setHeaderTitle(title);
			
			menu.add(CONTEXT_INFO_GROUP, adapterPosition, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(CONTEXT_RINGTONE_GROUP, adapterPosition, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(CONTEXT_NOTIFICATION_GROUP, adapterPosition, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(CONTEXT_ALARM_GROUP, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(CONTEXT_SHARE_GROUP, adapterPosition, 0, R.string.audio_context_menu_share);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE, which the LOADED handler reads back for a freshly loaded playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, since they can be
	 * different objects. The name is stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (newPlaylist != null)
			newPlaylist.shuffleMode = shuffleMode;
		
		// store shuffle mode in preferences
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Reuses one Toast so that quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows and play hides only while playing and while the service holds this
	 * playlist; otherwise the reverse.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean nowPlaying = (playing && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (nowPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (nowPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
	 * title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleText == null)
			trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setText(title);
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
		
	}

	/**
	 * Requires mounted external storage. Live streams are refused, and a ringtone is refused on
	 * devices without telephony. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the type, and its outcome comes back as a local broadcast.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private SharedPreferences getPlaylistPreferences()
	{
		// A named shared file, unlike getPreferences, which is private to this activity class and
		// holds only the list position.
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A value of -1 takes the toolbar theme's text color. The result becomes primaryThemeColor,
	 * which tints the play, pause and stop icons and colors the title and time texts.
	 * displayThemeColor gets the theme's accent based on it. With no toolbar theme and -1 passed,
	 * the earlier primaryThemeColor is kept.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			// no color passed in, take it from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryThemeColor = swatchColor;
			}
		}
		else
			primaryThemeColor = swatchColor;

		displayThemeColor = primaryThemeColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			displayThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryThemeColor);

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryThemeColor);

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryThemeColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * The stored preference wins, then the local playlist's mode, then the service's mode, and
	 * SEQUENTIAL last.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPlaylistPreferences();
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		ShuffleMode result = (savedMode != null ? ShuffleMode.valueOf(savedMode) : null);
		if (result == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			result = ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, adds a shareable URI, and
	 * wraps the text in listening_to. For example, title "Song", album "A", year "1999" and no
	 * artist gives "Song (A, 1999)". An untitled item falls back to its URI.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackInfo = "";
		
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
    		boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
			boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
			boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
			
			trackInfo = audioItem.title;
        	if (hasAlbum || hasArtist || hasYear)
        	{
        		trackInfo += " (";
        		if (hasAlbum)
        		{
        			trackInfo += audioItem.album;
        			if (hasArtist)
            			trackInfo += ", " + audioItem.artist;
            		if (hasYear)
            			trackInfo += ", " + audioItem.year;
        		}
        		else if (hasArtist)
        		{
            		trackInfo += audioItem.artist;
            		if (hasYear)
            			trackInfo += ", " + audioItem.year;
        		}
        		else if (hasYear)
        		{
        			trackInfo += audioItem.year;
        		}
        		trackInfo += ")";
        	}
        	
        	// add URI if item is named
			if (audioItem.hasShareableUri())
			{
				if (trackInfo.length() > 0)
					trackInfo += " ";
				trackInfo += audioItem.uri;
			}
		}
		else
		{
			String name = audioItem != null ? audioItem.uri : null;
			if (name != null && name.length() > 0)
				trackInfo = audioItem.uri;
		}
		
		return getString(R.string.listening_to, trackInfo);
	}
	
	private boolean isPlayingPlaylist()
	{
		// True when the service's playlist has the same track list as ours, whether or not audio
		// is actually playing.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private static String getAnalyticsEventName()
	{
		String activityName = "Radio";
		String typeName = activityName.toLowerCase() + "_event";
		return typeName;
	}

	private boolean canWriteSettings()
	{
		// Below API 23 no such permission exists, so writing is always allowed there.
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}
	
	private boolean isNewBadHtml(String url)
	{
		// True for any non-null URL other than lastBadHtml; a null URL always gives false.
		return (url != null && !url.equals(lastBadHtml));
	}
	
	/**
	 * Runs on a task callback. It clears the task state at once, and the dialog work is posted to
	 * the main thread. The progress dialog is swapped for the info dialog with scroll reset to 0,
	 * artist, album and year blanked, and the description taken from the item.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcastInfo = "";
					// The comparison is by reference with StreamInfo.empty(). With info, the
					// stream statistics form five lines: online or offline, current and unique
					// listeners, peak, maximum and bitrate.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = getTrackTitle();

						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
			        
					trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
		        	showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}

				// Appends the stream's song title after a blank line when there is one. For
				// example, "Station" with song "Tune" becomes "Station", an empty line, then
				// "Tune".
				private String getTrackTitle()
				{
					String lineSeparator = System.getProperty("line.separator");
					return info.getSongTitle().length() > 0 ?
							item.title + lineSeparator + lineSeparator + info.getSongTitle() :
							item.title;
				}
			});
	}

}
