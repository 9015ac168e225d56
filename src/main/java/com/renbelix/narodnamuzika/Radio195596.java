/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * The playlist is either built directly from resource arrays or loaded and expanded by
 * Radio195596_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback broadcasts reach AudioServiceReceiver, which updates the
 * title, time, seek bar and buttons only while the service holds this activity's playlist. Shuffle
 * and repeat modes persist in shared preferences. Ringtone-style context actions pass through a
 * write-settings step and then a storage-permission step, with pendingRequestCode and
 * pendingTrackIndex carrying the request between them. Service bindings and receivers are set up
 * in onStart and released in onStop.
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

import com.renbelix.narodnamuzika.CacheItem.CacheState;
import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio195596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it, with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

	private int swatchColor;
	private String statusText;

	int stationIndex = -1;
	
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * Together with pendingTrackIndex, holds the request code (1, 2 or 3) and the playlist
	 * position while a confirm dialog, the write-settings screen (result code 50) or the
	 * permission callback is outstanding; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * isNewHtml compares a stream uri against this value; a match makes the live-stream info
	 * dialog skip fetching and show only the item's own fields. It survives recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when true it asks onServiceConnected or refreshPlaylistAdapter to start
	 * track 0, whichever first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	
	private boolean configChanging;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the progress once the item is inflated. Saved across recreation.
	 */
	private boolean refreshProgressShown;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is up; OK and cancel clear it. onPrepareDialog fills
	 * the dialog only while it is true, and onSaveInstanceState stores it so the dialog can be
	 * restored.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	
	private CacheLoader cacheBinding;
	private CacheUpdateTask cacheTask;
	
	private boolean cacheBound;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new shuffle or repeat message replaces the previous
	 * text instead of queueing a second toast.
	 */
	private Toast toast = null;

	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	
	private AudioCacheService audioCacheService;

	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not issue a
	 * second bind while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Flipped on each blinkTimer tick; because it starts false, the first tick hides the
	 * current-time view.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread; used to defer removeDialog and the track-info dialog work.
	 */
	private final Handler handler = new Handler();
	private TextView timeCurrentView;
	
	private SeekBar seekBar;
	private TextView trackTitleView;
	private int rotation = -1;

	/**
	 * Read from the launching intent's "AutoPlayTrack" extra on fresh creation only. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Receives the AudioService once binding completes, reconciles the service's playlist with
	 * this activity's, and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service)
		{
			// The binder exposes the service through serviceRef; get() can yield null, so every
			// later use checks audioService for null.
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Returns at once unless the service is already playing this activity's playlist.
			updatePlaybackUi();
	
			if (audioService != null && isPlayingThisPlaylist())
			{
				// For a paused track the blink started by earlier state broadcasts is stopped, so
				// the time view keeps whatever visibility the last tick left.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.stop();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Ponovo je uveze listu.
					audioService.setPlaylist(playlist);
					// Each time this activity hands a playlist to the service it also sets
					// playerType to 3 and turns auto-start off; the other hand-off points in this
					// class do the same.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// U sluzbi je vec ova lista. Uvezi je u ovu aktivnost.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					// The adapter is switched to the service's instance, so the rows reflect the
					// current index and state the service is actually using.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// Runs only when a playlist already exists; otherwise refreshPlaylistAdapter
				// handles auto-play after the playlist arrives. An explicit track index wins over
				// the generic autoPlayPending flag, and both are cleared so the request does not
				// fire twice.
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
		public final void onServiceDisconnected(ComponentName classname)
		{
			// Only the bound flag is cleared; the audioService reference stays in place until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService that holds per-uri download and playback status, which
	 * CacheUpdateTask and the cache context actions read and change.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get(); 
			cacheBound = true;
			
			// The shared cache file name is set first; then this activity's own cache file name is
			// passed to mergeAndDeleteCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			
			audioCacheService.mergeAndDeleteCache("Radio195596_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Runs in the background to bring the cache service's records in line with the files on disk
	 * and with the audio service's playback state. It reads owner's fields from the worker thread,
	 * so owner must be set before execute. doInBackground returns whether any record changed, and
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Radio195596 owner;
		
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			boolean downloadAllowed;
			
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Sampled once per run, so every queued item in this pass sees the same network
				// decision.
				downloadAllowed = NetworkState.isDownloadAllowed();
				
				if (owner.audioService != null)
				{
					// When the service plays a different playlist, AudioItem.empty() stands in as
					// the current item, and the samePlaylist test below also keeps any item from
					// being treated as current.
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty(); 
					
					int size = owner.playlist.size();

					for (int i = 0; i < size; i++)
					{
						// Checked for each item so that cancel(true) from onStop ends the loop
						// early; the partial result still reaches onPostExecute, which ignores it
						// once cancelled.
						if (this.isCancelled())
							break;
						
						AudioItem item = owner.playlist.getItem(i);					
						if (item != null)
						{
							String key = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							
							if (owner.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								
								if (cacheItem.downloaded)
								{
									// A downloaded flag survives only with the cached file
									// present; otherwise it is cleared.
									if (!owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// A record whose state is DOWNLOADED but whose flag is unset
									// is resolved both ways: the flag is set if the file is on
									// disk, otherwise the state drops to NONE. Either way the row
									// changes, so changed is set.
									if (owner.cachedFileExists(cacheItem.fileName))
										owner.audioCacheService.setDownloaded(key, true);
									else
										owner.audioCacheService.setStatus(key, CacheState.NONE);
									
									changed = true;
								}
								
								CacheState cacheState = cacheItem.state;
								
								// Queued items are handed to the download queue again only while
								// downloads are allowed, and never for live streams or items that
								// are not downloadable.
								if (downloadAllowed && cacheState == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !(item.type.isLiveStream()))
										owner.audioCacheService.enqueueDownload(item.uri);
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									// A PLAYING or STREAMING status on any item other than the
									// service's current one is left over from earlier playback, so
									// it is reset to STOPPED.
									if (!(samePlaylist && itemIsCurrent))
									{
										owner.audioCacheService.setStatus(key, CacheState.STOPPED);
										changed = true;									
									}
								}
							}

							// The current item's status is made to match the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other service
							// state the continue skips the write and leaves changed as it was.
							if (samePlaylist && itemIsCurrent)
							{
								AudioCacheService service;
								CacheState state;
								
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										service = owner.audioCacheService;
										state = CacheState.STREAMING;
									}
									else
									{
										service = owner.audioCacheService;
										state = CacheState.PLAYING;
									}
								}
								else if (owner.audioService.isPaused())
								{
									service = owner.audioCacheService;
									state = CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								
								service.setStatus(key, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no audio service bound, only the downloaded-flag and file
					// reconciliation runs; playback statuses are left untouched.
					int size = owner.playlist.size();

					for (int i = 0; i < size; i++)
					{
						if (this.isCancelled())
							break;
						
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String key = item.uri;
						
						if (owner.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

							if (cacheItem.downloaded)
							{
								if (!owner.cachedFileExists(cacheItem.fileName))
								{
									owner.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (owner.cachedFileExists(cacheItem.fileName))
									owner.audioCacheService.setDownloaded(key, true);
								else
									owner.audioCacheService.setStatus(key, CacheState.NONE);
								
								changed = true;
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
			
		}
		
		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean b = (Boolean)result;
			
			// The adapter is refreshed only for a run that changed something and was not
			// cancelled; a missing RecyclerView or adapter simply ends the callback.
			if (!this.isCancelled() && b.booleanValue() == true)
			{
				if (owner.recyclerView == null)
					return;

				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter == null)
					return;
				
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick toggles the current-time view between visible and invisible. The Stopped,
	 * Preparing and Playing broadcasts start it; Paused and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		}
	);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio195596_activity_title);

		// The music-control stub is replaced by the radio_controls layout. NO_ID lets the inflated
		// root keep its own layout id, and if inflation returns no view the stub is hidden.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			
			if (v == null)
				vs.setVisibility(View.GONE);
		}

		// The buttons are looked up after the stub is inflated, so views from the inflated layout
		// can be found; each is looked up again only if still null.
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
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the station index as not yet set.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);
		
		boolean showTrackInfo = false;
		boolean getTrackInfo = false;
		
		// Restores every key written by onSaveInstanceState. A saved pendingTrackItem means a
		// track-info fetch was in progress, and getTrackInfo records that for the max-age choice
		// below.
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfo = pendingTrackItem != null;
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
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Intent extras are read only on fresh creation, so a recreated activity does not
		// auto-play the same track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.autoPlayPending = false;
		
		// Three paths: if the manager is already loading or expanding, no new request is made and
		// progress is shown only for an expansion; an expandable playlist is loaded from its JSON
		// file; otherwise the playlist is built here from resource arrays.
		if (Radio195596_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// The chained assignment gives needRefreshAction and playlistExpandable the same
				// value, and only on fresh creation; after recreation both come from the saved
				// state.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195596_track_types, R.array.Radio195596_track_files);
			}
			if (Radio195596_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195596_track_types, R.array.Radio195596_track_files);
			
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// 60 * 60 * 1000 * 24 = 86,400,000 ms, which fits in an int, so the product does
				// not overflow before it widens to long.
				long maxAge = 60 * 60 * 1000 * (24 * 1); // 24 hours
				// When a track-info dialog or a pending fetch is being restored, a max age of 0 is
				// sent instead of 24 hours.
				if (showTrackInfo || getTrackInfo)
				{
					maxAge = 0;
				}
				
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the files, titles,
				// descriptions and types arrays, using the stored shuffle mode and repeat OFF, so
				// the adapter can be filled before onCreate returns.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195596/radio_playlist_586937_236164_195596";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195596_track_files, R.array.Radio195596_track_titles, R.array.Radio195596_track_descriptions, R.array.Radio195596_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				
				this.playlist = resourceExpander.build();
				
				this.refreshPlaylistAdapter();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
    	if (display != null)
			rotation = display.getRotation();
		
		// -1 makes applyToolbarTheme resolve the colour from the toolbar_theme attribute instead
		// of using a supplied colour.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the share text for an item as "Title (Artist, Album, Year)", keeping only the
	 * non-empty parts in the brackets and dropping the brackets when all three are empty, then
	 * appends a space and the uri if the item has a shareable uri. With no title, the uri alone is
	 * used. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". The label
	 * is always wrapped in the listening_to string, even when it is empty.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		
		if (item != null)
		{
			String itemUrl = item.uri;
			boolean itemHasUrl = itemUrl != null && itemUrl.length() > 0;
			String itemTitle = item.title;
			boolean itemHasTitle = itemTitle != null && itemTitle.length() > 0;
			String itemArtist = item.artist;
			String itemAlbum = item.album;
			String itemYear = item.year;
			if (itemHasTitle)
			{
				boolean itemHasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean itemHasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean itemHasYear = itemYear != null && itemYear.length() > 0;
				String itemString = null;
				if (itemHasArtist || itemHasAlbum || itemHasYear)
				{
					itemString = itemTitle + " (";
					if (itemHasArtist)
					{
						itemString += itemArtist;
						if (itemHasAlbum)
							itemString += ", " + itemAlbum;
						if (itemHasYear)
							itemString += ", " + itemYear;
					}
					else if (itemHasAlbum)
					{
						itemString += itemAlbum;
						if (itemHasYear)
							itemString += ", " + itemYear;
					}
					else if (itemHasYear)
						itemString += itemYear;
					itemString += ")";
				}
				else
					itemString = itemTitle;
				
				if (item.hasShareableUri())
				{
					if (itemString.length() > 0)
					{
						itemString += " ";
					}

					itemString += itemUrl;
				}
				label = itemString;
			}
			else if (itemHasUrl)
				label = itemUrl;
		}
		
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * Records the request as pending, then either asks for the storage permission or, if it is
	 * already granted, applies the sound at once. Requests 1, 2 and 3 become the ringtone,
	 * notification and alarm types. When permission must be asked, the result returns through
	 * onRequestPermissionsResult with the same code, which still needs the pending values, so this
	 * method leaves them set on that path.
	 */
	private void requestStoragePermissionFor(int requestCode, int item)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = item;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE); 
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								Radio195596.this.pendingRequestCode = -1;
								Radio195596.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which equals this call's
								// requestCode unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(
									Radio195596.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									Radio195596.this.pendingRequestCode
									);
								break;
							default:
								Radio195596.this.pendingRequestCode = -1;
								Radio195596.this.pendingTrackIndex = -1;
								break;
							}
						}

					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							Radio195596.this.pendingRequestCode = -1;
							Radio195596.this.pendingTrackIndex = -1;
						}
					}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		switch (requestCode)
		{
		case 1:
			setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
			break;
		}
		
		// Reached only when the permission was already granted, so the request is complete and the
		// pending values are cleared.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAge. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter triggers
	 * an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.action.LOAD", null, this, Radio195596_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195596_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// A negative position is ignored, so a click that resolves to no row does nothing.
		if (position < 0)
			return;
		
		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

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
		
		if (ringtoneEnabled && isPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio195596_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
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
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
		// writing is now allowed and a request is pending, it moves on to the storage-permission
		// step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which may be the
	 * same object, then stores the enum name under "PLAYLIST_MODE", where getPlaylistShuffleMode
	 * reads it back with valueOf. commit writes synchronously before the toast appears.
	 */
	private void setShuffleMode(ShuffleMode newMode, String toastWhenSet)
	{
		if (playlist != null)
			playlist.shuffleMode = newMode;

		Playlist thisPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (thisPlaylist != null)
			thisPlaylist.shuffleMode = newMode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name()); 
				editor.commit();
			}
		}

		if (toastWhenSet != null && toastWhenSet.length() > 0)
		{
			showToast(toastWhenSet);
		}
	}
	
	/**
	 * The service is updated through setRepeatMode, and the name stored under "REPEAT_MODE" is
	 * read back when a PLAYLIST_LOADED broadcast arrives.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastWhenSet)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		
		if (playlist != null)
			playlist.repeatMode = newMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name()); 
				editor.commit();
			}
		}

		if (toastWhenSet != null && toastWhenSet.length() > 0)
		{
			showToast(toastWhenSet);
		}
	}
	
	/**
	 * The same click listener serves both buttons, so callers tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * Play hands this playlist to the service and starts playback at the playlist's current index,
	 * or 0 with no playlist; pause and stop only send their actions. Previous and next go through
	 * the service when it holds this playlist, and otherwise only move the local cursor and redraw
	 * the list. Controls do nothing while the service is not yet bound.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int id = v.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}
		else if (id == R.id.prev)
		{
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
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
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
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived current mode,
			// and announces the new state in a toast.
			if (getPlaylistShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// With no playlist the mode counts as OFF, so the first tap sets ONE_TRACK. Each tap
			// advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			RepeatMode mode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode)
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
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// If its not a menu item selected from the context menu...
		if (item.getItemId() == -1)
		{
			return super.onContextItemSelected(item);
		}

		// The item id is the playlist position and the group id is the action, as encoded when the
		// menu was built.
		final int position = item.getItemId();
		final int group = item.getGroupId();

		switch (group)
		{
		case 1:
			// If system settings can already be written, the flow goes straight to the
			// storage-permission step; otherwise the write-settings prompt runs and resumes
			// through onActivityResult. Either way the selection is consumed.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionFor(1, position);
					return true;
				}

				requestWriteSettingsPermission(1, position);
			}
			break;
			
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionFor(2, position);
					return true;
				}

				requestWriteSettingsPermission(2, position);
			}
			break;
			
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionFor(3, position);
					return true;
				}

				requestWriteSettingsPermission(3, position);
			}
			break;
			
		case 4:
			if (shareEnabled)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
	
					if (audioItem != null)
					{
						String trackLabel = buildTrackLabel(audioItem);
						
						// Falls back to a label built from the station name when the track label
						// is empty.
						if (trackLabel.length() == 0)
							trackLabel = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
	
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
			break;
		case 6: // Show track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
	
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// The item is stored before showDialog(3) because onPrepareDialog reads
					// pendingTrackItem to choose which info task to start.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Builds a play intent wrapped in a PendingIntent and passes it with the download, so that
		// completion can start playback of this position. It carries the playlist id, the manager
		// prefix, the title when present, and a second PendingIntent that reloads the playlist
		// JSON. Live streams and non-downloadable items are skipped.
		case 11: // Add to cache and play
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from IdGenerator, because
					// getService with the same code and an equal intent would return the existing
					// PendingIntent instead of a new one.
					int requestCode = IdGenerator.next();
					final Playlist playlist = this.playlist;
					final String title = audioItem.title;
					final Intent play = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
					
					play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
					play.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

					if (playlist != null)
					{
						play.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
					}
					
					play.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195596_PlaylistManager.getPrefix());
					
					if (title != null && !(title.isEmpty()))
					{
						play.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
					}
					
					Intent loadIntent = Radio195596_PlaylistManager.createLoadIntent(this, "Radio195596_playlist.json");
					int loadRequestCode = IdGenerator.next();

					play.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
					
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, play, 0);
					
					if (playPendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the same request,
						// with autoplay and the play intent, is sent to the service as a DOWNLOAD
						// action.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent cache = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cache.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
							cache.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
							cache.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cache);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						
						return true;
					}
					
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		}
		case 14: // Play now
		case 15: // Resume
		{
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		// Queues a download without autoplay, either directly or by starting the cache service
		// with autoplay false.
		case 12: // Add to cache
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.enqueueDownload(audioItem.uri);
					}
					else
					{
						Intent cache = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						cache.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						cache.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
						startService(cache);
					}
				}
			}
			break;
		}
		case 13: // Remove cached file or cancel download
		{
			// Needs a bound cache service; unlike the download and delete cases there is no intent
			// fallback.
			if (playlist != null && audioCacheService != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		}
		case 16: // Pause
		{
			if (audioService != null && playlist != null)
			{
				// Pause is sent only if the service holds this playlist and the position is
				// playable.
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
				
				if (isPlayingThisPlaylist)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}
			break;
		}
		case 17: // Stop
		{
			if (audioService != null && playlist != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
				
				if (isPlayingThisPlaylist)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}
			break;
		}
		// Resets the saved playback progress of the item at position to 0. If the service holds
		// this playlist and the position is playable, playback is stopped first. The list is
		// redrawn whenever a reset happened.
		case 18: // Reset
		{
			if (audioService != null && playlist != null)
			{
				boolean needsRefresh = false;
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
				
				if (isPlayingThisPlaylist)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(position), 0);
					
					needsRefresh = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(position), 0);
					needsRefresh = true;
				}
				
				if (needsRefresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 19: // Remove cached file
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent cache = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						cache.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(cache);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled case that ends with break reports the item as consumed.
		return true;
	}

	/**
	 * Dialog 2 shows track information in an inflated view kept in trackInfoView, which
	 * onPrepareDialog fills on each showing. Dialog 3 is the progress dialog shown while the info
	 * fetch runs. Cancelling it cancels the fetch and removes the dialog so the next showDialog(3)
	 * builds it afresh, but only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});

			return pd;
		}

		return super.onCreateDialog(id);
	}
	
	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
	 * is kept only when the playlist can be expanded; its reference is kept so progress can be
	 * shown on it, including progress requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuEnabled)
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
		
		if (this.needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressShown)
				showRefreshProgress();
			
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and the blink timer, and drops the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		if (blinkTimer != null)
			blinkTimer.stop();
		
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		// Shuffle changes are applied silently here, and the event is still passed on to the
		// superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			return super.onOptionsItemSelected(item);
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			return super.onOptionsItemSelected(item);
		case R.id.repeat_mode_single:
			{
				// With no playlist the repeat item falls through to the superclass; otherwise
				// break leaves the switch and the item is reported as handled.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					break;
				}
			}
			return super.onOptionsItemSelected(item);
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					break;
				}
			}
			return super.onOptionsItemSelected(item);
		case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					break;
				}
			}
			return super.onOptionsItemSelected(item);
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case R.id.refresh:
			// The list position and playback state are saved before the expansion replaces the
			// playlist.
			savePlayerState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Prefers the service's now-playing text, unless it is empty or equals the no_track
		// placeholder, plus the service item's shareable uri. Without a current service track it
		// uses this playlist's current item, and as a last resort the station name.
		case R.id.share:
		{
			String trackLabel = "";
			
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && !(audioTitle.equals(getString(R.string.no_track))))
					trackLabel = getString(R.string.listening_to, audioTitle);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri())
				{
					if (trackLabel.length() > 0)
						trackLabel += " ";
					trackLabel += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				trackLabel = buildTrackLabel(audioItem);
			}

			if (trackLabel.length() == 0)
				trackLabel = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(shareIntent);
		}
		break;
		default:
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the first fully visible row and the playlist's state each time the activity leaves
		// the foreground.
		savePlayerState();

		configChanging = false;
	}
	
	/**
	 * For dialog 3 the fetch task is chosen by item type. A live stream uses StreamInfoTask,
	 * unless its uri matches lastBadHtml, in which case empty info is shown at once. An asset uses
	 * AssetInfoTask on a descriptor opened from the playlist folder plus the uri, and anything
	 * else uses RemoteInfoTask. Each task reports to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		
		switch (id)
		{
		case 3:
		{
			if (pendingTrackItem != null)
			{
				final AudioItem audioItem = pendingTrackItem;
				boolean isLive = audioItem.type.isLiveStream();

				if (isLive)
				{
					if (!isNewHtml(audioItem.uri))
					{
						showTrackInfo(audioItem, StreamInfo.empty());
						return;
					}
					
					pendingTrackItem = audioItem;

					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfo(StreamInfo trackInfo)
						{
							showTrackInfo(audioItem, trackInfo);
						}						
					};
					
					StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { audioItem.uri });
				}
				else
				{
					pendingTrackItem = audioItem;
	
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfo(StreamInfo trackInfo)
						{
							showTrackInfo(audioItem, trackInfo);
						}						
					};
					
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;

						try
						{
							String assetPath = audioItem.uri;

							// For example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							if (playlist != null && playlist.folder != null && !("".equals(playlist.folder)))
								assetPath = playlist.folder + "/" + assetPath;

							AssetFileDescriptor file = this.getAssets().openFd(assetPath);

							assetInfoTask.execute(new AssetFileDescriptor[] { file });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and
							// removeDialog is posted to run after the dialog finishes preparing
							// instead of being called during preparation.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
	
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// With no pending item, for example after a recreation in which the fetch was not
				// saved, the progress dialog removes itself on the next loop pass.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						}
					);
				}
			}
			break;
		}
		case 2:
			// Sets the title or the no-title placeholder. For artist, album, year, stream status
			// and description, the heading, separator and text are shown only when the text is
			// non-empty and hidden otherwise; the same three local variables are reused for each
			// section.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (v != null)
				{
					v.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View vArtistLine = trackInfoView.findViewById(R.id.artist_heading);
				View vArtistSep = trackInfoView.findViewById(R.id.artist_line);
				TextView vArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.VISIBLE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.VISIBLE);
					
					if (vArtistText != null)
					{
						vArtistText.setText(trackInfoArtist);
						vArtistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.GONE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.GONE);
					if (vArtistText != null)
						vArtistText.setVisibility(View.GONE);
				}
				
				vArtistLine = trackInfoView.findViewById(R.id.album_heading);
				vArtistSep = trackInfoView.findViewById(R.id.album_line);
				vArtistText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.VISIBLE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.VISIBLE);
					
					if (vArtistText != null)
					{
						vArtistText.setText(trackInfoAlbum);
						vArtistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.GONE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.GONE);
					if (vArtistText != null)
						vArtistText.setVisibility(View.GONE);
				}
				
				vArtistLine = trackInfoView.findViewById(R.id.year_heading);
				vArtistSep = trackInfoView.findViewById(R.id.year_line);
				vArtistText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.VISIBLE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.VISIBLE);
					
					if (vArtistText != null)
					{
						vArtistText.setText(trackInfoYear);
						vArtistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.GONE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.GONE);
					if (vArtistText != null)
						vArtistText.setVisibility(View.GONE);
				}
				
				vArtistLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				vArtistSep = trackInfoView.findViewById(R.id.shoutcast_line);
				vArtistText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.VISIBLE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.VISIBLE);
					
					if (vArtistText != null)
					{
						vArtistText.setText(trackInfoShoutcast);
						vArtistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.GONE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.GONE);
					if (vArtistText != null)
						vArtistText.setVisibility(View.GONE);
				}
				
				vArtistLine = trackInfoView.findViewById(R.id.description_heading);
				vArtistSep = trackInfoView.findViewById(R.id.description_line);
				vArtistText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.VISIBLE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.VISIBLE);
					
					if (vArtistText != null)
					{
						vArtistText.setText(trackInfoDescription);
						vArtistText.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							// The scroll is posted so it runs after the description text is laid
							// out, restoring the offset saved in onSaveInstanceState.
							scroller.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (vArtistLine != null)
						vArtistLine.setVisibility(View.GONE);
					if (vArtistSep != null)
						vArtistSep.setVisibility(View.GONE);
					if (vArtistText != null)
						vArtistText.setVisibility(View.GONE);
				}
			}

			break;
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
		switch (requestCode)
		{
		// pendingTrackIndex holds the playlist position stored by requestStoragePermissionFor.
		// The pending values are cleared whatever the result.
		case 1:
			// An interrupted permission request delivers an empty result array, so the length
			// check keeps that case from being treated as a grant.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists react. If the manager's stored status is EXPANDED the playlist
		// is expanded again; if it is SAVED the file is reloaded with the 24-hour max age. Any
		// other status does nothing here.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio195596_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 60 * 60 * 1000 * (24 * 1); // 24 hours
				
				loadPlaylist(maxAge);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Refreshed on every start from PodcastPreferences.
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds the audio service with a START intent carrying player type 3; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each local receiver is registered only if it is null, and onStop unregisters it and sets
		// it back to null, so one start never registers a receiver twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
				
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringToneServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringToneServiceFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			ringToneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringToneServiceFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
		
		// Uses whatever audioService reference is still held; it returns at once if none is held
		// or the service plays another playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Writes the playlist back to its JSON file, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio195596_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheTask != null)
		{
			// Cancelling the cache task makes its loop stop and its result be ignored after the
			// activity is stopped.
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
		
		// Stops the once-per-second position polling scheduled on the time view.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		
		// Dropping trackTitleView makes the next updatePlaybackUi treat the title as unset and
		// write the now-playing text again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int themeColor)
	{
		// A swatch of -1 leaves the controls' background as it was; the toolbar theme is applied
		// in both cases.
		if (swatch != -1)
		{
			swatchColor = swatch;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
		}
		
		applyToolbarTheme(themeColor);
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
	 * Handles playback broadcasts from the audio service and ignores all of them unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf rejects a null
				// or unknown name with an exception.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state)
				{
				// Stopped resets the seek bar and time to zero, shows Play, and starts the blink.
				// The title is blanked unless it is already the no_track placeholder.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.start();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Preparing shows the service's now-playing text at once and switches to the Pause
				// button while the stream buffers.
				case Preparing:
					if (audioService != null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.start();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					{
						// updatePlaybackUi restarts the once-per-second progress polling for the
						// track that has started.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.stop();	
					break;
				default:
					break;
				}
				
				// The list is redrawn after any state change so per-row playback indicators follow
				// the service.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
				
				return;
			}
			
			if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION feeds both the seek bar and the formatted time, and defaults
					// to 0 when missing.
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String iceCastTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. Text that arrives while the service
				// is stopped clears the title, unless the title is already the placeholder.
				if (iceCastTitle == null || iceCastTitle.length() == 0)
					iceCastTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					iceCastTitle = "";
					
				setTrackTitle(iceCastTitle);
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
	
	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the manager's current
	 * playlist, sync it to the service and refresh the list; LOADED also reapplies the saved
	 * repeat mode and saves the playlist. NOT_LOADED starts an expansion, and of the errors only
	 * ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean onlyPlaylistSet = false;
			
			if ("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or holds this one, so the new playlist can be handed over
				// without taking over another station's playback.
				onlyPlaylistSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				SharedPreferences prefs = getPrefs();
				String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				// A missing preference means OFF; a stored value must be a RepeatMode constant
				// name, or valueOf throws.
				RepeatMode repeatMode = (savedRepeatMode != null) ? RepeatMode.valueOf(savedRepeatMode) : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistShuffleMode();
				final Playlist newPlaylist = Radio195596_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayer(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					
					if (onlyPlaylistSet)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				onlyPlaylistSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Expansion always starts with repeat OFF; the saved repeat mode is reapplied only
				// on LOADED.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistShuffleMode();
				final Playlist newPlaylist = Radio195596_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayer(playlist);
					refreshPlaylistAdapter();
					
					if (onlyPlaylistSet)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
						
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so pause or stop ends the chain. A position of -1 means there is no position and
	 * shows 0:00. It is posted on the seek bar when present and on the time view otherwise.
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
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
					
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
				
			}
		}
	};

	/**
	 * Clears the fetch state first, so a state save after this point no longer records a fetch in
	 * progress, then posts the dialog work to the UI thread. Empty info, compared by identity with
	 * StreamInfo.empty(), yields only the item title. Otherwise the song title follows two line
	 * separators, and the stream lines report online or offline (status nonzero means online),
	 * listeners, peak, maximum and bitrate. Artist, album and year are blanked; showDialog(2) then
	 * lets onPrepareDialog fill the view.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						String shoutcastInfo;
						if (info == null || info == StreamInfo.empty())
						{
							trackInfoTitle = item.title;
							shoutcastInfo = "";
						}
						else
						{
							String separator = System.getProperty("line.separator");

							if (info.getSongTitle().length() > 0)
								trackInfoTitle = item.title  + separator + separator + info.getSongTitle();
							else
								trackInfoTitle = item.title;

							shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
						}

						trackInfoShoutcast = shoutcastInfo;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						Radio195596.this.showDialog(2);
						
						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	private boolean cachedFileExists(String path)
	{
		// Returns false without a bound cache service or for a null or empty name; otherwise
		// checks that the path resolved by getFilePath exists on disk. CacheUpdateTask calls it
		// from its worker thread.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncPlayer(Playlist newPlaylist)
	{
		// If the service has no playlist, the new one is handed over directly. Both callers assign
		// playlist = newPlaylist first, so the isIdentical test compares the service's playlist
		// with the new one. A service playlist for a different station makes this method return
		// without handing anything over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isIdentical((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it points at the service's current
					// item; otherwise the current item is looked up in the new playlist, first as
					// an item and then by uri. For example, if index 2 holds X while the service
					// plays Y, and Y sits at 5 in the new list, the new list's current index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes over the service's live playback state, so rows show
				// playing or paused correctly after a reload.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setTrackTitle(String title)
	{	
		// statusText is saved across recreation and restored through this method; the view is
		// looked up lazily because it may be cleared or not yet inflated.
		statusText = title;
	
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value; callers
	 * pass only those three.
	 */
	private String ringtoneTypeLabel(int type)
	{
		int id = 0;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(id);
	}
	
	/**
	 * The playlist index is set first, so the selection moves even without a service. The item is
	 * taken from the adapter, and playback starts only when the service is present. Clearing
	 * trackTitleView makes updatePlaybackUi write the new now-playing text. If the service is not
	 * yet bound, the same play intent is used to bind it.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (a != null) ? a.getItem(position) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
			startService(play);
			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}
		
	/**
	 * Stores a playlist built from the path only as the manager's current playlist, then sends the
	 * resource array ids so the manager service can expand it and save it to the JSON file.
	 * Completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which hides the progress shown
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio195596_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.path = "Radio195596/radio_playlist_586937_236164_195596";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		
		Radio195596_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195596_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195596_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195596_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195596_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195596_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		
		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as its click and context-menu listener,
	 * and later only swaps the playlist. The scroll position comes from getPreferences, which
	 * savePlayerState writes, not from getPrefs.
	 */
	void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195596);

			recyclerView.setAdapter(audioListAdapter);
		}
		else
		{
			PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (audioAdapter != null)
			{
				audioAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||: auto-play runs when the service is stopped, or when it
				// is paused on a different playlist. A track paused on this playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				
				// The requested track is consumed whether or not it started, so a later refresh
				// does not replay it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			else
				return;
			
			autoPlayPending = false;
		}
	}
	
	SharedPreferences getPrefs()
	{
		// A named preferences file, separate from the getPreferences file that holds the list
		// position.
		return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The saved preference wins; without one, the mode comes from this playlist, then from the
	 * service, and finally defaults to SEQUENTIAL. A stored value that is not a ShuffleMode name
	 * makes valueOf throw.
	 */
	ShuffleMode getPlaylistShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode retVal = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
		
		if (retVal == null)
		{
			if (this.playlist != null)
				retVal = playlist.shuffleMode;
			else if (audioService != null)
				retVal = audioService.getShuffleMode();
			else 
				retVal = ShuffleMode.SEQUENTIAL;
		}
		
		return retVal;
	}
	
	void savePlayerState()
	{
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, for example in an empty list, and that is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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
	 * The manager takes the playlist from its static current-playlist slot, and the intent carries
	 * only the file name, so setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195596.PlaylistManager.action.SAVE", null, this, Radio195596_PlaylistManager.class);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195596_playlist.json");
		Radio195596_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int theme)
	{
		// -1 resolves the text colour from the toolbar_theme attribute; if the attribute is
		// missing, the previous toolbarColor stays. The accent colour is derived from the same
		// theme, and toolbarColor then tints the play, pause and stop icons and colours the title
		// and time text.
		if (theme == -1)
		{
			int idTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (idTheme != 0)
			{
				Context color = ThemeUtils.getThemedContext(this, idTheme);
				toolbarColor = ThemeUtils.getTextColor(color);
			}
		}
		else
		{
			toolbarColor = theme;
		}
		
		toolbarAccentColor = toolbarColor;
		
		int idTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (idTheme != 0)
		{
			Context color = ThemeUtils.getThemedContext(this, idTheme);
			toolbarAccentColor = ThemeUtils.getAccentColor(color, toolbarColor);
		}
		
		ImageView playButtonIcon = (ImageView)findViewById(R.id.play);
		if (playButtonIcon != null)
			playButtonIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButtonIcon = (ImageView)findViewById(R.id.pause);
		if (pauseButtonIcon != null)
			pauseButtonIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarColor);

		ImageView stopButtonIcon = (ImageView)findViewById(R.id.stop);
		if (stopButtonIcon != null)
			stopButtonIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshProgressShown = false;
	}
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered in
	 * refreshProgressShown for onCreateOptionsMenu to apply once the item is inflated.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
		else
			refreshProgressShown = true;
	}
	
	private void updatePlaybackUi()
	{
		// Only update this if this playlist is being played
		if (audioService == null || !this.isPlayingThisPlaylist())
			return;

		// The title is written only when trackTitleView is null, which playTrack and onStop use to
		// request a fresh title. Removing the callback before posting keeps a single polling chain
		// running.
		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
		    
			int position = audioService.getPosition();
			setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null)
            {
            	timeCurrentView.removeCallbacks(progressUpdater);
            	timeCurrentView.postDelayed(progressUpdater, 1000);
            }
		}
		else
		{
		    setCurrentTimeText("0:00");
		}
		
		this.updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Requires mounted external storage, a valid position and an item that is not a live stream;
	 * ringtones additionally need a phone radio. The item, the playlist folder and the type are
	 * passed to SetRingtoneService, and each failed check shows a toast instead.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		String storageStatus = Environment.getExternalStorageState();
		boolean canWrite = Environment.MEDIA_MOUNTED.equals(storageStatus);
		AudioItem audioItem = null;

		if (canWrite)
		{
			if (playlist != null)
			{
				audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isPhoneService = isPhoneService();

						if (!isPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package. Its result comes back to onActivityResult with code 50; declining or cancelling
	 * clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int item)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = item;
		
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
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
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						Radio195596.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}

			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	private static String analyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so ringtone options are allowed in that
		// case.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(String html)
	{
		// False for a null uri or one equal to lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 no runtime write-settings permission exists, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing this activity's playlist; in every other case Play is
		// shown. Exactly one of the two buttons is visible once both are found.
		boolean active = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (active)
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
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

}
