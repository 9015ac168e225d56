/*
 * An Android screen for one radio playlist that drives playback through a bound audio service and
 * tracks per-item download state through a bound cache service. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist and undoes the bindings
 * and registrations. The playlist is either built at once from resource arrays in onCreate or
 * delivered later by the playlist manager service, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts replace the playlist field, pass it to the audio service and rebind the list adapter.
 * Playback commands go to the audio service as started intents, and its state broadcasts drive the
 * title, time text, seek bar, play and pause buttons, and a blinking time display while paused.
 * Context menu entries lead into ringtone permission flows, sharing, downloads and a two-dialog
 * track info lookup.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, so row taps and long presses come back here as playlist
 * indexes through onItemClick and onCreateItemContextMenu.
 */
public class Radio195616 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean logEnabled = true;

	// Context menu group IDs
	private static final int ctxRingtone = 1;
	private static final int ctxNotificationSound = 2;
	private static final int ctxAlarmSound = 3;
	private static final int ctxShare = 4;
	/**
	 * Groups 1 to 6 are the ones onCreateItemContextMenu adds; in each entry the item ID is the
	 * playlist index, which onContextItemSelected reads back with getItemId, and the group ID
	 * picks the action.
	 */
	private static final int ctxTrackInfo = 6;
	/**
	 * Groups 11 to 19 are handled by the inner switch of onContextItemSelected, which falls
	 * through to the superclass for any group it does not list.
	 */
	private static final int ctxDownloadAndPlay = 11;
	private static final int ctxDownload = 12;
	private static final int ctxCancelDownload = 13;
	private static final int ctxPlayOnline = 14;
	private static final int ctxPlayOffline = 15;
	private static final int ctxPause = 16;
	private static final int ctxStop = 17;
	private static final int ctxReset = 18;
	private static final int ctxDeleteFile = 19;

	/**
	 * Storage write permission that setRingtoneWithPermission checks before a track is handed to
	 * the ringtone service.
	 */
	private static final String permissionForDownloads = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and replays
	 * the pending ringtone request when access was granted.
	 */
	private static final int setRingtoneActivityRequest = 50;

	/**
	 * IDs for the showDialog API. Showing ID 3 (the progress dialog) makes onPrepareDialog start
	 * the info lookup, and the lookup result then replaces it with ID 2, the info dialog.
	 */
	private static final int dialogIdTrackInfo = 2;
	private static final int dialogIdGettingTrackInfo = 3;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Primary swatch color, painted on the music controls background by onToolbarSwatchReady; -1
	 * from the swatch leaves it unchanged.
	 */
	private int toolbarColor;

	/**
	 * -1 until onCreate reads the default station index.
	 */
	int stationIndex = -1;
	/**
	 * Last text given to setTrackTitle; the stop and now-playing handlers compare it with the
	 * no-track string, and it is saved in the bundle and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * Pending ringtone request kept across the permission dialogs and system screens: the type (1
	 * ringtone, 2 notification, 3 alarm) and the playlist index. Both are -1 when nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast(String), so a new message changes the text of the same
	 * toast instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * ARGB color that tints the play, pause and stop icons and the title and time texts;
	 * applyToolbarColor replaces it, and secondaryColor is then derived from it.
	 */
	private int currentToolbarColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so the audio service is not bound twice, and onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches read by onCreateItemContextMenu and onContextItemSelected; an entry is
	 * shown and acted on only while its flag is true. shareMenuEnabled instead decides whether the
	 * toolbar share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the paused blink: each tick shows the time view when this is true and hides it when
	 * false, then flips it.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the activity, so posted work such as showing the info dialog runs on the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch. It is consumed once and reset to
	 * -1 by whichever of onServiceConnected or setupRecyclerAdapter first sees both a playlist and
	 * the service.
	 */
	private int autoPlayTrackIndex = -1;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheLoader cacheClient;
	private PlaylistCacheSyncTask loadTask;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState, restored
	 * from the bundle, and applied again by a posted scrollTo in onPrepareDialog; a fresh dialog
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog. fillTrackInfo writes them, onPrepareDialog hides each empty
	 * section, and all of them travel through the instance state bundle so a dialog restored by
	 * the system can be redrawn.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item and task of a running info lookup. Both are cleared when the result is shown, when the
	 * progress dialog is cancelled, when an asset cannot be opened, and in onDestroy; the item is
	 * also saved in the bundle.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * A live-stream URL equal to this value gets an info dialog without a network lookup; the
	 * value is carried across recreation in the bundle.
	 */
	volatile String lastBadResponse;

	/**
	 * Chooses between the two ways of getting a playlist: true means the manager service loads or
	 * expands it, false means onCreate builds it directly. It also decides whether onStop saves
	 * the playlist and onRestart refreshes it.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaylistRefresh;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the options-menu refresh action, null before the menu exists or when the menu
	 * dropped it. showRefreshProgress records a spinner requested before the menu existed, and
	 * needRefresh decides whether the refresh action stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean showRefreshProgress;
	private boolean needRefresh;

	// Restore from savedInstancesState
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be the same object as the service's playlist after
	 * onServiceConnected or a broadcast reconciles them, so changes to its index or modes can
	 * reach playback.
	 */
	private Playlist playlist;
	private AudioService audioService;

	/**
	 * View references looked up lazily with findViewById. onStop clears the title view and seek
	 * bar so the next lookup finds the current layout's views.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Runs when the audio service binding completes: stores the service, updates the UI from it,
	 * then reconciles playlists so that one already held by the service wins over the activity's
	 * copy when both are the same playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder carries a reference to the service; the null checks on audioService below
			// also cover the case where that reference yields nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Paused playback of this playlist found at connect time gets the blinking time
			// display, the same as a Paused state broadcast would give.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// The service may already have a playlist from before
				Playlist original = audioService.getPlaylist();
				// A missing or empty service playlist counts as none, so the activity's playlist
				// is installed in the else branch. A different non-empty playlist in the service
				// is left untouched.
				if (original != null && original.size() != 0)
				{
					// Use the original playlist instead of the new one
					if (playlist.isSamePlaylist(original))
					{
						// Keeping the service's own instance keeps its current index and playback
						// state; the adapter is switched to it so the rows match what is playing.
						playlist = original;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(original);
						}
					}
				}
				else
				{
					// Just use the new playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A launch auto-play index takes priority and is consumed once; the return skips
				// the track-0 autoplay of the pending refresh below.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingPlaylistRefresh = false;
					return;
				}

				if (pendingPlaylistRefresh)
				{
					playTrack(0); // Auto play the first track
					pendingPlaylistRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is given the shared cache file name, then mergeAndDeleteCache
	 * is called with this activity's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio195616_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Losing the connection also drops cacheClient; cacheService keeps its last value, so
			// later code still checks cacheBound or null where it matters.
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Each tick toggles the time view between visible and invisible to show a paused state;
	 * stopBlinking stops the ticker and forces the view back to visible.
	 */
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				int newVisibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(newVisibility);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position and shows it on the seek bar, when the layout has one, and as
	 * time text. A position of -1 shows 0:00. It reschedules itself one second later only while
	 * the service reports playing, so the chain ends by itself after a pause or stop.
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
					int playbackPosition = audioService.getPosition();
					if (playbackPosition != -1)
					{
						seekBar.setProgress(playbackPosition);
						setTimeText(TimeFormatter.format(playbackPosition));
					}
					else
					{
						seekBar.setProgress(playbackPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Rescheduling happens only inside the isPlaying check; refreshPlaybackUi
						// starts a new chain when playback resumes.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int playbackPosition = audioService.getPosition();
					if (playbackPosition != -1)
					{
						setTimeText(TimeFormatter.format(playbackPosition));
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
		}
	};

	/**
	 * Handles playback broadcasts from the audio service and updates title, time, seek bar,
	 * buttons and blinking from them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// playback started from another screen does not change this one.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw, so the service must send
				// one of the PlaybackState names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText()); // Used for streams before it gets the first metadata
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}

					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop the title is blanked unless it shows the no-track string, so
						// that placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// Update the current state
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					}

					default:
					{
						break;
					}
				}

				// Rows are redrawn after every state change so the list can show the current
				// item's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is optional in the layout; without it only the time text follows
				// the position.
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
				// Stream
				String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text that arrives while
				// stopped is blanked, unless the title is null or already shows the no-track
				// string; then the new text replaces the placeholder.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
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
	 * Reacts to the playlist manager service. A loaded or expanded playlist replaces the field and
	 * is pushed to the adapter and, when appropriate, to the audio service; a failed load falls
	 * back to expanding from resources; an expansion error or result only stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist, before the field is replaced: true when a
				// service is bound and has no playlist or holds the same one, so another
				// playlist's playback is not displaced.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
				SharedPreferences prefs = getPlaylistPreferences();
				// Repeat mode comes from the saved REPEAT_MODE name, OFF when none is saved;
				// shuffle mode comes from getPlaybackMode. The EXPANDED branch below always uses
				// OFF for repeat instead.
				String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist newList = Radio195616_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after the field is replaced, so transferPlaylistState compares the
					// service's list against the new one and carries the current track and
					// playback state over when they match.
					transferPlaylistState(playlist);

					setupRecyclerAdapter();

					// Auto-save new playlist
					savePlaylist();

					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that found no saved playlist falls back to expanding from resource
				// arrays; the EXPANDED broadcast then installs the result.
				expandPlaylist();
			}
			else if ("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
				// Unlike the LOADED branch, repeat mode is not read from preferences here, so an
				// expanded playlist always starts with repeat off.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist newList = Radio195616_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylistState(playlist);

					setupRecyclerAdapter();

					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the spinner that expandPlaylist started, also when the manager returned no
				// playlist.
				stopRefreshAction();
			}
			else if ("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name the enum lacks; saving and loading errors
					// are accepted without any visible change.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAction();
							break;
						}
						default:
						{
							break;
						}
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
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing
			}
			else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the service is playing. It returns whether any record changed so that
	 * onPostExecute redraws the list only then. owner must be set before execute, since every step
	 * reads through it.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Radio195616 owner;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// Gates only the restart of queued downloads; the file checks and playing-state
				// updates run regardless of the network.
				boolean isMobileAllowed = NetworkState.isDownloadAllowed();

				if (owner.audioService != null)
				{
					final boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used as the
					// playing item, and since isPlayingPlaylist is false no row is marked as
					// playing below.
					final AudioItem playingItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = owner.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++)
					{
						AudioItem plItem = owner.playlist.getItem(i);
						if (plItem != null)
						{
							String fromUri = plItem.uri;
							final boolean isPlayingItem = plItem.isSameAs(playingItem);
							if (owner.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded)
								{
									// A kept file loses the flag when its file is gone.
									if (!owner.isCachedFileExisting(cacheItem.fileName))
									{
										owner.cacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download is kept for later only with its file
									// present; otherwise its state goes back to NONE. Either way
									// the list counts as changed.
									if (owner.isCachedFileExisting(cacheItem.fileName))
									{
										owner.cacheService.setDownloaded(fromUri, true); // Keep file cached for later
									}
									else
									{
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued records are started only when downloading is allowed on
								// the current network, and only for downloadable items that are
								// not live streams.
								if (isMobileAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (plItem.isDownloadable() && !plItem.type.isLiveStream())
									{
										// Wasn't started before, do it now
										owner.cacheService.enqueueDownload(plItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A record left marked as playing or streaming is set to
									// STOPPED unless it is the item the service is playing from
									// this playlist.
									if (!isPlayingPlaylist || !isPlayingItem)
									{
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The playing item's record follows the live service state: STREAMING
							// or PLAYING while playing, PAUSED while paused. This runs even when
							// the item has no cache record; any other service state leaves the
							// record as it is.
							if (isPlayingPlaylist && isPlayingItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; records in playing
					// states are not touched.
					int playlistCount = owner.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++)
					{
						AudioItem plItem = owner.playlist.getItem(i);
						if (plItem != null)
						{
							String fromUri = plItem.uri;
							if (owner.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded)
								{
									if (!owner.isCachedFileExisting(cacheItem.fileName))
									{
										owner.cacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (owner.isCachedFileExisting(cacheItem.fileName))
										{
											owner.cacheService.setDownloaded(fromUri, true); // Keep file cached for later
										}
										else
										{
											owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			// Boxed so it passes through the Object result type; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			// A cancelled run never redraws the list, even when it changed records.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Builds share text for an item: the title, then the non-empty artist, album and year joined
	 * by commas in parentheses, then the URI when shareable. Example: title Song, artist A, no
	 * album, year 1999 gives Song (A, 1999). Without a title the URI is used, with no shareable
	 * check. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				result = item.title;

				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";

					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							result += album;
							if (hasYear)
							{
								result += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								result += year;
							}
						}
					}

					result += ")";
				}

				// The shareable check applies only to titled items; an untitled item falls to the
				// else branch and uses its URI whenever it is non-empty.
				if (item.hasShareableUri())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				// Use the stream URL if there is no title
				if (item.uri != null && item.uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * type is 1, 2 or 3 for ringtone, notification and alarm, and it is also the permission
	 * request code. fileId is a playlist index and is stored in pendingTrackIndex. Both are kept
	 * until the permission flow ends and are reset to -1 on every outcome.
	 */
	private void setRingtoneWithPermission(int type, int fileId)
	{
		// Stored first because the rationale dialog's buttons, onRequestPermissionsResult and
		// onActivityResult read these fields after this method has returned.
		permissionRequestCode = type;
		pendingTrackIndex = fileId;

		// The ringtone type doubles as the permission request code, so onRequestPermissionsResult
		// can map codes 1, 2 and 3 back to ringtone, notification and alarm.
		if (ContextCompat.checkSelfPermission(this, permissionForDownloads) != PackageManager.PERMISSION_GRANTED)
		{
			// With a rationale due, a dialog explains it and only the positive button asks for the
			// permission; the negative button, any other button and cancelling all drop the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionForDownloads))
			{
				showToast(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// We can request the permission.
								ActivityCompat.requestPermissions(Radio195616.this, new String[]{ permissionForDownloads }, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Do nothing
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
							{
								// Do nothing
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Do nothing
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ permissionForDownloads }, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
				{
					setRingtone(fileId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(fileId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(fileId, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			// The request is finished here, so the pending fields are cleared after the ringtone
			// service has been started.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise asks
	 * the cache service for the file's path and checks that the file exists.
	 */
	private boolean isCachedFileExisting(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URL other than lastBadResponse; false for null or for that exact URL.
	 */
	private boolean hasNewBadResponse(String url)
	{
		boolean result = false;
		if (url != null && !url.equals(lastBadResponse))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist. onCreate passes 0 when an info
	 * dialog is open or pending and 86400000 ms (3600000 x 24, one day) otherwise. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.action.LOAD", null, this, Radio195616_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195616_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Stores a playlist built from the path and the current shuffle mode in the manager's current
	 * slot, then starts the EXPAND action with the four resource array IDs and a save-after flag.
	 * The spinner started at the end is stopped by the EXPANDED broadcast or an ERROR broadcast
	 * with the expanding status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195616_PlaylistManager.class);

		// Create auto-playlist
		Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
		pex.path = "Radio195616/radio_playlist_586937_236164_195616";
		pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pex.shuffleMode = getPlaybackMode();
		pex.repeatMode = Playlist.RepeatMode.OFF;
		pex.ownerClassName = getClass().getName();
		// Stored in the static slot before the intent starts, so the manager already has a
		// playlist to expand when it handles EXPAND.
		Radio195616_PlaylistManager.setCurrentPlaylist(pex.build());

		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195616_track_files);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195616_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195616_track_descriptions);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195616_track_types);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195616_playlist.json");
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshAction();
	}

	// Moves the service's current track and state over to the new playlist
	private void transferPlaylistState(Playlist newList)
	{
		// With no service or no new list nothing happens. When the service holds a different
		// playlist the method returns and the new list is not handed over. In every other case the
		// new list gets the service's playback state and becomes the service's playlist.
		if (audioService != null && newList != null)
		{
			Playlist original = audioService.getPlaylist();
			if (original != null)
			{
				Playlist.prepare();
				// The index step is skipped when the service's list is the activity's playlist
				// object itself; otherwise the current index is carried over.
				if (!original.isIdentical(playlist))
				{
					if (!original.isSamePlaylist(newList))
					{
						return;
					}

					// Here original is old playlist and newList is new playlist
					int index = original.getCurrentIndex();
					// The old index is kept while it still points at the service's current item,
					// e.g. index 4 stays 4. If not, the item is looked up in newList, first by
					// item and then by URI, e.g. found at 7; an index newList rejects leaves its
					// current index unchanged.
					if (index == -1 || !AudioItem.areSame(original.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newList.indexOf(item); // Try this first
							if (index == -1)
							{
								index = newList.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				newList.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist, so a first playlist is installed
			// here.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm types and applies the
	 * grant to pendingTrackIndex. An empty result array counts as a denial.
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
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every code, including codes passed to the superclass, so a stale request
		// cannot be replayed later.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the first fully visible row, the playback state name and the current index in activity
	 * preferences; setupRecyclerAdapter scrolls back to listIndex. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) // Empty list
			{
				firstVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstVisibleItemPosition);

					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the calling
					// onPause returns.
					edit.commit();
				}
			}
		}
	}

	/**
	 * Builds a row's long-press menu. An invalid index gets neither a header nor entries; a valid
	 * index with a null item gets a generic header and no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title); // The playlist index is used as the item ID
				menu.add(ctxTrackInfo, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// isNotGsmPhone is true on any device that reports a phone type, so the ringtone entry
			// is hidden only where telephony reports none.
			if (ringtoneEnabled && isNotGsmPhone())
			{
				menu.add(ctxRingtone, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(ctxNotificationSound, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(ctxAlarmSound, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(ctxShare, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) // If negative, then item was header or footer rather than item in list
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the index current in the playlist, then, if the adapter has an item there and a
	 * service reference exists, installs this playlist in the service and starts a PLAY intent
	 * carrying the index. With no service reference nothing is started.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter rather than the playlist, so a click is acted on only
		// for indexes the adapter can resolve.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);

			startService(playIntent);

			trackTitleView = null; // Clear reference since it may be stale

			// The service reference can outlive its binding after a disconnect; binding again with
			// the play intent restores it, and onServiceConnected then updates the UI, so the
			// update here is skipped.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	// Handle new track starting
	private void setTrackTitle(String title)
	{
		// statusText keeps the last title so stop handling can compare it with the no-track string
		// and onSaveInstanceState can store it.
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

	// Handle time update during playback.
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Clears progress to 0 and shows 0:00, looking the seek bar up once if it was not cached.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTicker != null)
		{
			blinkTicker.start();
		}
	}

	/**
	 * The time view is forced visible because the ticker may have stopped with it hidden
	 * mid-blink; if the view was never looked up, nothing is done.
	 */
	private void stopBlinking()
	{
		if (blinkTicker != null && timeCurrentView != null)
		{
			blinkTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates title, time text and buttons from the service, but only when the service holds this
	 * playlist. The title is taken from the service only when no title view is cached, which is
	 * why playTrack clears that reference first.
	 */
	private void refreshPlaybackUi()
	{
		// Check for new audio service data
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int bufferPos = audioService.getPosition();

				setTimeText(bufferPos != -1 ? TimeFormatter.format(bufferPos) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing before posting keeps one updater chain; without it each call would
					// add another chain and the time would update several times a second.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Clicking a track's context menu and selecting track info
	// Sets the dialog layout
	private void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo)
	{
		// Cleared before posting, so the lookup counts as finished from here on and a later cancel
		// of the progress dialog finds no task to cancel.
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			// The progress dialog is removed and the info dialog shown on the handler's thread,
			// since this method is reached from a lookup task's listener.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the old progress dialog first
					removeDialog(dialogIdGettingTrackInfo);

					fillTrackInfo(trackItem, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(dialogIdTrackInfo);

					hasNewBadResponse(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the info dialog texts from the item and, when present, from stream server data: online
	 * or offline status, current and unique listeners, peak, maximum and bitrate, each on its own
	 * line.
	 */
	private void fillTrackInfo(AudioItem trackItem, StreamInfo trackInfo)
	{
		// StreamInfo.empty() is compared by reference. With a name, the title is the item title,
		// two line separators, then the name.
		if (trackInfo != null && trackInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = trackItem.title;
			}

			// Shoutcast stream
			trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else
		{
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	// Clicking a track's context menu and selecting set ringtone option
	private void setRingtone(int playlistIndex, int ringtoneType)
	{
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for the ringtone type a device with telephony; each failure shows a toast.
		// On success the item, its folder and the type go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Holds the result of isNotGsmPhone, which is true on any device that reports
					// a phone type.
					boolean isGsmPhone = isNotGsmPhone();
					if (!isGsmPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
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
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		final int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(stringId);
	}

	/**
	 * Saves the pending request and asks in a dialog. The positive button opens the system
	 * write-settings screen for this package, and onActivityResult resumes from the saved fields;
	 * the other buttons and cancelling clear them.
	 */
	private void requestWriteSettingsPermission(int type, int fileId)
	{
		permissionRequestCode = type;
		pendingTrackIndex = fileId;

		showToast(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, setRingtoneActivityRequest);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Do nothing
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						// Do nothing
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Do nothing
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
	 * returned there.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		else
		{
			hasPermission = true;
		}
		return hasPermission;
	}

	/**
	 * Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing telephony
	 * manager counts as a phone.
	 */
	private boolean isNotGsmPhone()
	{
		boolean result = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			int type = telMgr.getPhoneType();
			switch (type)
			{
				// Set ringtone is only available on devices that are phones
				case TelephonyManager.PHONE_TYPE_NONE:
				{
					result = false;
					break;
				}
				default:
				{
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
	 * yet, the request is remembered and onCreateOptionsMenu repeats it.
	 */
	private void updateRefreshAction()
	{
		boolean waitForActionDelayed = false;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
		else // Menu has not yet been created, onCreateOptionsMenu will call this again
		{
			waitForActionDelayed = true;
		}

		// True only when the expansion had to wait for the menu; an expansion done now clears the
		// flag.
		showRefreshProgress = waitForActionDelayed;
	}

	private void stopRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Starts the SAVE action for the playlist JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.action.SAVE", null, this, Radio195616_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195616_playlist.json");
		// The manager reads the playlist from its static current slot, so it is placed there
		// before the SAVE intent starts.
		Radio195616_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Creates each dialog once per ID for the showDialog API; the system reuses it and
	 * onPrepareDialog refreshes its content before every show. The progress dialog is removed
	 * after use, so each lookup gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case dialogIdTrackInfo:
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState find the dialog's text and scroll views through it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both ways of closing clear the flag that onPrepareDialog and
						// onSaveInstanceState check before touching the dialog's views.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case dialogIdGettingTrackInfo:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running lookup task and
						// forgets the item, so the bundle no longer carries it either.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(dialogIdGettingTrackInfo);
						}
					}
				});
				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For the info dialog, each of the artist, album, year, server data and description sections
	 * is shown with its heading and divider only when its text is non-empty, and the title falls
	 * back to a no-title string. For the progress dialog, preparing it is what starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case dialogIdTrackInfo:
			{
				// Only filled while showingTrackInfo is set; a dialog the system prepares after
				// being closed keeps its old content.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the dialog lays out the
								// description; at this point the scroll view has not yet been
								// measured.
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
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case dialogIdGettingTrackInfo:
			{
				// pendingTrackItem comes from onContextItemSelected or from the bundle, so a
				// recreated activity starts the lookup again when the system shows this dialog
				// once more.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// Live streams query the stream server through StreamInfoTask; other items use
					// AssetInfoTask for bundled assets or RemoteInfoTask for remote files.
					if (trackItem.type.isLiveStream())
					{
						if (hasNewBadResponse(trackItem.uri)) // If we have already gotten a bad response from this url, skip network call
						{
							pendingTrackItem = trackItem;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamInfo trackInfo)
								{
									showTrackInfo(trackItem, trackInfo);
								}
							};
							StreamInfoTask downloader = new StreamInfoTask(listener);
							pendingTask = downloader;
							downloader.execute(new String[]{ trackItem.uri });
						}
						else
						{
							// A URL equal to lastBadResponse gets an info dialog from the empty
							// StreamInfo, which fillTrackInfo treats as having no server data.
							showTrackInfo(trackItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = trackItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo trackInfo)
							{
								showTrackInfo(trackItem, trackInfo);
							}
						};
						if (trackItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try
							{
								// Asset names are relative to the playlist folder when one is set:
								// folder a and uri b.mp3 open a/b.mp3, and an empty folder leaves
								// b.mp3.
								String filename = trackItem.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder))
								{
									filename = audioFolder + "/" + filename;
								}

								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
							}
							catch (IOException e)
							{
								// An asset that cannot be opened still gets an info dialog, built
								// from the item alone without server data, through the same posted
								// steps as showTrackInfo.
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											// Remove the old progress dialog first
											removeDialog(dialogIdGettingTrackInfo);

											fillTrackInfo(trackItem, null);
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(dialogIdTrackInfo);
										}
									});
								}
							}
						}
						else
						{
							// For remote files
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							pendingTask = remoteTask;
							remoteTask.execute(new String[]{ trackItem.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed in a posted step,
					// after this prepare call has returned.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(dialogIdGettingTrackInfo);
							}
						});
					}
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, the
	 * name is not tied to this activity class.
	 */
	private SharedPreferences getPlaylistPreferences()
	{
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Sources in order: saved PLAYLIST_MODE, then the current playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A saved name the enum lacks makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		SharedPreferences prefs = getPlaylistPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be
	 * different objects, saves it, and shows the message when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		// The service's list is set too, so a service playing another playlist also changes its
		// shuffle mode.
		Playlist primaryList = audioService != null ? audioService.getPlaylist() : null;
		if (primaryList != null)
		{
			primaryList.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0)
		{
			showToast(showMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode
	 * rather than through its playlist field.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0)
		{
			showToast(showMessage);
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist on later ones, then scrolls to
	 * the saved listIndex. With a service connected it may start playback, as described below.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null) return;

		// An existing adapter keeps its scroll state and only gets the new playlist through
		// setPlaylist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195616));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// The launch index plays only when the service is stopped, or paused on another playlist,
		// so it never interrupts active playback. The index is consumed either way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentlyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlayingThisPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!pendingPlaylistRefresh)
				{
					return;
				}

				boolean isCurrentlyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlayingThisPlaylist))
				{
					playTrack(0); // Autoplay the first track
				}
			}

			pendingPlaylistRefresh = false;
		}
	}

	/**
	 * Ignores null or empty messages; otherwise shows the text in the shared toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows an alert dialog with OK and Cancel; the same listener gets both buttons and tells them
	 * apart by its which argument.
	 */
	private void showToast(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Show the pause button only when this playlist is playing, otherwise the play button
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * True when both service and playlist exist and isSamePlaylist matches the service's list; it
	 * does not check whether audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
	}

	/**
	 * A primaryColor of -1 means the swatch gave no color; the background is then left alone and
	 * only the icon and text tint is updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(secondaryColor);
	}

	/**
	 * -1 takes the text color of the toolbar theme, when the theme resolves; otherwise the given
	 * color is used. The play, pause and stop icons and the title and time texts are all tinted
	 * with currentToolbarColor.
	 */
	private void applyToolbarColor(int primaryColor)
	{
		if (primaryColor == -1) // No color given, use the toolbar theme
		{
			int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleResId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
				currentToolbarColor = primaryColor;
			}
		}
		else
		{
			currentToolbarColor = primaryColor;
		}

		// secondaryColor starts as currentToolbarColor and becomes the theme's accent color
		// computed from it when the toolbar theme resolves.
		secondaryColor = currentToolbarColor;

		int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleResId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), currentToolbarColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(currentToolbarColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(currentToolbarColor);

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) stopView.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Routes clicks by view ID; views with other IDs are ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int vid = view.getId();
			if (vid == R.id.play)
			{
				onPlayClick();
			}
			else if (vid == R.id.pause)
			{
				onPauseClick();
			}
			else if (vid == R.id.stop)
			{
				onStopClick();
			}
			else if (vid == R.id.prev)
			{
				onPrevClick();
			}
			else if (vid == R.id.next)
			{
				onNextClick();
			}
			else if (vid == R.id.indicator_shuffle)
			{
				onShuffleClick();
			}
			else if (vid == R.id.indicator_repeat)
			{
				onRepeatClick();
			}
		}
	}

	/**
	 * The play button always installs this playlist in the service, replacing any other, and plays
	 * from its current index, or index 0 when there is no playlist.
	 */
	private void onPlayClick()
	{
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// An index of -1 from a playlist with no current item is passed on unchanged; the
			// service decides what that means.
			int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
			playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

			startService(playIntent);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void onPauseClick()
	{
		if (audioService != null)
		{
			Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pause);
		}
	}

	private void onStopClick()
	{
		if (audioService != null)
		{
			Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stop);
		}
	}

	/**
	 * When the service holds this playlist the service moves to the previous track; otherwise only
	 * the local playlist's index moves and the list is redrawn, without starting playback.
	 */
	private void onPrevClick()
	{
		boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
		if (isPlayingThisPlaylist)
		{
			Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(prev);
		}
		else
		{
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
	}

	/**
	 * Same split as onPrevClick: the service advances when it holds this playlist, otherwise only
	 * the local index advances with the MANUAL reason.
	 */
	private void onNextClick()
	{
		boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
		if (isPlayingThisPlaylist)
		{
			Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(next);
		}
		else
		{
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
	}

	/**
	 * SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
	 */
	private void onShuffleClick()
	{
		Playlist.ShuffleMode playbackMode = getPlaybackMode();
		if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		}
		else
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	}

	/**
	 * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the playlist's mode, or
	 * OFF when there is no playlist.
	 */
	private void onRepeatClick()
	{
		Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		switch (repeatMode)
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
			default:
			{
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Each case that sets handled returns true. The shuffle entries apply their mode and then
	 * still reach the superclass, as do the repeat entries when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			// The scroll position is saved first because expanding replaces the adapter's playlist
			// and setupRecyclerAdapter then scrolls back to the saved row.
			case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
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
				break;
			}

			// Share text comes from the service's now-playing text and shareable URI when it has a
			// track, else from the playlist's current item, else from the station name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}

				// Reached when the service text was empty or the no-track string and no URI was
				// added, or when there was no current item; then the station name is shared.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}

				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state from the bundle, then
	 * obtains the playlist: from the manager's broadcast if it is busy, by loading the saved file
	 * if the playlist is expandable, otherwise by building it from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195616_activity_title);

		// The controls are inflated from a stub; setInflatedId(NO_ID) keeps the root ID from the
		// layout file instead of replacing it.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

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

		// Improves performance, prevents changes in content from causing the RecyclerView's size to change
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station index is used when sharing falls back to the station name.
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;

		// A null bundle means a fresh start; every restored value then keeps its field default.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadResponse = savedInstanceState.getString("LastBad7Html");

			// If dialog exists, it will get restored automatically
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null ? true : false;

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

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; after recreation the track is not played again.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}
		pendingPlaylistRefresh = false;

		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// no request is made here; only the spinner is restored if it is expanding.
		if (!Radio195616_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio195616_track_types, R.array.Radio195616_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : (3600000L * 24L)); // Load playlist, but refresh it if more than one day old
			}
			else
			{
				Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
				pex.path = "Radio195616/radio_playlist_586937_236164_195616";
				Playlist.PlaylistExpander resourcesPex = pex.withResources(this, R.array.Radio195616_track_files, R.array.Radio195616_track_titles, R.array.Radio195616_track_descriptions, R.array.Radio195616_track_types);
				resourcesPex.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourcesPex.shuffleMode = getPlaybackMode();
				resourcesPex.repeatMode = Playlist.RepeatMode.OFF;
				resourcesPex.ownerClassName = getClass().getName();
				// A non-expandable playlist is built here, so the adapter is set without waiting
				// for any broadcast.
				playlist = resourcesPex.build();

				setupRecyclerAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// After recreation these flags already came from the bundle, so they are computed
				// only on a fresh start.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195616_track_types, R.array.Radio195616_track_files);
			}

			if (Radio195616_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read once from the default display and kept in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Keeps the share action when shareMenuEnabled is set and the refresh action only when
	 * needRefresh is set; a spinner requested before the menu existed is started now that
	 * refreshItem is known.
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
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem must be assigned before updateRefreshAction runs, otherwise the call would
		// defer itself again.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean superResult = super.onCreateOptionsMenu(inflater, menu, false);
		return superResult;
	}

	/**
	 * The item ID is the playlist index; -1 goes to the superclass. Track info is handled apart
	 * from the other groups: it stores the item and shows the progress dialog, whose
	 * onPrepareDialog starts the lookup.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int index = item.getItemId(); // The item ID is the playlist index, see onCreateItemContextMenu

		if (index != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != ctxTrackInfo)
			{
				Intent shareIntent = null;
				// break outer leaves both switches and ends at the final return true; a plain
				// break inside the inner switch instead reaches the return that follows it.
				outer:
				switch (groupId)
				{
					case ctxRingtone:
					{
						// Ringtone-type entries check write-settings access first;
						// setRingtoneWithPermission then checks storage permission, so a request
						// can pass through two grant flows.
						if (ringtoneEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(1, index);
								return true;
							}
							requestWriteSettingsPermission(1, index);
							return true;
						}
						break;
					}

					case ctxNotificationSound:
					{
						if (notificationSoundEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(2, index);
								return true;
							}
							requestWriteSettingsPermission(2, index);
							return true;
						}
						break;
					}

					case ctxAlarmSound:
					{
						if (alarmSoundEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(3, index);
								return true;
							}
							requestWriteSettingsPermission(3, index);
							return true;
						}
						break;
					}

					case ctxShare:
					{
						if (shareEnabled)
						{
							if (playlist != null)
							{
								AudioItem shareItem = playlist.getItem(index);
								if (shareItem != null)
								{
									String text = describeItem(shareItem);
									if (text.length() == 0)
									{
										text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
								return true;
							}
						}
						break;
					}

					default:
					{
						switch (groupId)
						{
							case ctxDownloadAndPlay:
							{
								if (playlist != null)
								{
									AudioItem downloadItem = playlist.getItem(index);
									if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
									{
										// A fresh request code gives the PendingIntent its own
										// identity, so an earlier pending play request is not
										// reused for this download.
										int requestCode = IdGenerator.next();
										String title = downloadItem.title;

										Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
										if (playlist != null)
										{
											playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
										}
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195616_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty())
										{
											playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
										}

										Intent loadIntent = Radio195616_PlaylistManager.createLoadIntent(this, "Radio195616_playlist.json");
										// The play request carries a pending service intent that
										// loads the saved playlist file, along with the playlist
										// ID and manager prefix.
										playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

										PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoplayIntent != null)
										{
											// With the cache service bound the download is
											// requested directly; otherwise a DOWNLOAD intent
											// starts the service with the same autoplay request.
											if (cacheService != null)
											{
												cacheService.download(downloadItem.uri, false, true, autoplayIntent);
												break;
											}

											Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
											intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
											intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
											startService(intent);
											break;
										}

										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break outer;
							}

							case ctxDownload:
							{
								if (playlist != null)
								{
									AudioItem downloadItem = playlist.getItem(index);
									if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
									{
										if (cacheService != null)
										{
											cacheService.enqueueDownload(downloadItem.uri);
											return true;
										}

										Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
										intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								break outer;
							}

							case ctxCancelDownload:
							{
								if (playlist != null && cacheService != null)
								{
									AudioItem cancelItem = playlist.getItem(index);
									if (cancelItem != null)
									{
										cacheService.cancelDownload(cancelItem.uri);
										return true;
									}
								}
								break outer;
							}

							// Both play entries use playTrack; whether the file is played from the
							// cache or online is not decided here.
							case ctxPlayOnline:
							case ctxPlayOffline:
							{
								playTrack(index);
								break;
							}

							case ctxPause:
							{
								// Pause and stop act only on the current item of the playlist the
								// service holds; any other row falls through to return true
								// without a command.
								if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
								{
									audioService.playerType = 3;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								break outer;
							}

							case ctxStop:
							{
								if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
								{
									audioService.playerType = 3;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								break outer;
							}

							case ctxReset:
							{
								// Sets the item's saved progress back to 0; if it is the current
								// item of the playlist the service holds, playback is stopped
								// first. The list is redrawn only when a reset happened and the
								// adapter exists.
								if (audioService != null && playlist != null)
								{
									boolean reset = false;
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
									{
										audioService.playerType = 3;
										audioService.setAutoStart(false);
										audioService.stopPlayback();

										if (cacheService != null)
										{
											cacheService.setProgress(playlist.getUri(index), 0);
										}
										reset = true;
									}
									else if (cacheService != null)
									{
										cacheService.setProgress(playlist.getUri(index), 0);
										reset = true;
									}

									if (reset)
									{
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break outer;
							}

							case ctxDeleteFile:
							{
								if (playlist != null)
								{
									AudioItem deleteItem = playlist.getItem(index);
									if (deleteItem != null)
									{
										// With the cache service bound the file is deleted
										// directly; otherwise a DELETE intent starts the service
										// with the item's URI.
										if (cacheService != null)
										{
											cacheService.deleteCachedFile(deleteItem.uri);
											return true;
										}

										Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", deleteItem.uri);
										startService(intent);
										return true;
									}
								}
								break outer;
							}

							default:
							{
								return super.onContextItemSelected(item);
							}
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (playlist != null)
			{
				// A null item shows nothing, but the selection still counts as handled.
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					pendingTrackItem = infoItem;
					showDialog(dialogIdGettingTrackInfo);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Saves the info lookup item, the dialog texts and the refresh flags so onCreate can restore
	 * them. The scroll offset is saved only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		bundle.putString("LastBad7Html", lastBadResponse);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view here; onPrepareDialog reapplies it after
		// recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Delegates to the shared ParentChecker, passing this activity and the material key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String activityTitle = getString(R.string.Radio195616_activity_title);
		return activityTitle;
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed according to the
	 * manager's last status: expanded again if EXPANDED, reloaded with the one-day age limit if
	 * SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio195616_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(3600000L * 24L); // Load playlist, but refresh it if more than one day old
			}
		}
	}

	/**
	 * Return from the write-settings screen: if access was granted, the saved request is replayed
	 * through setRingtoneWithPermission, which checks storage permission next; otherwise the
	 * pending fields are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case setRingtoneActivityRequest:
			{
				boolean hasPermission = canWriteSettings();
				if (hasPermission)
				{
					if (permissionRequestCode != -1)
					{
						if (pendingTrackIndex != -1)
						{
							setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
						}
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean superResult = super.onPrepareOptionsMenu(menu);
		return superResult;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels a running info lookup and drops the service reference, which onStop keeps after
	 * unbinding.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll position is saved on every pause, so setupRecyclerAdapter can restore it after
	 * recreation or after the playlist is refreshed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Sets retainingConfig when the system asks for state to retain; onPause sets it back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is in progress, binds the cache service
	 * unless bound, registers each receiver once, then updates the UI from any service state
	 * already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while the first connection is still pending; it
		// stays true until onStop unbinds.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// Bind to the Service
			Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is rebound on each start because onStop unbinds it.
		if (!cacheBound)
		{
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop, so broadcasts change the
		// screen only while it is started.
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
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195616.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection arrives on a first start, so it only has an effect when
		// audioService survives from an earlier start.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters the receivers, stops the updater and blinking,
	 * and collapses the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so a pending expansion result is not
		// overwritten by the current playlist.
		if (playlistExpandable && !Radio195616_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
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
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// The updater chain started by refreshPlaybackUi is posted on the time view, so it is
		// removed there.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Local layout references that will be stale. Next layout setup call will assign new ones.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();

		stopRefreshAction();
	}
}
