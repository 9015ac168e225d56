/*
 * Runs the screen for one radio playlist: it lists the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and reacts to local broadcasts
 * from the audio service, the ringtone service and Radio195559_PlaylistManager. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by the playlist manager, whose results arrive in PlaylistManagerReceiver.
 * Playback commands go out as service intents, while the UI is redrawn from broadcasts and from
 * refreshPlaybackUi. onCreate must create the broadcast manager before onStart registers receivers
 * and binds services; onStop undoes both.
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
 * Acts as the click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener for the PlaylistAdapter rows. A row position doubles as the playlist index
 * everywhere in this class.
 */
public class Radio195559 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	/**
	 * Captured from the default display at the end of onCreate; stays -1 if no display is
	 * returned.
	 */
	private int rotation = -1;
	/**
	 * -1 means no station has been picked yet; onCreate replaces it with
	 * StationNames.getDefaultIndex. The share actions use the station name as their fallback text.
	 */
	int stationIndex = -1;
	private int toolbarSwatch;
	private static boolean initialFlag = true;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh create. It
	 * is consumed once, by onServiceConnected or refreshAdapter, and then reset to -1 so it is not
	 * played again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the shown
	 * toast instead of queuing another one.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColors, which onCreate calls, so this starting value only matters
	 * before that call.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * True between onServiceConnected and onStop; onStart and playTrack check it before binding
	 * again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind request is sent, so a second onStart before the connection arrives
	 * does not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Each of these three flags gates both its context-menu entry in onCreateItemContextMenu and
	 * its handling in onContextItemSelected. All start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Ringtone request carried across a permission dialog or the system settings screen. It holds
	 * the context-menu group (1, 2 or 3), not the ringtone type; -1 in both fields means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built directly. It is saved in instance state and checked by onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onCreateOptionsMenu only while needRefresh is true; null otherwise, in which case
	 * showRefreshAction just records progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * applies it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * When true at service connection or in refreshAdapter, track 0 is started and the flag is
	 * cleared. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Track-info dialog state; all of it is written to instance state and restored in onCreate, so
	 * the dialog can be rebuilt with the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled as
	 * "GettingTrackInfo" so a recreated activity resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live-stream uri by isNewBadHtml: when the two are equal, no StreamInfoTask
	 * is started and empty metadata is shown. It is kept across recreation in instance state.
	 */
	volatile String lastBadHtml;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created in onCreate; onStart and onStop use it to register and unregister the three
	 * receivers, so it must exist before onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The activity's playlist. It may be swapped for the service's own instance when both describe
	 * the same playlist, so index and state changes are then shared.
	 */
	private Playlist playlist;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look up its
	 * child views.
	 */
	private View trackInfoView;
	
	/**
	 * Toggled on each blink tick; it decides whether the tick shows or hides the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * dialog changes on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Polls the service once a second: writes the position to the seek bar and time text, then
	 * reposts itself only while the service reports isPlaying. So the loop ends by itself on pause
	 * or stop, and refreshPlaybackUi starts it again when playback resumes. A position of -1 is
	 * shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			final AudioService service = audioService;
			if (service != null) {
				// With the seek bar present, the loop is rescheduled on the seek bar; after onStop
				// has nulled it, the second branch below updates only the time text and
				// reschedules on that view.
				if (seekBar != null) {
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					
					return;
				}
				
				int position = service.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				
				if (service.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Handles the AudioService binding. On connect it redraws the controls, restarts the pause
	 * blink, reconciles the activity's playlist with the service's, and finally starts any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a serviceRef whose get() yields the running service instance.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// onStop stops the blink, so a still-paused playback needs it started again on
			// reconnect.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist keeps it; the activity adopts that
				// instance only when isSamePlaylist matches. A service with no playlist, or an
				// empty one, is given the activity's playlist instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance makes the activity and service share one
						// current index and playback state, and the adapter is repointed to it.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				
				// Auto-play from the launch intent wins over refreshPending; clearing
				// refreshPending here stops track 0 from being started as well.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
					return;
				}
				
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Handles the AudioCacheService binding. On connect it sets the shared cache file and then
	 * passes this activity's own cache file name to mergeAndDeleteCache; the order matters because
	 * the current file must be set before the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195559_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheServiceState = null;
		}
	};
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean cacheServiceBound;
	private CacheLoader cacheServiceState;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Blinks the time text while playback is paused by flipping its visibility on each tick. Every
	 * path that stops the blinker also sets the view back to VISIBLE so it is not left hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				TextView view;
				// Starting with blinkVisible false, the first tick hides the text and sets the
				// flag true, so the second tick shows it again.
				if (blinkVisible) {
					view = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = currentTimeView;
					visibility = View.INVISIBLE;
				}
				
				view.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
    /**
     * Request code 50 comes from the settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored; write-settings access is checked again instead, and the stored
     * ringtone request is resumed or dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resuming through setRingtoneWithPermission means the storage permission is still
                // checked before the ringtone is set.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
        // The content ad is loaded into contentAdLayout after the base class has done its
        // delayed-load work.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Persists the list scroll position and playback state to the activity preferences each
		// time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
        // Tell ourselves we are retaining into the next instance.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog contents, a pending info fetch, the refresh-action flags and the
	 * status text; onCreate reads back the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		final AudioItem pendingItem = this.pendingItem;
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is taken from the dialog's scroll view only while it is showing;
		// otherwise no offset is written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with the START action and player type 3, and to AudioCacheService,
	 * unless already bound or binding. It then registers the three receivers and redraws the
	 * controls. Each receiver is created only when its field is null, matching onStop, which nulls
	 * it after unregistering, so repeated starts never register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the result is reported to
			// playerConnection.onServiceConnected.
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
	        filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
	        filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
	        filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
	        filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        this.audioServiceReceiver = new AudioServiceReceiver();
	        if (this.audioServiceReceiver != null) {
	        	this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	        }
		}
		
		if (this.setRingtoneReceiver == null) {
	        filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        this.setRingtoneReceiver = new SetRingtoneReceiver();
	        if (this.setRingtoneReceiver != null) {
	        	this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
	        }
		}
		
		if (this.playlistManagerReceiver == null) {
	        filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        this.playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (this.playlistManagerReceiver != null) {
	        	this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
	        }
		}
		
        // On a first start audioService is still null, so this is a no-op and the redraw happens
        // when the connection arrives.
        refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync task, unbinds both
	 * services, unregisters the receivers, stops the progress loop and the blink, and collapses
	 * the refresh action.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		// The save is skipped while the manager reports a save or an expansion in progress.
		if (this.playlistExpandable && !Radio195559_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound) {
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		
		// Nulled so later calls look the views up again; setTrackTitle, playTrack and the Stopped
		// broadcast handling resolve them lazily.
		this.trackTitleView = null;
		this.seekBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (this.progressBlinker != null) {
			this.progressBlinker.stop();
			if (this.currentTimeView != null) {
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		this.hideRefreshAction();
	}

	/**
	 * A colour of -1 means no swatch, so the controls keep their background. textColor is passed
	 * on unchanged, and applyToolbarColors treats -1 as a request for the theme's colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1) {
			this.toolbarSwatch = color;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarSwatch);
			}
		}
		
		this.applyToolbarColors(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Radio195559_activity_title);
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
		// Reachability of the parent screen is decided by the shared static checker under the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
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
	 * Cancels a running info fetch so its callback does not post dialog changes for a destroyed
	 * activity, then drops the pending item and the service reference before the base class tears
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles playlist manager results. LOADED adopts the manager's current playlist, pushes it to
	 * the service, refreshes the list and saves it again; NOT_LOADED falls back to expanding from
	 * resources; EXPANDED adopts the result with repeat off and hides the refresh action; an ERROR
	 * carrying ERROR_EXPANDING hides the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			// Worked out before the playlist field is replaced: true when the service has no
			// playlist or its playlist matches the activity's previous one.
			boolean sameAsService = false;
			if ("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						sameAsService = true;
					}
				}
				
				// A loaded playlist takes the saved repeat mode (off when none is saved) and the
				// current shuffle mode.
				String savedRepeat = getPlaybackPrefs().getString("REPEAT_MODE", null);
				// Enum.valueOf throws IllegalArgumentException if the stored string is not a
				// RepeatMode constant name.
				Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio195559_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// showPlaylistInService carries the service's current track index over to the
					// new instance before the adapter is refreshed.
					showPlaylistInService(playlist);
					refreshAdapter();
					// After its repeat and shuffle modes are set, the loaded playlist is saved
					// again through the playlist manager.
					savePlaylist();
					
					// Only a service already playing this playlist, or holding none, is switched
					// to the new instance.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
					}
					
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
				
				return;
			}
			
			if ("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			} 
			
			if ("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						sameAsService = true;
					}
				}
				
				// Unlike the LOADED branch, an expanded playlist always starts with repeat off
				// rather than the saved repeat mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio195559_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					showPlaylistInService(playlist);
					refreshAdapter();
					
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Ends the refresh progress that expandPlaylist started, whether or not the
				// manager returned a playlist.
				hideRefreshAction();
				return;
			} 
			
			// PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING changes the UI;
			// saving and loading errors are ignored.
			if (!"com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renbelix.narodnamuzika.Radio195559.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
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
	 * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so a different station's playback does not
	 * touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
	        if (!isPlayingPlaylist()) {
	            return;
	        }
	        
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
				// A new track is loading: show its text, switch to the pause button, stop any
				// blink and reset the progress to zero.
				case Preparing:
	                if (audioService != null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
					
	                updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setTimeText("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    // The title is blanked on stop unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    
					break;
				case Playing:
		            // refreshPlaybackUi restarts the once-a-second progress loop for the playing
		            // track.
		            refreshPlaybackUi();
		            updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					
					break;
				default:
					break;
				}
				
	            // Rows are redrawn after every state change so their play state follows the
	            // service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	            
	            return;
			}
			
			if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				
				final int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			} 
			
			// An empty or missing text becomes the no-track string. A non-empty text that arrives
			// while the service is stopped is blanked, unless the title already shows the no-track
			// string.
			if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				
				setTrackTitle(text);
				return;
			}
			
			// TRACK_CHANGED needs no action here; only ERROR puts its message in the title.
			if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}
	
	/**
	 * From API 23 (M) writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; on older versions the permission is granted at install, so the
	 * result is true.
	 */
	private boolean canWriteSettings() 
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        
        return true;
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with what the service
	 * is doing, off the main thread. It returns whether any entry changed so onPostExecute redraws
	 * the list. owner must be set before execute, and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio195559 owner;
		
		@Override
		protected final Boolean doInBackground(Object[] args)
		{
			Radio195559 owner = this.owner;
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Read once per run, so a network change during the loop does not affect this
				// pass.
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean matches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as current.
					final AudioItem currentItem = matches ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					// The cancellation check on each pass lets onStop end the loop early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean itemMatches = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								// A permanent entry is kept only while its file
								// exists; otherwise it is marked not downloaded.
								if (cacheItem.downloaded) {
									if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are enqueued again only while downloads are allowed, and never for live
								// sources or items that cannot be cached.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!matches || !itemMatches)) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the item is
							// skipped without marking a change.
							if (matches && itemMatches) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no playing or paused
					// states are written.
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									
									owner.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setDownloaded(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only for an uncancelled run that changed at least one entry.
			if (!this.isCancelled() && result && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() 
	{
		TelephonyManager telMngr = (TelephonyManager)this.getSystemService("phone");
        boolean hasTelephony;
        hasTelephony = true;
        if (telMngr != null) {
            final int type = telMngr.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
            	hasTelephony = false;
            }
        }
        
        return hasTelephony;
	}

	/**
	 * The group id picks the action and the item id is the track position, both set when the menu
	 * entries are added. An item id of -1 and unknown groups go to the base class. Every known
	 * group returns true even when its guard fails.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem contextItem)
	{
		int itemId = contextItem.getItemId();
		AudioItem item;
		if (itemId != -1) {
			switch (contextItem.getGroupId()) {
			// Groups 1, 2 and 3 are ringtone, notification sound and alarm sound. Without
			// write-settings access the request is stored and the settings screen is offered
			// first.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}

					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}

					return true;
				}
				break;
			// Shares the item's text through any app that accepts ACTION_SEND; the station name is
			// the fallback when the text is empty.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
				            String shareText = buildNowPlayingText(selectedItem);
				            if (shareText.length() == 0) {
				                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				            }
							
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				
				break;
			// Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
			// actual info fetch.
			case 6:
				if (playlist != null) {
					item = playlist.getItem(itemId);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				
				break;
			// Pause (16) and stop (17) reach the service only when this row is the current track
			// of the playlist the service is playing.
			case 16:
                if (audioService != null && playlist != null
                		&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                
                break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				break;
			// Groups 14 and 15 both start the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Rewinds the stored progress to 0; if the row is the service's current track,
			// playback is stopped first. The list is redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					
					if (changed) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }     
					}
				}
				
				break;
			// Download then play: a PLAY intent with the track index, player type, playlist id,
			// manager prefix, title and a pending load intent is wrapped in a PendingIntent and
			// handed to the cache service, which uses it for auto-play once the download is done.
			case 11:
				if (playlist != null) {
					item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// PendingIntents are matched by request code and intent filter, not by
						// extras, so a fresh code from IdGenerator keeps each download's extras
						// from being merged with an earlier one.
						int requestCode = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String itemTitle = item.title;
						Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
								this, AudioService.class);
				        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
				        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				        
				        if (itemPlaylist != null) {
				        	autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", itemPlaylist.id);
				        }
				        
				        autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
			        			Radio195559_PlaylistManager.getPrefix());
				        
				        if (itemTitle != null && !itemTitle.isEmpty()) {
				        	autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
				        }
				        
						Intent loadIntent = Radio195559_PlaylistManager.createLoadIntent(
		                		this, "Radio195559_playlist.json");
		    			autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
		    					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		    			PendingIntent autoPlayPendingIntent = PendingIntent.getService(
		    					this, requestCode, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, autoPlayPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(downloadIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						
						// PendingIntent.getService returned null, so no download is started.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				
				break;
			// Queues a download for non-live, downloadable items, through the bound service or a
			// DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				
				break;
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				
				break;
			// Deletes the cached file, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				
				break;
			default:
				return super.onContextItemSelected(contextItem);
			}
			
			return true;
		} else {
			return super.onContextItemSelected(contextItem);
		}
	}

	/**
	 * Handles the transport controls. Play, pause and stop become service intents; previous and
	 * next go to the service only while it plays this playlist, otherwise they just move the local
	 * index; shuffle toggles and repeat cycles through its modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				final AudioService service = audioService;
				if (service != null) {
					// The playlist is handed to the service before the PLAY intent so the index
					// refers to it; with no playlist the index sent is 0.
					service.setPlaylist(playlist);
					service.playerType = 3;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				final AudioService service = audioService;
				if (service != null) {
					this.startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
			}
			else if (id == R.id.stop) {
				final AudioService service = audioService;
				if (service != null) {
					this.startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				
				// With no playback of this playlist, previous and next only move the highlighted
				// row; nothing is played.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
					return;
				}
				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
					return;
				}
				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button toggles
				// between the two.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the mode counts
				// as OFF, so the first tap picks ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * Builds the controls and list, restores saved state, then obtains the playlist: loaded by the
	 * manager when expandable and the manager is idle, built in place from resource arrays when
	 * not expandable, or left to a running manager job. Finally sets the volume stream, loads the
	 * ad, records rotation and applies colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before onStart, which registers the receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio195559_activity_title);
		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
		// instead of taking one from the stub.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
	        stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if (this.stationIndex == -1) {
			this.stationIndex = StationNames.getDefaultIndex(this);
		}
		
		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was open or a fetch was running; it
		// decides the playlist load age below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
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
			if (this.statusText != null) {
				this.setTrackTitle(statusText);
			}
			
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		Intent startIntent = this.getIntent();
		// Read only on a fresh start so a rotation does not auto-play the track again.
		if (startIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		this.refreshPending = false;
		// With the manager idle, expandability is decided now. An expandable playlist is loaded
		// from its saved JSON with a maximum age of 0 while track info is open or pending,
		// otherwise one day (1000 × 60 × 60 × 24 = 86,400,000 ms). A fixed playlist is built here
		// and shown at once.
		if (!Radio195559_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195559_track_types,
					R.array.Radio195559_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long loadDaysMillisecs;
				if (this.showingTrackInfo || trackInfoPending) {
					loadDaysMillisecs = 0;
				} else {
					loadDaysMillisecs = 1000 * 60 * 60 * 24;
				}
				
				loadPlaylist(loadDaysMillisecs);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio195559/radio_playlist_586937_236164_195559";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio195559_track_files,
						R.array.Radio195559_track_titles,
						R.array.Radio195559_track_descriptions,
						R.array.Radio195559_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshAdapter();
			}
		} 
		else {
			// A manager job is already running, so no new request is sent; the flags are computed
			// only on a fresh create because saved state restores them otherwise.
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195559_track_types, R.array.Radio195559_track_files);
			}
			
			if (Radio195559_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		
		// Lets the hardware volume keys change the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)this.getSystemService("window");
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			this.rotation = disp.getRotation();
		}
		
		// -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info built from trackInfoView; dialog 3 is the indeterminate progress
	 * shown while that info is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) 
	{
		Dialog dialog;
		switch (dialogId) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
						// Closing by OK or by cancel clears the flag, so the dialog is not
						// reopened after recreation.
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
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling acts only while a fetch is running: the task is cancelled, the
					// pending item dropped and the dialog removed so it is rebuilt fresh next
					// time.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
				        removeDialog(3);
					}
				}
			});
			
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}
	
	/**
	 * For dialog 2, fills the fields from the trackInfo strings; each optional field hides its
	 * heading, rule and text when empty. For dialog 3, starts the info fetch for pendingItem, and
	 * every path ends by removing the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the no-title string instead of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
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
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri differs from lastBadHtml gets its metadata fetched
					// by a StreamInfoTask; otherwise empty metadata is shown at once.
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask metadataTask = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo metadata)
							{
								onTrackInfoReady(item, metadata);
							}
						});
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					
					onTrackInfoReady(item, StreamInfo.empty());
					return;
				}
				
				this.pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						// For files, the fetched info is discarded and null metadata is passed, so
						// the dialog shows the item's own title and description.
						onTrackInfoReady(item, null);
					}
				};
				
				// Assets are opened under the playlist folder when one is set: folder
				// "Radio195559" and uri "a.mp3" give "Radio195559/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									setTrackInfo(item, null);
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						
						return;
					}
				}
				
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			
			// No item is pending, for example after cancellation, so the progress dialog is just
			// removed on the next loop.
			if (handler != null) {
				handler.post(new Runnable()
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
	
	/**
	 * The share item is forced into the action bar or removed. The refresh item is kept only while
	 * needRefresh, and a progress request recorded earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu barMenu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, barMenu);
		if (shareMenuShown) {
			MenuItem shareItem = barMenu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }  
	        }
		} else {
			barMenu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshMenuItem = barMenu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			barMenu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, barMenu, false);
	}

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
			
			// Saves the scroll and playback state, then rebuilds the playlist through the manager.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				
				handled = false;
				break;
			}
			
			// Share text comes from the service's current track (its now-playing text plus a
			// shareable uri), else from the local current item, else from the station name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				String shareText = text.length() == 0
						? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
	
			case R.id.stop:
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				break;
			}
			
			default:
				handled = false;
				break;
		}
		
		// Items not handled here, including the shuffle items, are passed to the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			
			return false;
		}
	
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Storage permission results for request codes 1, 2 and 3 resume the ringtone with types 1, 2
	 * and 4. The pending request is cleared after any result, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                	setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                	setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                	setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}
	
	/**
	 * For an expandable playlist, an EXPANDED status starts a new expansion and a SAVED status
	 * reloads the saved file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio195559_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Menu item ids are the row position and group ids match the cases in onContextItemSelected.
	 * The ringtone entry also needs telephony; rows with no item get a generic header and no info
	 * entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) 
	{
		if (position < 0) {
			return;
		}
		
		playTrack(position);
        String theAnalyticsEventName = getAnalyticsEventName();
        String theAnalyticsTitle = getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds share text wrapped in the listening_to string. Title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)", followed by a space and the uri when it is shareable.
	 * With no title only the uri is used, and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (hasYear) {
						details = details + year;
					}
					
					title = details + ")";
				}
				
				if (item.hasShareableUri()) {
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					nowPlayingText = title;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillisecs; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195559.PlaylistManager.action.LOAD", null, this,
				Radio195559_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195559_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Can be called from a task callback, so the task state is cleared at once and the dialog swap
	 * is posted to the handler; a fresh result starts scrolled to the top.
	 */
	private void onTrackInfoReady(final AudioItem item, final StreamInfo metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Non-empty metadata adds the current song below the item title after a blank line, and builds
	 * the stream block: online when status is non-zero, listener counts, peak, maximum and
	 * bitrate. Artist, album and year are always cleared, so those rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo metadata)
	{
		String shoutcastText;
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the button id; cancel has
	 * its own listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service gives.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, and saves it
	 * under PLAYLIST_MODE, where getPlaylistMode reads it first. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String theMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefsToUse = getPlaybackPrefs();
		if (prefsToUse != null) {
			SharedPreferences.Editor editor = prefsToUse.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (theMessage != null && theMessage.length() > 0) {
			showToast(theMessage);
		}
	}
	
	/**
	 * Applies the repeat mode through the service and on the local playlist, and saves it under
	 * REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String theMessage)
	{
		final AudioService theService = audioService;
		if (theService != null) {
			theService.setRepeatMode(repeatMode);
		}
		
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		
		final SharedPreferences prefsToUse = this.getPlaybackPrefs();
		if (prefsToUse != null) {
			final SharedPreferences.Editor editor = prefsToUse.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (theMessage != null && theMessage.length() > 0) {
			this.showToast(theMessage);
		}
	}
	
	/**
	 * The view is looked up lazily because onStop and the controls stub can leave the field unset.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * A colour of -1 takes the toolbar theme's text colour; otherwise the given colour is used.
	 * The accent is derived from the theme when one is set, and the icon colour tints the play,
	 * pause and stop icons and the title and time text.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
            this.iconColor = color;
		}
		
		accentColor = this.iconColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
					this.iconColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
	        playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
	        pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
        TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.iconColor);
		}
		
        TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.iconColor);
		}
		
        ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
	        stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Needs mounted external storage, refuses live streams, and refuses type 1 on devices without
	 * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type;
	 * type must be 1, 2 or 4 because the error messages use getRingtoneTypeName.
	 */
	private void setRingtone(int trackIndex, int type) 
	{
		final String state = Environment.getExternalStorageState();
		if (!"mounted".equals(state)) {
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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

	/**
	 * type here is the context-menu group and doubles as the permission request code. Without
	 * storage access, a rationale dialog or the system request follows and
	 * onRequestPermissionsResult resumes the request. With access, group 3 maps to ringtone type
	 * 4.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) 
	{
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user sees the explanation first, and only the positive
			// button issues the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio195559.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                
			    DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
			    	@Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showPermissionDialog(message, clickListener, listener);
                return;
            }
			
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        
        switch (type) {
	        case 1:
            	setRingtone(trackIndex, 1);
	            break;
	        case 2:
            	setRingtone(trackIndex, 2);
	            break;
	        case 3:
            	setRingtone(trackIndex, 4);
	            break;
	        default:
	            break;
	    }
	
	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}

	/**
	 * statusText is updated even without a view, so onSaveInstanceState still keeps the latest
	 * title.
	 */
	private void setTrackTitle(String title) 
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the local current index, then plays only when the adapter has an item at that position
	 * and the service is known. trackTitleView is nulled because refreshPlaybackUi writes the
	 * title only when that field is null; if not bound yet, the same intent is used to bind and
	 * the redraw waits for the connection.
	 */
	private void playTrack(int position) 
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
			selectedItem = adapter.getItem(position);
		}
			
		if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            
            refreshPlaybackUi();
        }
	}
	
	/**
	 * Accepts only the ringtone types 1, 2 and 4 and throws for anything else, which is why group
	 * 3 is mapped to 4 before reaching setRingtone.
	 */
	private String getRingtoneTypeName(int type) 
	{
		int resId;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds an expander for the playlist path with the current shuffle mode and repeat off,
	 * stores its result as the manager's current playlist, then starts EXPAND with the resource
	 * array ids, asking the manager to save afterwards. The result comes back as
	 * PLAYLIST_EXPANDED, which hides the refresh progress shown here.
	 */
	private void expandPlaylist() 
	{
        final Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195559.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio195559_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    	String playlistFolder = "Radio195559";
    	String playlistBaseFileName = "radio_playlist_586937_236164_195559";
    	String playlistPath = playlistFolder + "/" + playlistBaseFileName;
    	playlistExpander.path = playlistPath;
    	playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    	playlistExpander.shuffleMode = shuffleMode;
    	playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    	String playlistId = getClass().getName();
    	playlistExpander.ownerClassName = playlistId;
        
        Radio195559_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    	
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195559_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195559_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195559_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195559_track_types);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195559_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
	}

	/**
	 * Creates the adapter or points it at the current playlist, scrolls to the row saved by
	 * savePlaybackState, then starts a pending auto-play or refresh play when the service allows
	 * it.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio195559));
		} 
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listStartPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listStartPosition);
			}
		}
		
		if (playlist != null && audioService != null) {
	        if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist: a service paused on this
                // same playlist is left alone, while one paused on another playlist is switched.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
	        } else {
	        	if (!refreshPending) {
	        		return;
	        	}
	        	
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
					playTrack(0);
				}
	        }
	
			refreshPending = false;
		}
	}

	/**
	 * A shared preferences file under a fixed name, separate from the activity preferences used
	 * for the list position.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins; without one, the mode comes from the local playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode tentativeResult = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (tentativeResult == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			
			tentativeResult = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return tentativeResult;
	}

	/**
	 * With no refresh item yet, the request is recorded in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * True for any non-null value that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressPending = false;
	}

	/**
	 * Stores the request, then asks the user; the positive button opens the write-settings screen
	 * for this package with request code 50, handled in onActivityResult, and any other choice
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int item) 
	{
	    pendingRequestCode = type;
	    pendingTrackIndex = item;
	    String message = getString(R.string.write_settings_permission_request);
	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public final void onClick(DialogInterface dlg, int which) {
	            switch (which) {
	                case DialogInterface.BUTTON_POSITIVE: {
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
	    				Radio195559.this.startActivityForResult(intent, 50);
	                    break;
	                }
	                default:
	                case DialogInterface.BUTTON_NEGATIVE: {
	                    pendingRequestCode = -1;
	                    pendingTrackIndex = -1;
	                    break;
	                }
	            }
	        }
	    };
	    
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    	@Override
	        public final void onCancel(DialogInterface dlg) {
	            pendingRequestCode = -1;
	            pendingTrackIndex = -1;
	        }
	    };
	    
	    showPermissionDialog(message, listener, cancelListener);
	}
	
	/**
	 * Acts only while the service plays this playlist. The progress loop is removed before being
	 * posted, so only one copy of it runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
	            if (audioService.isPlaying() && currentTimeView != null) {
	                currentTimeView.removeCallbacks(progressUpdater);
	                currentTimeView.postDelayed(progressUpdater, 1000L);
	            }
			}
			else {
				setTimeText("0:00");
			}
			
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands a playlist to the service. When the service holds a different instance of the same
	 * playlist, the current index is carried over: the service's own index if it still points at
	 * the current item, otherwise the item's position found by identity, then by uri. A different
	 * playlist returns early without replacing the service's.
	 */
	private void showPlaylistInService(Playlist thePlaylist) 
	{
		if (audioService != null && thePlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(thePlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = thePlaylist.indexOf(currentItem);
							if (index == -1) {
								index = thePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (thePlaylist.isValidIndex(index)) {
						thePlaylist.setCurrentIndex(index);
					}
				}
				
				// The playlist also takes the service's playback state, which savePlaybackState
				// later stores.
				thePlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(thePlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * The pause button is shown only while playing this playlist; in every other case the play
	 * button is shown instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		int visibility;
		visibility = View.VISIBLE;

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isPlayingPlaylist) {
				visibility = View.GONE;
			}
			
			playButton.setVisibility(visibility);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				visibility = View.VISIBLE;
			}
			else {
				visibility = View.GONE;
			}
			
			pauseButton.setVisibility(visibility);
		}
	}
	
	/**
	 * True only when the service is known and its playlist matches this activity's by
	 * isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The SAVE intent carries only the file name, so the playlist is handed to the manager as its
	 * current playlist just before the service starts.
	 */
	private void savePlaylist()
	{
        // Save loaded playlist
        final Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195559.PlaylistManager.action.SAVE",
                null,
                this,
                Radio195559_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195559_playlist.json");
        Radio195559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), and with a playlist its
	 * playback state name and current index, into the activity preferences; refreshAdapter reads
	 * "listIndex" back.
	 */
	private void savePlaybackState() 
	{
		if (layoutManager != null) {
			int listStartPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listStartPosition == -1) {
				listStartPosition = 0;
			}
			
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
				if (sharedPrefsEditor != null) {
					sharedPrefsEditor.putInt("listIndex", listStartPosition);
					if (playlist != null) {
						sharedPrefsEditor.putString("playerState", playlist.playbackState.name());
						sharedPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					sharedPrefsEditor.commit();
				}
			}
		}
	}
}
