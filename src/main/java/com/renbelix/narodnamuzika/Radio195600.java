/*
 * Drives a radio playlist screen. It shows the playlist's tracks in a RecyclerView, sends play,
 * pause, stop, previous and next requests to AudioService as intents, and shows playback state
 * again as local broadcasts come back. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop unbinds and unregisters them, so the two calls work
 * as a pair. The playlist is either built at once from resource arrays or loaded or expanded by
 * Radio195600_PlaylistManager, whose broadcasts replace the playlist field and match it up with
 * the service's copy. Context-menu actions cover track info dialogs, downloads, sharing and
 * setting a track as a ringtone, notification or alarm sound after permission checks.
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
import android.text.format.DateUtils;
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
 * Listens for clicks on its own control buttons and for item clicks and context menus on
 * PlaylistAdapter rows. Most methods read the shared fields playlist, audioService and
 * audioCacheService. Any of them can be null until its load or binding completes, which is why
 * nearly every use is guarded.
 */
public class Radio195600 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means no station chosen yet. onCreate replaces it with StationNames' default, and the
	 * share actions use it to name the station when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingConfiguration;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped on each blink tick. The value read before the flip decides whether the time view is
	 * shown or hidden on that tick.
	 */
	private boolean blinkVisible = false;
	private Toast toast = null;

	/**
	 * Starting colours only. applyToolbarTint overwrites both during onCreate and again whenever
	 * the toolbar swatch becomes ready.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarTextColorSecondary = -536870913;
	/**
	 * Display rotation read in onCreate. It stays -1 if no default display is returned.
	 */
	private int displayRotation = -1;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bindService
	 * call already issued, so onStart does not issue a second one while the first is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Tracks the AudioCacheService binding so onStop unbinds only what onStart bound.
	 */
	private boolean cacheBound;

	private CacheLoader cacheBinding;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private TextView timeView;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Feature switches for the row context menu. With these defaults, only the track info and
	 * share entries are added, plus ringtone, notification or alarm entries when their flag is
	 * true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Created along with the activity on the main thread, so runnables posted here run on the main
	 * looper.
	 */
	private final Handler handler = new Handler();
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The activity's view of the playlist. It may be swapped for the service's own Playlist object
	 * when both describe the same list, so that they share current index and state.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Track index taken from the AutoPlayTrack intent extra on a fresh start. Whichever of
	 * onServiceConnected or refreshAdapter runs first with a bound service plays it and resets it
	 * to -1, so it plays once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Ringtone request kept while permission dialogs and results are pending: type 1, 2 or 3 and
	 * the row index, both -1 when nothing is pending.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * refreshAnimating records that the refresh animation was requested before the menu item
	 * existed. refreshable decides whether the refresh item stays in the options menu.
	 */
	private boolean refreshAnimating;
	private boolean refreshable;
	private MenuItem refreshMenuItem;

	/**
	 * Last text given to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation.
	 */
	private String statusText;

	private int toolbarSwatchColor;

	private AudioServiceReceiver audioReceiver;

	/**
	 * Connection to AudioService. On connect it updates the controls, resumes blinking if this
	 * playlist is paused, makes sure the service and the activity share a playlist, and then
	 * consumes any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceRef, whose get() may return null.
			// Every later use is guarded against that.
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceRef.get();

			serviceBound = true;

			// Runs before the playlist is matched up, so it reflects whatever playlist the service
			// held at bind time.
			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
				}
			}

			Playlist servicePlaylist;
			if (playlist != null && audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSamePlaylist accepts replaces the activity's
				// object, and the adapter is pointed at it. A null or empty service playlist gets
				// the activity's one instead. A non-empty, different service playlist is left
				// untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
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
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Consumed only here or in refreshAdapter. For example, an intent with
				// AutoPlayTrack 2 calls playTrack(2) once the service is connected, then resets
				// the field to -1 so refreshAdapter does not start the track again.
				if (autoPlayTrack >= 0)
				{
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

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it points the service at the shared
	 * audio_cache.dat file and passes this activity's own cache file name to mergeAndDeleteCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195600_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheBinding is dropped together with the binding flag when the service goes away.
			cacheBinding = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick toggles the elapsed-time view. Callers that stop the timer set the view back
		// to VISIBLE, because stopping can happen on an invisible tick.
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position once a second. It re-posts itself only while the service reports
	 * playing, so pausing or stopping ends the chain. A position of -1 shows "0:00". With no seek
	 * bar, the view that setTimeText looked up carries the next post.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Analytics labels: the type is fixed and the title comes from the activity's string resource.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195600_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Delegates to the shared static ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Sets up controls, the list and playlist loading. The saved bundle is applied before the
	 * playlist choice, because the restored track info flags decide the max age passed to
	 * loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195600_activity_title);

		// Inflate the other controls without disturbing the layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflate the stream controls
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);  // don't use the ID in the layout file
			View v = stub.inflate();
			// A null result from inflate hides the stub so no empty space is left in the layout.
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and only when still null. updatePlayPauseButtons repeats
		// the same lookup, so either caller may be first.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so layout passes for the whole list
		// can be skipped.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// True when the restored state shows a track info dialog, or when a fetch for one was in
		// progress (GettingTrackInfo present). In either case the playlist load is asked for a max
		// age of 0 instead of one day.
		boolean trackInfoPending;
		if (instance != null)
		{
			trackInfoPending = instance.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The bundle keys read here must match the ones onSaveInstanceState writes,
			// "LastBad7Html" included.
			lastBadHtml = instance.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = instance.getString("TrackInfoTitle");
			trackInfoAlbum = instance.getString("TrackInfoAlbum");
			trackInfoArtist = instance.getString("TrackInfoArtist");
			trackInfoYear = instance.getString("TrackInfoYear");
			trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
			trackInfoDescription = instance.getString("TrackInfoDescription");
			trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

			statusText = instance.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = instance.getBoolean("StartProgressWhenActionReady");
			refreshable = instance.getBoolean("NeedRefreshAction");

			playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Load any explicitly-requested track
		Intent i = this.getIntent();
		// Extras are read only on a fresh start, so recreating the activity after rotation does
		// not replay the auto-play request.
		if (i != null && instance == null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Three paths. If the manager is idle and the track types make the playlist expandable,
		// the stored playlist is loaded asynchronously. If it is idle and not expandable, the
		// playlist is built right now from resource arrays. If the manager is busy, no request is
		// sent and the result arrives through PlaylistManagerReceiver.
		if (!Radio195600_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195600_track_types, R.array.Radio195600_track_files);
			if (playlistExpandable)
			{
				refreshable = true;

				long maxAgeMillisecs;
				if (!this.showingTrackInfo && !trackInfoPending)
				{
					// One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, which fits in an int
					// before being widened to long.
					maxAgeMillisecs = 24 * 3600 * 1000;  // 1 day
				}
				else
				{
					maxAgeMillisecs = 0;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// Create a playlist from the local track list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195600/radio_playlist_586937_236164_195600";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195600_track_files, R.array.Radio195600_track_titles, R.array.Radio195600_track_descriptions, R.array.Radio195600_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// playlist and audioService are both null in a newly created activity, so this
				// yields the saved PLAYLIST_MODE preference or, without one, SEQUENTIAL.
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();

				this.refreshAdapter();
			}
		}
		else
		{
			// Flags are recomputed only on a fresh start, since a restored bundle already carried
			// them. The animation starts only if the manager is expanding rather than loading.
			if (instance == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio195600_track_types, R.array.Radio195600_track_files);
				refreshable = playlistExpandable;
			}

			if (Radio195600_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set hardware volume keys to control the stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add a banner ad to the main content screen
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Display rotation is read once here and kept only in displayRotation.
		Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// -1 asks applyToolbarTint to take the text colour from the toolbar theme attribute.
		applyToolbarTint(-1);
	}

	/**
	 * With textColor -1 the colour comes from the toolbar theme, and a theme attribute that
	 * resolves to 0 leaves the previous colour in place. Any other value is used as given. The
	 * result tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyToolbarTint(int textColor)
	{
		if (textColor == -1)
		{
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}

		// The secondary colour defaults to the primary and becomes the theme accent colour only
		// when the toolbar theme resolves.
		toolbarTextColorSecondary = toolbarTextColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			toolbarTextColorSecondary = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarTextColor);
		}

		ImageView b = (ImageView) findViewById(R.id.play);
		if (b != null)
		{
			b.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		b = (ImageView) findViewById(R.id.pause);
		if (b != null)
		{
			b.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(toolbarTextColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(toolbarTextColor);
		}

		b = (ImageView) findViewById(R.id.stop);
		if (b != null)
		{
			b.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background as it was, but the text colour passed along is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null)
			{
				v.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTint(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cancelling the track info task and dropping the pending item keep a late result from
	 * reaching the track info state of a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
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
	 * Playback state and list position are saved on every pause, so they are on disk before the
	 * activity can be killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingConfiguration = false;
	}

	/**
	 * Stores the first completely visible row as listIndex, plus the playlist's playback state
	 * name and current index, in the activity's private preferences. refreshAdapter reads
	 * listIndex back to restore the scroll.
	 */
	void savePlaybackState()
	{
		// Save the position of the current first visible item
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Undoes what onStart set up. The receiver fields are nulled after unregistering, because
	 * onStart registers again only when they are null. The cached title and seek bar views are
	 * cleared so later code looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// two writes of the same JSON file are not started.
		if (playlistExpandable)
		{
			if (!Radio195600_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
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

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}

		// updatePlaybackUi fills the title only when titleView is null, so clearing it here makes
		// the next start refresh the title from the service.
		titleView = null;
		seekBar = null;
		if (progressBlinker != null)
		{
			progressBlinker.stop();
			if (timeView != null)
			{
				timeView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshAnimation();
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * statusText is recorded even when no title view exists, so the text is still saved for
	 * restore.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	/**
	 * Negative indexes, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in the activity's playlist, then looks the item up through the
	 * adapter. Playback starts only when the adapter has that item and the service is bound;
	 * otherwise only the current index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes the following updatePlaybackUi take the title from the
			// service's now-playing text.
			titleView = null;

			// If the binding was lost, the play intent is also used to bind, and the UI update
			// waits for onServiceConnected.
			if (serviceBound == false)
			{
				serviceBinding = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);	// this will start the service as well
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to decide
	 * between fetching stream info and showing empty info at once.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Receives the result of a track info fetch. It clears the task and pending item at once, then
	 * builds the dialog texts on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			// The dialog and field updates are posted, so they run on the main looper whichever
			// thread calls showTrackInfo.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = item.title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					trackInfoDescription = "";

					if (streamInfo == null || streamInfo == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// With stream info, the title becomes the item title, two line separators
						// and the stream's song title. The shoutcast block lists status,
						// listeners, peak, maximum and bitrate, one per line.
						String line = System.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + line + line + streamInfo.getSongTitle();
						}

						// A non-zero status picks the online text and 0 picks offline.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top, unlike a restored dialog,
					// which keeps its saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	// Brings the service playlist's selection and state over to the given playlist before handing it to the service
	private void syncServicePlaylist(Playlist playlistToUse)
	{
		if (audioService != null && playlistToUse != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Matching is skipped when the service already holds the activity's own playlist
				// object. A service playlist that isSamePlaylist rejects ends the method without
				// handing anything over.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlistToUse))
					{
						return;
					}

					// The service's index is trusted only when its item there is still the
					// service's current item. Otherwise the current item is found in the new list,
					// first as an item and then by URI. For example, a track that moved from index
					// 4 to 2 yields 2.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							serviceIndex = playlistToUse.indexOf(item);
							if (serviceIndex == -1)
							{
								serviceIndex = playlistToUse.indexOfUri(item.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}

					// Set this in the current list, in case we need to play it.
					if (playlistToUse.isValidIndex(serviceIndex))
					{
						playlistToUse.setCurrentIndex(serviceIndex);
					}
				}

				// The service's playback state is copied even when the index could not be matched.
				playlistToUse.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlistToUse);
			audioService.playerType = 3;
		}
	}

	/**
	 * False with no cache service or a null or empty path. Otherwise the path is resolved through
	 * the cache service and checked on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Each entry's item id is the row position and its group id names the action.
	 * onContextItemSelected decodes both, so the group numbers here must match the cases there.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reuses one Toast, so quick successive calls replace the text on screen instead of queuing
	 * several toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts. Any other type
	 * throws IllegalArgumentException.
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
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The track info layout is kept in trackInfoView, because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position. Dismissing it either way clears
	 * showingTrackInfo.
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

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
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
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running fetch and drops the
						// pending item, so showTrackInfo is not reached for it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For the progress dialog, this starts the fetch that fits the pending item each time the
	 * dialog is prepared. For the info dialog, it fills the rows from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				{
					AudioItem item = pendingTrackInfoItem;

					if (item != null)
					{
						// Live streams go through StreamInfoTask, unless isNewTrackInfo rejects
						// the URL; then empty info is shown at once without a request.
						if (item.type.isLiveStream())
						{
							if (isNewTrackInfo(item.uri))
							{
								pendingTrackInfoItem = item;

								Radio195600TrackListener listener = new Radio195600TrackListener(this, item);
								StreamInfoTask sit = new StreamInfoTask(listener);
								trackInfoTask = sit;
								sit.execute(item.uri);
							}
							else
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						}
						else
						{
							pendingTrackInfoItem = item;

							Radio195600InfoCallback callback = new Radio195600InfoCallback(this, item);

							// Assets are read through a file descriptor from the APK's assets, and
							// other items through RemoteInfoTask on their URI.
							if (item.isAsset())
							{
								AssetInfoTask fit = new AssetInfoTask(callback);
								trackInfoTask = fit;
								try
								{
									String fromFile = item.uri;
									// With playlist.folder "music" and uri "a.mp3", the asset
									// opened is "music/a.mp3". A null or empty folder leaves the
									// uri as the asset path.
									String folder = (playlist != null) ? playlist.folder : null;
									if (folder != null && !"".equals(folder))
									{
										fromFile = folder + "/" + fromFile;
									}

									AssetFileDescriptor afd = getAssets().openFd(fromFile);
									fit.execute(afd);
								}
								catch (IOException e)
								{
									// When the asset cannot be opened, the task and pending item
									// are cleared and Radio195600ResetRunnable is posted for the
									// item.
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackInfoItem = null;

									if (handler != null)
									{
										handler.post(new Radio195600ResetRunnable(this, item));
									}
								}
							}
							else
							{
								RemoteInfoTask fit = new RemoteInfoTask(callback);
								trackInfoTask = fit;
								fit.execute(item.uri);
							}
						}
					}
					else
					{
						// With no pending item, for example after it was dropped by onDestroy or a
						// cancel, Radio195600ErrorRunnable is posted instead.
						if (handler != null)
						{
							handler.post(new Radio195600ErrorRunnable(this));
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO:
				{
					// Rows are filled only while showingTrackInfo is set. Each optional row's
					// heading, divider and text are hidden together when its string is null or
					// empty.
					if (showingTrackInfo && trackInfoView != null)
					{
						TextView tv = null;

						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}

						// If there's no album name, don't show the Album row
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}

						// Only show the year if we know it
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}

						// If there's no shoutcast info, don't show the shoutcast row
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after the dialog has been
									// laid out. Scrolling earlier would be clamped against an
									// unmeasured child and land at 0.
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
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}
					}
				}
				break;
		}

	}

	/**
	 * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult can tell the types apart. With storage permission already
	 * granted, the sound is set at once and the pending request is cleared.
	 */
	private void requestStoragePermissionAndSetRingtone(final int type, final int index)
	{
		pendingRingtoneRequest = type;
		pendingTrackIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a confirm dialog comes first. Only its positive
			// button requests the permission, and any other outcome clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio195600.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneRequest);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRingtoneRequest = -1;
									pendingTrackIndex = -1;
									break;
								}

								default:
								{
									pendingRingtoneRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},

					// cancel
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRingtoneRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes. An empty grantResults array, from
	 * a cancelled request, sets nothing. The pending request is cleared in every case, including
	 * codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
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

		pendingRingtoneRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Used when the app cannot write system settings. A confirmed dialog opens this package's
	 * write-settings screen with REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult resumes
	 * the flow from the pending fields.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingRingtoneRequest = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRingtoneRequest = -1;
							pendingTrackIndex = -1;
							break;
						}

						default:
						{
							pendingRingtoneRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},

			// cancel
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument, so callers
	 * treat every result other than BUTTON_POSITIVE as a refusal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, okListener)
			.setNegativeButton(R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before Android M there is no runtime check for writing settings, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * The item id carries the row position and the group id the action. Groups this class does not
	 * handle, and ids of -1, go to super. Handled groups return true even when their guards skip
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		AudioItem audioItem;

		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Pause and stop act only when the row is the service's current track in this same
			// playlist.
			case 16:
			{
				boolean isSelected = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isSelected = playlist.isCurrentIndex(index);
					}
				}

				if (isSelected)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			}

			case 17:
			{
				boolean isSelected = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isSelected = playlist.isCurrentIndex(index);
					}
				}

				if (isSelected)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;
			}

			// Resets the stored progress of a row to 0. On the service's current track it also
			// stops playback. On another row it resets only when the cache service is bound. The
			// list is redrawn after a reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean isSelected = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isSelected = playlist.isCurrentIndex(index);
					}

					boolean didSeek = false;
					if (isSelected)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						didSeek = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							didSeek = true;
						}
					}

					if (didSeek)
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

			// Groups 1 to 3 go through the write-settings check first, and then through the
			// storage permission check in requestStoragePermissionAndSetRingtone.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSetRingtone(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSetRingtone(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSetRingtone(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			}

			// Shares the text from describeItem as plain text. If that text is empty, a "listening
			// to" message with the station name is sent instead.
			case 4:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String message = this.describeItem(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(Radio195600.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Radio195600.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Download, then play
			case 11:
			{
				// Only downloadable items that are not live streams qualify. The PLAY intent for
				// AudioService carries the track index, player type 3, playlist id, manager prefix
				// and title. It is wrapped in a PendingIntent that the cache fires once the
				// download completes.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The PLAY and playlist-load PendingIntents each get their own code from
						// IdGenerator, so their request codes differ.
						int requestCode = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String targetTitle = audioItem.title;

						Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
						if (targetPlaylist != null)
						{
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", targetPlaylist.id);
						}

						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195600_PlaylistManager.getPrefix());
						if (targetTitle != null && !targetTitle.isEmpty())
						{
							cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", targetTitle);
						}

						Intent loadPlaylistIntent = Radio195600_PlaylistManager.createLoadIntent(this, "Radio195600_playlist.json");
						// The embedded load intent lets the player reload this activity's playlist
						// from Radio195600_playlist.json when it is started from the download.
						cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent pendingCacheIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
						if (pendingCacheIntent != null)
						{
							// A bound cache service takes the download directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts the cache service.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingCacheIntent);
							}
							else
							{
								Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingCacheIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Download
			case 12:
			{
				// Queues a download without auto-play, directly or through a DOWNLOAD intent with
				// AUTOPLAY false when the cache service is not bound.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}

				break;
			}

			case 13:
			{
				// Cancelling a download needs a bound cache service. Unlike download and delete,
				// it has no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			// Delete
			case 19:
			{
				// Deletes the cached file for the row, through the bound service or, failing that,
				// a DELETE intent.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				// Groups 14 and 15 both simply play the row.
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				return super.onContextItemSelected(item);

		}


		return true;
	}

	/**
	 * After the write-settings screen returns, the flow continues to the storage step only if the
	 * permission is now granted and both pending fields are set. A refusal clears them. Every
	 * result is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if (pendingRingtoneRequest != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermissionAndSetRingtone(pendingRingtoneRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs mounted external storage, a valid row and a non-live item. A ringtone additionally
	 * needs telephony. When these pass, SetRingtoneService gets the item, the playlist folder and
	 * the type; each failure shows a toast naming the sound type.
	 */
	private void setAsRingtone(int testIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(testIndex))
				{
					audioItem = playlist.getItem(testIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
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

	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	public static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Play, pause and stop need a bound service. Previous and next go to the service only while it
	 * plays this playlist; otherwise they just move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent;

		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					int track = 0;
					if (playlist != null)
					{
						// Without a playlist, track 0 is requested; otherwise whatever
						// getCurrentIndex returns is sent.
						track = playlist.getCurrentIndex();
					}

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
					intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// just bump up/down the state for display purposes
					if (playlist != null)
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

				break;
			}

			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// just bump up/down the state
					if (playlist != null)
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

				break;
			}

			case R.id.indicator_shuffle:
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getPlaylistMode reports.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat:
			{
				// The next mode follows the current one: OFF gives ONE_TRACK,
				// ONE_TRACK gives ALL_TRACKS, and ALL_TRACKS gives OFF.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}

				break;
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the mode to both the activity's and the service's playlist, which may be the same
	 * object, and persists it as PLAYLIST_MODE, which getPlaylistMode reads first. A null toast,
	 * as passed from the options menu, shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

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

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the service and the activity's playlist, and persists it as REPEAT_MODE.
	 * Only the PLAYLIST_LOADED handler reads that preference back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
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

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Pairs with onStop. It binds the player and cache services and registers the player, ringtone
	 * and playlist-manager receivers for local broadcasts, then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 3 both creates the service (BIND_AUTO_CREATE) and
		// binds it. serviceBinding prevents a second bind while the first is still pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);	// this will start the service as well
		}

		if (!cacheBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is forced into the toolbar with its icon, or removed when shareMenuVisible is
	 * false. If a refresh animation was requested before the menu existed, it starts here once
	 * refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Preferences shared under the AudioActivity name hold PLAYLIST_MODE and REPEAT_MODE, separate
	 * from the activity-private preferences used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: the saved PLAYLIST_MODE, then the activity playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the saved string is not a ShuffleMode name.
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Expanded playlists start with repeat OFF. PLAYLIST_EXPANDED uses this instead of the saved
	 * REPEAT_MODE that PLAYLIST_LOADED applies.
	 */
	private static Playlist.RepeatMode trackRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * "Playing" here only means the service holds a playlist that isSamePlaylist accepts, whatever
	 * its state. Paused and stopped states count as well.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isActive = false;

		if (audioService != null && playlist != null)
		{
			Playlist targetPlaylist = audioService.getPlaylist();
			isActive = playlist.isSamePlaylist(targetPlaylist);
		}

		return isActive;
	}

	/**
	 * Does nothing unless the service is bound and holds this playlist. The title is taken from
	 * the service only when titleView is null, so a title set by a broadcast is not overwritten.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// Fill in the top area of the screen
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1)
				{
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						// Removing before posting keeps a single updater chain. Without it, each
						// call while playing would add another once-a-second updater.
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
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
	 * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
	 * info dialog is showing; otherwise the previous trackInfoScrollY is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle instance)
	{
		super.onSaveInstanceState(instance);

		if (pendingTrackInfoItem != null)
		{
			instance.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		instance.putString("LastBad7Html", lastBadHtml);

		instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				instance.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		instance.putString("TrackInfoTitle", trackInfoTitle);
		instance.putString("TrackInfoAlbum", trackInfoAlbum);
		instance.putString("TrackInfoArtist", trackInfoArtist);
		instance.putString("TrackInfoYear", trackInfoYear);
		instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instance.putString("TrackInfoDescription", trackInfoDescription);

		instance.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		instance.putBoolean("NeedRefreshAction", refreshable);
		instance.putBoolean("PlaylistIsExpandable", playlistExpandable);

		instance.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instance)
	{
		super.onRestoreInstanceState(instance);
	}

	/**
	 * For expandable playlists, the manager's last status decides the next step: EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio195600_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}

	/**
	 * Items that set result to false are also offered to super, and the method returns false only
	 * when super declines them too. The shuffle items always take that path, and the repeat items
	 * take it only without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		Playlist.RepeatMode repeatTracks;
		Playlist.ShuffleMode playlistMode;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(playlistMode, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(playlistMode, null);
				result = false;
				break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatTracks = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatTracks, null);
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatTracks = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatTracks, null);
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatTracks = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatTracks, null);
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first, because expanding replaces the adapter's
				// playlist and refreshAdapter scrolls back to the saved index.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share:
			{
				// Built from the service's now-playing text unless it equals the no_track string,
				// followed by the current item's shareable URI. For example, "Song A" with URI u
				// becomes the "listening to Song A" text plus " u".
				String cue = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
					{
						cue = getString(R.string.listening_to, currentTrack);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (cue.length() > 0)
						{
							cue += " ";
						}

						cue += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the playlist's current item is described instead,
					// and the station name is the last fallback.
					AudioItem currentItem = playlist.getCurrentItem();
					cue = this.describeItem(currentItem);
				}

				if (cue.length() == 0)
				{
					cue = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, cue);

				startActivity(intent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			default:
				result = false;
				break;
		}

		if (!result)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * If the refresh item exists, its action view is expanded at once. Otherwise the request is
	 * remembered in refreshAnimating for onCreateOptionsMenu.
	 */
	void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Turns AudioService broadcasts into screen updates. Every broadcast is ignored while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name: valueOf throws on a missing or
				// unknown one. Preparing and Playing show the pause button and stop the blink,
				// Paused shows play and starts it, and Stopped resets the progress and clears the
				// title.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (progressBlinker != null)
						{
							if (timeView != null)
							{
								progressBlinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (progressBlinker != null)
						{
							if (timeView != null)
							{
								progressBlinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}

						break;
					}

					// The seek bar is looked up again here because onStop cleared the cached
					// reference.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (progressBlinker != null)
						{
							if (timeView != null)
							{
								progressBlinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						// A title that is still the no_track text is kept, and any other text is
						// blanked.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
				}

				// Every state change redraws the rows, so each row's play state follows the
				// service.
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
					int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. Non-empty text is blanked while the
				// service is stopped, unless the current title is already no_track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped, the stream text is cleared.
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title text.
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if (message != null)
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

			if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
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
	 * Applies playlist-manager results. LOADED and EXPANDED replace the playlist and match it with
	 * the service, NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING ends the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist, before it is replaced: the service gets the
				// new list only if it had none or held the same list.
				boolean resetServicePlaylist = false;

				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						resetServicePlaylist = true;
					}
				}

				// A loaded playlist takes the saved REPEAT_MODE, or OFF without one, and the
				// current shuffle mode.
				SharedPreferences prefs = getPrefs();
				String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Radio195600_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					// Refresh the display ("notify" the adapter that data has changed)
					refreshAdapter();

					// Saving right after loading also publishes the new playlist as the manager's
					// current one.
					savePlaylist();

					if (resetServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist from the resources
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean resetServicePlaylist = false;

				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						resetServicePlaylist = true;
					}
				}

				// Expanded playlists get repeat OFF regardless of the saved preference. They are
				// not saved here, because the expand request already asks the manager to save
				// after expanding.
				Playlist.RepeatMode repeatMode = trackRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Radio195600_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					// Refresh the display ("notify" the adapter that data has changed)
					refreshAdapter();

					if (resetServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String serializedError = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (serializedError != null)
				{
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(serializedError);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. Then it scrolls to the
	 * saved list position and consumes any pending auto-play request.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195600));
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		// listIndex comes from savePlaybackState and defaults to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts only if the service is stopped or paused on another playlist,
				// so current playback of this list is not restarted. The request is consumed
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Publishes a freshly built playlist as the manager's current one before sending EXPAND with
	 * the resource array ids. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195600_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195600/radio_playlist_586937_236164_195600";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio195600_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195600_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195600_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195600_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195600_track_types);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195600_playlist.json");
		// Asks the manager to write Radio195600_playlist.json after expanding, so the EXPANDED
		// handler does not save again.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read Radio195600_playlist.json subject to maxAgeMillisecs. The answer
	 * comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.LOAD", null, this, Radio195600_PlaylistManager.class);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195600_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.SAVE", null, this, Radio195600_PlaylistManager.class);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195600_playlist.json");

		// The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so
		// the manager has it when it handles SAVE.
		Radio195600_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean showPause)
	{
		boolean isAudioStream = isPlayingThisPlaylist();

		// Pause is shown only when requested and the service holds this playlist. Exactly one of
		// play and pause ends up visible when both buttons exist.
		showPause = (showPause && isAudioStream);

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
	 * Builds share text from the title, with any of artist, album and year in parentheses and a
	 * shareable URI appended. For example, title "Song", artist "A" and year "1990" give "Song (A,
	 * 1990)". Without a title the URI alone is used, and the result is wrapped in the listening_to
	 * format.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String message = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			String trackTitle = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (hasArtist || hasAlbum || hasYear)
			{
				trackTitle += " (";

				if (hasArtist)
				{
					trackTitle += artist;

					if (hasAlbum)
					{
						trackTitle += ", " + album;
					}

					if (hasYear)
					{
						trackTitle += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					trackTitle += album;

					if (hasYear)
					{
						trackTitle += ", " + year;
					}
				}
				else
				{
					if (hasYear)
					{
						trackTitle += year;
					}
				}

				trackTitle += ")";
			}

			if (!audioItem.hasShareableUri())
			{
				message = trackTitle;
			}
			else
			{
				if (trackTitle.length() > 0)
				{
					trackTitle += " ";
				}

				message = trackTitle + audioItem.uri;
			}
		}
		else if (audioItem != null)
		{
			if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				message = audioItem.uri;
			}
		}

		// The format is applied even to an empty message, so the returned string is the
		// listening_to text with nothing filled in.
		String displayString = getString(R.string.listening_to, message);
		return displayString;
	}

	// Brings the cache states of the playlist's items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		Radio195600 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reads the activity's fields from the background thread. The loops check isCancelled,
			// so a cancel from onStop ends the pass early.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean canDownload = NetworkState.isDownloadAllowed();

				// With a bound player, the pass also repairs PLAYING and STREAMING states and
				// records the current item's live state. Without one, it only repairs downloaded
				// flags.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String url = trackItem.uri;
							boolean isCurrentItem = trackItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A downloaded flag whose file is gone is cleared. A DOWNLOADED
								// state without the flag
								// either gains the flag, if the file is present, or drops to NONE.
								if (cacheItem.downloaded)
								{
									if (!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Queued items are sent to the download queue again when
								// NetworkState allows downloads and the item is downloadable and
								// not live. A PLAYING or STREAMING state on any row other than the
								// service's current one becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(trackItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service. An item that is neither playing nor paused keeps its
							// state and does not mark the pass as changed.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String url = trackItem.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A file still present on disk for a downloaded item means nothing
								// to fix, so the loop skips marking a change.
								if (cacheItem.downloaded)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The flag tells onPostExecute whether any cache state was touched.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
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
