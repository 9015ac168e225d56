/*
 * Activity that shows a radio playlist in a RecyclerView, drives playback through a bound
 * AudioService and tracks per-track download state through a bound AudioCacheService. Binding
 * happens in onStart and unbinding in onStop, and the two ServiceConnection callbacks fill
 * audioService and audioCacheService. Most methods null-check those fields because clicks and
 * broadcasts can arrive before binding completes. The playlist is either built at once from
 * resource arrays or, when expandable, requested from Radio195598_PlaylistManager through LOAD and
 * EXPAND intents, whose results return as local broadcasts to PlaylistManagerReceiver. That
 * receiver swaps in the new playlist, syncs it to the service and redraws the list. Playback state
 * reaches the screen through AudioServiceReceiver and a self-reposting progressRunnable, while
 * menus start service actions, share intents, downloads, track-info dialogs or the ringtone
 * permission chain.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshPlaylistView hands this activity to the adapter for those roles.
 */
public class Radio195598 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share actions fall back to that station's name when they have no track text.
	 */
	int stationIndex = -1;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	private Playlist playlist;
	/**
	 * Request code and playlist position carried through the WRITE_SETTINGS screen and the storage
	 * permission prompt. -1 in either means nothing is pending, and each denial, cancel or result
	 * path sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private CacheLoader serviceTask;
	/**
	 * Cancelled with interrupt and cleared in onStop.
	 */
	private TrackCacheTask trackCacheTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The text last written to the track title view. It is saved under "StatusText", restored in
	 * onCreate, and compared with R.string.no_track to decide whether a stop clears the title.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and the title and time text, used until
	 * applyThemeColor resolves a theme or swatch color.
	 */
	private int defaultTextColor = 0xDfffffff;
	private int toolbarColor;
	private int toolbarTextColor = 0xDfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding marks a bind already
	 * requested, so onStart does not call bindService twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Runs on connection to AudioService: stores the service, refreshes the player bar, then
	 * reconciles the service's playlist with this activity's and applies any pending autoplay
	 * request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service reference can come back null, so every later step here checks
			// audioService before use.
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;
			refreshPlayerUi();

			// A paused service on this playlist makes the time text blink, matching what the
			// Paused broadcast does in AudioServiceReceiver.
			if ( ( audioService != null && isPlayingThisPlaylist() ) &&
					( audioService.getState() == AudioService.PlaybackState.Paused ) )
			{
				if ( blinker != null )
					blinker.start();
			}

			// Handover needs both a local playlist and a service; if the playlist is still
			// loading, PlaylistManagerReceiver does the handover later.
			if ( playlist != null && audioService != null )
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without starting playback.
				if ( audioServicePlaylist == null || audioServicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// When the service already plays the same playlist, its instance is adopted so
					// the current index and playback state shown match what is playing; the
					// adapter is pointed at it too.
					if ( playlist.isSamePlaylist(audioServicePlaylist) ) {
						playlist = audioServicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A track index from the launching intent wins over the generic pending flag. Both
				// are reset after use so a later reconnect does not replay the track.
				if ( autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Runs on connection to the cache service: stores it, selects the shared cache file and passes
	 * the activity-specific cache file name to mergeAndDeleteCache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio195598_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping serviceTask lets a later connection start fresh.
			serviceTask = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;

	/**
	 * autoPlayPending asks for track 0 once a service and playlist exist; autoPlayTrack holds a
	 * specific index from the "AutoPlayTrack" intent extra, -1 meaning none.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Each tick flips currentTimeView between visible and invisible, so the time flashes while
	 * playback is paused. Every place that stops the blinker also forces the view visible so it is
	 * not left hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The item whose info is being fetched; non-null means a fetch is running, and
	 * onSaveInstanceState stores it so a recreated activity treats track info as active.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Fields shown by the track info dialog. They are filled by showTrackInfo or the
	 * TrackInfoCallback, read by onPrepareDialog, and saved and restored across recreation so the
	 * dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * A stream URL equal to this value skips the stream info fetch and shows the item with empty
	 * stream info. It is volatile and is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Each flag gates both adding its context menu entry in onCreateItemContextMenu and acting on
	 * it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * Next visibility the blinker applies; it toggles on every tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * background task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when the resource arrays call for a playlist built by the playlist manager; decides
	 * between asynchronous loading and a direct build, and whether onStop and onRestart save or
	 * reload.
	 */
	private boolean playlistExpandable;

	/**
	 * Format text for sharing/copying.
	 * @param item The audio item.
	 * @return The "listening to" text for the audio item.
	 */
	private String formatTrackText(AudioItem item)
	{
		// Starts empty, so a null item or an item with neither title nor uri still yields the
		// listening_to string with empty text.
		String text = "";

		if ( item != null ) {
			String title = item.title;

			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The details go in parentheses, comma-separated, in artist, album, year order
				// with missing parts skipped. Example: title "Song", artist "A", no album, year
				// "1999" gives "Song (A, 1999)".
				if ( hasArtist || hasAlbum || hasYear ) {
					title += " (";

					if ( hasArtist ) {
						title += artist;
						if ( hasAlbum )
							title += ", " + album;
						if ( hasYear )
							title += ", " + year;
					} else if ( hasAlbum ) {
						title += album;
						if ( hasYear )
							title += ", " + year;
					} else if ( hasYear ) {
						title += year;
					}

					title += ")";
				}

				text = item.hasShareableUri() ?
						(title.length() > 0 ? title + " " : title) + item.uri :
						title;
			} else {
				String url = item.uri;
				if ( url != null && url.length() > 0 )
					text = item.uri;
			}
		}

		// The text is always wrapped in the listening_to format, even when it is still empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog by back or touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to the service and the local playlist, which may be separate objects, then
	 * persists it. A null or empty message skips the toast, which the options menu uses; the
	 * repeat indicator passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		// Save repeat mode.

		SharedPreferences prefs = getPrefs();

		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null ) {
				// The enum name is stored so PLAYLIST_LOADED can restore it with
				// RepeatMode.valueOf; renaming a constant would make valueOf throw on previously
				// stored values.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Called when the activity is created or re-created.  Get the activity's state here.
	 *
	 * @param savedInstanceState The activity's previous state (from onSaveInstanceState()).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the three receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195598_activity_title);

		// Get the player bar view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The player bar is inflated from radio_controls into the music_controls stub; View.NO_ID
		// leaves the inflated root's own id in place.
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not yet found, and each sends clicks to onClick, which
		// dispatches by view id.
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);

		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		if ( stopButton == null )
			stopButton = (ImageButton) findViewById(R.id.stop);

		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the unset value -1 is replaced with the default station.
		if ( stationIndex == -1 )
			stationIndex = StationNames.getDefaultIndex(this);

		// True if the track info dialog is shown or being prepared.
		boolean trackInfoActive = false;

		// Restores dialog, title, progress and expandability state. A restored pendingTrackItem
		// counts as active track info even when the dialog was not yet showing.
		if ( savedInstanceState != null ) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrackItem != null )
				trackInfoActive = true;

			// Track info parameters

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTrackTitle(statusText);

			// Restoring these before the options menu is built lets onCreateOptionsMenu keep the
			// refresh item and resume its progress view.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not autoplay the
		// same track again.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Set up the main playlist.
		autoPlayPending = false;

		// When the playlist manager is idle, this activity starts its own work; otherwise the
		// running load or expand will report back through PlaylistManagerReceiver, and only the
		// progress view is shown again.
		if ( !Radio195598_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio195598_track_types, R.array.Radio195598_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Max age is 24 × 60 × 60 × 1000 = 86,400,000 ms normally, and 0 while track info
				// is shown or being fetched.
				loadPlaylist( (!showingTrackInfo && !trackInfoActive) ? 24L * 60L * 60L * 1000L : 0L );
			} else {
				// A non-expandable playlist is built here from the resource arrays with the saved
				// shuffle mode and repeat off, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio195598/radio_playlist_586937_236164_195598";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio195598_track_files,
						R.array.Radio195598_track_titles,
						R.array.Radio195598_track_descriptions,
						R.array.Radio195598_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// A recreated activity keeps the restored playlistExpandable and needRefreshAction; a
			// fresh one recomputes them.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio195598_track_types, R.array.Radio195598_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only an expand in progress shows the refresh progress; a plain load does not.
			if ( Radio195598_PlaylistManager.isExpanding(this) )
				showRefreshAction();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is stored in initialRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			initialRotation = display.getRotation();

		// -1 selects the toolbar theme's text color; onToolbarSwatchReady may recolor the controls
		// later.
		applyThemeColor(-1);
	}

	/**
	 * Called for Android to create the activity's options menu.  This should
	 * create the menu items that the user can select.
	 *
	 * @param menu The menu that's to be created.
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the icon enabled, share is pinned to the action bar with its icon; otherwise the
		// item is removed from the menu.
		if ( shareIconEnabled ) {
			// Set up the share action on the ActionBar.
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If showRefreshAction ran before
		// the menu existed, startProgressWhenReady is applied now that the item is available.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if ( startProgressWhenReady )
				showRefreshAction();
		} else {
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

	/**
	 * Set a new status message and show it as the track title.
	 *
	 * @param text The status message.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if ( trackTitleView != null )
			trackTitleView.setText(text);
	}

	/**
	 * Based on currently-playing, establish the state of play and pause buttons.
	 *
	 * @param isVolatile "True" if the audio service reports that it is playing.
	 */
	private void updatePlayPauseButtons(boolean isVolatile) {
		// Shows exactly one of play and pause: pause only when the service reports playing and is
		// playing this activity's playlist, play in every other case.
		boolean isPlaying = false;

		if ( isVolatile && isPlayingThisPlaylist() )
			isPlaying = true;

		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			if ( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if ( pauseButton != null ) {
			if ( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Execute an option selection from the options menu.
	 *
	 * @param item The selected menu item.
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// The three repeat items act only with a playlist loaded. The shuffle items leave handled
		// false, so the item is also passed to the parent class.
		switch ( item.getItemId() ) {
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// This entry always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the list state, then rebuilds the playlist through the manager with the progress
		// view shown.
		case R.id.refresh: {
				savePlaylistState();
				startPlaylistExpand();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Share text comes first from the service's now-playing text, unless empty or equal to
		// no_track, plus a shareable uri; without a current service track it comes from the local
		// playlist's current item; with neither, it names the station.
		case R.id.share: {
				String text = "";

				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String title = audioService.getNowPlayingText();

					if ( title != null && title.length() > 0 &&
							! title.equals(getString(R.string.no_track)) )
						text = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();

					if ( currentItem != null && currentItem.hasShareableUri() ) {
						if ( text.length() > 0 )
							text += " ";
						text += currentItem.uri;
					}
				} else if ( playlist != null ) {
					int index = playlist.getCurrentIndex();

					if ( index != -1 ) {
						text = formatTrackText(playlist.getCurrentItem());
					}
				}

				// Reached when the service has a track but no usable text or uri, or when the
				// playlist has no current index.
				if ( text.length() == 0 )
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
			}
			break;
		}

		// Unhandled items go to the parent class, and false is returned only when the parent also
		// declines them.
		if ( !handled ) {
			if ( !super.onOptionsItemSelected(item) )
				return false;
		}

		return true;
	}

	/**
	 * Perform operations that should be done when the activity is about to be paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position, playback state and current track in the activity's own
		// preferences; refreshPlaylistView reads the scroll position back.
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Perform operations that should be done when the activity is about to resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch and drops the pending item and service references
		// before the parent tears down.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called when the activity must be restored from a previously-frozen state.
	 *
	 * @param bundle Persistent data from which to restore the current state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Called when saving a retained instance object.
	 *
	 * @return The object retained by the parent class.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean canWriteSettings()
	{
		// Before API level 23 (M) no runtime check exists and true is returned; from M on,
		// Settings.System.canWrite decides.
		boolean canWrite = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Save important state that should be persisted over a shutdown/startup cycle.
	 *
	 * @param outState A Bundle object in which to place the state data.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is running; onCreate treats its presence as active track info.
		if ( pendingTrackItem != null )
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is shown; onCreate
		// defaults the key to 0 when it is missing.
		if ( showingTrackInfo ) {
			if ( trackInfoView != null ) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if ( view != null ) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Track info parameters

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries the player type so the service is configured even when the bind
		// creates it.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Binds the cache service whenever it is not connected; its connection callback sets the
		// cache file and merges the activity cache.
		if (!cacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while the activity is started; onStop unregisters and
		// nulls it, so the next onStart registers a fresh one.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes from whatever audioService currently holds; a new connection refreshes again
		// in onServiceConnected.
		refreshPlayerUi();
	}

	/**
	 * Save the playlist, unbind from the audio service and unregister the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if ( playlistExpandable && !Radio195598_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();

		if ( trackCacheTask != null ) {
			trackCacheTask.cancel(true);
			trackCacheTask = null;
		}

		// Both flags are cleared together so the guard in onStart allows a new bind on the next
		// start.
		if ( serviceBound ) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Ends the one-second progress loop that refreshPlayerUi posts on the time view.
		if ( currentTimeView != null )
			currentTimeView.removeCallbacks(progressRunnable);

		// Nulling these forces a fresh lookup after restart; refreshPlayerUi sets the title only
		// when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		// The time view is made visible so a stop during the invisible half of a blink does not
		// leave it hidden.
		if ( blinker != null ) {
			blinker.stop();
			if ( currentTimeView != null )
				currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	/**
	 * Called after onStop() when the current activity is being re-displayed
	 * to the user.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable playlist refreshes ads and checks the manager's stored status
		// to decide what to redo.
		if ( playlistExpandable ) {
			AdManager.refresh();

			// Check if we need to reload the playlist or start
			// expanding it again.

			PlaylistStatus playlistStatus = Radio195598_PlaylistManager.readStatus(this);

			// EXPANDED reruns the expansion and SAVED reloads with a 24-hour max age; any other
			// status does nothing.
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				startPlaylistExpand();
			} else if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist( 24L * 60L * 60L * 1000L );
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing these first lets the progress dialog's cancel handler and onSaveInstanceState
		// see the fetch as finished.
		trackInfoTask = null;
		pendingTrackItem = null;

		// May be called from a background task callback, so all dialog and field work is posted to
		// the main-thread handler.
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(MSG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// StreamInfo.empty() is compared by reference as the no-data marker. Real info
					// puts the song title under the item title after a blank line and fills the
					// stream block; otherwise only the item title is used.
					if ( info != null && info != StreamInfo.empty() ) {
						String delim = System.getProperty("line.separator");

						String descr = info.getSongTitle();
						if ( descr.length() > 0 )
							trackInfoTitle = item.title + delim + delim + descr;
						else
							trackInfoTitle = item.title;

						// Any non-zero status counts as online.
						int stringId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						// Five lines joined with the system line separator: status, current and
						// unique listeners, peak, maximum and bitrate.
						shoutcast = getString(stringId) + delim +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
								getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Streams carry no artist, album or year, so these are emptied and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MSG_SHOWING_TRACK_INFO);
				}
			});
		}
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null URL returns false, which sends the item to the empty-info path instead of a
		// fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			// One Toast is created lazily and reused, with its text replaced on each call.
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Color the player controls.
	 *
	 * @param color The color to use to draw the UI elements, or -1 to use the toolbar theme's color.
	 */
	private void applyThemeColor(int color)
	{
		// -1 resolves the toolbar theme's text color; if the theme attribute does not resolve (0),
		// the previous defaultTextColor stays. Any other value is used as given.
		if ( color == -1 ) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if ( themeId != 0 ) {
				defaultTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, themeId) );
				color = defaultTextColor;
			}
		} else {
			defaultTextColor = color;
		}

		// The accent color of the toolbar theme is taken when available, with defaultTextColor as
		// its fallback.
		toolbarTextColor = defaultTextColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if ( themeId != 0 ) {
			toolbarTextColor =
					ThemeUtils.getAccentColor( ThemeUtils.getThemedContext(this, themeId), defaultTextColor );
		}

		// The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
		// color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null )
			imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null )
			imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null )
			textView.setTextColor(defaultTextColor);

		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null )
			textView.setTextColor(defaultTextColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if ( imageView != null )
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * Update the current time when necessary.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Posted on the seek bar when one is held, otherwise on the time view. It reposts
			// itself every 1000 ms only while the service plays, so a pause or stop ends the loop
			// after one more tick.
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					// A position of -1 means no position is known; the time then reads "0:00".
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
                    }
					if ( audioService.isPlaying() )
						currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
    };

	/**
	 * Set the current playback time text.
	 *
	 * @param text The time text.
	 */
	private void setCurrentTimeText(String text) {
		// The time view is looked up lazily and cached for the blinker and progress loop.
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if ( currentTimeView != null )
			currentTimeView.setText(text);
	}

	/**
	 * Update the track title, the time and the play/pause buttons
	 * from the audio service when it plays this playlist.
	 */
	private void refreshPlayerUi() {
		// Acts only when the service is playing this activity's playlist, so a service busy with
		// another playlist does not overwrite this screen.
		if ( audioService != null && isPlayingThisPlaylist() ) {
			if ( audioService.hasCurrentTrack() ) {
				// The title is set only after trackTitleView was cleared by onStop or playTrack;
				// broadcasts handle later title changes.
				if ( trackTitleView == null )
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Callbacks are removed before posting so at most one progress loop runs at a
				// time.
				if ( audioService.isPlaying() && currentTimeView != null ) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Check if a file is in the file cache.
	 *
	 * @return "True" if the file is in the cache, "false" otherwise.
	 */
	private boolean isCachedFile(String filename) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// path from the cache service is checked on disk.
		boolean hasIt = false;

		if ( audioCacheService != null ) {
			if ( filename != null && filename.length() > 0 ) {
				String path = audioCacheService.getFilePath(filename);
				if ( (new File(path)).exists() )
					hasIt = true;
			}
		}

		return hasIt;
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the
	 * current track if the service plays the same playlist.
	 *
	 * @param newPlaylist The newly loaded playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Hands the new playlist to the service while keeping its current track. If the service
		// already plays a different playlist, nothing is handed over.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null ) {
				Playlist.prepare();

				// When the service holds exactly the local playlist, only the playback state is
				// copied; otherwise the current index has to be carried over.
				if ( !servicePlaylist.isIdentical((Object) playlist) ) {
					// A service playlist that is not the same playlist means the service belongs
					// elsewhere, so the method returns without touching it.
					if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
						return;

					// The service's index is trusted only if the service's item at that index is
					// its current item; otherwise the current item is searched in the new playlist
					// by item, then by uri. Example: service index 4 is stale, the item is found
					// at 7, so the new playlist's current index becomes 7.
					int index = servicePlaylist.getCurrentIndex();

					if ( index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();

						if ( item != null ) {
							index = newPlaylist.indexOf(item);
							if ( index == -1 )
								index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}

					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}

				// Copying the state lets the list show the same playing, paused or stopped marker
				// as the service.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached with no service playlist, or after the index and state have been carried
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Execute an option selection from the context menu.
	 *
	 * @param item The selected menu item.
	 * @return A boolean value to indicate whether the menu was properly processed or not.
	 * Unrecognized items are passed to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position set by menu.add, and the group id selects the
		// action; -1 goes to the parent class.
		int position = item.getItemId();

		if ( position == -1 )
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch ( groupId ) {
		case 1: {
				if ( !ringtoneMenuEnabled )
					break;

				// Setting a sound needs WRITE_SETTINGS first, then storage permission. Both steps
				// keep the request code and position in pendingRequestCode and
				// pendingTrackIndex.
				if ( canWriteSettings() )
					requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
				else
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
			}
			break;
		case 2: {
				if ( !notificationMenuEnabled )
					break;

				if ( canWriteSettings() )
					requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
				else
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
			}
			break;
		case 3: {
				if ( !alarmMenuEnabled )
					break;

				if ( canWriteSettings() )
					requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
				else
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
			}
			break;
		// Share works on the chosen row, not on the current track.
		case 4: {
				if ( !shareMenuEnabled )
					break;

				Intent intent = null;

				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);

					if ( audioItem != null ) {
						String text = formatTrackText(audioItem);

						if ( text.length() == 0 )
							text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if ( intent != null )
					startActivity(intent);
			}
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog starts the actual fetch.
		case 6: { // track info
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null ) {
						pendingTrackItem = audioItem;
						showDialog(MSG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
		// Download then autoplay, for downloadable non-live items only. The cache service gets a
		// PendingIntent that replays this track through AudioService, and a second one that
		// reloads the saved playlist for the service.
		case 11: {
				if ( playlist == null )
					break;

				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream() )
					break;

				// A fresh request code per download keeps separate PendingIntents from replacing
				// each other.
				int downloadId = IdGenerator.next();

				Playlist list = playlist;
				String autoPlayTrackTitle = audioItem.title;

				Intent playIntent =
						new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);

				playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

				if ( list != null )
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", list.id);

				playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
						Radio195598_PlaylistManager.getPrefix());

				if ( autoPlayTrackTitle != null && !autoPlayTrackTitle.isEmpty() )
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", autoPlayTrackTitle);

				// The load intent lets the service rebuild this playlist from the saved JSON file.
				Intent loadPlaylistIntent =
						Radio195598_PlaylistManager.createLoadIntent(this, "Radio195598_playlist.json");

				playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

				// The play PendingIntent uses the download's request code.
				PendingIntent autoPlayIntent =
						PendingIntent.getService(this, downloadId, playIntent, 0);

				if ( autoPlayIntent != null ) {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// the service with the same uri and autoplay intent.
					if ( audioCacheService != null ) {
						audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
						intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Queues a download without autoplay, again only for downloadable non-live items.
		case 12: {
				if ( playlist == null )
					break;

				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream() )
					break;

				if ( audioCacheService != null ) {
					audioCacheService.enqueueDownload(audioItem.uri);
				} else {
					Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		// Cancelling needs a bound cache service; there is no intent fallback.
		case 13: {
				if ( playlist == null || audioCacheService == null )
					break;

				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem == null )
					break;

				audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		// Both groups play the chosen position.
		case 14:
		case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Pause, and stop in group 17, act only when the service plays this playlist and the
		// position is its current track.
		case 16: {
				if ( audioService == null || playlist == null )
					break;

				boolean same = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( !same || !playlist.isCurrentIndex(position) )
					break;

				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
			break;
		case 17: {
				if ( audioService == null || playlist == null )
					break;

				boolean same = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( !same || !playlist.isCurrentIndex(position) )
					break;

				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
			break;
		// Resets the saved progress. For the current track, playback stops first; for other
		// tracks, only the stored progress is zeroed, and only with a bound cache service. The
		// list is redrawn when something changed.
		case 18: {
				if ( audioService == null || playlist == null )
					break;

				boolean same = playlist.isSamePlaylist( audioService.getPlaylist() );
				boolean current = same && playlist.isCurrentIndex(position);
				boolean update = false;

				if ( current ) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					audioService.stopPlayback();

					// Clear the saved position.
					if ( audioCacheService != null )
						audioCacheService.setProgress( playlist.getUri(position), 0 );

					update = true;
				} else {
					if ( audioCacheService != null ) {
						// Clear the saved position.
						audioCacheService.setProgress( playlist.getUri(position), 0 );
						update = true;
					}
				}

				if ( update ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// A missing item returns true at once. Deletion goes directly to a bound cache service, or
		// otherwise through a DELETE intent.
		case 19: {
				if ( playlist == null )
					break;

				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem == null )
					return true;

				if ( audioCacheService != null ) {
					audioCacheService.deleteCachedFile(audioItem.uri);
				} else {
					Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Called to set up the selected dialog before it is shown.
	 *
	 * @param id     The identifier of the dialog.
	 * @param dialog A Dialog object for the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// With managed dialogs, this runs on every showDialog call, after the first creation, so
		// both track info dialogs are refilled and any fetch is started here.
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
		// Filled only while showingTrackInfo is set and the view from onCreateDialog exists.
		case MSG_SHOWING_TRACK_INFO: { // track info
				if ( !showingTrackInfo )
					break;

				if ( trackInfoView == null )
					break;

				// Set the dialog's title.
				String title = null;
				// An empty title falls back to track_has_no_title.
				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					title = trackInfoTitle;
				else
					title = getString(R.string.track_has_no_title);

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if ( textView != null )
					textView.setText(title);

				// Artist, album, year, stream and description each show heading, divider and text
				// together when the field is non-empty, and hide all three otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout; trackInfoScrollY is 0 for
						// new info, or the value restored after recreation.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if ( scroll != null ) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if ( heading != null )
						heading.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
			}
			break;
		// Starts the fetch for pendingTrackItem; the result later replaces this progress dialog
		// with the info dialog.
		case MSG_GETTING_TRACK_INFO: { // track info
				final AudioItem item = pendingTrackItem;
				// No item, for example after recreation without one, removes the progress dialog
				// on a later main-thread turn.
				if ( item == null ) {
					if ( handler != null ) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(MSG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				// Live streams get stream statistics unless their URL equals lastBadHtml, in which
				// case the empty marker is shown at once.
				if ( item.type.isLiveStream() ) {
					if ( isDifferentFromLastBad(item.uri) ) {
						pendingTrackItem = item;

						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo trackInfo) {
								showTrackInfo( item, trackInfo );
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo( item, StreamInfo.empty() );
					}
				} else {
					// Files get tag info; when no info is found (null), the playlist item's own
					// title, artist, album and year are shown.
					pendingTrackItem = item;

					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;

							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(MSG_GETTING_TRACK_INFO);

										final boolean found = info != null;

										trackInfoTitle = found ? info.title : item.title;
										trackInfoArtist = found ? info.artist : item.artist;
										trackInfoAlbum = found ? info.album : item.album;
										trackInfoYear = found ? info.year : item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(MSG_SHOWING_TRACK_INFO);
									}
								});
							}
						}
					};

					// Assets are opened with the playlist folder as prefix. Example: folder
					// "music" and uri "song.mp3" open "music/song.mp3"; a null or empty folder
					// uses the uri alone.
					if ( item.isAsset() ) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoTask = infoTask;

						try {
							String path = item.uri;

							String folder = ( playlist != null ) ? playlist.folder : null;
							if ( folder != null && !"".equals(folder) ) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor fd = getAssets().openFd(path);
							infoTask.execute(fd);
						} catch ( IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(MSG_GETTING_TRACK_INFO);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						// Remote tracks are read from their uri.
						RemoteInfoTask infoTask = new RemoteInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called to create a dialog to be shown.
	 *
	 * @param id The ID of the dialog to be created.
	 * @return Returns the created Dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch ( id ) {
		// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
		// request creates and prepares a new one.
		case MSG_GETTING_TRACK_INFO: { // track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio195598.this.removeDialog(MSG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		// Each created info dialog gets a freshly inflated view that onPrepareDialog fills. OK and
		// cancel clear showingTrackInfo so recreation does not bring the dialog back.
		case MSG_SHOWING_TRACK_INFO: { // track info
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Start an audio player based on the specified playlist item.
	 *
	 * @param position The playlist position.
	 */
	private void playTrack(int position) {
		// The local index is set before the service gets the playlist, so the PLAY intent and the
		// playlist agree on the track.
		if ( playlist != null )
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
		PlaylistAdapter adapter = baseAdapter != null ? (PlaylistAdapter) baseAdapter : null;

		// The item is taken from the adapter; without an adapter or service only the local index
		// changes.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if ( item != null ) { // play
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);

				startService(intent);

				// Cleared so refreshPlayerUi rereads the now-playing title.
				trackTitleView = null;

				// An unbound service is bound with the same intent and refreshes in
				// onServiceConnected; a bound one refreshes now.
				if ( !serviceBound ) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

    @Override
    public void onClick(View view) {
		if ( view == null )
			return;

		int id = view.getId();
		Intent intent;

        // Play starts the playlist's current index, or 0 without a playlist.
        if ( id == R.id.play ) { // play
            if ( audioService == null )
                return;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if ( id == R.id.pause ) { // pause
			if ( audioService == null )
				return;

			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

			startService(intent);
		} else if ( id == R.id.stop ) {
			if ( audioService == null )
				return;

			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(intent);
		} else if ( id == R.id.prev ) {
			if ( isPlayingThisPlaylist() ) {
				intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if ( playlist == null )
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingThisPlaylist() ) {
				intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if ( playlist == null )
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		} else if ( id == R.id.indicator_shuffle ) {
			// The indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if ( id == R.id.indicator_repeat ) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, toasting each new mode.
			Playlist.RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch ( repeatMode ) {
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

	/**
	 * Start the refresh progress view in the ActionBar, or remember
	 * to start it once the menu item is available.
	 */
	private void showRefreshAction() {
		// Without the menu item, the request is kept in startProgressWhenReady, which
		// onCreateOptionsMenu applies and onSaveInstanceState preserves.
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any deferred start.
	 */
	private void hideRefreshAction() {
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * A fixed private preferences file for shuffle and repeat modes, separate from getPreferences,
	 * which savePlaylistState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins; without one the mode comes from the local playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = ( prefs != null ) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws on a stored name that no ShuffleMode constant has.
		Playlist.ShuffleMode mode = ( savedMode != null ) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Set shuffle mode for the playlist and the player.
	 * @param shuffleMode The playlist shuffle mode.
	 * @param message The message to show when changed.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Updates the local playlist and the service's, which may be the same object, then
		// persists the name for getPlaylistMode.
		if ( playlist != null )
			playlist.shuffleMode = shuffleMode;

		Playlist list = audioService != null ? audioService.getPlaylist() : null;

		if ( list != null )
			list.shuffleMode = shuffleMode;

		// Save shuffle mode.

		SharedPreferences prefs = getPrefs();

		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Save the list position, the player state and the current track.
	 */
	private void savePlaylistState() {
		// Runs only after onCreate has set the layout manager. No fully visible row gives -1,
		// stored as 0.
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == -1 )
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", index);

					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisList = false;

		if ( audioService != null && playlist != null ) {
			playingThisList = playlist.isSamePlaylist( audioService.getPlaylist() );
		}

		return playingThisList;
	}

	private int initialRotation = -1;

	/**
	 * Populate the context menu for a playlist item.
	 *
	 * @param menu     The menu being created.
	 * @param position The position of the audio item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions get no menu. The item id of every entry is the position, which
		// onContextItemSelected reads back.
		if ( playlist == null || !playlist.isValidIndex(position) )
			return;

		AudioItem item = playlist.getItem(position);
		if ( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
		if ( ringtoneMenuEnabled && hasTelephony() )
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if ( notificationMenuEnabled )
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if ( alarmMenuEnabled )
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if ( shareMenuEnabled )
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Callback on Activity.requestPermissions().
	 *
	 * @param requestCode The integer request code originally supplied to requestPermissions(),
	 *                    allowing to identify the results.
	 * @param permissions The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions, either
	 * PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
		case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
				// pendingTrackIndex holds the playlist position stored by
				// requestRingtonePermission. Any result clears both pending values.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ask the user to grant the WRITE_SETTINGS permission we need
	 * to set an item through the ringtone manager.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		// Stored before the dialog so onActivityResult can continue the same request after the
		// settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// OK: send the user to the settings.

				if ( which == DialogInterface.BUTTON_POSITIVE ) {
					// OK opens the write-settings screen for this package; the result returns to
					// onActivityResult with request code 50. Any other button, or cancelling,
					// clears the pending values.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
					intent.setData(uri);

					startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Called when the write settings screen returns.
	 *
	 * @param requestCode The integer request code originally supplied to startActivityForResult().
	 * @param resultCode The result code returned by the activity.
	 * @param data The result data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's result code is not used; permission is checked again instead.
		// Granted with values pending continues to the storage permission; otherwise the pending
		// values are cleared.
		if ( requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Try to get the external storage permission we need to set
	 * an audio item as a ringtone or sound.
	 *
	 * @param requestCode The code indicating the type of the request.
	 * @param index The playlist index of the audio item.
	 */
    private void requestRingtonePermission(int requestCode, int index) {
        // Stored again so onRequestPermissionsResult knows which item and sound type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Without storage permission, either a rationale dialog or the system prompt follows; the
        // outcome arrives in onRequestPermissionsResult with the same request code.
        if ( ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode, which holds this call's requestCode unless
                            // cleared in between.
                            ActivityCompat.requestPermissions(Radio195598.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
			// Permission has already been granted
			switch ( requestCode ) {
			// With permission already granted, the sound is set immediately and nothing is left
			// pending.
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
    }

	/**
	 * Set the specified item as the specified ringtone or sound.
	 *
	 * @param index The playlist index of the audio item.
	 * @param type One of the constants defined in: android.media.RingtoneManager.
	 */
	private void setAsRingtoneOrSound(int index, int type) {
		// Needs mounted external storage, a valid index and a non-live item; a ringtone also needs
		// telephony. Each failure shows a toast, and success starts SetRingtoneService with the
		// item, its folder and the sound type.
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) { // We can read and write the external storage.
			if ( playlist != null ) {
				AudioItem item;

				if ( playlist.isValidIndex(index) )
					item = playlist.getItem(index);
				else
					item = null;

				if ( item != null ) {
					// Live streams cannot be set; the toast names the chosen sound type.
					if ( item.type.isLiveStream() ) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));

						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// We can neither read nor write the external storage.
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));

			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Called when a list item is selected. Plays the selected track.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if ( position < 0 )
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Build an event name for analytics.
     *
     * @return An event name.
     */
    private static String getEventName() {
        // Lowercasing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Checks the cache state of the playlist items in the background.
	 */
	final class TrackCacheTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected final Object doInBackground(Object[] unused)
		{
			// Reconciles the cache records with the files on disk and with what the service is
			// playing. The returned flag tells onPostExecute whether the list needs a redraw.
			boolean changed = false;

			if ( playlist != null && audioCacheService != null ) {
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				// With a service, the current item is the service's item when it plays this
				// playlist, and AudioItem.empty() otherwise, so no row is treated as playing.
				if ( audioService != null ) {
					boolean current = playlist.isSamePlaylist( audioService.getPlaylist() );
					AudioItem item = current ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for ( int i = 0; i < count; ++i ) {
						if ( isCancelled() )
							break;

						AudioItem playlistItem = playlist.getItem(i);
						if ( playlistItem == null )
							continue;

						String name = playlistItem.uri;
						boolean currentItem = playlistItem.isSameAs(item);
						if ( audioCacheService.hasItem(name) ) {
							CacheItem cacheItem = audioCacheService.getCacheItem(name);

							// A downloaded entry whose file is gone is marked not downloaded.
							if ( cacheItem.downloaded ) {
								boolean cachedFile = false;

								if ( isCachedFile(cacheItem.fileName) )
									cachedFile = true;

								if ( !cachedFile ) {
									audioCacheService.setDownloaded(name, false);
									changed = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								boolean cachedFile = false;

								if ( isCachedFile(cacheItem.fileName) )
									cachedFile = true;

								if ( cachedFile )
									audioCacheService.setDownloaded(name, true);
								else
									audioCacheService.setStatus(name, CacheItem.CacheState.NONE);

								changed = true;
							}

							// The state was read before the updates above, so these checks see the
							// earlier value.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are handed to the download queue again when the network
							// allows downloads.
							if ( downloadEnabled && state == CacheItem.CacheState.QUEUED ) {
								if ( playlistItem.isDownloadable() && !playlistItem.type.isLiveStream() )
									audioCacheService.enqueueDownload(playlistItem.uri);
							} else if ( state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING ) {
								// A PLAYING or STREAMING mark on any row that is not the service's
								// current track becomes STOPPED.
								if ( !current || !currentItem ) {
									audioCacheService.setStatus(name, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current row mirrors it: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if ( current && currentItem ) {
							if ( audioService.isPlaying() ) {
								if ( audioService.isStreaming() )
									audioCacheService.setStatus(name, CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setStatus(name, CacheItem.CacheState.PLAYING);
								changed = true;
							} else if ( audioService.isPaused() ) {
								audioCacheService.setStatus(name, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only cached files are checked against their records;
					// playing states are left as they are.
					int count = playlist.size();

					for ( int i = 0; i < count; ++i ) {
						if ( isCancelled() )
							break;

						AudioItem item = playlist.getItem(i);
						if ( item == null )
							continue;

						String name = item.uri;
						if ( audioCacheService.hasItem(name) ) {
							CacheItem cacheItem = audioCacheService.getCacheItem(name);

							if ( cacheItem.downloaded ) {
								boolean cachedFile = false;

								if ( isCachedFile(cacheItem.fileName) )
									cachedFile = true;

								if ( cachedFile )
									continue;

								audioCacheService.setDownloaded(name, false);
							} else {
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue;

								boolean cachedFile = false;

								if ( isCachedFile(cacheItem.fileName) )
									cachedFile = true;

								if ( cachedFile )
									audioCacheService.setDownloaded(name, true);
								else
									audioCacheService.setStatus(name, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			} else if ( playlist != null ) {
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and some record changed.
			Boolean changed = (Boolean) result;
			if ( !isCancelled() ) {
				if ( changed && recyclerView != null ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Get a playlist from the playlist manager. The playlist must have
	 * previously been saved.
	 * @param count The number of milliseconds after which the saved
	 * playlist is out of date. Typically this is 24 hours or zero.
	 */
	private void loadPlaylist(long count) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
		// expansion.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.action.LOAD",
				null, this, Radio195598_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195598_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", count);
		startService(intent);
	}

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Start expanding the playlist resources through the playlist manager.
	 */
	private void startPlaylistExpand() {
		// Builds the expander playlist, stores it in the manager, then sends the resource array
		// ids for the manager to fill it in.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio195598_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio195598/radio_playlist_586937_236164_195598";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Stored before startService, so the manager has the playlist when it handles EXPAND.
		Radio195598_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195598_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195598_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195598_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195598_track_types);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195598_playlist.json");
		// The manager saves to the JSON file after expanding, so PLAYLIST_EXPANDED does not save
		// again.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * The adapter is created once, then only given new playlists. The list scrolls to the position
	 * savePlaylistState stored.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195598));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(index);
		}

		if ( playlist != null && audioService != null ) {
			// Autoplay runs only when the service is stopped, or paused on another playlist, so a
			// paused track of this playlist is not restarted. autoPlayTrack is cleared even when
			// nothing was played.
			if ( autoPlayTrack >= 0 ) {
				boolean current = playlist.isSamePlaylist( audioService.getPlaylist() );

				if ( audioService.isStopped() ||
						( audioService.isPaused() && !current ) ) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if ( autoPlayPending ) {
				boolean current = playlist.isSamePlaylist( audioService.getPlaylist() );

				if ( audioService.isStopped() ||
						( audioService.isPaused() && !current ) ) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; a phone type of NONE does not.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ( manager == null )
			result = true;
		else if ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			result = true;
		return result;
	}

	private MenuItem refreshMenuItem;

	/**
	 * Updates the player bar from AudioService broadcasts registered in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for another playlist, or arriving with no service, are ignored.
			String action = intent.getAction();

			// Only respond to events meant for the currently loaded playlist
			if ( !isPlayingThisPlaylist() )
				return;

			// The state extra is turned into a PlaybackState; after the switch, the list is
			// redrawn so row markers follow the new state.
			if ( "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action) ) {
				String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch ( state ) {
				// Preparing shows the new title and the pause button, stops blinking and zeroes
				// the progress.
				case Preparing: {
					if ( audioService != null )
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					if ( blinker != null && currentTimeView != null ) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ( seekBar != null )
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
					break;
				// Stopped zeroes progress, shows play and stops blinking. The title is cleared
				// unless it shows no_track.
				case Stopped:
				{
					if ( seekBar == null )
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if ( seekBar != null )
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if ( blinker != null && currentTimeView != null ) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						setTrackTitle("");
				}
				break;
				// Playing refreshes title and time and restarts the progress loop through
				// refreshPlayerUi.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);

					if ( blinker != null && currentTimeView != null ) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows play and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);

					if ( blinker != null )
						blinker.start();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();

				return;
			}

			// The seek position defaults to 0 when the extra is missing.
			if ( "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}

			// An empty text shows no_track. While the service is stopped, any other text blanks
			// the title unless the title already shows no_track.
			if ( "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = getString(R.string.no_track);
				else if ( audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)) )
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
				return;
			}

			if ( "com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) ) {
				return;
			}

			// Errors replace the title; a missing message leaves it unchanged.
			if ( "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

				if ( errorMessage != null )
					setTrackTitle(errorMessage);

				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// We handle two broadcasts: Ringtone set and error.
			String action = intent.getAction();
			if ( "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Handles results from the playlist manager started by loadPlaylist, startPlaylistExpand and
	 * savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before the swap: the service counts as current if it has no playlist or
				// holds the same playlist as the old local one.
				boolean current = audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist) );
				// A loaded playlist starts with the saved repeat mode (off when none is saved) and
				// the shuffle mode from getPlaylistMode.
				SharedPreferences prefs = getPrefs();
				// Repeat mode comes from the saved preference, or OFF when none is saved.
				String savedRepeatMode = ( prefs != null ) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = ( savedRepeatMode != null ) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio195598_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist may already give the playlist to the service; the current check
					// below hands it over again for a service that had none.
					syncPlaylist(playlist);

					refreshPlaylistView();

					// The loaded playlist, now carrying these modes, is written back through the
					// manager.
					savePlaylist();

					if ( current ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerUi();

					// A paused service on this playlist makes the time blink, as after a
					// connection.
					if ( ( audioService != null && isPlayingThisPlaylist() ) &&
							( audioService.getState() == AudioService.PlaybackState.Paused ) )
					{
						if ( blinker != null )
							blinker.start();
					}
				}
			} else if ( "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Start the expand process so the audio item resources
				// can be turned into the first playlist.

				startPlaylistExpand();
			} else if ( "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same current check as for a loaded playlist; an expanded playlist always starts
				// with repeat OFF.
				boolean current = audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio195598_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshPlaylistView();

					if ( current ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The expansion finished, so the progress view started by startPlaylistExpand is
				// hidden.
				hideRefreshAction();
			} else if ( "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.broadcast.ERROR".equals(action) ) {
				PlaylistStatus playlistStatus;
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING hides the progress; saving and loading errors change
				// nothing here.
				if ( status != null ) {
					playlistStatus = PlaylistStatus.valueOf(status);

					switch ( playlistStatus ) {
					case ERROR_EXPANDING:
						hideRefreshAction();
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

	/**
	 * Called when the activity is about to be destroyed by hitting the Back key.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Save the currently-loaded playlist through the playlist manager.
	 */
	private void savePlaylist() {
		// Sends SAVE for the current playlist to the same JSON file that loadPlaylist reads.
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195598.PlaylistManager.action.SAVE",
				null, this, Radio195598_PlaylistManager.class);

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195598_playlist.json");

		// Stored before startService, so the manager finds the playlist when it handles SAVE.
		Radio195598_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Request codes for the ringtone chain; 1 to 3 also serve as permission request codes, and 50
	 * identifies the write-settings screen in onActivityResult.
	 */
	static final private int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	static final private int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final private int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	static final private int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final private int MSG_SHOWING_TRACK_INFO = 2;
	static final private int MSG_GETTING_TRACK_INFO = 3;

	/**
	 * Called to initialize UI elements based on the toolbar icon's dominant swatch.
	 *
	 * @param primaryColor  The primary color of the toolbar icon.
	 * @param secondaryColor The secondary (contrast) color of the toolbar icon.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// -1 keeps the current bar background. The secondary color goes to applyThemeColor, where
		// -1 falls back to the theme color.
		if ( primaryColor != -1 ) {
			toolbarColor = primaryColor;

			// Set the audio controls bg color to match the toolbar's.

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( linearLayout != null )
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(secondaryColor);
	}

	/**
	 * Get the activity title that we use for analytics.
	 *
	 * @return The activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195598_activity_title);
	}

	/**
	 * Get the activity type for analytics purposes.
	 *
	 * @return The activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    /**
     * Get whether or not this activity should handle
     * the UI color of the window.
     *
     * @return "True" if the color should be handled,
     * "false" if not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * @return An array with the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Get whether or not this is a detail activity.
	 *
	 * @return "True" if this is a detail activity, "false" if not.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Set the content view based on our current context.
     */
    @Override
    protected void setContentView() {
        // The audio_main layout supplies the music_controls stub, the recycler and the content ad
        // container that onCreate looks up.
        int layoutId = R.layout.audio_main;

        setContentView(layoutId);
    }

    /**
     * Return whether the parent activity is available to fulfill back navigation.
     *
     * @return True if the parent activity is reachable, false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // The static checker is shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Maps a RingtoneManager type to its display string for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int builtText;
		switch ( ringtoneType ) {
		case RingtoneManager.TYPE_RINGTONE:
			builtText = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			builtText = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
 			builtText = R.string.alarm_sound;
			break;
		default:
			// Unknown types throw; the callers shown pass only the three constants above.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(builtText);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
