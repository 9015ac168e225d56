/*
 * Shows one radio playlist with play, pause and stop controls, playing through a bound
 * AudioService and caching through AudioCacheService. The playlist is built from resource arrays
 * in onCreate or, when expandable, is loaded, expanded and saved by Radio195570_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into the playlist field.
 * onStart binds the services and registers the receivers, and onStop undoes this. A launch
 * auto-play index is consumed by onServiceConnected or refreshAdapter, whichever first has both
 * playlist and service. Track info goes from the context menu through a wait dialog and a
 * background task to a dialog.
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
 * Acts as its own click listener for the play, pause and stop buttons, and is passed as the first
 * three PlaylistAdapter arguments in refreshAdapter, which is how the adapter can reach
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio195570 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Station index used for the default share text. */
	int stationIndex = -1;
	/** If building the context menu, the requested permission type that was denied */
	private int pendingPermissionType = -1;
	/** If building the context menu, the track index to set as sound if permission is granted */
	private int pendingPermissionTrack = -1;
	/** Local broadcast manager for the service and playlist manager receivers. */
	private LocalBroadcastManager localBroadcastManager;
	/** The audio service object to use for playing audio */
	private AudioService audioService;
	/** True if we have established a connection to the audio service */
	private boolean serviceBound = false;
	/** True if we have a binding request pending with the audio service */
	private boolean serviceBinding = false;
	/** The audio cache service object. */
	private AudioCacheService audioCacheService;
	/** True if we have established a connection to the audio cache service */
	private boolean audioCacheServiceBound;
	/** The progress bar displaying media playback progress */
	private SeekBar progressBar;
	/** Toolbar color set when a swatch is ready */
	private int toolbarColor;
	/** The audio service connection for binding */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Only the bound flag is cleared here; audioService keeps its last reference until
		// onDestroy nulls it or a new connection replaces it, and serviceBinding is left as it
		// was.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object; whatever get() returns is
			// stored, and every later step in this callback tests audioService for null before
			// using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Syncing first updates title, time and buttons from the service even while the
			// playlist field is still null because a load or expansion has not answered yet.
			syncPlayerState();

            // onStop stops the blink timer, so a reconnect while the service is paused on this
            // playlist has to start it again; otherwise the time text would stay steady during a
            // pause.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
               if (audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               }
            }

			// Initialize list if it is already loaded in the service.
			if ((playlist != null) && (audioService != null))
			{
				// Three outcomes: an empty service takes this activity's list; a service already
				// holding the same playlist keeps its instance and this activity adopts it, so
				// index and playback state are shared; a service holding some other playlist is
				// left untouched.
				final Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Service doesn't have a list yet, set to our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Service has a list already, use it.
					playlist = servicePlaylist;

					// Sync with the service.
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// The adapter still points at the list it was built with, so it is repointed
					// at the adopted service instance; without this the rows would show state from
					// the discarded copy.
					final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (listAdapter != null)
					{
						listAdapter.setPlaylist(playlist);
					}
				}

				// A launch index is played here once and reset to -1, so refreshAdapter does not
				// play it again. For example AutoPlayTrack 2 plays index 2 as soon as both
				// playlist and service exist; unlike refreshAdapter, no stopped or paused check is
				// made.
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
	};
	/** The audio cache service connection for binding */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// audio_cache.dat is made the current file before Radio195570_cache.dat is handed to
			// mergeAndDeleteCache, so the merge runs with the current file already chosen.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195570_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheServiceBound = false;
			pendingRefresh = null;
		}
	};
    /**
     * Asks for track 0 once playlist and service are both ready; onCreate resets it to false and
     * both consumers clear it after acting.
     */
    private boolean autoPlayPending;
	/** True if the playlist has episodes that should be expanded when refreshed. */
	private boolean playlistExpandable;
	/** True while the activity instance is being retained across a configuration change. */
	private boolean retainingInstance;
	/** The RecyclerView for track list recycling. */
	protected RecyclerView recyclerView;
	/** The layout manager for the track list. */
	protected LinearLayoutManager layoutManager;
	/** The refresh action menu item. */
	private MenuItem refreshMenuItem;
	/** True if the refresh indication should start once the refresh item is available. */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and is saved with the instance state.
	 */
	private boolean needRefreshAction;
	/** Dialog ID for track information. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** Dialog ID for track information waiting. */
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
	/** True if showing track information. */
	boolean showingTrackInfo;
	/** The playlist shown by this activity. */
	private Playlist playlist;
	/** Cache loader, cleared when the cache service disconnects. */
	private CacheLoader pendingRefresh;
	/** Track information shown in the track info dialog. */
	String trackInfoTitle;
	String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle, kept even without a title view so onSaveInstanceState can
	 * save it and onCreate put it back; the receivers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	/** View showing track information. */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState, reapplied by
	 * onPrepareDialog and reset to 0 whenever showTrackInfo opens a new result.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; set before the wait dialog is shown, read by
	 * onPrepareDialog, and saved as a parcelable so it survives recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; cancelling the wait dialog or destroying the activity cancels it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
   /**
    * Uri compared by isNewHtml: a live stream whose uri equals it gets empty info without a fetch.
    * It is saved and restored with the instance state, and volatile so a write on one thread is
    * seen on another.
    */
   volatile String lastBadHtml;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/** Preferred default text color for controls. */
	private int defaultTextColor = -536870913;
	/** Preferred default accent color for active controls. */
	private int accentColor = -536870913;
	/** True if the time view is shown on the next blink. */
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there; the
	 * track info paths use it to touch dialogs from that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default display rotation read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	/** The cache sync task. */
	private CacheSyncTask cacheSyncTask;
	/** Track index to play once the playlist is ready, or -1. */
	private int autoPlayTrack = -1;
	/**
	 * The three receiver fields double as registration flags: onStart registers a receiver only
	 * when its field is null and onStop unregisters and nulls it, so repeated onStart calls do not
	 * register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private static boolean enabled = true;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a quick second message replaces the text of the first
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Shared by all instances; isParentReachable asks it with the material key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/** Blink timer for time countdown display */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Paused-state indicator: started on Paused, stopped on the other states when the time
		// view exists and in onStop, where the time view is forced visible so a stop does not
		// leave it hidden mid-blink.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick applies the current flag and flips it, so the time view alternates;
				// INVISIBLE keeps its space, so the layout does not shift while blinking.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/** Ticker for progress bar updates */
	private Runnable progressTicker = new Runnable()
	{
		// Refreshes progress and time once and reposts itself 1000 ms later only while the service
		// reports playing, so the chain ends on its own after pause or stop; syncPlayerState
		// starts it and onStop removes it. Without a progress bar it posts through currentTimeView
		// instead.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has none and is shown as 0:00 rather than
					// formatted.
					if (pos != -1)
					{
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: title, then a parenthesised list of whichever of album, artist and
	 * year are non-empty, then a space and the uri when hasShareableUri is true. Title Song with
	 * album Hits and year 1999 but no artist gives Song (Hits, 1999). Without a title only the uri
	 * is used, with neither the empty string; the result always passes through the listening_to
	 * format.
	 */
	private String describeItem(final AudioItem renderItem)
	{
		String trackInfo = "";

		if (renderItem != null)
		{
			final String trackTitle = renderItem.title;

			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String infoString = trackTitle;

				final String trackAlbum = renderItem.album;
				final String trackArtist = renderItem.artist;
				final String trackYear = renderItem.year;
				final boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				final boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				final boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

				// Separators depend on which part comes first, so each branch starts from a
				// different field; artist Ann with year 1999 and no album gives (Ann, 1999).
				if (hasAlbum || hasArtist || hasYear)
				{
					infoString += " (";

					if (hasAlbum)
					{
						infoString += trackAlbum;

						if (hasArtist)
						{
							infoString += ", " + trackArtist;
						}

						if (hasYear)
						{
							infoString += ", " + trackYear;
						}
					}
					else if (hasArtist)
					{
						infoString += trackArtist;

						if (hasYear)
						{
							infoString += ", " + trackYear;
						}
					}
					else if (hasYear)
					{
						infoString += trackYear;
					}

					infoString += ")";
				}

				if (renderItem.hasShareableUri())
				{
					if (infoString.length() > 0)
					{
						infoString += " ";
					}

					infoString += renderItem.uri;
				}

				trackInfo = infoString;
			}
			else
			{
				String uri = renderItem.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					trackInfo = renderItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier releases have no such check, so true is
	 * returned there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	/**
	 * First step of the set-as-sound flow when write-settings access is missing. The type and
	 * track are stored before the dialog so they survive the trip to the system settings screen;
	 * OK opens that screen with request code 50, matched in onActivityResult, and Cancel or
	 * dismissal clears them.
	 */
	private void requestWriteSettingsPermission(int requestedType, int trackIndex)
	{
		pendingPermissionType = requestedType;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this application's own
						// entry.
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, so each caller switches on the which argument to tell OK
	 * from Cancel; dismissing without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The settings screen's resultCode is not used; write access is rechecked directly and,
		// when granted with a stored type and track, the flow moves on to the storage permission
		// step. Without access the stored pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
				{
					requestSavePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step: WRITE_EXTERNAL_STORAGE is needed before setAsSound. When missing, a rationale
	 * dialog or a direct request is shown, with the requested type 1, 2 or 3 as request code so
	 * onRequestPermissionsResult can tell the sound kind. When already granted, the type is mapped
	 * to a sound type at once and the stored pair cleared.
	 */
	private void requestSavePermissionAndSet(int requestedType, int soundIndex)
	{
		pendingPermissionType = requestedType;
		pendingPermissionTrack = soundIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType was set to requestedType on entry, so this
								// request code equals the one used on the direct path.
								ActivityCompat.requestPermissions(Radio195570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedType);
			}
		}
		else
		{
			// Permission types 1, 2, 3 map to sound types 1, 2, 4; type 3 becomes 4, which
			// soundTypeName names as the alarm sound. Any other type sets nothing.
			switch (requestedType)
			{
			case 1:
				setAsSound(soundIndex, 1);
				break;
			case 2:
				setAsSound(soundIndex, 2);
				break;
			case 3:
				setAsSound(soundIndex, 4);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195570_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Order: content and toolbar via super, controls inflated and buttons wired, list set up,
	 * saved state restored, then the playlist requested or built, and finally volume stream, ad,
	 * rotation and colors. The playlist step must follow the restore because it reads
	 * showingTrackInfo and the restored flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio195570_activity_title);

		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			// The stub is replaced by radio_controls; NO_ID as inflated id lets the inflated root
			// keep the id from its own layout. A null result hides the stub.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);

			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields are null in a new instance, so each is found by id and wired to
		// onClick; an absent button is skipped, and updatePlayPauseButtons repeats the lookup
		// later.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so RecyclerView can skip a full
		// relayout when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// True if track info was showing or being fetched before the restart.
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// A fetch in progress counts the same as a visible info dialog: either makes
			// restoringTrackInfo true, which later picks a maximum age of 0 instead of 86400000
			// for the playlist load.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Every key read here is written under the same name in onSaveInstanceState; a key
			// renamed on one side silently yields null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		final Intent launchIntent = getIntent();

		// Only a fresh start reads AutoPlayTrack, so recreating after rotation does not restart a
		// track; -1 means none.
		if (launchIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is idle, an expandable playlist is loaded from the saved file,
		// answered by a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a fixed playlist is
		// built here from resource arrays and shown at once. While the manager is busy nothing new
		// is started and the playlist stays null until its broadcast; the refresh indicator shows
		// if it is expanding.
		if (!Radio195570_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195570_track_types, R.array.Radio195570_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylistFile((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195570/radio_playlist_586937_236164_195570";

				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195570_track_files,
						R.array.Radio195570_track_titles, R.array.Radio195570_track_descriptions, R.array.Radio195570_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// In a new instance both playlist and audioService are null here, so
				// getShuffleMode returns the saved PLAYLIST_MODE or, without one, SEQUENTIAL.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// After recreation the flags come from the saved state instead, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195570_track_types, R.array.Radio195570_track_files);
			}

			if (Radio195570_PlaylistManager.isExpanding(this))
			{
				showRefreshMenu();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyThemeColor to derive the text color from the toolbar theme;
		// onToolbarSwatchReady later repeats the call with the swatch color.
		applyThemeColor(-1);
	}

	@Override
	public void onClick(final View v)
	{
        if (v == null)
        {
            return;
        }

		// The transport buttons only send intents; the service reports results as STATE_CHANGED
		// and the other broadcasts handled by AudioServiceReceiver, which updates buttons, title
		// and time.
		final int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this activity's playlist to the service first and sends the current
				// index, 0 without a playlist, so pressing play switches the service to this
				// station's list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Action and class come from the service object itself, so this code does not need
				// the service's action strings.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;

				if (playlist != null)
				{
					index = playlist.getCurrentIndex();
				}

				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, prev and next go through it; otherwise only
			// the local cursor moves and the list is redrawn so the highlighted row follows, and
			// without a playlist a toast explains why nothing happened.
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			// Only SEQUENTIAL turns shuffle on; any other current mode turns it off.
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			final Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentRepeatMode)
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
			}
		}
	}

	/**
	 * Starts a fresh expansion: a playlist with the same path, expand mode, repeat OFF and owner
	 * class as onCreate's is handed to the manager, then an EXPAND intent carries the resource
	 * array ids and the file name. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * refresh indicator runs until one arrives.
	 */
	private void reloadPlaylist()
	{
		// Used for the "refresh" command or when the loaded playlist is
		// missing or expired.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195570_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio195570/radio_playlist_586937_236164_195570";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		final Playlist playlist = expander.build();
		// The static handoff happens before startService, so the playlist is in place by the time
		// the intent is handled.
		Radio195570_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195570_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195570_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195570_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195570_track_types);
		// The same JSON file that loadPlaylistFile reads and savePlaylistFile writes.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195570_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
	}

	/**
	 * Hands the current playlist over statically and asks the manager to write it to the shared
	 * JSON file; called from onStop and after each successful load.
	 */
	private void savePlaylistFile()
	{
		final Context context = this;
		Class<?> playlistClass = Radio195570_PlaylistManager.class;
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.action.SAVE", null, context, playlistClass);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195570_playlist.json");
		Radio195570_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON file with the caller's maximum age: 86400000 from
	 * onCreate and onRestart, or 0 from onCreate while track info is being restored. A
	 * PLAYLIST_NOT_LOADED answer triggers reloadPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.action.LOAD", null, this, Radio195570_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195570_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Play the tapped track.
	 */
	@Override
	public void onItemClick(final int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Build the context menu for the specified track.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int id)
	{
		// The group id encodes the action and the item id the track index, so
		// onContextItemSelected needs only the MenuItem: 6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share. With the enable fields as initialized only info and share appear, and
		// info only when the item exists.
		if ((playlist != null) && playlist.isValidIndex(id))
		{
			final AudioItem audioItem = playlist.getItem(id);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also needs a telephony-capable device, the same check setAsSound repeats
			// before acting.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager is treated as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reads the action from the group id and the track from the item id set in
	 * onCreateItemContextMenu; an item id of -1 or a group with no case goes to the superclass.
	 * Every matching case reports handled even when its conditions skip the action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		Intent intent;
		boolean handled = false;

		if (id != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				// Sound cases start with write-settings access: with it the storage step follows,
				// without it the settings request stores type and track and the flow resumes from
				// onActivityResult.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSavePermissionAndSet(1, id);
					}
					else
					{
						requestWriteSettingsPermission(1, id);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSavePermissionAndSet(2, id);
					}
					else
					{
						requestWriteSettingsPermission(2, id);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSavePermissionAndSet(3, id);
					}
					else
					{
						requestWriteSettingsPermission(3, id);
					}
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							String shareText = describeItem(audioItem);

							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// pendingTrackInfoItem must be set before showDialog, because
						// onPrepareDialog starts the fetch from it and otherwise removes the wait
						// dialog at once.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
				handled = true;
				break;
			// Download and play: the PLAY intent for the chosen track is wrapped in a
			// PendingIntent and handed with autoPlay true to the bound cache service, or through a
			// DOWNLOAD intent when it is unbound. A second PendingIntent with the manager's load
			// intent travels inside the play intent. Live streams and non-downloadable items are
			// skipped.
			case 11:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator; with
						// flags 0 an earlier PendingIntent with an equal intent and code would be
						// returned with its old extras, such as a different track index.
						int codeId = IdGenerator.next();
					   final Playlist workingList = playlist;
                  final String title = audioItem.title;

						final Class<?> musicServiceClass = AudioService.class;
                  final Intent musicIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, musicServiceClass);
						int index = id;

						musicIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
						musicIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

						if (workingList != null)
						{
							musicIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", workingList.id);
						}

						musicIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195570_PlaylistManager.getPrefix());

						if ((title != null) && !title.isEmpty())
						{
							musicIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
						}

						Intent loadIntent = Radio195570_PlaylistManager.createLoadIntent(this, "Radio195570_playlist.json");
						musicIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, codeId, musicIntent, 0);

						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								boolean enqueue = false;
								boolean autoPlay = true;

								audioCacheService.download(audioItem.uri, enqueue, autoPlay, pendingIntent);
							}
							else
							{
								intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								boolean autoPlay = true;

								intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", autoPlay);
								intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(intent);
							}

							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;
			// Queues the download without playing; the unbound path sends AUTOPLAY false and no
			// play intent.
			case 12:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							boolean autoPlay = false;

							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", autoPlay);

							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; without it the request is dropped but
			// still reported handled.
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			// Both groups play the track through playTrack.
			case 14:
			case 15:
			{
				playTrack(id);
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track, so acting on another row leaves playback alone.
			case 16:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Resets saved progress to 0: the current track is stopped first, other tracks only
			// need the cache service. The list is redrawn only when something was reset.
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}

						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(id), 0);
						reset = true;
					}

					if (reset)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			// Deletes the cached copy through the bound service or, unbound, a DELETE intent.
			case 19:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				break;
			}
		}

		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Last step of the set-as-sound flow, reached after both permissions: missing external
	 * storage, a missing item, a live stream and a ringtone on a device without telephony each end
	 * in a toast; otherwise the item, playlist folder and sound type go to SetRingtoneService,
	 * whose answer is a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(final int trackIndex, final int soundType)
	{
		final boolean hasMountedStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (hasMountedStorage)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// soundTypeName accepts 1, 2 and 4 and throws for anything else; every
						// caller in this class passes one of those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);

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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the local name for the specified type.
	 * @param type The sound type.
	 * @return The local name.
	 */
	private String soundTypeName(int type)
	{
		int id;

		switch (type)
		{
		case 1:
			id = R.string.ringtone;
			break;
		case 2:
			id = R.string.notification_sound;
			break;
		case 4:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Builds the key radio_event from the lowercased type name.
	 */
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Saved PLAYLIST_MODE wins, then the playlist's mode, then the service's, then SEQUENTIAL. The
	 * string is written by setShuffleMode from name(), so valueOf turns it back; a string naming
	 * no constant would make valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Expanded playlists take this OFF, while loaded ones take the saved REPEAT_MODE.
	 */
	private Playlist.RepeatMode repeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Show a simple text toast.
	 * @param toastText The text.
	 */
	private void showToast(String toastText)
	{
		// Null or empty text is skipped, which is how the options-menu mode items, passing null,
		// change mode without a toast.
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Sync playback state from the service to the specified list.
	 * @param playlist The playlist to sync.
	 */
	private void syncPlaylistWithService(final Playlist playlist)
	{
		// Copy state from service playlist to the specified playlist and
		// set the latter to the service.
		if ((audioService != null) && (playlist != null))
		{
			// Reconciles the given playlist with the service's. If the service holds a different
			// playlist the method returns before handing anything over. If it holds the same
			// playlist as another object, the current index is copied or, when the service index
			// does not point at its current item, that item is looked up in the given list by item
			// and then by uri. Playback state is copied and the given list set on the service.
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// The identity check is against the field this.playlist; both callers assign the
				// field to the argument just before calling, so the two are the same list.
				if (!servicePlaylist.isIdentical((Object)this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// Service has a list already, sync current playback position
					// if possible.
					int newTrack = servicePlaylist.getCurrentIndex();

					// Example: the service's index is 5 but its current item sits at index 7 of
					// the given list, so 7 is taken; if neither lookup finds it, -1 fails
					// isValidIndex and the index stays as it was.
					if ((newTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem()))
					{
						final AudioItem serviceItem = audioService.getCurrentItem();
						newTrack = -1;

						if (serviceItem != null)
						{
							newTrack = playlist.indexOf(serviceItem);

							if (newTrack == -1)
							{
								newTrack = playlist.indexOfUri(serviceItem.uri);
							}
						}
					}

					// Check the index in bounds and containing an AudioItem.
					if (playlist.isValidIndex(newTrack))
					{
						playlist.setCurrentIndex(newTrack);
					}
				}

				// Sync playback state in any case.
				playlist.playbackState = audioService.getState();
			}

			// Reached when the service holds no list or the same playlist, so the service ends up
			// with this instance.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Writes the mode into both the local and the service list, which may be one object, and
	 * persists it with commit, a synchronous write, so getShuffleMode reads it next time.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences appPreferences = getPrefs();

		if (appPreferences != null)
		{
			final SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		showToast(toastText);
	}

	/**
	 * The service gets the mode through its setter; the REPEAT_MODE stored here is what
	 * PLAYLIST_LOADED applies to a freshly loaded list.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences appPreferences = getPrefs();

		if (appPreferences != null)
		{
			final SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		showToast(toastText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Audio binding is skipped while bound or while a request is pending, so a second onStart
	 * before the callback arrives does not bind twice; onStop resets both flags after unbinding.
	 * The cache binding is guarded only by its bound flag, set in its onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		final Class<?> musicServiceClass;

		if (!serviceBound && !serviceBinding)
		{
			// We're going to bind.
			serviceBinding = true;

			musicServiceClass = AudioService.class;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, musicServiceClass);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected in
			// playerConnection finishes the setup.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheServiceBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before any new connection callback, so it works from whatever audioService still
		// holds and does nothing while it is null.
		syncPlayerState();
	}

	/**
	 * For an expandable playlist the manager's stored status picks the step: EXPANDED starts a new
	 * expansion, SAVED reloads the file with maximum age 86400000, any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio195570_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache sync, unbinds both services, unregisters all three receivers, stops
	 * ticker and blink, and ends the refresh indicator.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio195570_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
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
		if (audioCacheServiceBound)
		{
			unbindService(cacheConnection);
			audioCacheServiceBound = false;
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

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressTicker);
		}

		// Dropping the cached views makes them be looked up again; syncPlayerState sets the title
		// only while trackTitleView is null, so the next sync refreshes it.
		trackTitleView = null;
		progressBar = null;
		// onServiceConnected restarts the blink if playback is still paused.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		hideRefreshMenu();
	}

	/**
	 * End the refresh indication on the refresh menu item.
	 */
	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clearing the deferred request keeps a menu built later from starting the indicator
		// again.
		progressWhenReady = false;
	}

	/**
	 * Start the refresh indication on the refresh menu item, or defer it
	 * until the menu item exists.
	 */
	private void showRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * List position and playback state are written on every pause, so refreshAdapter can scroll
	 * back after recreation or refresh.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Cancel any track info task and release the audio service reference.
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

		// The services were unbound in onStop; only the reference is dropped here.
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Save the activity state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Writes every key onCreate reads. The scroll offset is taken from the live dialog only
		// while it shows; otherwise no offset is saved and onCreate falls back to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

      savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Acts only when the service holds this playlist. With a current track it sets the time,
	 * starts the ticker if playing and fills the title when the view was dropped; without one the
	 * time reads 0:00. The play and pause buttons then follow isPlaying.
	 */
	private void syncPlayerState()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			final boolean playing = audioService.hasCurrentTrack();

			if (playing)
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();

				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && (currentTimeView != null))
				{
					// Removing before posting keeps a single ticker chain; two chains would each
					// repost themselves and update twice a second.
					currentTimeView.removeCallbacks(progressTicker);
					currentTimeView.postDelayed(progressTicker, 1000);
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
	 * -1 means no base swatch: the controls panel keeps its color, and titleSwatchColor is passed
	 * on, where -1 again means derive it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseSwatchColor, int titleSwatchColor)
	{
		if (baseSwatchColor != -1)
		{
			this.toolbarColor = baseSwatchColor;

			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null)
			{
				panel.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(titleSwatchColor);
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Save playback state to preferences.
	 */
	private void savePlaybackState()
	{
		// Save last list position.
		if (layoutManager != null)
		{
			// Stored with getPreferences, private to this activity, not in the getPrefs file. No
			// completely visible row, -1, is saved as 0; playerState and currentTrack are written
			// only with a playlist.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			final SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);

			if (appPreferences != null)
			{
				final SharedPreferences.Editor editor = appPreferences.edit();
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
	 * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
	 * runs on every showDialog, so content filling lives there. Closing the info dialog by OK or
	 * cancel clears showingTrackInfo; cancelling the wait dialog while a fetch runs cancels it and
	 * removes the dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		final Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can find its
			// children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			int dialogTitleId = R.string.track_info_dialog_title;

			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(dialogTitleId);
			builder.setView(trackInfoView);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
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
			break;
		}
		case DIALOG_WAIT_FOR_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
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
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Request codes 1 to 3 are the permission types from requestSavePermissionAndSet, mapped to
	 * sound types 1, 2 and 4 as there. A grant needs at least one result equal to
	 * PERMISSION_GRANTED; a denial or an empty result, as when the request is interrupted, sets
	 * nothing. The stored pair is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted;

		switch (requestCode)
		{
		case 1:
			granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted)
			{
				setAsSound(pendingPermissionTrack, 1);
			}
			break;
		case 2:
			granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted)
			{
				setAsSound(pendingPermissionTrack, 2);
			}
			break;
		case 3:
			granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted)
			{
				setAsSound(pendingPermissionTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Play and pause swap visibility: pause shows only when playing is true and the service holds
	 * this playlist. Example: the service playing another list leaves play visible here.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/**
	 * Runs before each showing. The info dialog fills each section from the trackInfo fields,
	 * showing heading, rule and text when the field is non-empty and hiding all three otherwise.
	 * The wait dialog picks and starts the fetch task for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Filling waits on showingTrackInfo, which showTrackInfo sets before calling
			// showDialog.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					final String infoTitle;

					// An empty title shows the track_has_no_title text instead of a blank line.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						infoTitle = trackInfoTitle;
					}
					else
					{
						infoTitle = getString(R.string.track_has_no_title);
					}

					titleText.setText(infoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
						artistText.setText(trackInfoArtist);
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
						albumText.setText(trackInfoAlbum);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
						yearText.setText(trackInfoYear);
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

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
                  shoutcastText.setText(trackInfoShoutcast);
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

				final View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView trackDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (trackDescriptionHeading != null)
					{
						trackDescriptionHeading.setVisibility(View.VISIBLE);
					}

					if (trackDescriptionLine != null)
					{
						trackDescriptionLine.setVisibility(View.VISIBLE);
					}

					if (trackDescriptionText != null)
					{
						trackDescriptionText.setText(trackInfoDescription);
						trackDescriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll is applied after the new text is laid out;
							// applied at once it would be clamped against the old content height.
							// The offset is 0 for a new result and the saved value after
							// recreation.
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
					if (trackDescriptionHeading != null)
					{
						trackDescriptionHeading.setVisibility(View.GONE);
					}

					if (trackDescriptionLine != null)
					{
						trackDescriptionLine.setVisibility(View.GONE);
					}

					if (trackDescriptionText != null)
					{
						trackDescriptionText.setVisibility(View.GONE);
					}
				}
			}

			break;
		case DIALOG_WAIT_FOR_TRACK_INFO:
			if (pendingTrackInfoItem != null)
			{
				final AudioItem audioItem = pendingTrackInfoItem;

				// Live streams are fetched with StreamInfoTask unless their uri equals
				// lastBadHtml, in which case empty info is shown at once.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						final TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final StreamInfo trackInfo)
							{
                        showTrackInfo(audioItem, trackInfo);
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);

						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					final TrackInfoTask.Listener listener =
						new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final StreamInfo trackInfo)
						{
                     showTrackInfo(audioItem, trackInfo);
						}
					};

					// Assets are read through an AssetFileDescriptor: folder tracks with uri a.mp3
					// opens tracks/a.mp3, and an empty or null folder uses the uri alone. Other
					// items go to RemoteInfoTask with the uri.
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;

						try
						{
							String fileName = audioItem.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
							task.execute(assetDescriptor);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the task never runs, so the fields
							// are cleared here and empty info is posted, which still closes the
							// wait dialog and shows title and description.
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
                              showTrackInfo(audioItem, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						final RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else if (handler != null)
			{
				// Nothing to fetch: removal is posted so it runs after this callback returns
				// rather than during the dialog's preparation.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the task fields at once, then posts the dialog work to handler's thread, since the
	 * listener is called from task code. showingTrackInfo must be set before showDialog because
	 * onPrepareDialog fills the view only when it is true; the scroll reset makes a new result
	 * start at the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					populateTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fill the info dialog with the information from the specified audio item
	 * and metadata object.
	 * @param audioItem The AudioItem to use for source data.
	 * @param metadata The received metadata.
	 */
   private void populateTrackInfo(final AudioItem audioItem, final StreamInfo metadata)
	{
		// With null metadata, or the StreamInfo.empty() object (compared by identity), only title
		// and description are filled. Otherwise the shoutcast section gets status, current and
		// total listeners, peak, max and bitrate, one per line, and a non-empty stream title is
		// appended after a blank line: title "Station" with stream title "Song" becomes "Station",
		// an empty line, then "Song". Album, artist and year are always blanked, so their sections
		// hide.
		if (metadata != null && metadata != StreamInfo.empty())
		{
			String station = "";
			final String linefeed = System.getProperty("line.separator");
			final int bitrate = metadata.bitrate;
			final int status = metadata.status;
			final int currentListeners = metadata.currentListeners;
			final int peakListeners = metadata.peakListeners;
			final int maxListeners = metadata.maxListeners;
			final int listeners = metadata.uniqueListeners;
			final String metadataName = metadata.getSongTitle();

			// Any non-zero status counts as online.
			station = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			station += linefeed;
			// This line takes two values, current listeners and unique listeners.
			station += getString(R.string.metadata_current_listeners, currentListeners, listeners);
			station += linefeed;
			station += getString(R.string.metadata_peak_listeners, peakListeners);
			station += linefeed;
			station += getString(R.string.metadata_max_listeners, maxListeners);
			station += linefeed;
			station += getString(R.string.metadata_bitrate, bitrate);
			trackInfoTitle = audioItem.title;
			if (metadataName.length() > 0)
			{
				trackInfoTitle += linefeed + linefeed + metadata.getSongTitle();
			}
			trackInfoShoutcast = station;
			trackInfoAlbum = "";
         trackInfoArtist = "";
         trackInfoYear = "";
			trackInfoDescription = audioItem.description;
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
			trackInfoAlbum = "";
         trackInfoArtist = "";
         trackInfoYear = "";
			trackInfoDescription = audioItem.description;
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; null gives false. Since
	 * lastBadHtml is saved and restored, the comparison holds across recreation.
	 */
	private boolean isNewHtml(final String html)
	{
      boolean newHtml = false;

      if (html != null)
      {
         if (!html.equals(lastBadHtml))
         {
            newHtml = true;
         }
      }
      return newHtml;
	}

	/**
	 * Get the activity type for Analytics.
	 * @return The activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private file savePlaybackState uses.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
	 * a paused service on this list counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The share item is forced onto the action bar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set; the reference in refreshMenuItem is what lets
	 * showRefreshMenu expand it, and a deferred request from progressWhenReady is carried out
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		int menuResId = R.menu.radio_list_options_menu;

		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menuResId, menu);

		if (shareMenuEnabled)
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Share prefers the service's now-playing text, unless it is the no_track placeholder, plus a
	 * shareable uri; then describeItem on the playlist's current item; with neither, the station
	 * name. Refresh saves the list position first so refreshAdapter can scroll back once the
	 * expanded list arrives. Unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// Remember position across refresh.
			savePlaybackState();

			reloadPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		}
		case R.id.share:
		{
			String shareText = "";

			if ((audioService != null) && audioService.hasCurrentTrack())
			{
				final String infoTitle = audioService.getNowPlayingText();

				if ((infoTitle != null) && (infoTitle.length() > 0) && !infoTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, infoTitle);
				}

            final AudioItem audioItem = audioService.getCurrentItem();
				final boolean haveItem = (audioItem != null);
				if (haveItem && audioItem.hasShareableUri())
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}

					shareText = shareText + audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				final AudioItem audioItem = playlist.getCurrentItem();
				shareText = describeItem(audioItem);
			}

			if (shareText.length() == 0)
			{
            shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		default:
			handled = false;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The view is looked up lazily, and the text is dropped when the layout has no time view.
	 */
	private void setCurrentTimeText(final String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Play the specified track index.
	 * @param newIndex The track index.
	 */
	private void playTrack(final int newIndex)
	{
		// Moves the playlist cursor, then plays only when the adapter has an item at that index
		// and the service object exists: the service gets this playlist and the play action with
		// the index. Clearing trackTitleView lets the next sync fill the title.
		if (playlist != null)
		{
			playlist.setCurrentIndex(newIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		final AudioItem audioItem = ((adapter != null) ? adapter.getItem(newIndex) : null);

		if ((audioItem != null) && (audioService != null))
		{
			// Set the service to this activity's list and playing.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

         final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", newIndex);

         startService(intent);
         trackTitleView = null;

         // Without a live binding, binding with the same intent brings the connection back and
         // onServiceConnected syncs; otherwise the sync runs now.
         if (!serviceBound)
         {
           serviceBinding = true;
           bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
           syncPlayerState();
         }
		}
	}

	private void setTrackTitle(final String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Apply the specified color for title text.
	 * @param titleColor The title text color, or -1 to compute it
	 * from the toolbar theme.
	 */
	private void applyThemeColor(final int titleColor)
	{
		// The text color comes from the argument or, for -1, from the toolbar theme, and the
		// accent from the theme with the text color as fallback. Play, pause and stop icons get
		// the text color through SRC_IN, which keeps each icon's shape but replaces its color;
		// title and time text use the same color.
		if (titleColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				Context toolbarColor = ThemeUtils.getThemedContext(this, themeId);
				defaultTextColor = ThemeUtils.getTextColor(toolbarColor);
			}
		}
		else
		{
			defaultTextColor = titleColor;
		}

		accentColor = defaultTextColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			Context toolbarColor = ThemeUtils.getThemedContext(this, themeId);
			accentColor = ThemeUtils.getAccentColor(toolbarColor, defaultTextColor);
		}

		android.widget.ImageView view = ((ImageView)findViewById(R.id.play));
		if (view != null)
		{
			view.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(defaultTextColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(defaultTextColor);
		}

		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turns service broadcasts into control state, but only while the service holds this playlist,
	 * so another station's playback leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Callback for processing of broadcast messages from the audio service
		 * @param intent The intent containing the message operation.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int value = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(value));
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While the service is stopped, a title other than
				// no_track is replaced by an empty string, so a stale title does not come back
				// after stop.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				final String newStateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState name that valueOf maps back to the
				// constant.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);

				switch (newState)
				{
					// Preparing already shows pause, stops the blink when the time view exists and
					// resets progress and time to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and time, shows play, stops the blink and clears a
					// title unless it is the no_track placeholder.
					case Stopped:
						if (progressBar == null)
						{
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					// Playing re-syncs, which restarts the progress ticker, then shows pause.
					case Playing:
						syncPlayerState();
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts the blink; the time text stays at the last
					// position.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Receiver for playlist manager broadcasts. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Callback for processing of broadcast messages from the playlist manager
		 * @param intent The intent containing the message operation.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist field with the
			// manager's static current playlist, reset repeat and shuffle, reconcile with the
			// service and refresh the list; a failed load starts an expansion, and an expansion
			// error ends the refresh indicator.
			String action = intent.getAction();
			boolean isServiceList = false;

			if ("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Computed before the field is replaced, so it compares the service's list with
				// the previous local list; a service with no list or the old list then receives
				// the new one.
				isServiceList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
				repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
				// getShuffleMode also runs before the replacement, so without a saved mode it
				// inherits the previous list's shuffle.
				shuffleMode = getShuffleMode();
				Playlist newPlaylist;

				newPlaylist = Radio195570_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The loaded list takes the saved repeat mode and the current shuffle default,
					// not the ones stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshAdapter();
					// After a load the list is written back to the same file.
					savePlaylistFile();

					if (isServiceList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerState();

					// A service paused on this list restarts the blink, as onServiceConnected
					// does.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Loading the playlist failed, we must have an expired copy
				// or no local file.
				reloadPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				isServiceList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = repeatModeDefault();
				shuffleMode = getShuffleMode();
				// Expansion differs from loading in taking repeat OFF, not saving here, and ending
				// the refresh indicator whether or not a playlist arrived.
				final Playlist newPlaylist = Radio195570_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshAdapter();

					if (isServiceList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
			}
			else if ("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio195570.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String playlistStatus = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				if (playlistStatus != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

					// Only an expansion error has a visible effect.
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						// End the refresh indication.
						hideRefreshMenu();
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
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Builds the adapter on first use or swaps its playlist, scrolls to the row savePlaybackState
	 * stored, then consumes a pending auto-play. Unlike onServiceConnected, the track plays only
	 * when the service is stopped or paused on another list, so a list already paused in the
	 * service is not restarted; the pending value is cleared either way.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter listAdapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195570);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);

		if (appPreferences != null)
		{
			// Row 0 when nothing was saved.
			int listIndex = appPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			// Example: autoPlayTrack 3 with the service paused on this same playlist plays
			// nothing, yet 3 is still discarded.
			if (autoPlayTrack >= 0)
			{
				boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !isServiceList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !isServiceList))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and,
	 * when the audio service is available, with its playback state. It returns a Boolean change
	 * flag, and onPostExecute redraws the list only when something changed and the task was not
	 * cancelled; onStop cancels it. The playlist and both services are reached through owner.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio195570 owner;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (owner.audioService != null)
				{
					// isPlaying here means the service holds this playlist; otherwise
					// AudioItem.empty() stands as current item for the isSameAs checks.
					final boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();

					for (int i = 0; i < count; i++)
					{
						// Cancellation is checked per item, so cancel(true) from onStop ends the
						// loop after the item in progress.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						final String uri = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentItem);

						if (owner.audioCacheService.hasItem(uri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							// Two repairs: a downloaded flag whose file is gone is cleared, and a
							// DOWNLOADED state without the flag is confirmed if the file exists or
							// reset to NONE if not; both count as a change.
							if (cacheItem.downloaded)
							{
								if (!isFileExists(cacheItem))
								{
									changed = true;
									owner.audioCacheService.setDownloaded(uri, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean exists = isFileExists(cacheItem);

								if (exists)
								{
									owner.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Queued downloads are pushed again only while downloads are allowed
							// and the item is downloadable and not live; an item still marked
							// PLAYING or STREAMING that is not the service's current item is set
							// STOPPED.
							final CacheItem.CacheState cacheState = cacheItem.state;

							// If the item wants to be queued, see if it should be active, otherwise stop it.
							if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									owner.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							{
								// If not playing and shouldn't be active, set stopped.
								if (!isPlaying || !isCurrentItem)
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Reflect the service state on the item being played.
						if (isPlaying && isCurrentItem)
						{
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, each counted as a
							// change.
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file repairs run.
					final int count = owner.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						final String uri = item.uri;

						if (owner.audioCacheService.hasItem(uri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

							if (cacheItem.downloaded)
							{
								if (!isFileExists(cacheItem))
								{
									changed = true;
									owner.audioCacheService.setDownloaded(uri, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (isFileExists(cacheItem))
								{
									owner.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				final AudioCacheService cacheService = owner.audioCacheService;
			}

			return new Boolean(changed);
		}

		private boolean isFileExists(final CacheItem cacheItem)
		{
			final String fileName = cacheItem.fileName;

			// False when the cache service is missing or the name is empty.
			return (owner.audioCacheService != null) &&
					(fileName != null) && (fileName.length() > 0) &&
					(new File(owner.audioCacheService.getFilePath(fileName))).exists();
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// The Boolean comes from doInBackground.
			final boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed && (owner.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Both registered actions are matched, but neither branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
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

}
